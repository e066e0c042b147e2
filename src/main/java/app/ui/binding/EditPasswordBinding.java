/*
 * Gives typed access to the dialog_edit_password layout: a captcha section, a button row, an
 * EditText, an AppCompatImageView and a TextView. inflate creates the layout and forwards it to
 * bind. bind finds each child in turn and wraps the captcha and button-row children in their own
 * nested bindings. It throws a NullPointerException naming the first id it cannot find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;

public final class EditPasswordBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Built from the captchaView child by CaptchaBinding.bind during this class's bind, before the
   * later children are looked up.
   */
  @NonNull
  public final CaptchaBinding captchaBinding;

  @NonNull
  public final DialogButtonsBinding confirmationBinding;

  @NonNull
  public final EditText newPasswordEditText;

  @NonNull
  public final AppCompatImageView passwordVisibility;

  @NonNull
  public final TextView titleTextView;

  public EditPasswordBinding(@NonNull LinearLayout rootView, @NonNull CaptchaBinding captchaBinding,
      @NonNull DialogButtonsBinding confirmationBinding, @NonNull EditText newPasswordEditText,
      @NonNull AppCompatImageView passwordVisibility, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.captchaBinding = captchaBinding;
    this.confirmationBinding = confirmationBinding;
    this.newPasswordEditText = newPasswordEditText;
    this.passwordVisibility = passwordVisibility;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attach false even when attaching, so the parent only supplies layout parameters
   * for the root; the root is then added by hand. Passing attachToParent true requires a non-null
   * parent, since parent.addView is called on it.
   */
  @NonNull
  public static EditPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_edit_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * With no parent, the root's layout attributes have nothing to be resolved against, so the
   * returned root carries no parent-derived layout parameters.
   */
  @NonNull
  public static EditPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditPasswordBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.captchaView;
      View captchaView = ViewBindings.findChildViewById(rootView, id);
      if (captchaView == null) {
        break missingId;
      }
      // The nested binding is built as soon as its container is found, so any exception it raises
      // stops bind before confirmationLayout is looked up.
      CaptchaBinding captchaBinding = CaptchaBinding.bind(captchaView);

      id = R.id.confirmationLayout;
      View confirmationLayout = ViewBindings.findChildViewById(rootView, id);
      if (confirmationLayout == null) {
        break missingId;
      }
      DialogButtonsBinding confirmationBinding = DialogButtonsBinding.bind(confirmationLayout);

      id = R.id.newPasswordEditText;
      EditText newPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (newPasswordEditText == null) {
        break missingId;
      }

      id = R.id.passwordVisibility;
      AppCompatImageView passwordVisibility = ViewBindings.findChildViewById(rootView, id);
      if (passwordVisibility == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // Casting the root is the last check: a root that is not a LinearLayout fails here with
      // ClassCastException after every lookup has passed.
      return new EditPasswordBinding((LinearLayout) rootView, captchaBinding, confirmationBinding,
          newPasswordEditText, passwordVisibility, titleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
