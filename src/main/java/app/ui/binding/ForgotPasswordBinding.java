/*
 * Gives typed access to the dialog_forgot_password_national_code layout: a captcha section, a
 * button row and one EditText. inflate creates the layout and forwards it to bind. bind looks up
 * the captcha child, the button-row child and the EditText in that order, wrapping the first two
 * in nested bindings. It throws a NullPointerException naming the first id that is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;

public final class ForgotPasswordBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final CaptchaBinding captchaBinding;

  @NonNull
  public final DialogButtonsBinding confirmationBinding;

  @NonNull
  public final EditText nationalCodeEditText;

  public ForgotPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull CaptchaBinding captchaBinding, @NonNull DialogButtonsBinding confirmationBinding,
      @NonNull EditText nationalCodeEditText) {
    this.rootView = rootView;
    this.captchaBinding = captchaBinding;
    this.confirmationBinding = confirmationBinding;
    this.nationalCodeEditText = nationalCodeEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attach false so the parent only supplies the root's layout parameters, then adds
   * the root by hand if requested. A true attachToParent needs a non-null parent because addView
   * is called on it.
   */
  @NonNull
  public static ForgotPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_forgot_password_national_code, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ForgotPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root receives no parent-derived layout parameters, so the caller must
    // attach it with its own parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ForgotPasswordBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.captchaView;
      View captchaView = ViewBindings.findChildViewById(rootView, id);
      if (captchaView == null) {
        break missingId;
      }
      // Wrapped immediately after the container is found, so an exception from CaptchaBinding.bind
      // ends bind before the later lookups run.
      CaptchaBinding captchaBinding = CaptchaBinding.bind(captchaView);

      id = R.id.confirmationLayout;
      View confirmationLayout = ViewBindings.findChildViewById(rootView, id);
      if (confirmationLayout == null) {
        break missingId;
      }
      DialogButtonsBinding confirmationBinding = DialogButtonsBinding.bind(confirmationLayout);

      id = R.id.nationalCodeEditText;
      EditText nationalCodeEditText = ViewBindings.findChildViewById(rootView, id);
      if (nationalCodeEditText == null) {
        break missingId;
      }

      // The root cast comes after all lookups, so a root that is not a LinearLayout fails with
      // ClassCastException only after every child was found.
      return new ForgotPasswordBinding((LinearLayout) rootView, captchaBinding, confirmationBinding,
          nationalCodeEditText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
