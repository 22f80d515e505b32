/*
 * Binds the receive section layout, a LinearLayout root, to typed fields for four MaterialButtons,
 * an EditText, a ListView, a ProgressBar, a Spinner and a TextView. Callers either inflate it,
 * optionally adding it to a parent, or pass an existing root to bind. bind looks up the nine
 * children in a fixed order and builds the binding only when every one is found; otherwise it
 * throws NullPointerException with the resource name of the first missing id.
 */
package com.calralor.rfidbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.calralor.rfidbridge.R;

public final class SectionReceiveBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAddReceiveLine;

  @NonNull
  public final MaterialButton btnCloseReceipt;

  @NonNull
  public final MaterialButton btnRefreshReceipts;

  @NonNull
  public final MaterialButton btnValidatePo;

  @NonNull
  public final EditText inputReceiveEpc;

  /**
   * A ListView shows no rows until an adapter is set on it; the binding only hands over the view.
   */
  @NonNull
  public final ListView listReceiveLog;

  @NonNull
  public final ProgressBar progressReceive;

  /**
   * A Spinner, like the list above, needs an adapter before it has any entries to show or select.
   */
  @NonNull
  public final Spinner spinnerReceipts;

  @NonNull
  public final TextView txtReceiveCounter;

  /**
   * Private, so every instance passes through bind and has all nine views present.
   */
  private SectionReceiveBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAddReceiveLine, @NonNull MaterialButton btnCloseReceipt,
      @NonNull MaterialButton btnRefreshReceipts, @NonNull MaterialButton btnValidatePo,
      @NonNull EditText inputReceiveEpc, @NonNull ListView listReceiveLog,
      @NonNull ProgressBar progressReceive, @NonNull Spinner spinnerReceipts,
      @NonNull TextView txtReceiveCounter) {
    this.rootView = rootView;
    this.btnAddReceiveLine = btnAddReceiveLine;
    this.btnCloseReceipt = btnCloseReceipt;
    this.btnRefreshReceipts = btnRefreshReceipts;
    this.btnValidatePo = btnValidatePo;
    this.inputReceiveEpc = inputReceiveEpc;
    this.listReceiveLog = listReceiveLog;
    this.progressReceive = progressReceive;
    this.spinnerReceipts = spinnerReceipts;
    this.txtReceiveCounter = txtReceiveCounter;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SectionReceiveBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the returned root is detached and the caller must place
    // it in a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SectionReceiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; the parent only shapes the layout params, and the view
    // is added below only when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.section_receive, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so if a child is missing, the exception is thrown with the root
    // already attached.
    return bind(root);
  }

  @NonNull
  public static SectionReceiveBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first view that is missing.
    int id;
    // Each null check breaks out of this block past the return, and id keeps the value of the
    // failed lookup for the message.
    missingId: {
      id = R.id.btnAddReceiveLine;
      MaterialButton btnAddReceiveLine = ViewBindings.findChildViewById(rootView, id);
      if (btnAddReceiveLine == null) {
        break missingId;
      }

      id = R.id.btnCloseReceipt;
      MaterialButton btnCloseReceipt = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseReceipt == null) {
        break missingId;
      }

      id = R.id.btnRefreshReceipts;
      MaterialButton btnRefreshReceipts = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshReceipts == null) {
        break missingId;
      }

      id = R.id.btnValidatePo;
      MaterialButton btnValidatePo = ViewBindings.findChildViewById(rootView, id);
      if (btnValidatePo == null) {
        break missingId;
      }

      id = R.id.inputReceiveEpc;
      EditText inputReceiveEpc = ViewBindings.findChildViewById(rootView, id);
      if (inputReceiveEpc == null) {
        break missingId;
      }

      id = R.id.listReceiveLog;
      ListView listReceiveLog = ViewBindings.findChildViewById(rootView, id);
      if (listReceiveLog == null) {
        break missingId;
      }

      id = R.id.progressReceive;
      ProgressBar progressReceive = ViewBindings.findChildViewById(rootView, id);
      if (progressReceive == null) {
        break missingId;
      }

      id = R.id.spinnerReceipts;
      Spinner spinnerReceipts = ViewBindings.findChildViewById(rootView, id);
      if (spinnerReceipts == null) {
        break missingId;
      }

      id = R.id.txtReceiveCounter;
      TextView txtReceiveCounter = ViewBindings.findChildViewById(rootView, id);
      if (txtReceiveCounter == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed; casting the root to LinearLayout throws
      // ClassCastException if the view given to bind is of another type.
      return new SectionReceiveBinding((LinearLayout) rootView, btnAddReceiveLine, btnCloseReceipt,
          btnRefreshReceipts, btnValidatePo, inputReceiveEpc, listReceiveLog, progressReceive,
          spinnerReceipts, txtReceiveCounter);
    }
    // Resolves the integer id to its resource name so the exception names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
