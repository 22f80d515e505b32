/*
 * Gives typed access to the home section layout, whose root is a ScrollView with thirteen
 * looked-up children: one FrameLayout, five LinearLayouts, one ImageView and six TextViews.
 * inflate builds the view tree and can optionally attach it to a parent, then hands it to bind.
 * bind finds each child by id in a fixed order, and on the first absent id it stops and throws
 * NullPointerException naming that id. Only when every lookup succeeds does it call the private
 * constructor, so all fields of a returned binding are non-null.
 */
package com.calralor.rfidbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.calralor.rfidbridge.R;

public final class SectionHomeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Typed as FrameLayout, so only View and FrameLayout methods can be used on it through this
   * field.
   */
  @NonNull
  public final FrameLayout btnAvatar;

  /**
   * Typed as a plain LinearLayout, so the binding exposes only View and layout methods for this
   * card, and the same holds for the other three card fields.
   */
  @NonNull
  public final LinearLayout cardCapture;

  @NonNull
  public final LinearLayout cardGs1;

  @NonNull
  public final LinearLayout cardPrint;

  @NonNull
  public final LinearLayout cardReceive;

  /**
   * A LinearLayout, so callers can add or remove child views at runtime through the usual
   * ViewGroup methods.
   */
  @NonNull
  public final LinearLayout containerAlerts;

  @NonNull
  public final ImageView imgHardwareDot;

  @NonNull
  public final TextView txtAlertsEmpty;

  @NonNull
  public final TextView txtFooter;

  @NonNull
  public final TextView txtGreeting;

  @NonNull
  public final TextView txtGreetingSub;

  @NonNull
  public final TextView txtHardwareSub;

  @NonNull
  public final TextView txtHardwareTitle;

  /**
   * Private, so instances come only from bind, which has already confirmed that every argument is
   * present.
   */
  private SectionHomeBinding(@NonNull ScrollView rootView, @NonNull FrameLayout btnAvatar,
      @NonNull LinearLayout cardCapture, @NonNull LinearLayout cardGs1,
      @NonNull LinearLayout cardPrint, @NonNull LinearLayout cardReceive,
      @NonNull LinearLayout containerAlerts, @NonNull ImageView imgHardwareDot,
      @NonNull TextView txtAlertsEmpty, @NonNull TextView txtFooter, @NonNull TextView txtGreeting,
      @NonNull TextView txtGreetingSub, @NonNull TextView txtHardwareSub,
      @NonNull TextView txtHardwareTitle) {
    this.rootView = rootView;
    this.btnAvatar = btnAvatar;
    this.cardCapture = cardCapture;
    this.cardGs1 = cardGs1;
    this.cardPrint = cardPrint;
    this.cardReceive = cardReceive;
    this.containerAlerts = containerAlerts;
    this.imgHardwareDot = imgHardwareDot;
    this.txtAlertsEmpty = txtAlertsEmpty;
    this.txtFooter = txtFooter;
    this.txtGreeting = txtGreeting;
    this.txtGreetingSub = txtGreetingSub;
    this.txtHardwareSub = txtHardwareSub;
    this.txtHardwareTitle = txtHardwareTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SectionHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, giving a detached root that the caller must add to a
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SectionHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can create fitting layout params; attaching is
    // left to addView below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.section_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind is called after any addView, so a failure leaves the inflated root already inside the
    // parent.
    return bind(root);
  }

  @NonNull
  public static SectionHomeBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first view that is missing.
    int id;
    // Any failed lookup breaks out of this block past the return, and id keeps the value of the
    // lookup that failed.
    missingId: {
      id = R.id.btnAvatar;
      // The generic lookup returns the declared type without a visible cast; a view of another
      // class under this id throws ClassCastException here.
      FrameLayout btnAvatar = ViewBindings.findChildViewById(rootView, id);
      if (btnAvatar == null) {
        break missingId;
      }

      id = R.id.cardCapture;
      LinearLayout cardCapture = ViewBindings.findChildViewById(rootView, id);
      if (cardCapture == null) {
        break missingId;
      }

      id = R.id.cardGs1;
      LinearLayout cardGs1 = ViewBindings.findChildViewById(rootView, id);
      if (cardGs1 == null) {
        break missingId;
      }

      id = R.id.cardPrint;
      LinearLayout cardPrint = ViewBindings.findChildViewById(rootView, id);
      if (cardPrint == null) {
        break missingId;
      }

      id = R.id.cardReceive;
      LinearLayout cardReceive = ViewBindings.findChildViewById(rootView, id);
      if (cardReceive == null) {
        break missingId;
      }

      id = R.id.containerAlerts;
      LinearLayout containerAlerts = ViewBindings.findChildViewById(rootView, id);
      if (containerAlerts == null) {
        break missingId;
      }

      id = R.id.imgHardwareDot;
      ImageView imgHardwareDot = ViewBindings.findChildViewById(rootView, id);
      if (imgHardwareDot == null) {
        break missingId;
      }

      id = R.id.txtAlertsEmpty;
      TextView txtAlertsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (txtAlertsEmpty == null) {
        break missingId;
      }

      id = R.id.txtFooter;
      TextView txtFooter = ViewBindings.findChildViewById(rootView, id);
      if (txtFooter == null) {
        break missingId;
      }

      id = R.id.txtGreeting;
      TextView txtGreeting = ViewBindings.findChildViewById(rootView, id);
      if (txtGreeting == null) {
        break missingId;
      }

      id = R.id.txtGreetingSub;
      TextView txtGreetingSub = ViewBindings.findChildViewById(rootView, id);
      if (txtGreetingSub == null) {
        break missingId;
      }

      id = R.id.txtHardwareSub;
      TextView txtHardwareSub = ViewBindings.findChildViewById(rootView, id);
      if (txtHardwareSub == null) {
        break missingId;
      }

      id = R.id.txtHardwareTitle;
      TextView txtHardwareTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtHardwareTitle == null) {
        break missingId;
      }

      // Runs only after all thirteen lookups succeed; the cast to ScrollView throws
      // ClassCastException when bind is given a root of another type.
      return new SectionHomeBinding((ScrollView) rootView, btnAvatar, cardCapture, cardGs1,
          cardPrint, cardReceive, containerAlerts, imgHardwareDot, txtAlertsEmpty, txtFooter,
          txtGreeting, txtGreetingSub, txtHardwareSub, txtHardwareTitle);
    }
    // Converts the stored id into its resource name, so the exception text identifies which view
    // was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
