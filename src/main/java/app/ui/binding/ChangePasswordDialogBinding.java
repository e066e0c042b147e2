/*
 * Wraps the change-password dialog layout in typed, final references to its views, so callers
 * never look views up by id themselves. The inflate overloads build the view tree from the layout
 * resource and hand its root to bind. bind walks a fixed list of ids, stops at the first one it
 * cannot find, and otherwise builds the binding in a single constructor call. Two children are
 * included sub-layouts, so bind wraps each in its own binding object instead of storing the raw
 * view. The object holds nothing beyond these references, and none of them can change once the
 * constructor returns.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;
import com.cylaren.trader.controller.helper.view.PowerBarView;

public final class ChangePasswordDialogBinding implements ViewBinding {
  /**
   * Root of the inflated tree, the same object bind received; because bind casts it to this type,
   * the layout's top element must be a LinearLayout.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final EditText accessCodeEditText;

  /**
   * Binding of the included captcha sub-layout rather than a view; its own views are reached
   * through that object's fields.
   */
  @NonNull
  public final CaptchaBinding captchaView;

  /**
   * Binding of the included button row, created in bind the same way as captchaView.
   */
  @NonNull
  public final DialogButtonsBinding confirmationLayout;

  @NonNull
  public final AppCompatTextView descriptionTextView;

  @NonNull
  public final LinearLayout forgetModeLayout;

  @NonNull
  public final EditText newPasswordEditText;

  @NonNull
  public final AppCompatImageView newPasswordVisibility;

  @NonNull
  public final EditText oldPasswordEditText;

  @NonNull
  public final FrameLayout oldPasswordLayout;

  @NonNull
  public final AppCompatImageView oldPasswordVisibility;

  @NonNull
  public final PowerBarView powerBarView;

  @NonNull
  public final EditText repeatNewPasswordEditText;

  @NonNull
  public final AppCompatImageView repeatNewPasswordVisibility;

  @NonNull
  public final AppCompatTextView resendAccessCode;

  @NonNull
  public final AppCompatTextView titleTextView;

  @NonNull
  public final TextView tvCondLength;

  @NonNull
  public final TextView tvCondLetterNumber;

  @NonNull
  public final TextView tvCondSpecialChar;

  /**
   * Stores each reference as given and checks none for null; bind is the path that guarantees
   * every argument was found, so a caller using this constructor directly takes on that duty.
   */
  public ChangePasswordDialogBinding(@NonNull LinearLayout rootView,
      @NonNull EditText accessCodeEditText, @NonNull CaptchaBinding captchaView,
      @NonNull DialogButtonsBinding confirmationLayout,
      @NonNull AppCompatTextView descriptionTextView, @NonNull LinearLayout forgetModeLayout,
      @NonNull EditText newPasswordEditText, @NonNull AppCompatImageView newPasswordVisibility,
      @NonNull EditText oldPasswordEditText, @NonNull FrameLayout oldPasswordLayout,
      @NonNull AppCompatImageView oldPasswordVisibility, @NonNull PowerBarView powerBarView,
      @NonNull EditText repeatNewPasswordEditText,
      @NonNull AppCompatImageView repeatNewPasswordVisibility,
      @NonNull AppCompatTextView resendAccessCode, @NonNull AppCompatTextView titleTextView,
      @NonNull TextView tvCondLength, @NonNull TextView tvCondLetterNumber,
      @NonNull TextView tvCondSpecialChar) {
    this.rootView = rootView;
    this.accessCodeEditText = accessCodeEditText;
    this.captchaView = captchaView;
    this.confirmationLayout = confirmationLayout;
    this.descriptionTextView = descriptionTextView;
    this.forgetModeLayout = forgetModeLayout;
    this.newPasswordEditText = newPasswordEditText;
    this.newPasswordVisibility = newPasswordVisibility;
    this.oldPasswordEditText = oldPasswordEditText;
    this.oldPasswordLayout = oldPasswordLayout;
    this.oldPasswordVisibility = oldPasswordVisibility;
    this.powerBarView = powerBarView;
    this.repeatNewPasswordEditText = repeatNewPasswordEditText;
    this.repeatNewPasswordVisibility = repeatNewPasswordVisibility;
    this.resendAccessCode = resendAccessCode;
    this.titleTextView = titleTextView;
    this.tvCondLength = tvCondLength;
    this.tvCondLetterNumber = tvCondLetterNumber;
    this.tvCondSpecialChar = tvCondSpecialChar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets default layout parameters and stays detached until
   * the caller adds it somewhere.
   */
  @NonNull
  public static ChangePasswordDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to the inflater only so the root gets layout parameters that fit it.
   * Attaching is done separately through addView, which keeps the returned binding pointing at the
   * layout's own root rather than at the parent.
   */
  @NonNull
  public static ChangePasswordDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_change_password, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks each id up below rootView in the order listed, and a view with the right id but another
   * class fails with ClassCastException at its assignment. The labelled block replaces nested ifs:
   * any break lands just after the block, skipping the return.
   */
  @NonNull
  public static ChangePasswordDialogBinding bind(@NonNull View rootView) {
    // Each id is recorded before its lookup so a missing view can be named in the exception.
    int id;
    // Example: if both forgetModeLayout and titleTextView are absent, the break at
    // forgetModeLayout fires first, so the message names only that id, and the later ids are never
    // checked.
    missingId: {
      id = R.id.accessCodeEditText;
      EditText accessCodeEditText = ViewBindings.findChildViewById(rootView, R.id.accessCodeEditText);
      if (accessCodeEditText == null) {
        break missingId;
      }

      id = R.id.captchaView;
      View captchaView = ViewBindings.findChildViewById(rootView, R.id.captchaView);
      if (captchaView == null) {
        break missingId;
      }
      // The included root is wrapped as soon as it is found, before any later id is looked up.
      CaptchaBinding binding_captchaView = CaptchaBinding.bind(captchaView);

      id = R.id.confirmationLayout;
      View confirmationLayout = ViewBindings.findChildViewById(rootView, R.id.confirmationLayout);
      if (confirmationLayout == null) {
        break missingId;
      }
      DialogButtonsBinding binding_confirmationLayout = DialogButtonsBinding.bind(confirmationLayout);

      id = R.id.descriptionTextView;
      AppCompatTextView descriptionTextView = ViewBindings.findChildViewById(rootView, R.id.descriptionTextView);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.forgetModeLayout;
      LinearLayout forgetModeLayout = ViewBindings.findChildViewById(rootView, R.id.forgetModeLayout);
      if (forgetModeLayout == null) {
        break missingId;
      }

      id = R.id.newPasswordEditText;
      EditText newPasswordEditText = ViewBindings.findChildViewById(rootView, R.id.newPasswordEditText);
      if (newPasswordEditText == null) {
        break missingId;
      }

      id = R.id.newPasswordVisibility;
      AppCompatImageView newPasswordVisibility = ViewBindings.findChildViewById(rootView, R.id.newPasswordVisibility);
      if (newPasswordVisibility == null) {
        break missingId;
      }

      id = R.id.oldPasswordEditText;
      EditText oldPasswordEditText = ViewBindings.findChildViewById(rootView, R.id.oldPasswordEditText);
      if (oldPasswordEditText == null) {
        break missingId;
      }

      id = R.id.oldPasswordLayout;
      FrameLayout oldPasswordLayout = ViewBindings.findChildViewById(rootView, R.id.oldPasswordLayout);
      if (oldPasswordLayout == null) {
        break missingId;
      }

      id = R.id.oldPasswordVisibility;
      AppCompatImageView oldPasswordVisibility = ViewBindings.findChildViewById(rootView, R.id.oldPasswordVisibility);
      if (oldPasswordVisibility == null) {
        break missingId;
      }

      id = R.id.powerBarView;
      PowerBarView powerBarView = ViewBindings.findChildViewById(rootView, R.id.powerBarView);
      if (powerBarView == null) {
        break missingId;
      }

      id = R.id.repeatNewPasswordEditText;
      EditText repeatNewPasswordEditText = ViewBindings.findChildViewById(rootView, R.id.repeatNewPasswordEditText);
      if (repeatNewPasswordEditText == null) {
        break missingId;
      }

      id = R.id.repeatNewPasswordVisibility;
      AppCompatImageView repeatNewPasswordVisibility = ViewBindings.findChildViewById(rootView, R.id.repeatNewPasswordVisibility);
      if (repeatNewPasswordVisibility == null) {
        break missingId;
      }

      id = R.id.resendAccessCode;
      AppCompatTextView resendAccessCode = ViewBindings.findChildViewById(rootView, R.id.resendAccessCode);
      if (resendAccessCode == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      AppCompatTextView titleTextView = ViewBindings.findChildViewById(rootView, R.id.titleTextView);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.tvCondLength;
      TextView tvCondLength = ViewBindings.findChildViewById(rootView, R.id.tvCondLength);
      if (tvCondLength == null) {
        break missingId;
      }

      id = R.id.tvCondLetterNumber;
      TextView tvCondLetterNumber = ViewBindings.findChildViewById(rootView, R.id.tvCondLetterNumber);
      if (tvCondLetterNumber == null) {
        break missingId;
      }

      id = R.id.tvCondSpecialChar;
      TextView tvCondSpecialChar = ViewBindings.findChildViewById(rootView, R.id.tvCondSpecialChar);
      if (tvCondSpecialChar == null) {
        break missingId;
      }

      // Every local is non-null by this point. The root cast assumes a LinearLayout at the top of
      // the layout; a root of any other class fails with ClassCastException instead of the
      // missing-view error.
      return new ChangePasswordDialogBinding((LinearLayout) rootView, accessCodeEditText,
          binding_captchaView, binding_confirmationLayout, descriptionTextView, forgetModeLayout,
          newPasswordEditText, newPasswordVisibility, oldPasswordEditText, oldPasswordLayout,
          oldPasswordVisibility, powerBarView, repeatNewPasswordEditText,
          repeatNewPasswordVisibility, resendAccessCode, titleTextView, tvCondLength,
          tvCondLetterNumber, tvCondSpecialChar);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name for the message, for example one ending in id/tvCondLength.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning null, means a binding that bind returns always has
    // every field set.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
