/*
 * Binds the layout_two_factor_wizard_otp layout: a disable button, an edit text for the one-time
 * code and a resend text view under a LinearLayout root. Callers either get the tree from inflate
 * or pass an existing root to bind, and in both cases bind checks all three children before
 * returning. It uses the same ids otpCodeEditText and resendCodeTextView as the two-factor dialog,
 * but resolves them only under its own root.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.cylaren.asatrader.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class TwoFactorWizardOtpBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final AppCompatButton disableTwoFactorButton;

  @NonNull
  public final AppCompatEditText otpCodeEditText;

  @NonNull
  public final AppCompatTextView resendCodeTextView;

  public TwoFactorWizardOtpBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton disableTwoFactorButton,
      @NonNull AppCompatEditText otpCodeEditText, @NonNull AppCompatTextView resendCodeTextView) {
    this.rootView = rootView;
    this.disableTwoFactorButton = disableTwoFactorButton;
    this.otpCodeEditText = otpCodeEditText;
    this.resendCodeTextView = resendCodeTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TwoFactorWizardOtpBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the returned root has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TwoFactorWizardOtpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout params. Attaching, if asked, is done by addView below, so
    // the binding's root is always the layout's own root.
    View root = inflater.inflate(R.layout.layout_two_factor_wizard_otp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TwoFactorWizardOtpBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    missingId: {
      // The layout id disableTwoFactor fills the field disableTwoFactorButton.
      id = R.id.disableTwoFactor;
      AppCompatButton disableTwoFactorButton = ViewBindings.findChildViewById(rootView, id);
      if (disableTwoFactorButton == null) {
        break missingId;
      }

      id = R.id.otpCodeEditText;
      AppCompatEditText otpCodeEditText = ViewBindings.findChildViewById(rootView, id);
      if (otpCodeEditText == null) {
        break missingId;
      }

      id = R.id.resendCodeTextView;
      AppCompatTextView resendCodeTextView = ViewBindings.findChildViewById(rootView, id);
      if (resendCodeTextView == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other type fails this cast.
      return new TwoFactorWizardOtpBinding((LinearLayout) rootView, disableTwoFactorButton,
          otpCodeEditText, resendCodeTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
