/*
 * Holds typed references to the views of the activity_login layout, so callers reach them without
 * repeated lookups. A caller gets an instance from inflate, which inflates the layout and hands
 * the root to bind, or calls bind directly on a root that is already inflated. bind looks up each
 * required child by id in a fixed order. On the first one that is absent it throws an exception
 * naming that view, rather than returning a partly filled binding.
 */
package com.calralor.rfidbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.calralor.rfidbridge.R;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * getRoot returns this root. bind casts the given view to ScrollView, so the layout's top
   * element must be a ScrollView or bind throws a ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView btnBridgeMode;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final EditText inputPassword;

  @NonNull
  public final EditText inputUser;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView txtError;

  @NonNull
  public final TextView txtServer;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull TextView btnBridgeMode,
      @NonNull MaterialButton btnLogin, @NonNull EditText inputPassword,
      @NonNull EditText inputUser, @NonNull ProgressBar progress, @NonNull TextView txtError,
      @NonNull TextView txtServer) {
    this.rootView = rootView;
    this.btnBridgeMode = btnBridgeMode;
    this.btnLogin = btnLogin;
    this.inputPassword = inputPassword;
    this.inputUser = inputUser;
    this.progress = progress;
    this.txtError = txtError;
    this.txtServer = txtServer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no LayoutParams from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to supply LayoutParams, and attachToRoot is false. Attaching is
    // left to addView below, so attachToParent set to true with a null parent fails there.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // id is set before each lookup, so after a break it still holds the id of the view that was
    // not found. The return at the end of this block is reached only when all seven views are
    // present.
    missingId: {
      id = R.id.btnBridgeMode;
      TextView btnBridgeMode = ViewBindings.findChildViewById(rootView, id);
      if (btnBridgeMode == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.inputPassword;
      EditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.inputUser;
      EditText inputUser = ViewBindings.findChildViewById(rootView, id);
      if (inputUser == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.txtError;
      TextView txtError = ViewBindings.findChildViewById(rootView, id);
      if (txtError == null) {
        break missingId;
      }

      id = R.id.txtServer;
      TextView txtServer = ViewBindings.findChildViewById(rootView, id);
      if (txtServer == null) {
        break missingId;
      }

      // The arguments are positional, and btnBridgeMode, txtError and txtServer share the TextView
      // type. Swapping two of them would compile but bind the wrong view to a field.
      return new ActivityLoginBinding((ScrollView) rootView, btnBridgeMode, btnLogin, inputPassword,
          inputUser, progress, txtError, txtServer);
    }
    // If inputUser is absent, for example, id is R.id.inputUser here. getResourceName yields the
    // package:type/entry form, so the message ends in id/inputUser.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
