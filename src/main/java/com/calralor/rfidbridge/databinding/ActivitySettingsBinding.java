/*
 * Binds the settings screen layout to typed fields so callers can reach its four buttons, five
 * text inputs and result text without repeated lookups. Both inflate overloads end in bind, and
 * callers that already hold the inflated view can call bind directly. bind resolves every child by
 * id before it builds the object, so an instance exists only with all ten views present. The root
 * must be a ScrollView, because bind casts it to that type.
 */
package com.calralor.rfidbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.calralor.rfidbridge.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, which returns it typed as ScrollView rather than
   * plain View.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnRecoverKey;

  @NonNull
  public final MaterialButton btnRetryReads;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnTest;

  @NonNull
  public final TextInputEditText inApiKey;

  @NonNull
  public final TextInputEditText inDevice;

  @NonNull
  public final TextInputEditText inLocation;

  @NonNull
  public final TextInputEditText inReader;

  @NonNull
  public final TextInputEditText inUrl;

  @NonNull
  public final TextView txtResult;

  /**
   * Private, so instances come only from bind, which has already checked every argument against
   * null.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnRecoverKey, @NonNull MaterialButton btnRetryReads,
      @NonNull MaterialButton btnSave, @NonNull MaterialButton btnTest,
      @NonNull TextInputEditText inApiKey, @NonNull TextInputEditText inDevice,
      @NonNull TextInputEditText inLocation, @NonNull TextInputEditText inReader,
      @NonNull TextInputEditText inUrl, @NonNull TextView txtResult) {
    this.rootView = rootView;
    this.btnRecoverKey = btnRecoverKey;
    this.btnRetryReads = btnRetryReads;
    this.btnSave = btnSave;
    this.btnTest = btnTest;
    this.inApiKey = inApiKey;
    this.inDevice = inDevice;
    this.inLocation = inLocation;
    this.inReader = inReader;
    this.inUrl = inUrl;
    this.txtResult = txtResult;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and false, so the root comes back detached and gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; the parent is still passed so the inflater can build
    // layout params that suit it, and attaching happens separately through addView. A true
    // attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so a missing view throws while the root is already
    // attached to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first view that is missing.
    int id;
    // A failed lookup jumps past the return inside this block straight to the throw below, and id
    // still holds the value it was set to just before the lookup.
    missingId: {
      // Lookups run in a fixed order, and the first break wins: if both btnRecoverKey and btnSave
      // were absent, only btnRecoverKey would be reported.
      id = R.id.btnRecoverKey;
      MaterialButton btnRecoverKey = ViewBindings.findChildViewById(rootView, id);
      if (btnRecoverKey == null) {
        break missingId;
      }

      id = R.id.btnRetryReads;
      MaterialButton btnRetryReads = ViewBindings.findChildViewById(rootView, id);
      if (btnRetryReads == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnTest;
      MaterialButton btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.inApiKey;
      TextInputEditText inApiKey = ViewBindings.findChildViewById(rootView, id);
      if (inApiKey == null) {
        break missingId;
      }

      id = R.id.inDevice;
      TextInputEditText inDevice = ViewBindings.findChildViewById(rootView, id);
      if (inDevice == null) {
        break missingId;
      }

      id = R.id.inLocation;
      TextInputEditText inLocation = ViewBindings.findChildViewById(rootView, id);
      if (inLocation == null) {
        break missingId;
      }

      id = R.id.inReader;
      TextInputEditText inReader = ViewBindings.findChildViewById(rootView, id);
      if (inReader == null) {
        break missingId;
      }

      id = R.id.inUrl;
      TextInputEditText inUrl = ViewBindings.findChildViewById(rootView, id);
      if (inUrl == null) {
        break missingId;
      }

      id = R.id.txtResult;
      TextView txtResult = ViewBindings.findChildViewById(rootView, id);
      if (txtResult == null) {
        break missingId;
      }

      // Reached only when all ten lookups found a view; the cast throws ClassCastException if the
      // view passed to bind is not a ScrollView.
      return new ActivitySettingsBinding((ScrollView) rootView, btnRecoverKey, btnRetryReads,
          btnSave, btnTest, inApiKey, inDevice, inLocation, inReader, inUrl, txtResult);
    }
    // Turns the numeric id into its full resource name, so the message names the view instead of
    // showing a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
