/*
 * Wraps an already inflated action bar layout in typed view references. bind takes a root that
 * must itself be a LinearLayout, finds the left box, right box and title text view among its
 * descendants, and passes them with the root to the constructor; getRoot hands back that same
 * root. No inflate method is offered, so the caller inflates the layout before calling bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;

public final class ActionBarBinding2 implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionBar;

  @NonNull
  public final LinearLayout actionBarLeftBox;

  @NonNull
  public final LinearLayout actionBarRightBox;

  @NonNull
  public final TextView actionBarTitleTextView;

  public ActionBarBinding2(@NonNull LinearLayout rootView, @NonNull LinearLayout actionBar,
      @NonNull LinearLayout actionBarLeftBox, @NonNull LinearLayout actionBarRightBox,
      @NonNull TextView actionBarTitleTextView) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.actionBarLeftBox = actionBarLeftBox;
    this.actionBarRightBox = actionBarRightBox;
    this.actionBarTitleTextView = actionBarTitleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionBarBinding2 bind(@NonNull View rootView) {
    // A missing child view breaks out with its ID for the error below.
    int id;
    // Each ID is stored in id before its lookup, so after a break id names the view that was
    // missing, and checking stops at the first one.
    missingId: {
      // The root is the action bar itself; a root of any other type fails here with
      // ClassCastException before any child is looked up.
      LinearLayout actionBar = (LinearLayout) rootView;

      id = R.id.actionBarLeftBox;
      LinearLayout actionBarLeftBox = ViewBindings.findChildViewById(rootView, id);
      if (actionBarLeftBox == null) {
        break missingId;
      }

      id = R.id.actionBarRightBox;
      LinearLayout actionBarRightBox = ViewBindings.findChildViewById(rootView, id);
      if (actionBarRightBox == null) {
        break missingId;
      }

      id = R.id.actionBarTitleTextView;
      TextView actionBarTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (actionBarTitleTextView == null) {
        break missingId;
      }

      // The same root object fills both rootView and actionBar, so the two fields always refer to
      // one view.
      return new ActionBarBinding2(actionBar, actionBar, actionBarLeftBox,
          actionBarRightBox, actionBarTitleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
