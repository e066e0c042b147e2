/*
 * Wraps a layout whose root is a LinearLayout in typed references to its connection layout,
 * header, list, swipe-refresh container and several text views. bind finds nine views by resource
 * ID, stopping at the first missing one, wraps the header in a nested TableHeaderBinding and
 * passes everything to the constructor; getRoot returns the root. No inflate method exists, so
 * bind takes an already inflated view.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;
import com.cylaren.trader.controller.helper.view.ConnectionLayout;

public final class OrderSelectionBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ConnectionLayout connectionLayout;

  /**
   * deleteTextView, selectAllTextView, selectedOrdersTextView and submitTextView are all
   * AppCompatTextView, so the view at each of those IDs must be that class or the assignment in
   * bind fails with ClassCastException.
   */
  @NonNull
  public final AppCompatTextView deleteTextView;

  @NonNull
  public final TableHeaderBinding headerLayout;

  @NonNull
  public final ListView listView;

  @NonNull
  public final AppCompatTextView selectAllTextView;

  @NonNull
  public final AppCompatTextView selectedOrdersTextView;

  @NonNull
  public final LinearLayout selectionModeLayout;

  @NonNull
  public final AppCompatTextView submitTextView;

  @NonNull
  public final SwipeRefreshLayout swipeLayout;

  public OrderSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull ConnectionLayout connectionLayout, @NonNull AppCompatTextView deleteTextView,
      @NonNull TableHeaderBinding headerLayout, @NonNull ListView listView,
      @NonNull AppCompatTextView selectAllTextView,
      @NonNull AppCompatTextView selectedOrdersTextView,
      @NonNull LinearLayout selectionModeLayout, @NonNull AppCompatTextView submitTextView,
      @NonNull SwipeRefreshLayout swipeLayout) {
    this.rootView = rootView;
    this.connectionLayout = connectionLayout;
    this.deleteTextView = deleteTextView;
    this.headerLayout = headerLayout;
    this.listView = listView;
    this.selectAllTextView = selectAllTextView;
    this.selectedOrdersTextView = selectedOrdersTextView;
    this.selectionModeLayout = selectionModeLayout;
    this.submitTextView = submitTextView;
    this.swipeLayout = swipeLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrderSelectionBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its ID for the error below.
    int id;
    // Each lookup first records its ID, so after a break id names the view that was missing; for
    // example, if connectionLayout is absent the first check breaks out and none of the other
    // eight views are looked up.
    missingId: {
      id = R.id.connectionLayout;
      ConnectionLayout connectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (connectionLayout == null) {
        break missingId;
      }

      id = R.id.deleteTextView;
      AppCompatTextView deleteTextView = ViewBindings.findChildViewById(rootView, id);
      if (deleteTextView == null) {
        break missingId;
      }

      id = R.id.headerLayout;
      // Found as a plain View and null-checked like the rest; TableHeaderBinding.bind then
      // receives it, and only its returned binding goes to the constructor.
      View headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }
      // Runs before listView and the later views are looked up, so the header is bound even when a
      // later view is missing and bind throws.
      TableHeaderBinding binding_headerLayout = TableHeaderBinding.bind(headerLayout);

      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.selectAllTextView;
      AppCompatTextView selectAllTextView = ViewBindings.findChildViewById(rootView, id);
      if (selectAllTextView == null) {
        break missingId;
      }

      id = R.id.selectedOrdersTextView;
      AppCompatTextView selectedOrdersTextView = ViewBindings.findChildViewById(rootView, id);
      if (selectedOrdersTextView == null) {
        break missingId;
      }

      id = R.id.selectionModeLayout;
      LinearLayout selectionModeLayout = ViewBindings.findChildViewById(rootView, id);
      if (selectionModeLayout == null) {
        break missingId;
      }

      id = R.id.submitTextView;
      AppCompatTextView submitTextView = ViewBindings.findChildViewById(rootView, id);
      if (submitTextView == null) {
        break missingId;
      }

      id = R.id.swipeLayout;
      SwipeRefreshLayout swipeLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeLayout == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all nine lookups passed; a root of another
      // type throws ClassCastException here rather than the missing-view error.
      return new OrderSelectionBinding((LinearLayout) rootView, connectionLayout, deleteTextView,
          binding_headerLayout, listView, selectAllTextView, selectedOrdersTextView,
          selectionModeLayout, submitTextView, swipeLayout);
    }
    // Reached only through a break; getResourceName gives the readable resource name of the last
    // stored ID, which is the missing view's.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
