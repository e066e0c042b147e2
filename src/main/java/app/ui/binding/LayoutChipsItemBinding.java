/*
 * Binds a chip item: a LinearLayout root with a title text and a remove image. inflate creates it
 * from layout_chips_item, detached unless asked otherwise. bind fetches both children by id and
 * throws a NullPointerException with the id name when one is absent.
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

public final class LayoutChipsItemBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * No click handling is set here, so callers attach their own listener to this image.
   */
  @NonNull
  public final AppCompatImageView removeImageView;

  @NonNull
  public final AppCompatTextView titleTextView;

  public LayoutChipsItemBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView removeImageView, @NonNull AppCompatTextView titleTextView) {
    this.rootView = rootView;
    this.removeImageView = removeImageView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutChipsItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout attributes cannot become layout params, so a container
    // may have to set them when it adds the chip.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutChipsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_chips_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutChipsItemBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // The remove image is checked first; if it is missing, the title lookup never runs.
    missingId: {
      id = R.id.removeImageView;
      AppCompatImageView removeImageView = ViewBindings.findChildViewById(rootView, id);
      if (removeImageView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      AppCompatTextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      return new LayoutChipsItemBinding((LinearLayout) rootView, removeImageView, titleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
