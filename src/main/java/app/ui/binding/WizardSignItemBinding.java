/*
 * Binds the layout_wizard_sign_item layout: a ConstraintLayout root holding a PinView from the
 * com.chaos.view library, a next button and two text views. bind resolves the four children by id
 * and exposes them as final fields. The field ReceiveCodeTextView keeps the capitalized layout id
 * as its name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cylaren.asatrader.R;
import com.chaos.view.PinView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class WizardSignItemBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView ReceiveCodeTextView;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final PinView pinView;

  @NonNull
  public final TextView timerTextView;

  /**
   * Stores the views without checks; bind is the caller that has already ensured none is null.
   */
  public WizardSignItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView ReceiveCodeTextView, @NonNull Button nextButton, @NonNull PinView pinView,
      @NonNull TextView timerTextView) {
    this.rootView = rootView;
    this.ReceiveCodeTextView = ReceiveCodeTextView;
    this.nextButton = nextButton;
    this.pinView = pinView;
    this.timerTextView = timerTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardSignItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the returned root has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardSignItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the returned root is always the layout's own root. A true
    // flag needs a non-null parent for the addView below.
    View root = inflater.inflate(R.layout.layout_wizard_sign_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardSignItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    missingId: {
      id = R.id.ReceiveCodeTextView;
      TextView ReceiveCodeTextView = ViewBindings.findChildViewById(rootView, id);
      if (ReceiveCodeTextView == null) {
        break missingId;
      }

      id = R.id.nextButton;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.pinView;
      // The lookup is cast to PinView, so a view with id pinView of another class throws
      // ClassCastException here.
      PinView pinView = ViewBindings.findChildViewById(rootView, id);
      if (pinView == null) {
        break missingId;
      }

      id = R.id.timerTextView;
      TextView timerTextView = ViewBindings.findChildViewById(rootView, id);
      if (timerTextView == null) {
        break missingId;
      }

      // Lookup order is ReceiveCodeTextView, nextButton, pinView, timerTextView; only when all
      // four are found does the root cast and construction run.
      return new WizardSignItemBinding((ConstraintLayout) rootView, ReceiveCodeTextView, nextButton,
          pinView, timerTextView);
    }
    // id holds the failed lookup's id, which getResourceName turns into a readable name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
