/*
 * Wraps a layout whose root is a ConstraintLayout in typed view references. bind finds twelve
 * views by resource ID under the root, stopping at the first missing one, and turns the header's
 * view into a nested TableHeaderBinding before building the binding; getRoot returns the root. The
 * caller supplies an already inflated view, since no inflate method is defined here.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;
import com.cylaren.trader.controller.helper.view.ConnectionLayout;

public final class DateRangeFilterBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageButton applyButton;

  /**
   * Typed as a plain View, so any view class at this ID is accepted.
   */
  @NonNull
  public final View backgroundView;

  @NonNull
  public final ConnectionLayout connectionLayout;

  /**
   * A ConstraintLayout Group is itself a View, so it is found and required like the widgets.
   */
  @NonNull
  public final Group dateRangeGroup;

  @NonNull
  public final TextView fromDatePicker;

  @NonNull
  public final TextView fromTextView;

  /**
   * Holds a nested binding rather than a view; the header's own root is reached through that
   * binding's getRoot.
   */
  @NonNull
  public final TableHeaderBinding headerLayout;

  @NonNull
  public final ListView listView;

  @NonNull
  public final Button selectInstrumentTextView;

  @NonNull
  public final SwipeRefreshLayout swipeLayout;

  @NonNull
  public final TextView toDatePicker;

  @NonNull
  public final TextView toTextView;

  public DateRangeFilterBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton applyButton,
      @NonNull View backgroundView, @NonNull ConnectionLayout connectionLayout,
      @NonNull Group dateRangeGroup, @NonNull TextView fromDatePicker,
      @NonNull TextView fromTextView, @NonNull TableHeaderBinding headerLayout,
      @NonNull ListView listView, @NonNull Button selectInstrumentTextView,
      @NonNull SwipeRefreshLayout swipeLayout, @NonNull TextView toDatePicker,
      @NonNull TextView toTextView) {
    this.rootView = rootView;
    this.applyButton = applyButton;
    this.backgroundView = backgroundView;
    this.connectionLayout = connectionLayout;
    this.dateRangeGroup = dateRangeGroup;
    this.fromDatePicker = fromDatePicker;
    this.fromTextView = fromTextView;
    this.headerLayout = headerLayout;
    this.listView = listView;
    this.selectInstrumentTextView = selectInstrumentTextView;
    this.swipeLayout = swipeLayout;
    this.toDatePicker = toDatePicker;
    this.toTextView = toTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DateRangeFilterBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its ID for the error below.
    int id;
    // Each ID is assigned before its lookup, so after a break id names the first view that came
    // back null and the later lookups are skipped; with only listView missing, the error names
    // listView's ID.
    missingId: {
      id = R.id.applyButton;
      ImageButton applyButton = ViewBindings.findChildViewById(rootView, id);
      if (applyButton == null) {
        break missingId;
      }

      id = R.id.backgroundView;
      View backgroundView = ViewBindings.findChildViewById(rootView, id);
      if (backgroundView == null) {
        break missingId;
      }

      id = R.id.connectionLayout;
      ConnectionLayout connectionLayout = ViewBindings.findChildViewById(rootView, id);
      if (connectionLayout == null) {
        break missingId;
      }

      id = R.id.dateRangeGroup;
      Group dateRangeGroup = ViewBindings.findChildViewById(rootView, id);
      if (dateRangeGroup == null) {
        break missingId;
      }

      id = R.id.fromDatePicker;
      TextView fromDatePicker = ViewBindings.findChildViewById(rootView, id);
      if (fromDatePicker == null) {
        break missingId;
      }

      id = R.id.fromTextView;
      TextView fromTextView = ViewBindings.findChildViewById(rootView, id);
      if (fromTextView == null) {
        break missingId;
      }

      id = R.id.headerLayout;
      // The header is looked up as a plain View and null-checked like the others; it is then
      // handed to TableHeaderBinding.bind, and that result, not the view, is passed to the
      // constructor.
      View headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }
      // This runs before listView and the later views are looked up, so the header is bound even
      // when one of them turns out to be missing and bind throws.
      TableHeaderBinding binding_headerLayout = TableHeaderBinding.bind(headerLayout);

      id = R.id.listView;
      ListView listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.selectInstrumentTextView;
      // The view at this ID is typed as Button; a different widget class there fails the cast with
      // ClassCastException rather than the missing-view error.
      Button selectInstrumentTextView = ViewBindings.findChildViewById(rootView, id);
      if (selectInstrumentTextView == null) {
        break missingId;
      }

      id = R.id.swipeLayout;
      SwipeRefreshLayout swipeLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeLayout == null) {
        break missingId;
      }

      id = R.id.toDatePicker;
      TextView toDatePicker = ViewBindings.findChildViewById(rootView, id);
      if (toDatePicker == null) {
        break missingId;
      }

      id = R.id.toTextView;
      TextView toTextView = ViewBindings.findChildViewById(rootView, id);
      if (toTextView == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after every lookup succeeded; a root of another
      // type throws ClassCastException here.
      return new DateRangeFilterBinding((ConstraintLayout) rootView, applyButton, backgroundView,
          connectionLayout, dateRangeGroup, fromDatePicker, fromTextView, binding_headerLayout,
          listView, selectInstrumentTextView, swipeLayout, toDatePicker, toTextView);
    }
    // Reached only through a break; getResourceName turns the stored ID into its readable resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
