/*
 * Holds typed references to the views of the dialog_login_captcha layout, so callers reach them
 * through final fields instead of repeated lookups. Either inflate creates the view tree and hands
 * its root to bind. bind finds each required child by id and builds nested bindings for the
 * captcha and confirmation sections. It then stores everything in one object, and any absent id
 * makes bind throw rather than return a partial binding.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.cylaren.asatrader.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class LoginCaptchaDialogBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final CaptchaBinding captchaBinding;

  @NonNull
  public final DialogButtonsBinding confirmationBinding;

  @NonNull
  public final LinearLayoutCompat loginButtonsLayout;

  @NonNull
  public final AppCompatButton loginTwoFactorButton;

  @NonNull
  public final AppCompatButton returnButton;

  public LoginCaptchaDialogBinding(@NonNull LinearLayout rootView,
      @NonNull CaptchaBinding captchaBinding, @NonNull DialogButtonsBinding confirmationBinding,
      @NonNull LinearLayoutCompat loginButtonsLayout,
      @NonNull AppCompatButton loginTwoFactorButton, @NonNull AppCompatButton returnButton) {
    this.rootView = rootView;
    this.captchaBinding = captchaBinding;
    this.confirmationBinding = confirmationBinding;
    this.loginButtonsLayout = loginButtonsLayout;
    this.loginTwoFactorButton = loginTwoFactorButton;
    this.returnButton = returnButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginCaptchaDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from one and comes back detached, so the
    // caller must place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginCaptchaDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so the returned root is the layout's own root.
    // Attaching, when asked, happens by hand below, which requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_login_captcha, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginCaptchaDialogBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    // The label lets any failed lookup jump past the return, with id still holding the id that was
    // not found.
    missingId: {
      id = R.id.captchaView;
      View captchaView = ViewBindings.findChildViewById(rootView, id);
      if (captchaView == null) {
        break missingId;
      }
      // The nested binding is built as soon as its view is found, before the next id is looked up.
      CaptchaBinding captchaBinding = CaptchaBinding.bind(captchaView);

      id = R.id.confirmationLayout;
      View confirmationLayout = ViewBindings.findChildViewById(rootView, id);
      if (confirmationLayout == null) {
        break missingId;
      }
      DialogButtonsBinding confirmationBinding = DialogButtonsBinding.bind(confirmationLayout);

      // The layout id loginBaseButtons fills the field loginButtonsLayout, and further down
      // loginTwoFactor fills loginTwoFactorButton.
      id = R.id.loginBaseButtons;
      LinearLayoutCompat loginButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (loginButtonsLayout == null) {
        break missingId;
      }

      id = R.id.loginTwoFactor;
      AppCompatButton loginTwoFactorButton = ViewBindings.findChildViewById(rootView, id);
      if (loginTwoFactorButton == null) {
        break missingId;
      }

      id = R.id.returnButton;
      AppCompatButton returnButton = ViewBindings.findChildViewById(rootView, id);
      if (returnButton == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException even when every
      // child is present.
      return new LoginCaptchaDialogBinding((LinearLayout) rootView, captchaBinding,
          confirmationBinding, loginButtonsLayout, loginTwoFactorButton, returnButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
