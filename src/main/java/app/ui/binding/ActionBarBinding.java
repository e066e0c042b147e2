/*
 * Holds typed references to the two image buttons of an action bar layout whose root is a
 * LinearLayout. A caller hands an already inflated view to bind, which looks up each child by id
 * in a fixed order. It either returns a filled binding or throws, naming the first id it could not
 * find.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;

public final class ActionBarBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageView actionBarDoneButton;

  @NonNull
  public final ImageView actionBarResetButton;

  public ActionBarBinding(@NonNull LinearLayout rootView, @NonNull ImageView actionBarDoneButton,
      @NonNull ImageView actionBarResetButton) {
    this.rootView = rootView;
    this.actionBarDoneButton = actionBarDoneButton;
    this.actionBarResetButton = actionBarResetButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * rootView must itself be a LinearLayout, or the cast at the end throws ClassCastException. The
   * done button is checked before the reset button, so if both are missing the message names the
   * done button.
   */
  @NonNull
  public static ActionBarBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.actionBarDoneButton;
      ImageView actionBarDoneButton = ViewBindings.findChildViewById(rootView, id);
      if (actionBarDoneButton == null) {
        break missingId;
      }

      id = R.id.actionBarResetButton;
      ImageView actionBarResetButton = ViewBindings.findChildViewById(rootView, id);
      if (actionBarResetButton == null) {
        break missingId;
      }

      return new ActionBarBinding((LinearLayout) rootView, actionBarDoneButton,
          actionBarResetButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
