/*
 * Binds the search section layout, a LinearLayout root, to a button, an EditText, a ListView and a
 * TextView. inflate creates the views and can add them to a parent, then hands the root to bind.
 * bind looks up all four children and builds the binding only when every one is found; otherwise
 * it throws, naming the first id that is absent.
 */
package com.calralor.rfidbridge.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.calralor.rfidbridge.R;

public final class SectionSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnSearchGo;

  @NonNull
  public final EditText inputSearch;

  /**
   * A ListView stays empty until an adapter is set; the binding supplies only the view.
   */
  @NonNull
  public final ListView listSearchResults;

  @NonNull
  public final TextView txtSearchEmpty;

  /**
   * Private, so instances come only from bind after all four views have been found.
   */
  private SectionSearchBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnSearchGo,
      @NonNull EditText inputSearch, @NonNull ListView listSearchResults,
      @NonNull TextView txtSearchEmpty) {
    this.rootView = rootView;
    this.btnSearchGo = btnSearchGo;
    this.inputSearch = inputSearch;
    this.listSearchResults = listSearchResults;
    this.txtSearchEmpty = txtSearchEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SectionSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller adds getRoot to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SectionSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only supplies layout params during inflation; the view is attached
    // separately below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.section_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SectionSearchBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first view that is missing.
    int id;
    missingId: {
      // Lookups run in this order, so when several views are absent the message names only the
      // first one checked.
      id = R.id.btnSearchGo;
      MaterialButton btnSearchGo = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchGo == null) {
        break missingId;
      }

      id = R.id.inputSearch;
      EditText inputSearch = ViewBindings.findChildViewById(rootView, id);
      if (inputSearch == null) {
        break missingId;
      }

      id = R.id.listSearchResults;
      ListView listSearchResults = ViewBindings.findChildViewById(rootView, id);
      if (listSearchResults == null) {
        break missingId;
      }

      id = R.id.txtSearchEmpty;
      TextView txtSearchEmpty = ViewBindings.findChildViewById(rootView, id);
      if (txtSearchEmpty == null) {
        break missingId;
      }

      // The cast to LinearLayout throws ClassCastException if bind receives a root of another
      // type.
      return new SectionSearchBinding((LinearLayout) rootView, btnSearchGo, inputSearch,
          listSearchResults, txtSearchEmpty);
    }
    // Turns the stored id into its resource name for a readable error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
