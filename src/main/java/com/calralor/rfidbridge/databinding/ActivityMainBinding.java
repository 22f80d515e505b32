/*
 * Binds the main screen layout: a LinearLayout root with a bottom navigation bar, a status dot,
 * battery and sync-state texts, and five included sections. Each section is found as a plain View
 * and then wrapped by its own binding's bind method. The caller therefore gets nested bindings for
 * capture, home, receive, search and verify, not raw views. Lookups run in a fixed order, and the
 * first missing id stops bind with an exception naming that id.
 */
package com.calralor.rfidbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.calralor.rfidbridge.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * bind casts the root to LinearLayout, so the top element of activity_main must be a
   * LinearLayout or a ClassCastException follows.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  /**
   * This holds the nested binding for the included section, not the section view. The section's
   * own children are reached through that binding's fields.
   */
  @NonNull
  public final SectionCaptureBinding sectionCapture;

  @NonNull
  public final SectionHomeBinding sectionHome;

  @NonNull
  public final SectionReceiveBinding sectionReceive;

  @NonNull
  public final SectionSearchBinding sectionSearch;

  @NonNull
  public final SectionVerifyBinding sectionVerify;

  @NonNull
  public final ImageView statusDot;

  @NonNull
  public final TextView txtBattery;

  @NonNull
  public final TextView txtSyncState;

  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull SectionCaptureBinding sectionCapture,
      @NonNull SectionHomeBinding sectionHome, @NonNull SectionReceiveBinding sectionReceive,
      @NonNull SectionSearchBinding sectionSearch, @NonNull SectionVerifyBinding sectionVerify,
      @NonNull ImageView statusDot, @NonNull TextView txtBattery, @NonNull TextView txtSyncState) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.sectionCapture = sectionCapture;
    this.sectionHome = sectionHome;
    this.sectionReceive = sectionReceive;
    this.sectionSearch = sectionSearch;
    this.sectionVerify = sectionVerify;
    this.statusDot = statusDot;
    this.txtBattery = txtBattery;
    this.txtSyncState = txtSyncState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is neither given container LayoutParams nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only supplies LayoutParams. When attachToParent is
    // true, addView does the attaching, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // id is updated before every lookup, so after a break it names the view that failed.
    missingId: {
      id = R.id.bottomNav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.sectionCapture;
      View sectionCapture = ViewBindings.findChildViewById(rootView, id);
      if (sectionCapture == null) {
        break missingId;
      }
      // The nested bind runs its own checks and can throw for a missing child inside the section.
      // That error names the child's id, not sectionCapture, and no later lookup here runs.
      SectionCaptureBinding binding_sectionCapture = SectionCaptureBinding.bind(sectionCapture);

      id = R.id.sectionHome;
      View sectionHome = ViewBindings.findChildViewById(rootView, id);
      if (sectionHome == null) {
        break missingId;
      }
      SectionHomeBinding binding_sectionHome = SectionHomeBinding.bind(sectionHome);

      id = R.id.sectionReceive;
      View sectionReceive = ViewBindings.findChildViewById(rootView, id);
      if (sectionReceive == null) {
        break missingId;
      }
      SectionReceiveBinding binding_sectionReceive = SectionReceiveBinding.bind(sectionReceive);

      id = R.id.sectionSearch;
      View sectionSearch = ViewBindings.findChildViewById(rootView, id);
      if (sectionSearch == null) {
        break missingId;
      }
      SectionSearchBinding binding_sectionSearch = SectionSearchBinding.bind(sectionSearch);

      id = R.id.sectionVerify;
      View sectionVerify = ViewBindings.findChildViewById(rootView, id);
      if (sectionVerify == null) {
        break missingId;
      }
      // The sections are bound in the order capture, home, receive, search, verify. A fault in an
      // earlier section hides any fault in the later ones.
      SectionVerifyBinding binding_sectionVerify = SectionVerifyBinding.bind(sectionVerify);

      id = R.id.statusDot;
      ImageView statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.txtBattery;
      TextView txtBattery = ViewBindings.findChildViewById(rootView, id);
      if (txtBattery == null) {
        break missingId;
      }

      id = R.id.txtSyncState;
      TextView txtSyncState = ViewBindings.findChildViewById(rootView, id);
      if (txtSyncState == null) {
        break missingId;
      }

      // txtBattery and txtSyncState share the TextView type, so the positional order must match
      // the constructor exactly. A swap would compile and then bind the wrong view.
      return new ActivityMainBinding((LinearLayout) rootView, bottomNav, binding_sectionCapture,
          binding_sectionHome, binding_sectionReceive, binding_sectionSearch, binding_sectionVerify,
          statusDot, txtBattery, txtSyncState);
    }
    // If statusDot is absent, for example, all five sections have already been bound. The break
    // leaves id at R.id.statusDot, and the message ends in id/statusDot.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
