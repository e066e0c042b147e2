/*
 * Binds the digital signing screen. Its ConstraintLayout root holds a content area, a primary
 * section, a state section with image, title and description, a secondary button, an included
 * toolbar and a wizard RecyclerView. inflate turns the layout resource into a view and passes it
 * to bind, which looks up the twelve children by id in a fixed order. The toolbar child is itself
 * wrapped by ActionBarBinding2.bind, so this binding exposes a nested binding rather than a bare
 * view. A child that is not found stops the lookups and throws a NullPointerException naming that
 * id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;

public final class ActivityDigitalSignBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout contentLayout;

  /**
   * Typed as a plain View despite its name, so bind accepts any view class under this id. Callers
   * must cast before using text methods.
   */
  @NonNull
  public final View descriptionTextView;

  @NonNull
  public final ImageView primaryImageView;

  @NonNull
  public final LinearLayout primaryLayout;

  @NonNull
  public final TextView primaryTextView;

  @NonNull
  public final Button secondaryButton;

  @NonNull
  public final TextView stateDescriptionTextView;

  @NonNull
  public final ImageView stateImageView;

  @NonNull
  public final LinearLayout stateLayout;

  @NonNull
  public final TextView stateTitleTextView;

  /**
   * A nested binding built from the view found under R.id.toolbar, not the toolbar view itself.
   */
  @NonNull
  public final ActionBarBinding2 toolbar;

  @NonNull
  public final RecyclerView wizardRecyclerView;

  /**
   * Stores the given references as they are; nothing here checks them for null, so only bind
   * guarantees that all are present.
   */
  public ActivityDigitalSignBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout contentLayout, @NonNull View descriptionTextView,
      @NonNull ImageView primaryImageView, @NonNull LinearLayout primaryLayout,
      @NonNull TextView primaryTextView, @NonNull Button secondaryButton,
      @NonNull TextView stateDescriptionTextView, @NonNull ImageView stateImageView,
      @NonNull LinearLayout stateLayout, @NonNull TextView stateTitleTextView,
      @NonNull ActionBarBinding2 toolbar, @NonNull RecyclerView wizardRecyclerView) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.descriptionTextView = descriptionTextView;
    this.primaryImageView = primaryImageView;
    this.primaryLayout = primaryLayout;
    this.primaryTextView = primaryTextView;
    this.secondaryButton = secondaryButton;
    this.stateDescriptionTextView = stateDescriptionTextView;
    this.stateImageView = stateImageView;
    this.stateLayout = stateLayout;
    this.stateTitleTextView = stateTitleTextView;
    this.toolbar = toolbar;
    this.wizardRecyclerView = wizardRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDigitalSignBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDigitalSignBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is false, so the inflater returns the layout root itself rather than parent. The root
    // is added below when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_digital_sign, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDigitalSignBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      // Fetched as View, so no cast to a text type happens at this assignment.
      id = R.id.descriptionTextView;
      View descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.primaryImageView;
      ImageView primaryImageView = ViewBindings.findChildViewById(rootView, id);
      if (primaryImageView == null) {
        break missingId;
      }

      id = R.id.primaryLayout;
      LinearLayout primaryLayout = ViewBindings.findChildViewById(rootView, id);
      if (primaryLayout == null) {
        break missingId;
      }

      id = R.id.primaryTextView;
      TextView primaryTextView = ViewBindings.findChildViewById(rootView, id);
      if (primaryTextView == null) {
        break missingId;
      }

      id = R.id.secondaryButton;
      Button secondaryButton = ViewBindings.findChildViewById(rootView, id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.stateDescriptionTextView;
      TextView stateDescriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (stateDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.stateImageView;
      ImageView stateImageView = ViewBindings.findChildViewById(rootView, id);
      if (stateImageView == null) {
        break missingId;
      }

      id = R.id.stateLayout;
      LinearLayout stateLayout = ViewBindings.findChildViewById(rootView, id);
      if (stateLayout == null) {
        break missingId;
      }

      id = R.id.stateTitleTextView;
      TextView stateTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (stateTitleTextView == null) {
        break missingId;
      }

      // The toolbar view is fetched untyped because only its nested binding is kept.
      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // This runs before the wizard list is checked, so a failure inside ActionBarBinding2.bind
      // surfaces first. If the list is missing afterwards, this nested binding is discarded.
      ActionBarBinding2 binding_toolbar = ActionBarBinding2.bind(toolbar);

      id = R.id.wizardRecyclerView;
      RecyclerView wizardRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (wizardRecyclerView == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; a root of another type throws
      // ClassCastException here.
      return new ActivityDigitalSignBinding((ConstraintLayout) rootView, contentLayout,
          descriptionTextView, primaryImageView, primaryLayout, primaryTextView, secondaryButton,
          stateDescriptionTextView, stateImageView, stateLayout, stateTitleTextView, binding_toolbar,
          wizardRecyclerView);
    }
    // Reached only through a break. id then holds the first child that was not found, for example
    // R.id.stateLayout if every earlier lookup succeeded. getResourceName turns that id into its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
