/*
 * Binds the market watches management screen: a LinearLayout root with two action bars and a watch
 * list RecyclerView. bind wraps each action bar in its own nested binding, ActionBarBinding2 for
 * actionBarLayout and ActionBarBinding for changeOrderActionBarLayout. Callers therefore reach the
 * bars' buttons through those objects. inflate builds the view from the layout resource and defers
 * to bind, which throws a NullPointerException naming the first id it cannot find.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;

public final class ActivityMarketWatchesManagementBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ActionBarBinding2 actionBarLayout;

  /**
   * Its done and reset buttons come from ActionBarBinding.bind, which throws on its own if either
   * is absent inside this bar.
   */
  @NonNull
  public final ActionBarBinding changeOrderActionBarLayout;

  @NonNull
  public final RecyclerView watchListRecyclerView;

  public ActivityMarketWatchesManagementBinding(@NonNull LinearLayout rootView,
      @NonNull ActionBarBinding2 actionBarLayout,
      @NonNull ActionBarBinding changeOrderActionBarLayout,
      @NonNull RecyclerView watchListRecyclerView) {
    this.rootView = rootView;
    this.actionBarLayout = actionBarLayout;
    this.changeOrderActionBarLayout = changeOrderActionBarLayout;
    this.watchListRecyclerView = watchListRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMarketWatchesManagementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMarketWatchesManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the root detached, so attachment is decided only by attachToParent
    // below. A true flag with a null parent fails on addView.
    View root = inflater.inflate(R.layout.activity_market_watches_management, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMarketWatchesManagementBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.actionBarLayout;
      View actionBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (actionBarLayout == null) {
        break missingId;
      }
      // The nested bind runs as soon as the bar is found. Its own missing-child error can
      // therefore come before a later missing id of this layout is reported.
      ActionBarBinding2 binding_actionBarLayout = ActionBarBinding2.bind(actionBarLayout);

      id = R.id.changeOrderActionBarLayout;
      View changeOrderActionBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (changeOrderActionBarLayout == null) {
        break missingId;
      }
      // ActionBarBinding.bind casts this bar's view to LinearLayout, so the included layout must
      // keep that root type.
      ActionBarBinding binding_changeOrderActionBarLayout = ActionBarBinding.bind(changeOrderActionBarLayout);

      id = R.id.watchListRecyclerView;
      RecyclerView watchListRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (watchListRecyclerView == null) {
        break missingId;
      }

      return new ActivityMarketWatchesManagementBinding((LinearLayout) rootView,
          binding_actionBarLayout, binding_changeOrderActionBarLayout, watchListRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
