/*
 * Holds a table header's first and fourth column title texts and its header check image, bound
 * from an existing header view with bind. There is no inflate method. bind checks three IDs in
 * order and throws a NullPointerException naming the first one missing.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.cylaren.asatrader.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class TableHeaderBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView firstColumnTitleTextView;

  @NonNull
  public final AppCompatTextView fourthColumnTitleTextView;

  /**
   * Typed as AppCompatImageView, not CheckBox, so any checked state has to be shown by the caller
   * through the image it sets.
   */
  @NonNull
  public final AppCompatImageView headerCheckBox;

  public TableHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView firstColumnTitleTextView,
      @NonNull AppCompatTextView fourthColumnTitleTextView,
      @NonNull AppCompatImageView headerCheckBox) {
    this.rootView = rootView;
    this.firstColumnTitleTextView = firstColumnTitleTextView;
    this.fourthColumnTitleTextView = fourthColumnTitleTextView;
    this.headerCheckBox = headerCheckBox;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TableHeaderBinding bind(@NonNull View rootView) {
    int id;
    // Assigning id before each lookup keeps the missing view's ID available after a break.
    missingId: {
      id = R.id.firstColumnTitleTextView;
      AppCompatTextView firstColumnTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (firstColumnTitleTextView == null) {
        break missingId;
      }

      id = R.id.fourthColumnTitleTextView;
      AppCompatTextView fourthColumnTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (fourthColumnTitleTextView == null) {
        break missingId;
      }

      id = R.id.headerCheckBox;
      AppCompatImageView headerCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (headerCheckBox == null) {
        break missingId;
      }

      // The cast fails with ClassCastException unless the header root is a LinearLayout.
      return new TableHeaderBinding((LinearLayout) rootView, firstColumnTitleTextView,
          fourthColumnTitleTextView, headerCheckBox);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
