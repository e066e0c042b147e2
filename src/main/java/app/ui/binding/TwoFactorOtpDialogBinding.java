/*
 * Binds the dialog_two_factor_otp layout: a title, an edit text for the one-time code, a resend
 * text view and a button, all under a LinearLayout root. inflate creates the tree and bind finds
 * each child once, keeping it in a final field. The id loginTwoFactor also appears in the login
 * captcha binding. Each binding searches only below its own root, so the two never pick up each
 * other's view.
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

public final class TwoFactorOtpDialogBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView dialogTitleTextView;

  @NonNull
  public final AppCompatButton loginTwoFactorButton;

  @NonNull
  public final AppCompatEditText otpCodeEditText;

  @NonNull
  public final AppCompatTextView resendCodeTextView;

  public TwoFactorOtpDialogBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatTextView dialogTitleTextView,
      @NonNull AppCompatButton loginTwoFactorButton, @NonNull AppCompatEditText otpCodeEditText,
      @NonNull AppCompatTextView resendCodeTextView) {
    this.rootView = rootView;
    this.dialogTitleTextView = dialogTitleTextView;
    this.loginTwoFactorButton = loginTwoFactorButton;
    this.otpCodeEditText = otpCodeEditText;
    this.resendCodeTextView = resendCodeTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TwoFactorOtpDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attaching, so the root is returned detached and without parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TwoFactorOtpDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; when asked, the root is added to parent afterwards, and a true
    // flag with a null parent throws NullPointerException there.
    View root = inflater.inflate(R.layout.dialog_two_factor_otp, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TwoFactorOtpDialogBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    missingId: {
      // The layout id dialogTitle fills dialogTitleTextView, and loginTwoFactor fills
      // loginTwoFactorButton. R.id constants come from the layout resources, so renaming an id in
      // the layout means changing it here too.
      id = R.id.dialogTitle;
      AppCompatTextView dialogTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitleTextView == null) {
        break missingId;
      }

      id = R.id.loginTwoFactor;
      AppCompatButton loginTwoFactorButton = ViewBindings.findChildViewById(rootView, id);
      if (loginTwoFactorButton == null) {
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

      return new TwoFactorOtpDialogBinding((LinearLayout) rootView, dialogTitleTextView,
          loginTwoFactorButton, otpCodeEditText, resendCodeTextView);
    }
    // id still holds the id of the failed lookup. For example, a layout without otpCodeEditText
    // passes two lookups, then breaks with id equal to R.id.otpCodeEditText, and the message names
    // that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
