/*
 * Gives typed access to the views of one order row layout: a swipe container, a pie chart, a check
 * box, several text views named as buttons, and paired title and value text views. Unlike the
 * dialog bindings beside it, it offers only bind, so the caller must already hold an inflated root
 * view. bind looks up each of the twenty-eight child ids in turn and either returns a binding
 * holding all of them or throws, naming the first id it cannot find. The constructor sets each
 * final field once.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;
import com.daimajia.swipe.SwipeLayout;
import com.github.mikephil.charting.charts.PieChart;

public final class OrderItemBinding implements ViewBinding {
  /**
   * The row root as passed to bind; bind casts it, so the layout's top element must be a
   * RelativeLayout.
   */
  @NonNull
  public final RelativeLayout rootView;

  /**
   * Guidelines are ConstraintLayout helpers that position other views and draw nothing. They are
   * still looked up like any child, so removing one from the layout makes bind throw.
   */
  @NonNull
  public final Guideline centerGuide;

  @NonNull
  public final RelativeLayout chartLayout;

  /**
   * Typed as AppCompatCheckBox, so callers can read or set its checked state through this field
   * without a cast.
   */
  @NonNull
  public final AppCompatCheckBox checkBox;

  @NonNull
  public final TextView deleteButton;

  @NonNull
  public final TextView detailsButton;

  @NonNull
  public final TextView editButton;

  @NonNull
  public final AppCompatTextView firstColumnTextView;

  @NonNull
  public final Guideline halfGuide;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final ConstraintLayout moreLayout;

  @NonNull
  public final LinearLayout orderItemLayout;

  @NonNull
  public final TextView percentTextView;

  /**
   * Held as the charting library's PieChart, so callers can use its chart methods directly.
   */
  @NonNull
  public final PieChart pieChart;

  @NonNull
  public final AppCompatTextView priceTextView;

  @NonNull
  public final TextView queuePositionButton;

  @NonNull
  public final AppCompatTextView remainedQuantityTextView;

  @NonNull
  public final AppCompatTextView remainedQuantityTitle;

  @NonNull
  public final AppCompatTextView remainedValueTextView;

  @NonNull
  public final AppCompatTextView remainedValueTitle;

  @NonNull
  public final TextView sendButton;

  @NonNull
  public final AppCompatTextView statusTextView;

  /**
   * Typed as the swipe library's SwipeLayout so its swipe API is usable directly. It is one of the
   * children, not the root, which stays a RelativeLayout.
   */
  @NonNull
  public final SwipeLayout swipeLayout;

  @NonNull
  public final AppCompatTextView totalQuantityTextView;

  @NonNull
  public final AppCompatTextView tradedQuantityTextView;

  @NonNull
  public final AppCompatTextView tradedQuantityTitle;

  @NonNull
  public final AppCompatTextView tradedValueTextView;

  @NonNull
  public final AppCompatTextView tradedValueTitle;

  /**
   * Held only as a plain View, so bind accepts a view of any class under this id, and callers get
   * only the base View API.
   */
  @NonNull
  public final View typeBar;

  /**
   * Assigns the root and the twenty-eight children as given, with no checks, so only bind
   * guarantees they are non-null.
   */
  public OrderItemBinding(@NonNull RelativeLayout rootView, @NonNull Guideline centerGuide,
      @NonNull RelativeLayout chartLayout, @NonNull AppCompatCheckBox checkBox,
      @NonNull TextView deleteButton, @NonNull TextView detailsButton, @NonNull TextView editButton,
      @NonNull AppCompatTextView firstColumnTextView, @NonNull Guideline halfGuide,
      @NonNull LinearLayout mainLayout, @NonNull ConstraintLayout moreLayout,
      @NonNull LinearLayout orderItemLayout, @NonNull TextView percentTextView,
      @NonNull PieChart pieChart, @NonNull AppCompatTextView priceTextView,
      @NonNull TextView queuePositionButton, @NonNull AppCompatTextView remainedQuantityTextView,
      @NonNull AppCompatTextView remainedQuantityTitle,
      @NonNull AppCompatTextView remainedValueTextView,
      @NonNull AppCompatTextView remainedValueTitle, @NonNull TextView sendButton,
      @NonNull AppCompatTextView statusTextView, @NonNull SwipeLayout swipeLayout,
      @NonNull AppCompatTextView totalQuantityTextView,
      @NonNull AppCompatTextView tradedQuantityTextView,
      @NonNull AppCompatTextView tradedQuantityTitle,
      @NonNull AppCompatTextView tradedValueTextView,
      @NonNull AppCompatTextView tradedValueTitle, @NonNull View typeBar) {
    this.rootView = rootView;
    this.centerGuide = centerGuide;
    this.chartLayout = chartLayout;
    this.checkBox = checkBox;
    this.deleteButton = deleteButton;
    this.detailsButton = detailsButton;
    this.editButton = editButton;
    this.firstColumnTextView = firstColumnTextView;
    this.halfGuide = halfGuide;
    this.mainLayout = mainLayout;
    this.moreLayout = moreLayout;
    this.orderItemLayout = orderItemLayout;
    this.percentTextView = percentTextView;
    this.pieChart = pieChart;
    this.priceTextView = priceTextView;
    this.queuePositionButton = queuePositionButton;
    this.remainedQuantityTextView = remainedQuantityTextView;
    this.remainedQuantityTitle = remainedQuantityTitle;
    this.remainedValueTextView = remainedValueTextView;
    this.remainedValueTitle = remainedValueTitle;
    this.sendButton = sendButton;
    this.statusTextView = statusTextView;
    this.swipeLayout = swipeLayout;
    this.totalQuantityTextView = totalQuantityTextView;
    this.tradedQuantityTextView = tradedQuantityTextView;
    this.tradedQuantityTitle = tradedQuantityTitle;
    this.tradedValueTextView = tradedValueTextView;
    this.tradedValueTitle = tradedValueTitle;
    this.typeBar = typeBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * The only factory in this class: there are no inflate overloads, so the caller inflates the row
   * layout and passes its root in. Each lookup searches below rootView. A view that is present but
   * of another class than its local fails with ClassCastException at the assignment, not with the
   * missing-view message.
   */
  @NonNull
  public static OrderItemBinding bind(@NonNull View rootView) {
    // Each id is recorded before its lookup so a missing view can be named in the exception.
    int id;
    // Each failed check leaves the block with one break. Control reaches the code after the block
    // only that way, and id then holds the lookup that failed.
    missingId: {
      // Example: if both centerGuide and typeBar are absent, the very first check breaks out and
      // the message names centerGuide; typeBar is never looked up.
      id = R.id.centerGuide;
      Guideline centerGuide = ViewBindings.findChildViewById(rootView, R.id.centerGuide);
      if (centerGuide == null) {
        break missingId;
      }

      id = R.id.chartLayout;
      RelativeLayout chartLayout = ViewBindings.findChildViewById(rootView, R.id.chartLayout);
      if (chartLayout == null) {
        break missingId;
      }

      id = R.id.checkBox;
      AppCompatCheckBox checkBox = ViewBindings.findChildViewById(rootView, R.id.checkBox);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      TextView deleteButton = ViewBindings.findChildViewById(rootView, R.id.deleteButton);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.detailsButton;
      TextView detailsButton = ViewBindings.findChildViewById(rootView, R.id.detailsButton);
      if (detailsButton == null) {
        break missingId;
      }

      id = R.id.editButton;
      TextView editButton = ViewBindings.findChildViewById(rootView, R.id.editButton);
      if (editButton == null) {
        break missingId;
      }

      id = R.id.firstColumnTextView;
      AppCompatTextView firstColumnTextView = ViewBindings.findChildViewById(rootView, R.id.firstColumnTextView);
      if (firstColumnTextView == null) {
        break missingId;
      }

      id = R.id.halfGuide;
      Guideline halfGuide = ViewBindings.findChildViewById(rootView, R.id.halfGuide);
      if (halfGuide == null) {
        break missingId;
      }

      id = R.id.mainLayout;
      LinearLayout mainLayout = ViewBindings.findChildViewById(rootView, R.id.mainLayout);
      if (mainLayout == null) {
        break missingId;
      }

      id = R.id.moreLayout;
      ConstraintLayout moreLayout = ViewBindings.findChildViewById(rootView, R.id.moreLayout);
      if (moreLayout == null) {
        break missingId;
      }

      id = R.id.orderItemLayout;
      LinearLayout orderItemLayout = ViewBindings.findChildViewById(rootView, R.id.orderItemLayout);
      if (orderItemLayout == null) {
        break missingId;
      }

      id = R.id.percentTextView;
      TextView percentTextView = ViewBindings.findChildViewById(rootView, R.id.percentTextView);
      if (percentTextView == null) {
        break missingId;
      }

      id = R.id.pieChart;
      PieChart pieChart = ViewBindings.findChildViewById(rootView, R.id.pieChart);
      if (pieChart == null) {
        break missingId;
      }

      id = R.id.priceTextView;
      AppCompatTextView priceTextView = ViewBindings.findChildViewById(rootView, R.id.priceTextView);
      if (priceTextView == null) {
        break missingId;
      }

      id = R.id.queuePositionButton;
      TextView queuePositionButton = ViewBindings.findChildViewById(rootView, R.id.queuePositionButton);
      if (queuePositionButton == null) {
        break missingId;
      }

      id = R.id.remainedQuantityTextView;
      AppCompatTextView remainedQuantityTextView = ViewBindings.findChildViewById(rootView, R.id.remainedQuantityTextView);
      if (remainedQuantityTextView == null) {
        break missingId;
      }

      id = R.id.remainedQuantityTitle;
      AppCompatTextView remainedQuantityTitle = ViewBindings.findChildViewById(rootView, R.id.remainedQuantityTitle);
      if (remainedQuantityTitle == null) {
        break missingId;
      }

      id = R.id.remainedValueTextView;
      AppCompatTextView remainedValueTextView = ViewBindings.findChildViewById(rootView, R.id.remainedValueTextView);
      if (remainedValueTextView == null) {
        break missingId;
      }

      id = R.id.remainedValueTitle;
      AppCompatTextView remainedValueTitle = ViewBindings.findChildViewById(rootView, R.id.remainedValueTitle);
      if (remainedValueTitle == null) {
        break missingId;
      }

      id = R.id.sendButton;
      TextView sendButton = ViewBindings.findChildViewById(rootView, R.id.sendButton);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.statusTextView;
      AppCompatTextView statusTextView = ViewBindings.findChildViewById(rootView, R.id.statusTextView);
      if (statusTextView == null) {
        break missingId;
      }

      id = R.id.swipeLayout;
      SwipeLayout swipeLayout = ViewBindings.findChildViewById(rootView, R.id.swipeLayout);
      if (swipeLayout == null) {
        break missingId;
      }

      id = R.id.totalQuantityTextView;
      AppCompatTextView totalQuantityTextView = ViewBindings.findChildViewById(rootView, R.id.totalQuantityTextView);
      if (totalQuantityTextView == null) {
        break missingId;
      }

      id = R.id.tradedQuantityTextView;
      AppCompatTextView tradedQuantityTextView = ViewBindings.findChildViewById(rootView, R.id.tradedQuantityTextView);
      if (tradedQuantityTextView == null) {
        break missingId;
      }

      id = R.id.tradedQuantityTitle;
      AppCompatTextView tradedQuantityTitle = ViewBindings.findChildViewById(rootView, R.id.tradedQuantityTitle);
      if (tradedQuantityTitle == null) {
        break missingId;
      }

      id = R.id.tradedValueTextView;
      AppCompatTextView tradedValueTextView = ViewBindings.findChildViewById(rootView, R.id.tradedValueTextView);
      if (tradedValueTextView == null) {
        break missingId;
      }

      id = R.id.tradedValueTitle;
      AppCompatTextView tradedValueTitle = ViewBindings.findChildViewById(rootView, R.id.tradedValueTitle);
      if (tradedValueTitle == null) {
        break missingId;
      }

      id = R.id.typeBar;
      View typeBar = ViewBindings.findChildViewById(rootView, R.id.typeBar);
      if (typeBar == null) {
        break missingId;
      }

      // Every local is non-null here. The arguments must follow the constructor's parameter order
      // position by position; many neighbours share the type AppCompatTextView, such as
      // remainedQuantityTextView and remainedQuantityTitle, so a swap would still compile and
      // would silently cross the fields.
      return new OrderItemBinding((RelativeLayout) rootView, centerGuide, chartLayout, checkBox,
          deleteButton, detailsButton, editButton, firstColumnTextView, halfGuide, mainLayout,
          moreLayout, orderItemLayout, percentTextView, pieChart, priceTextView,
          queuePositionButton, remainedQuantityTextView, remainedQuantityTitle,
          remainedValueTextView, remainedValueTitle, sendButton, statusTextView, swipeLayout,
          totalQuantityTextView, tradedQuantityTextView, tradedQuantityTitle, tradedValueTextView,
          tradedValueTitle, typeBar);
    }
    // Reached only through a break. getResourceName gives the full resource name of id for the
    // message, for example one ending in id/typeBar.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means an OrderItemBinding returned by bind always has every field set.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
