/*
 * Binds one row of the layout_marketwatch_management_item layout to typed fields. Only the
 * three-argument inflate exists, so callers must always state a parent and whether to attach.
 * inflate hands the new root to bind, which looks up seven children in order and builds the object
 * only when all of them exist. Otherwise it throws a NullPointerException with the resource name
 * of the first missing ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cylaren.asatrader.R;
import com.daimajia.swipe.SwipeLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class MarketWatchItemBinding implements ViewBinding {
  /**
   * Outer row container; bind casts the given root to LinearLayout.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView defaultMarketWatchTitleTextView;

  @NonNull
  public final ImageView deleteMarketWatchImageView;

  @NonNull
  public final ImageView dragHandlerImageView;

  /**
   * A child found by ID, separate from rootView even though both are LinearLayouts.
   */
  @NonNull
  public final LinearLayout marketWatchItemLayout;

  /**
   * The SwipeLayout is a child of the root found by ID, so swipe handling set up by callers
   * attaches to this view and not to rootView.
   */
  @NonNull
  public final SwipeLayout marketWatchItemSwipeLayout;

  @NonNull
  public final TextView marketWatchTitleTextView;

  @NonNull
  public final ImageView removeMarketWatchImageView;

  public MarketWatchItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView defaultMarketWatchTitleTextView,
      @NonNull ImageView deleteMarketWatchImageView, @NonNull ImageView dragHandlerImageView,
      @NonNull LinearLayout marketWatchItemLayout,
      @NonNull SwipeLayout marketWatchItemSwipeLayout, @NonNull TextView marketWatchTitleTextView,
      @NonNull ImageView removeMarketWatchImageView) {
    this.rootView = rootView;
    this.defaultMarketWatchTitleTextView = defaultMarketWatchTitleTextView;
    this.deleteMarketWatchImageView = deleteMarketWatchImageView;
    this.dragHandlerImageView = dragHandlerImageView;
    this.marketWatchItemLayout = marketWatchItemLayout;
    this.marketWatchItemSwipeLayout = marketWatchItemSwipeLayout;
    this.marketWatchTitleTextView = marketWatchTitleTextView;
    this.removeMarketWatchImageView = removeMarketWatchImageView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MarketWatchItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, so the parent only provides layout parameters for
    // the root; adding happens below and only when requested.
    View root = inflater.inflate(R.layout.layout_marketwatch_management_item, parent, false);
    if (attachToParent) {
      // With a null parent and attachToParent true this call throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MarketWatchItemBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks straight to the error path while id still holds the missing view's ID.
    missingId: {
      id = R.id.defaultMarketWatchTitleTextView;
      TextView defaultMarketWatchTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (defaultMarketWatchTitleTextView == null) {
        break missingId;
      }

      id = R.id.deleteMarketWatchImageView;
      ImageView deleteMarketWatchImageView = ViewBindings.findChildViewById(rootView, id);
      if (deleteMarketWatchImageView == null) {
        break missingId;
      }

      id = R.id.dragHandlerImageView;
      ImageView dragHandlerImageView = ViewBindings.findChildViewById(rootView, id);
      if (dragHandlerImageView == null) {
        break missingId;
      }

      id = R.id.marketWatchItemLayout;
      LinearLayout marketWatchItemLayout = ViewBindings.findChildViewById(rootView, id);
      if (marketWatchItemLayout == null) {
        break missingId;
      }

      id = R.id.marketWatchItemSwipeLayout;
      SwipeLayout marketWatchItemSwipeLayout = ViewBindings.findChildViewById(rootView, id);
      if (marketWatchItemSwipeLayout == null) {
        break missingId;
      }

      id = R.id.marketWatchTitleTextView;
      TextView marketWatchTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (marketWatchTitleTextView == null) {
        break missingId;
      }

      id = R.id.removeMarketWatchImageView;
      ImageView removeMarketWatchImageView = ViewBindings.findChildViewById(rootView, id);
      if (removeMarketWatchImageView == null) {
        break missingId;
      }

      // Reached only after all seven children were found; the cast needs the row root to be a
      // LinearLayout.
      return new MarketWatchItemBinding((LinearLayout) rootView, defaultMarketWatchTitleTextView,
          deleteMarketWatchImageView, dragHandlerImageView, marketWatchItemLayout,
          marketWatchItemSwipeLayout, marketWatchTitleTextView, removeMarketWatchImageView);
    }
    // Resolves the missing ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
