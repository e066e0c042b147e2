/*
 * Gives typed access to the layout_two_factor_wizard_confirm_phone layout: a ConstraintLayout root
 * holding one button, one Guideline and two text views. inflate creates the layout and forwards it
 * to bind. bind checks the four children in order and throws a NullPointerException naming the
 * first missing id.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;

public final class TwoFactorPhoneBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton enableTwoFactor;

  /**
   * A Guideline draws nothing and only positions other views, but bind still treats it as
   * required.
   */
  @NonNull
  public final Guideline guideLine;

  @NonNull
  public final AppCompatTextView phoneNumber;

  @NonNull
  public final AppCompatTextView phoneNumberText;

  public TwoFactorPhoneBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton enableTwoFactor, @NonNull Guideline guideLine,
      @NonNull AppCompatTextView phoneNumber, @NonNull AppCompatTextView phoneNumberText) {
    this.rootView = rootView;
    this.enableTwoFactor = enableTwoFactor;
    this.guideLine = guideLine;
    this.phoneNumber = phoneNumber;
    this.phoneNumberText = phoneNumberText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without attaching so the parent only supplies layout parameters, then adds the root
   * by hand when attachToParent is true. That case needs a non-null parent.
   */
  @NonNull
  public static TwoFactorPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_two_factor_wizard_confirm_phone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TwoFactorPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived layout parameters, so it must be attached
    // later with parameters chosen by the caller.
    return inflate(inflater, null, false);
  }

  /**
   * Only the first absent child is reported. If enableTwoFactor and phoneNumber were both missing,
   * the message would name enableTwoFactor.
   */
  @NonNull
  public static TwoFactorPhoneBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.enableTwoFactor;
      AppCompatButton enableTwoFactor = ViewBindings.findChildViewById(rootView, id);
      if (enableTwoFactor == null) {
        break missingId;
      }

      id = R.id.guideLine;
      Guideline guideLine = ViewBindings.findChildViewById(rootView, id);
      if (guideLine == null) {
        break missingId;
      }

      id = R.id.phoneNumber;
      AppCompatTextView phoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumber == null) {
        break missingId;
      }

      id = R.id.phoneNumberText;
      AppCompatTextView phoneNumberText = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumberText == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout after all four lookups, so a root of another type
      // fails with ClassCastException here.
      return new TwoFactorPhoneBinding((ConstraintLayout) rootView, enableTwoFactor, guideLine,
          phoneNumber, phoneNumberText);
    }
    // The numeric id is turned into its full resource name so the exception message identifies
    // which child was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
