/*
 * Wraps the views of a request information section: date, reason, state and history texts, two
 * dividers and a ConstraintLayout Group. It offers only bind, so it works on a container that is
 * already inflated inside another layout. In this document TrustBinding calls it twice, once for
 * each of its two section containers. bind checks eleven child IDs in a fixed order and throws a
 * NullPointerException naming the first absent one, so every place this layout is used must keep
 * all eleven IDs.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import com.cylaren.asatrader.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class RequestInfoBinding implements ViewBinding {
  /**
   * Root of the section; bind requires it to be a ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Typed only as View, so the layout may use any view class for this divider.
   */
  @NonNull
  public final View bottomDivider;

  @NonNull
  public final TextView dateTextView;

  @NonNull
  public final TextView dateTitleTextView;

  @NonNull
  public final TextView emptyRecordTextView;

  @NonNull
  public final View headerDivider;

  @NonNull
  public final TextView historyTextView;

  @NonNull
  public final TextView lastRegister;

  /**
   * A Group draws nothing itself; setting its visibility applies to every view it references, so
   * callers can show or hide that set with one call.
   */
  @NonNull
  public final Group lastRegistrationInfo;

  @NonNull
  public final TextView reasonTextView;

  @NonNull
  public final TextView reasonTitleTextView;

  @NonNull
  public final TextView trustStateTextView;

  public RequestInfoBinding(@NonNull ConstraintLayout rootView, @NonNull View bottomDivider,
      @NonNull TextView dateTextView, @NonNull TextView dateTitleTextView,
      @NonNull TextView emptyRecordTextView, @NonNull View headerDivider,
      @NonNull TextView historyTextView, @NonNull TextView lastRegister,
      @NonNull Group lastRegistrationInfo, @NonNull TextView reasonTextView,
      @NonNull TextView reasonTitleTextView, @NonNull TextView trustStateTextView) {
    this.rootView = rootView;
    this.bottomDivider = bottomDivider;
    this.dateTextView = dateTextView;
    this.dateTitleTextView = dateTitleTextView;
    this.emptyRecordTextView = emptyRecordTextView;
    this.headerDivider = headerDivider;
    this.historyTextView = historyTextView;
    this.lastRegister = lastRegister;
    this.lastRegistrationInfo = lastRegistrationInfo;
    this.reasonTextView = reasonTextView;
    this.reasonTitleTextView = reasonTitleTextView;
    this.trustStateTextView = trustStateTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RequestInfoBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup; when a lookup returns null, the break leaves id naming
    // that view.
    missingId: {
      id = R.id.bottomDivider;
      // findChildViewById searches only below rootView's children, so the same IDs in two separate
      // copies of this section do not clash when each copy is bound from its own container.
      View bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      id = R.id.dateTextView;
      TextView dateTextView = ViewBindings.findChildViewById(rootView, id);
      if (dateTextView == null) {
        break missingId;
      }

      id = R.id.dateTitleTextView;
      TextView dateTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (dateTitleTextView == null) {
        break missingId;
      }

      id = R.id.emptyRecordTextView;
      TextView emptyRecordTextView = ViewBindings.findChildViewById(rootView, id);
      if (emptyRecordTextView == null) {
        break missingId;
      }

      id = R.id.headerDivider;
      View headerDivider = ViewBindings.findChildViewById(rootView, id);
      if (headerDivider == null) {
        break missingId;
      }

      id = R.id.historyTextView;
      TextView historyTextView = ViewBindings.findChildViewById(rootView, id);
      if (historyTextView == null) {
        break missingId;
      }

      id = R.id.lastRegister;
      TextView lastRegister = ViewBindings.findChildViewById(rootView, id);
      if (lastRegister == null) {
        break missingId;
      }

      id = R.id.lastRegistrationInfo;
      Group lastRegistrationInfo = ViewBindings.findChildViewById(rootView, id);
      if (lastRegistrationInfo == null) {
        break missingId;
      }

      id = R.id.reasonTextView;
      TextView reasonTextView = ViewBindings.findChildViewById(rootView, id);
      if (reasonTextView == null) {
        break missingId;
      }

      id = R.id.reasonTitleTextView;
      TextView reasonTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (reasonTitleTextView == null) {
        break missingId;
      }

      id = R.id.trustStateTextView;
      TextView trustStateTextView = ViewBindings.findChildViewById(rootView, id);
      if (trustStateTextView == null) {
        break missingId;
      }

      // Constructed only when all eleven lookups succeeded; the root cast needs a
      // ConstraintLayout.
      return new RequestInfoBinding((ConstraintLayout) rootView, bottomDivider, dateTextView,
          dateTitleTextView, emptyRecordTextView, headerDivider, historyTextView, lastRegister,
          lastRegistrationInfo, reasonTextView, reasonTitleTextView, trustStateTextView);
    }
    // The resource name of the first missing ID becomes the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
