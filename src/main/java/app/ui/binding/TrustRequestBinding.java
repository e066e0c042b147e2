/*
 * Gives typed access to the layout_trust_request layout, whose root is a ConstraintLayout holding
 * five TextViews and a Guideline. inflate creates the layout and passes it to bind. bind checks
 * the six children in a fixed order and throws a NullPointerException naming the first missing id.
 * This class offers only the three-argument inflate, so callers always state a parent, which may
 * be null, and whether to attach.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;

/**
 * Each field is final and set once by the constructor, so the references stay tied to the views of
 * one inflated layout.
 */
public final class TrustRequestBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final TextView descriptionTextView;

  /**
   * A Guideline is a ConstraintLayout positioning helper that draws nothing, yet bind still
   * requires it and fails if it is absent.
   */
  @NonNull
  public final Guideline guideLineDate;

  @NonNull
  public final TextView requestDateTextView;

  @NonNull
  public final TextView stateTextView;

  @NonNull
  public final TextView textViewDate;

  public TrustRequestBinding(@NonNull ConstraintLayout rootView, @NonNull TextView description,
      @NonNull TextView descriptionTextView, @NonNull Guideline guideLineDate,
      @NonNull TextView requestDateTextView, @NonNull TextView stateTextView,
      @NonNull TextView textViewDate) {
    this.rootView = rootView;
    this.description = description;
    this.descriptionTextView = descriptionTextView;
    this.guideLineDate = guideLineDate;
    this.requestDateTextView = requestDateTextView;
    this.stateTextView = stateTextView;
    this.textViewDate = textViewDate;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attach false so the parent only supplies layout parameters, then adds the root
   * by hand when attachToParent is true. That case needs a non-null parent.
   */
  @NonNull
  public static TrustRequestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_trust_request, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in a fixed order, and only the first missing child is reported. For example, if
   * description and stateTextView were both absent, the message would name description.
   */
  @NonNull
  public static TrustRequestBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.guideLineDate;
      Guideline guideLineDate = ViewBindings.findChildViewById(rootView, id);
      if (guideLineDate == null) {
        break missingId;
      }

      id = R.id.requestDateTextView;
      TextView requestDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (requestDateTextView == null) {
        break missingId;
      }

      id = R.id.stateTextView;
      TextView stateTextView = ViewBindings.findChildViewById(rootView, id);
      if (stateTextView == null) {
        break missingId;
      }

      id = R.id.textViewDate;
      TextView textViewDate = ViewBindings.findChildViewById(rootView, id);
      if (textViewDate == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout last, so a root of another type fails with
      // ClassCastException after all six lookups succeed.
      return new TrustRequestBinding((ConstraintLayout) rootView, description, descriptionTextView,
          guideLineDate, requestDateTextView, stateTextView, textViewDate);
    }
    // getResourceName gives the full package:type/entry name of the failed id, so the message
    // identifies the exact child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
