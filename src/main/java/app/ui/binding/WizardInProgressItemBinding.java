/*
 * Binds the layout_wizard_in_progress_item layout. Its ConstraintLayout root holds a timeline
 * marker, title and description text views, and an inner LinearLayout with id wizardItemView. Only
 * the three-argument inflate is offered. bind checks the four children in the order
 * descriptionTextView, timeLineView, titleTextView, wizardItemView, and reports the first one
 * missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cylaren.asatrader.R;
import com.github.vipulasri.timelineview.TimelineView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class WizardInProgressItemBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final TimelineView timelineView;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final LinearLayout wizardItemView;

  public WizardInProgressItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView descriptionTextView, @NonNull TimelineView timelineView,
      @NonNull TextView titleTextView, @NonNull LinearLayout wizardItemView) {
    this.rootView = rootView;
    this.descriptionTextView = descriptionTextView;
    this.timelineView = timelineView;
    this.titleTextView = titleTextView;
    this.wizardItemView = wizardItemView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardInProgressItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; if attachToParent is true the root is added afterwards,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_wizard_in_progress_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardInProgressItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    missingId: {
      id = R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      // The layout id timeLineView fills the field timelineView.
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

      id = R.id.wizardItemView;
      // wizardItemView is a LinearLayout nested below the root, not the root itself; the root is
      // cast to ConstraintLayout below.
      LinearLayout wizardItemView = ViewBindings.findChildViewById(rootView, id);
      if (wizardItemView == null) {
        break missingId;
      }

      return new WizardInProgressItemBinding((ConstraintLayout) rootView, descriptionTextView,
          timelineView, titleTextView, wizardItemView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
