/*
 * Wraps the inflated section_verify layout and exposes its ten child views as typed fields, so
 * callers need not look them up by id. Both inflate overloads end in bind, which finds each child
 * under the root and builds the binding only if all of them exist. getRoot returns the root
 * LinearLayout so callers can place it on screen. Missing views fail at bind time with the
 * resource name, not later as null fields.
 */
package com.calralor.rfidbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.calralor.rfidbridge.R;

public final class SectionVerifyBinding implements ViewBinding {
  /**
   * Root of the inflated layout; bind casts the root view to LinearLayout, so a layout whose root
   * is another view type fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnRefreshVerifyDocs;

  @NonNull
  public final MaterialButton btnVerifyConfirm;

  @NonNull
  public final MaterialButton btnVerifyScan;

  @NonNull
  public final MaterialCardView cardVerifyCounter;

  @NonNull
  public final EditText inputVerifyEpc;

  @NonNull
  public final ProgressBar progressVerify;

  @NonNull
  public final Spinner spinnerVerifyDocs;

  @NonNull
  public final TextView txtVerifyCounter;

  @NonNull
  public final TextView txtVerifyDetail;

  @NonNull
  public final TextView txtVerifyStatus;

  /**
   * Only bind calls this, and only after every lookup has returned non-null, so each field is set
   * and non-null once an instance exists.
   */
  private SectionVerifyBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnRefreshVerifyDocs, @NonNull MaterialButton btnVerifyConfirm,
      @NonNull MaterialButton btnVerifyScan, @NonNull MaterialCardView cardVerifyCounter,
      @NonNull EditText inputVerifyEpc, @NonNull ProgressBar progressVerify,
      @NonNull Spinner spinnerVerifyDocs, @NonNull TextView txtVerifyCounter,
      @NonNull TextView txtVerifyDetail, @NonNull TextView txtVerifyStatus) {
    this.rootView = rootView;
    this.btnRefreshVerifyDocs = btnRefreshVerifyDocs;
    this.btnVerifyConfirm = btnVerifyConfirm;
    this.btnVerifyScan = btnVerifyScan;
    this.cardVerifyCounter = cardVerifyCounter;
    this.inputVerifyEpc = inputVerifyEpc;
    this.progressVerify = progressVerify;
    this.spinnerVerifyDocs = spinnerVerifyDocs;
    this.txtVerifyCounter = txtVerifyCounter;
    this.txtVerifyDetail = txtVerifyDetail;
    this.txtVerifyStatus = txtVerifyStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SectionVerifyBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attaching, so the root is returned detached and the caller must add it
    // to a view tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SectionVerifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout parameters from it; attaching always
    // happens separately below.
    View root = inflater.inflate(R.layout.section_verify, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SectionVerifyBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by resource name.
    int id;
    // Each lookup that returns null breaks out of this labeled block with id still holding that
    // view's id. Only the path where every view is found reaches the return inside the block.
    missingId: {
      id = R.id.btnRefreshVerifyDocs;
      MaterialButton btnRefreshVerifyDocs = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshVerifyDocs == null) {
        break missingId;
      }

      id = R.id.btnVerifyConfirm;
      MaterialButton btnVerifyConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnVerifyConfirm == null) {
        break missingId;
      }

      id = R.id.btnVerifyScan;
      MaterialButton btnVerifyScan = ViewBindings.findChildViewById(rootView, id);
      if (btnVerifyScan == null) {
        break missingId;
      }

      id = R.id.cardVerifyCounter;
      MaterialCardView cardVerifyCounter = ViewBindings.findChildViewById(rootView, id);
      if (cardVerifyCounter == null) {
        break missingId;
      }

      id = R.id.inputVerifyEpc;
      EditText inputVerifyEpc = ViewBindings.findChildViewById(rootView, id);
      if (inputVerifyEpc == null) {
        break missingId;
      }

      id = R.id.progressVerify;
      ProgressBar progressVerify = ViewBindings.findChildViewById(rootView, id);
      if (progressVerify == null) {
        break missingId;
      }

      id = R.id.spinnerVerifyDocs;
      Spinner spinnerVerifyDocs = ViewBindings.findChildViewById(rootView, id);
      if (spinnerVerifyDocs == null) {
        break missingId;
      }

      id = R.id.txtVerifyCounter;
      TextView txtVerifyCounter = ViewBindings.findChildViewById(rootView, id);
      if (txtVerifyCounter == null) {
        break missingId;
      }

      id = R.id.txtVerifyDetail;
      TextView txtVerifyDetail = ViewBindings.findChildViewById(rootView, id);
      if (txtVerifyDetail == null) {
        break missingId;
      }

      id = R.id.txtVerifyStatus;
      TextView txtVerifyStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtVerifyStatus == null) {
        break missingId;
      }

      // Fields are passed in the constructor's parameter order.
      return new SectionVerifyBinding((LinearLayout) rootView, btnRefreshVerifyDocs,
          btnVerifyConfirm, btnVerifyScan, cardVerifyCounter, inputVerifyEpc, progressVerify,
          spinnerVerifyDocs, txtVerifyCounter, txtVerifyDetail, txtVerifyStatus);
    }
    // Lookups run in a fixed order, so only the first missing view is reported. For example, if
    // txtVerifyDetail is absent, id equals R.id.txtVerifyDetail and getResourceName turns it into
    // its full resource name for the message, even when later views are also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
