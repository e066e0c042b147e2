/*
 * Binds one result row of the change broker flow: a LinearLayout holding a security title, a
 * status image and a status text. Only the three-argument inflate is offered, so callers must
 * supply the parent and attach flag. bind then looks up each child by id and throws a
 * NullPointerException naming the first missing one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;

public final class ChangeBrokerResultItemBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView securityTitleTextView;

  /**
   * An AppCompatImageView; a plain ImageView under this id fails the typed assignment in bind.
   */
  @NonNull
  public final AppCompatImageView statusImageView;

  @NonNull
  public final AppCompatTextView statusTextView;

  public ChangeBrokerResultItemBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView securityTitleTextView,
      @NonNull AppCompatImageView statusImageView, @NonNull AppCompatTextView statusTextView) {
    this.rootView = rootView;
    this.securityTitleTextView = securityTitleTextView;
    this.statusImageView = statusImageView;
    this.statusTextView = statusTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates layout_change_broker_result_item, whose resource name differs from this class name.
   * The root is attached manually only when attachToParent is true, which requires a non-null
   * parent.
   */
  @NonNull
  public static ChangeBrokerResultItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_change_broker_result_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChangeBrokerResultItemBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // The order is title, then status image, then status text: if both status views are missing,
    // the message names statusImageView.
    missingId: {
      id = R.id.securityTitleTextView;
      AppCompatTextView securityTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (securityTitleTextView == null) {
        break missingId;
      }

      id = R.id.statusImageView;
      AppCompatImageView statusImageView = ViewBindings.findChildViewById(rootView, id);
      if (statusImageView == null) {
        break missingId;
      }

      id = R.id.statusTextView;
      AppCompatTextView statusTextView = ViewBindings.findChildViewById(rootView, id);
      if (statusTextView == null) {
        break missingId;
      }

      // The cast needs the row root to be a LinearLayout.
      return new ChangeBrokerResultItemBinding((LinearLayout) rootView, securityTitleTextView,
          statusImageView, statusTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
