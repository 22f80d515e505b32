/*
 * Wraps the capture section layout, whose root is a LinearLayout, with typed fields for two
 * MaterialButtons, the btnScan FrameLayout, the inputEpc text field and six text views. Both
 * inflate overloads feed into bind, which looks up every child by id. It constructs the binding
 * only when all ten are present; otherwise it throws, naming the first id that is absent. Callers
 * that already hold the inflated root can skip inflate and call bind directly.
 */
package com.calralor.rfidbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.calralor.rfidbridge.R;

public final class SectionCaptureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAdd;

  /**
   * Typed as FrameLayout rather than a button, so only View and FrameLayout methods are available
   * on it, none of MaterialButton's.
   */
  @NonNull
  public final FrameLayout btnScan;

  @NonNull
  public final MaterialButton btnSend;

  @NonNull
  public final EditText inputEpc;

  @NonNull
  public final TextView txtAreaChip;

  @NonNull
  public final TextView txtLog;

  @NonNull
  public final TextView txtScanLabel;

  @NonNull
  public final TextView txtSessionName;

  @NonNull
  public final TextView txtSyncCounters;

  @NonNull
  public final TextView txtTagCount;

  /**
   * Private, so the only way to get an instance is through bind, after every view has been found.
   */
  private SectionCaptureBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnAdd,
      @NonNull FrameLayout btnScan, @NonNull MaterialButton btnSend, @NonNull EditText inputEpc,
      @NonNull TextView txtAreaChip, @NonNull TextView txtLog, @NonNull TextView txtScanLabel,
      @NonNull TextView txtSessionName, @NonNull TextView txtSyncCounters,
      @NonNull TextView txtTagCount) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnScan = btnScan;
    this.btnSend = btnSend;
    this.inputEpc = inputEpc;
    this.txtAreaChip = txtAreaChip;
    this.txtLog = txtLog;
    this.txtScanLabel = txtScanLabel;
    this.txtSessionName = txtSessionName;
    this.txtSyncCounters = txtSyncCounters;
    this.txtTagCount = txtTagCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SectionCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attaching, so the caller must place getRoot into a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SectionCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and adds the view afterwards only when asked; the
    // parent still shapes the layout params, and attachToParent true with a null parent cannot
    // succeed.
    View root = inflater.inflate(R.layout.section_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SectionCaptureBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first view that is missing.
    int id;
    // The labeled block lets each null check leave early with id still set to the view that
    // failed, skipping the return.
    missingId: {
      id = R.id.btnAdd;
      MaterialButton btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.btnScan;
      // The lookup is generic, so the result goes into a FrameLayout variable with no visible
      // cast; a view of another type under this id would fail with ClassCastException at this
      // assignment.
      FrameLayout btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btnSend;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.inputEpc;
      EditText inputEpc = ViewBindings.findChildViewById(rootView, id);
      if (inputEpc == null) {
        break missingId;
      }

      id = R.id.txtAreaChip;
      TextView txtAreaChip = ViewBindings.findChildViewById(rootView, id);
      if (txtAreaChip == null) {
        break missingId;
      }

      id = R.id.txtLog;
      TextView txtLog = ViewBindings.findChildViewById(rootView, id);
      if (txtLog == null) {
        break missingId;
      }

      id = R.id.txtScanLabel;
      TextView txtScanLabel = ViewBindings.findChildViewById(rootView, id);
      if (txtScanLabel == null) {
        break missingId;
      }

      id = R.id.txtSessionName;
      TextView txtSessionName = ViewBindings.findChildViewById(rootView, id);
      if (txtSessionName == null) {
        break missingId;
      }

      id = R.id.txtSyncCounters;
      TextView txtSyncCounters = ViewBindings.findChildViewById(rootView, id);
      if (txtSyncCounters == null) {
        break missingId;
      }

      id = R.id.txtTagCount;
      TextView txtTagCount = ViewBindings.findChildViewById(rootView, id);
      if (txtTagCount == null) {
        break missingId;
      }

      // Reached only after all ten checks pass; the root is cast to LinearLayout, which fails if
      // the layout's top view is of another type.
      return new SectionCaptureBinding((LinearLayout) rootView, btnAdd, btnScan, btnSend, inputEpc,
          txtAreaChip, txtLog, txtScanLabel, txtSessionName, txtSyncCounters, txtTagCount);
    }
    // getResourceName turns the stored integer id into its resource name for the message, so a
    // failure points to the exact missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
