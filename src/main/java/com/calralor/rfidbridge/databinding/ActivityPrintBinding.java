/*
 * Gathers typed references to the thirteen views of the activity_print layout, which sit under a
 * ScrollView root: four buttons, a card, two text inputs, a RecyclerView, a Spinner and four
 * TextViews. inflate inflates the layout and delegates to bind. bind finds each view by id in a
 * fixed order and passes all of them to the private constructor only when every one is present.
 * The first missing view aborts bind with an exception that carries its resource name.
 */
package com.calralor.rfidbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.calralor.rfidbridge.R;

public final class ActivityPrintBinding implements ViewBinding {
  /**
   * bind casts the root to ScrollView, so activity_print must have a ScrollView as its top
   * element.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnAssociate;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final MaterialButton btnPrint;

  @NonNull
  public final MaterialButton btnSearch;

  @NonNull
  public final MaterialCardView cardSelected;

  /**
   * inputEpc is a plain EditText and inputSearch is a TextInputEditText. Each layout element must
   * be of the declared class, because findChildViewById's result is cast at assignment and a
   * mismatch throws a ClassCastException in bind.
   */
  @NonNull
  public final EditText inputEpc;

  @NonNull
  public final TextInputEditText inputSearch;

  /**
   * Only the RecyclerView itself is bound here. Nothing in this class sets an adapter or a layout
   * manager on it.
   */
  @NonNull
  public final RecyclerView recyclerItems;

  @NonNull
  public final Spinner spinnerTemplate;

  @NonNull
  public final TextView txtLog;

  @NonNull
  public final TextView txtPrinterStatus;

  @NonNull
  public final TextView txtSelectedName;

  @NonNull
  public final TextView txtSelectedSku;

  /**
   * The constructor is private, so instances come only from bind, which has already checked every
   * argument for null.
   */
  private ActivityPrintBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnAssociate,
      @NonNull MaterialButton btnConnect, @NonNull MaterialButton btnPrint,
      @NonNull MaterialButton btnSearch, @NonNull MaterialCardView cardSelected,
      @NonNull EditText inputEpc, @NonNull TextInputEditText inputSearch,
      @NonNull RecyclerView recyclerItems, @NonNull Spinner spinnerTemplate,
      @NonNull TextView txtLog, @NonNull TextView txtPrinterStatus,
      @NonNull TextView txtSelectedName, @NonNull TextView txtSelectedSku) {
    this.rootView = rootView;
    this.btnAssociate = btnAssociate;
    this.btnConnect = btnConnect;
    this.btnPrint = btnPrint;
    this.btnSearch = btnSearch;
    this.cardSelected = cardSelected;
    this.inputEpc = inputEpc;
    this.inputSearch = inputSearch;
    this.recyclerItems = recyclerItems;
    this.spinnerTemplate = spinnerTemplate;
    this.txtLog = txtLog;
    this.txtPrinterStatus = txtPrinterStatus;
    this.txtSelectedName = txtSelectedName;
    this.txtSelectedSku = txtSelectedSku;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrintBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is neither attached nor given container LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent serves only for LayoutParams. When attachToParent is
    // true, addView attaches the root afterwards, which requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_print, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrintBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // id is assigned before each lookup, so at a break it still identifies the missing view. The
    // constructor call at the end runs only if all thirteen lookups succeed.
    missingId: {
      id = R.id.btnAssociate;
      MaterialButton btnAssociate = ViewBindings.findChildViewById(rootView, id);
      if (btnAssociate == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnPrint;
      MaterialButton btnPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnPrint == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      MaterialButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.cardSelected;
      MaterialCardView cardSelected = ViewBindings.findChildViewById(rootView, id);
      if (cardSelected == null) {
        break missingId;
      }

      id = R.id.inputEpc;
      EditText inputEpc = ViewBindings.findChildViewById(rootView, id);
      if (inputEpc == null) {
        break missingId;
      }

      id = R.id.inputSearch;
      TextInputEditText inputSearch = ViewBindings.findChildViewById(rootView, id);
      if (inputSearch == null) {
        break missingId;
      }

      id = R.id.recyclerItems;
      // The layout must declare the androidx RecyclerView class for this lookup's cast to succeed.
      RecyclerView recyclerItems = ViewBindings.findChildViewById(rootView, id);
      if (recyclerItems == null) {
        break missingId;
      }

      id = R.id.spinnerTemplate;
      Spinner spinnerTemplate = ViewBindings.findChildViewById(rootView, id);
      if (spinnerTemplate == null) {
        break missingId;
      }

      id = R.id.txtLog;
      TextView txtLog = ViewBindings.findChildViewById(rootView, id);
      if (txtLog == null) {
        break missingId;
      }

      id = R.id.txtPrinterStatus;
      TextView txtPrinterStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtPrinterStatus == null) {
        break missingId;
      }

      id = R.id.txtSelectedName;
      TextView txtSelectedName = ViewBindings.findChildViewById(rootView, id);
      if (txtSelectedName == null) {
        break missingId;
      }

      id = R.id.txtSelectedSku;
      TextView txtSelectedSku = ViewBindings.findChildViewById(rootView, id);
      if (txtSelectedSku == null) {
        break missingId;
      }

      // The four MaterialButtons and the four TextViews are passed positionally. Swapping two of
      // the same type would compile yet bind the wrong view to a field, so this order must track
      // the constructor's parameters.
      return new ActivityPrintBinding((ScrollView) rootView, btnAssociate, btnConnect, btnPrint,
          btnSearch, cardSelected, inputEpc, inputSearch, recyclerItems, spinnerTemplate, txtLog,
          txtPrinterStatus, txtSelectedName, txtSelectedSku);
    }
    // If txtSelectedSku, the last lookup, is absent, the twelve views already found are dropped.
    // id is R.id.txtSelectedSku here, and the message ends in id/txtSelectedSku.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
