/*
 * Gives typed access to a trust-state section made of error, loading, registration and asset
 * sub-layouts plus their text views, a button and a progress bar. There is no inflate method here.
 * BalanceBinding.bind calls bind with its trustStateView child, so this binding always covers a
 * subtree of the balance screen when built that way. bind checks fourteen ids in a fixed order. It
 * throws a NullPointerException naming the first one absent, which then comes out of
 * BalanceBinding.bind unchanged.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;

/**
 * Every field is public and final, and getRoot returns the LinearLayout that bind received.
 */
public final class TrustStateBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LinearLayout errorView;

  @NonNull
  public final LinearLayout loadingView;

  @NonNull
  public final AppCompatButton membershipRequestButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final LinearLayout registerTrustView;

  /**
   * Typed as AppCompatTextView rather than a button class, so code using it has TextView methods,
   * with click handling coming from View.
   */
  @NonNull
  public final AppCompatTextView retryButton;

  @NonNull
  public final AppCompatTextView trustAssetGainPercentValue;

  @NonNull
  public final AppCompatTextView trustAssetGainTitle;

  @NonNull
  public final AppCompatTextView trustAssetGainValue;

  @NonNull
  public final AppCompatTextView trustAssetTitle;

  @NonNull
  public final AppCompatTextView trustAssetValue;

  @NonNull
  public final LinearLayout trustAssetView;

  @NonNull
  public final AppCompatTextView trustStateTextView;

  @NonNull
  public final AppCompatTextView trustTitle;

  /**
   * Stores the arguments without checks; only bind verifies that each view exists, and the NonNull
   * annotations do not stop nulls at runtime.
   */
  public TrustStateBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout errorView,
      @NonNull LinearLayout loadingView, @NonNull AppCompatButton membershipRequestButton,
      @NonNull ProgressBar progressBar, @NonNull LinearLayout registerTrustView,
      @NonNull AppCompatTextView retryButton, @NonNull AppCompatTextView trustAssetGainPercentValue,
      @NonNull AppCompatTextView trustAssetGainTitle, @NonNull AppCompatTextView trustAssetGainValue,
      @NonNull AppCompatTextView trustAssetTitle, @NonNull AppCompatTextView trustAssetValue,
      @NonNull LinearLayout trustAssetView, @NonNull AppCompatTextView trustStateTextView,
      @NonNull AppCompatTextView trustTitle) {
    this.rootView = rootView;
    this.errorView = errorView;
    this.loadingView = loadingView;
    this.membershipRequestButton = membershipRequestButton;
    this.progressBar = progressBar;
    this.registerTrustView = registerTrustView;
    this.retryButton = retryButton;
    this.trustAssetGainPercentValue = trustAssetGainPercentValue;
    this.trustAssetGainTitle = trustAssetGainTitle;
    this.trustAssetGainValue = trustAssetGainValue;
    this.trustAssetTitle = trustAssetTitle;
    this.trustAssetValue = trustAssetValue;
    this.trustAssetView = trustAssetView;
    this.trustStateTextView = trustStateTextView;
    this.trustTitle = trustTitle;
  }

  /**
   * Narrows ViewBinding.getRoot to LinearLayout so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * The search covers only the subtree under rootView. When called from BalanceBinding.bind, the
   * id in any failure message belongs to this section, not to the outer balance layout.
   */
  @NonNull
  public static TrustStateBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Each break leaves the block with id holding the failed id; the only normal exit is the
    // return at the end.
    missingId: {
      id = R.id.errorView;
      // A null result means no view with this id exists under the root, and control jumps to the
      // throw after the block.
      LinearLayout errorView = ViewBindings.findChildViewById(rootView, id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.loadingView;
      LinearLayout loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.membershipRequestButton;
      AppCompatButton membershipRequestButton = ViewBindings.findChildViewById(rootView, id);
      if (membershipRequestButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.registerTrustView;
      LinearLayout registerTrustView = ViewBindings.findChildViewById(rootView, id);
      if (registerTrustView == null) {
        break missingId;
      }

      id = R.id.retryButton;
      AppCompatTextView retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.trustAssetGainPercentValue;
      AppCompatTextView trustAssetGainPercentValue = ViewBindings.findChildViewById(rootView, id);
      if (trustAssetGainPercentValue == null) {
        break missingId;
      }

      id = R.id.trustAssetGainTitle;
      AppCompatTextView trustAssetGainTitle = ViewBindings.findChildViewById(rootView, id);
      if (trustAssetGainTitle == null) {
        break missingId;
      }

      id = R.id.trustAssetGainValue;
      AppCompatTextView trustAssetGainValue = ViewBindings.findChildViewById(rootView, id);
      if (trustAssetGainValue == null) {
        break missingId;
      }

      id = R.id.trustAssetTitle;
      AppCompatTextView trustAssetTitle = ViewBindings.findChildViewById(rootView, id);
      if (trustAssetTitle == null) {
        break missingId;
      }

      id = R.id.trustAssetValue;
      AppCompatTextView trustAssetValue = ViewBindings.findChildViewById(rootView, id);
      if (trustAssetValue == null) {
        break missingId;
      }

      id = R.id.trustAssetView;
      LinearLayout trustAssetView = ViewBindings.findChildViewById(rootView, id);
      if (trustAssetView == null) {
        break missingId;
      }

      id = R.id.trustStateTextView;
      AppCompatTextView trustStateTextView = ViewBindings.findChildViewById(rootView, id);
      if (trustStateTextView == null) {
        break missingId;
      }

      id = R.id.trustTitle;
      AppCompatTextView trustTitle = ViewBindings.findChildViewById(rootView, id);
      if (trustTitle == null) {
        break missingId;
      }

      // The cast requires the passed view to be a LinearLayout. Any other type fails with
      // ClassCastException after all fourteen lookups succeed.
      return new TrustStateBinding((LinearLayout) rootView, errorView, loadingView,
          membershipRequestButton, progressBar, registerTrustView, retryButton,
          trustAssetGainPercentValue, trustAssetGainTitle, trustAssetGainValue, trustAssetTitle,
          trustAssetValue, trustAssetView, trustStateTextView, trustTitle);
    }
    // getResourceName maps the numeric id to its package:type/entry name. For example, a missing
    // retryButton yields a message ending in id/retryButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
