/*
 * Binds the layout_wizard_done_item layout, pairing a TimelineView from the timelineview library
 * with a title text view under a LinearLayout root. Only the three-argument inflate exists, so
 * callers always supply a parent, which may be null, and the attach flag.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cylaren.asatrader.R;
import com.github.vipulasri.timelineview.TimelineView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class WizardDoneItemBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TimelineView timelineView;

  @NonNull
  public final TextView titleTextView;

  public WizardDoneItemBinding(@NonNull LinearLayout rootView,
      @NonNull TimelineView timelineView, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.timelineView = timelineView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardDoneItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, so with attachToParent false the caller decides when, and
    // whether, the root joins parent.
    View root = inflater.inflate(R.layout.layout_wizard_done_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardDoneItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    missingId: {
      // The id is spelled timeLineView while the field is timelineView, so a search for one
      // spelling will not find the other.
      id = R.id.timeLineView;
      TimelineView timelineView = ViewBindings.findChildViewById(rootView, id);
      if (timelineView == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, matching getRoot; a different root type throws
      // ClassCastException.
      return new WizardDoneItemBinding((LinearLayout) rootView, timelineView, titleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
