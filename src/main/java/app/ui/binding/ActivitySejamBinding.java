/*
 * Binds the Sejam screen, a LinearLayout root holding an action bar title, an otp code input
 * section with its own buttons, and a status section with an info text and buttons. inflate
 * creates the view from the layout resource and hands it to bind, which looks up all eleven
 * children by id in declaration order. Every child is required: the first one not found stops the
 * lookups, and its id is resolved to a resource name for the NullPointerException message. The
 * constructor only stores references, so a binding built directly skips those checks.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;

public final class ActivitySejamBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * A plain TextView, unlike the other text children, which are AppCompatTextView; its lookup in
   * bind is typed to match.
   */
  @NonNull
  public final TextView actionBarTitleTextView;

  @NonNull
  public final AppCompatTextView actionTextView;

  @NonNull
  public final AppCompatTextView cancelTextView;

  @NonNull
  public final AppCompatTextView confirmTextView;

  @NonNull
  public final LinearLayout otpButtons;

  /**
   * The binding holds this editable field only and reads no text from it.
   */
  @NonNull
  public final AppCompatEditText otpCodeEditText;

  @NonNull
  public final AppCompatTextView remindTextView;

  @NonNull
  public final AppCompatTextView resendCodeTextView;

  @NonNull
  public final LinearLayout sejamOtpInputLayout;

  @NonNull
  public final LinearLayout sejamStatusButtons;

  @NonNull
  public final AppCompatTextView sejamStatusInfoTextView;

  public ActivitySejamBinding(@NonNull LinearLayout rootView,
      @NonNull TextView actionBarTitleTextView, @NonNull AppCompatTextView actionTextView,
      @NonNull AppCompatTextView cancelTextView, @NonNull AppCompatTextView confirmTextView,
      @NonNull LinearLayout otpButtons, @NonNull AppCompatEditText otpCodeEditText,
      @NonNull AppCompatTextView remindTextView, @NonNull AppCompatTextView resendCodeTextView,
      @NonNull LinearLayout sejamOtpInputLayout, @NonNull LinearLayout sejamStatusButtons,
      @NonNull AppCompatTextView sejamStatusInfoTextView) {
    this.rootView = rootView;
    this.actionBarTitleTextView = actionBarTitleTextView;
    this.actionTextView = actionTextView;
    this.cancelTextView = cancelTextView;
    this.confirmTextView = confirmTextView;
    this.otpButtons = otpButtons;
    this.otpCodeEditText = otpCodeEditText;
    this.remindTextView = remindTextView;
    this.resendCodeTextView = resendCodeTextView;
    this.sejamOtpInputLayout = sejamOtpInputLayout;
    this.sejamStatusButtons = sejamStatusButtons;
    this.sejamStatusInfoTextView = sejamStatusInfoTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySejamBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating detached, with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySejamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is passed as false so the inflater returns the layout root. The optional attach below
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_sejam, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySejamBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // Each step sets id before its lookup. For example, if only resendCodeTextView is missing, the
    // seven earlier lookups succeed and the throw reports R.id.resendCodeTextView.
    missingId: {
      id = R.id.actionBarTitleTextView;
      TextView actionBarTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (actionBarTitleTextView == null) {
        break missingId;
      }

      id = R.id.actionTextView;
      AppCompatTextView actionTextView = ViewBindings.findChildViewById(rootView, id);
      if (actionTextView == null) {
        break missingId;
      }

      id = R.id.cancelTextView;
      AppCompatTextView cancelTextView = ViewBindings.findChildViewById(rootView, id);
      if (cancelTextView == null) {
        break missingId;
      }

      id = R.id.confirmTextView;
      AppCompatTextView confirmTextView = ViewBindings.findChildViewById(rootView, id);
      if (confirmTextView == null) {
        break missingId;
      }

      id = R.id.otpButtons;
      LinearLayout otpButtons = ViewBindings.findChildViewById(rootView, id);
      if (otpButtons == null) {
        break missingId;
      }

      // The declared type of the assignment target drives the generic return of findChildViewById.
      // A view of another class under this id therefore fails with ClassCastException rather than
      // yielding null.
      id = R.id.otpCodeEditText;
      AppCompatEditText otpCodeEditText = ViewBindings.findChildViewById(rootView, id);
      if (otpCodeEditText == null) {
        break missingId;
      }

      id = R.id.remindTextView;
      AppCompatTextView remindTextView = ViewBindings.findChildViewById(rootView, id);
      if (remindTextView == null) {
        break missingId;
      }

      id = R.id.resendCodeTextView;
      AppCompatTextView resendCodeTextView = ViewBindings.findChildViewById(rootView, id);
      if (resendCodeTextView == null) {
        break missingId;
      }

      id = R.id.sejamOtpInputLayout;
      LinearLayout sejamOtpInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (sejamOtpInputLayout == null) {
        break missingId;
      }

      id = R.id.sejamStatusButtons;
      LinearLayout sejamStatusButtons = ViewBindings.findChildViewById(rootView, id);
      if (sejamStatusButtons == null) {
        break missingId;
      }

      id = R.id.sejamStatusInfoTextView;
      AppCompatTextView sejamStatusInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (sejamStatusInfoTextView == null) {
        break missingId;
      }

      // The root cast requires a LinearLayout root; reaching this point means all eleven lookups
      // returned non-null.
      return new ActivitySejamBinding((LinearLayout) rootView, actionBarTitleTextView,
          actionTextView, cancelTextView, confirmTextView, otpButtons, otpCodeEditText,
          remindTextView, resendCodeTextView, sejamOtpInputLayout, sejamStatusButtons,
          sejamStatusInfoTextView);
    }
    // Only reached through a break, with id naming the failed child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
