/*
 * Holds typed references to the views of the dialog_add_user layout, so callers reach each widget
 * without their own findViewById calls. Callers either inflate the layout, which then runs bind,
 * or pass an already inflated root straight to bind. bind looks up every required child in a fixed
 * order and wraps the two container views in their own binding types. It builds the object only
 * once all nine lookups succeed; otherwise it throws a NullPointerException naming the first
 * absent ID. Every field is final and set once by the constructor.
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
import androidx.appcompat.widget.AppCompatTextView;

import com.cylaren.asatrader.R;
import com.google.android.material.textfield.TextInputLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class AddUserDialogBinding implements ViewBinding {
  /**
   * Root of the inflated layout; bind casts the given view to LinearLayout, so a root of any other
   * type fails there with a ClassCastException.
   */
  @NonNull
  public final LinearLayout rootView;

  /**
   * Nested binding that CaptchaBinding.bind builds from the view found under the captchaView ID,
   * rather than that raw view.
   */
  @NonNull
  public final CaptchaBinding captchaView;

  /**
   * Nested binding built from the confirmationLayout container in the same way as captchaView.
   */
  @NonNull
  public final DialogButtonsBinding confirmationLayout;

  @NonNull
  public final TextView descriptionTextView;

  @NonNull
  public final EditText passwordEditText;

  @NonNull
  public final AppCompatImageView passwordVisibility;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final AppCompatTextView userNameHintTextView;

  @NonNull
  public final EditText usernameEditText;

  @NonNull
  public final TextInputLayout usernameTextInputLayout;

  public AddUserDialogBinding(@NonNull LinearLayout rootView, @NonNull CaptchaBinding captchaView,
      @NonNull DialogButtonsBinding confirmationLayout, @NonNull TextView descriptionTextView,
      @NonNull EditText passwordEditText, @NonNull AppCompatImageView passwordVisibility,
      @NonNull TextView titleTextView, @NonNull AppCompatTextView userNameHintTextView,
      @NonNull EditText usernameEditText, @NonNull TextInputLayout usernameTextInputLayout) {
    this.rootView = rootView;
    this.captchaView = captchaView;
    this.confirmationLayout = confirmationLayout;
    this.descriptionTextView = descriptionTextView;
    this.passwordEditText = passwordEditText;
    this.passwordVisibility = passwordVisibility;
    this.titleTextView = titleTextView;
    this.userNameHintTextView = userNameHintTextView;
    this.usernameEditText = usernameEditText;
    this.usernameTextInputLayout = usernameTextInputLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddUserDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and is
    // attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddUserDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout's own root rather than
    // the parent. A non-null parent still lets the inflater build the root's layout parameters,
    // and attaching is done by hand below.
    View root = inflater.inflate(R.layout.dialog_add_user, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here with a NullPointerException, so the flag
      // requires a parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddUserDialogBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the ID it is about to look up before the lookup, so a null result that
    // breaks out of this block leaves id naming that view for the message below. With this order,
    // if both passwordEditText and titleTextView are absent, the message reports passwordEditText.
    missingId: {
      id = R.id.captchaView;
      View captchaView = ViewBindings.findChildViewById(rootView, id);
      if (captchaView == null) {
        break missingId;
      }
      // The nested binding is built right after its container is found; if CaptchaBinding.bind
      // throws, that exception leaves this method unchanged and the message below is never built.
      CaptchaBinding binding_captchaView = CaptchaBinding.bind(captchaView);

      id = R.id.confirmationLayout;
      View confirmationLayout = ViewBindings.findChildViewById(rootView, id);
      if (confirmationLayout == null) {
        break missingId;
      }
      DialogButtonsBinding binding_confirmationLayout = DialogButtonsBinding.bind(confirmationLayout);

      id = R.id.descriptionTextView;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.passwordEditText;
      EditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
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

      id = R.id.userNameHintTextView;
      AppCompatTextView userNameHintTextView = ViewBindings.findChildViewById(rootView, id);
      if (userNameHintTextView == null) {
        break missingId;
      }

      id = R.id.usernameEditText;
      EditText usernameEditText = ViewBindings.findChildViewById(rootView, id);
      if (usernameEditText == null) {
        break missingId;
      }

      id = R.id.usernameTextInputLayout;
      TextInputLayout usernameTextInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (usernameTextInputLayout == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned non-null views, so every argument meets the
      // constructor's non-null annotations.
      return new AddUserDialogBinding((LinearLayout) rootView, binding_captchaView,
          binding_confirmationLayout, descriptionTextView, passwordEditText, passwordVisibility,
          titleTextView, userNameHintTextView, usernameEditText, usernameTextInputLayout);
    }
    // Converts the numeric ID into its full resource name in package:type/entry form, so the
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
