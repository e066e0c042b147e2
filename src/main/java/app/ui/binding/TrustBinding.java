/*
 * Binds the activity_trust screen: membership and request texts, a description block with a
 * justified text view, a terms check box with its text, and two request information sections.
 * inflate creates the layout and passes the root to bind, which looks up each required child in
 * order. Each of the two section containers is wrapped with RequestInfoBinding.bind, so its inner
 * views are found relative to that container only. A missing view stops binding with a
 * NullPointerException, thrown here for the first absent top-level ID or by
 * RequestInfoBinding.bind for a missing inner ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cylaren.asatrader.R;
import com.cylaren.trader.controller.helper.view.JustifiedTextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class TrustBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView bashgahInfoText;

  /**
   * Both sections use the RequestInfoBinding type; each holds only views found inside its own
   * container, so identical inner IDs in the two sections do not collide.
   */
  @NonNull
  public final RequestInfoBinding lastExitRequestView;

  @NonNull
  public final RequestInfoBinding lastRegisterRequestView;

  @NonNull
  public final LinearLayout lastRequestList;

  @NonNull
  public final TextView membershipStateTextView;

  @NonNull
  public final JustifiedTextView trustDescriptionText;

  @NonNull
  public final LinearLayout trustDescriptionView;

  @NonNull
  public final TextView trustRequestTextView;

  @NonNull
  public final CheckBox trustTosCheckBox;

  @NonNull
  public final TextView trustTosTextView;

  @NonNull
  public final LinearLayout trustTosView;

  public TrustBinding(@NonNull LinearLayout rootView, @NonNull TextView bashgahInfoText,
      @NonNull RequestInfoBinding lastExitRequestView,
      @NonNull RequestInfoBinding lastRegisterRequestView,
      @NonNull LinearLayout lastRequestList, @NonNull TextView membershipStateTextView,
      @NonNull JustifiedTextView trustDescriptionText,
      @NonNull LinearLayout trustDescriptionView, @NonNull TextView trustRequestTextView,
      @NonNull CheckBox trustTosCheckBox, @NonNull TextView trustTosTextView,
      @NonNull LinearLayout trustTosView) {
    this.rootView = rootView;
    this.bashgahInfoText = bashgahInfoText;
    this.lastExitRequestView = lastExitRequestView;
    this.lastRegisterRequestView = lastRegisterRequestView;
    this.lastRequestList = lastRequestList;
    this.membershipStateTextView = membershipStateTextView;
    this.trustDescriptionText = trustDescriptionText;
    this.trustDescriptionView = trustDescriptionView;
    this.trustRequestTextView = trustRequestTextView;
    this.trustTosCheckBox = trustTosCheckBox;
    this.trustTosTextView = trustTosTextView;
    this.trustTosView = trustTosView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrustBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root is unattached and gets no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrustBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot false keeps the return value as the layout's root; attaching is done below, and
    // only on request.
    View root = inflater.inflate(R.layout.activity_trust, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrustBinding bind(@NonNull View rootView) {
    int id;
    // Each id assignment comes before its lookup, so after a break id holds the missing view's ID.
    // For example, if bashgahInfoText and both sections were found but lastRequestList was not,
    // the message names lastRequestList.
    missingId: {
      id = R.id.bashgahInfoText;
      TextView bashgahInfoText = ViewBindings.findChildViewById(rootView, id);
      if (bashgahInfoText == null) {
        break missingId;
      }

      id = R.id.lastExitRequestView;
      View lastExitRequestView = ViewBindings.findChildViewById(rootView, id);
      if (lastExitRequestView == null) {
        break missingId;
      }
      // Binds the exit-request section from its container. Its inner lookups stay inside that
      // container, so the register section's views with the same IDs cannot be picked up here.
      RequestInfoBinding binding_lastExitRequestView = RequestInfoBinding.bind(lastExitRequestView);

      id = R.id.lastRegisterRequestView;
      View lastRegisterRequestView = ViewBindings.findChildViewById(rootView, id);
      if (lastRegisterRequestView == null) {
        break missingId;
      }
      // Same step for the register section, which reuses the same inner IDs but gets its own view
      // objects.
      RequestInfoBinding binding_lastRegisterRequestView = RequestInfoBinding.bind(lastRegisterRequestView);

      id = R.id.lastRequestList;
      LinearLayout lastRequestList = ViewBindings.findChildViewById(rootView, id);
      if (lastRequestList == null) {
        break missingId;
      }

      id = R.id.membershipStateTextView;
      TextView membershipStateTextView = ViewBindings.findChildViewById(rootView, id);
      if (membershipStateTextView == null) {
        break missingId;
      }

      id = R.id.trustDescriptionText;
      // The result is assigned as a JustifiedTextView, so the view at this ID must be of that
      // class or the assignment fails with ClassCastException.
      JustifiedTextView trustDescriptionText = ViewBindings.findChildViewById(rootView, id);
      if (trustDescriptionText == null) {
        break missingId;
      }

      id = R.id.trustDescriptionView;
      LinearLayout trustDescriptionView = ViewBindings.findChildViewById(rootView, id);
      if (trustDescriptionView == null) {
        break missingId;
      }

      id = R.id.trustRequestTextView;
      TextView trustRequestTextView = ViewBindings.findChildViewById(rootView, id);
      if (trustRequestTextView == null) {
        break missingId;
      }

      id = R.id.trustTosCheckBox;
      CheckBox trustTosCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (trustTosCheckBox == null) {
        break missingId;
      }

      id = R.id.trustTosTextView;
      TextView trustTosTextView = ViewBindings.findChildViewById(rootView, id);
      if (trustTosTextView == null) {
        break missingId;
      }

      id = R.id.trustTosView;
      LinearLayout trustTosView = ViewBindings.findChildViewById(rootView, id);
      if (trustTosView == null) {
        break missingId;
      }

      // Reached only when all eleven top-level lookups and both section bindings succeeded.
      return new TrustBinding((LinearLayout) rootView, bashgahInfoText, binding_lastExitRequestView,
          binding_lastRegisterRequestView, lastRequestList, membershipStateTextView,
          trustDescriptionText, trustDescriptionView, trustRequestTextView, trustTosCheckBox,
          trustTosTextView, trustTosView);
    }
    // The message carries the resource name of the first missing top-level ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
