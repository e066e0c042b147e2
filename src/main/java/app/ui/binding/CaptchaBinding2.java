/*
 * Collects the captcha widgets of an already inflated view into one object of final fields. There
 * is no inflate method, so it works only on a view hierarchy that callers have already built. bind
 * checks five child IDs in order and throws a NullPointerException naming the first one that is
 * missing.
 */
package app.ui.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.cylaren.asatrader.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class CaptchaBinding2 implements ViewBinding {
  /**
   * bind casts the supplied root to ConstraintLayout, so the captcha container must be of that
   * type.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final EditText captchaEditText;

  @NonNull
  public final AppCompatImageView captchaImageView;

  @NonNull
  public final AppCompatImageView captchaRefreshImageView;

  @NonNull
  public final LinearLayout captchaRefreshView;

  /**
   * A Guideline only positions the views constrained to it and draws nothing itself; holding it
   * lets callers move that line at runtime.
   */
  @NonNull
  public final Guideline horizontalGuideLine;

  public CaptchaBinding2(@NonNull ConstraintLayout rootView, @NonNull EditText captchaEditText,
      @NonNull AppCompatImageView captchaImageView,
      @NonNull AppCompatImageView captchaRefreshImageView,
      @NonNull LinearLayout captchaRefreshView, @NonNull Guideline horizontalGuideLine) {
    this.rootView = rootView;
    this.captchaEditText = captchaEditText;
    this.captchaImageView = captchaImageView;
    this.captchaRefreshImageView = captchaRefreshImageView;
    this.captchaRefreshView = captchaRefreshView;
    this.horizontalGuideLine = horizontalGuideLine;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CaptchaBinding2 bind(@NonNull View rootView) {
    int id;
    // id is set before every lookup, so a break out of this block leaves it holding the ID that
    // was not found.
    missingId: {
      id = R.id.captchaEditText;
      EditText captchaEditText = ViewBindings.findChildViewById(rootView, id);
      if (captchaEditText == null) {
        break missingId;
      }

      id = R.id.captchaImageView;
      AppCompatImageView captchaImageView = ViewBindings.findChildViewById(rootView, id);
      if (captchaImageView == null) {
        break missingId;
      }

      id = R.id.captchaRefreshImageView;
      AppCompatImageView captchaRefreshImageView = ViewBindings.findChildViewById(rootView, id);
      if (captchaRefreshImageView == null) {
        break missingId;
      }

      id = R.id.captchaRefreshView;
      LinearLayout captchaRefreshView = ViewBindings.findChildViewById(rootView, id);
      if (captchaRefreshView == null) {
        break missingId;
      }

      id = R.id.horizontalGuideLine;
      Guideline horizontalGuideLine = ViewBindings.findChildViewById(rootView, id);
      if (horizontalGuideLine == null) {
        break missingId;
      }

      // Constructed only after all five children were found; the cast throws ClassCastException if
      // rootView is not a ConstraintLayout.
      return new CaptchaBinding2((ConstraintLayout) rootView, captchaEditText, captchaImageView,
          captchaRefreshImageView, captchaRefreshView, horizontalGuideLine);
    }
    // The message carries the resource name of the missing ID rather than its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
