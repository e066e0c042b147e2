/*
 * Holds typed references to the views of a balance screen so callers reach each one without
 * repeated lookups. The static bind method searches an existing root for twenty-five child ids in
 * a fixed order. It hands the trust-state child to TrustStateBinding.bind and passes every result
 * to the constructor, whose fields are final and set once. The class has no inflate method, so the
 * root must already exist when bind is called. A missing id makes bind throw a
 * NullPointerException naming that id rather than return a partly filled object.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Implements ViewBinding so code written against any binding can still reach the root through
 * getRoot, while screen code uses the public final fields directly.
 */
public final class BalanceBinding implements ViewBinding {
  /**
   * The outer view passed to bind; getRoot returns it, and it is the tree searched for every child
   * id.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LinearLayout adjustedBalanceLayout;

  @NonNull
  public final TextView adjustedBalanceTextView;

  @NonNull
  public final LinearLayout availableBalanceLayout;

  @NonNull
  public final TextView availableBalanceTextView;

  @NonNull
  public final AppCompatButton bankAccountButton;

  @NonNull
  public final AppCompatImageView bankBlockDetailsImageView;

  @NonNull
  public final LinearLayout bankBlockedBalanceLayout;

  @NonNull
  public final TextView bankBlockedBalanceTextView;

  @NonNull
  public final LinearLayout blockedBalanceLayout;

  @NonNull
  public final TextView blockedBalanceTextView;

  @NonNull
  public final AppCompatButton cashReceiptButton;

  @NonNull
  public final TextView dateTextView;

  @NonNull
  public final LinearLayout futureCash3Layout;

  @NonNull
  public final TextView futureCash3TextView;

  @NonNull
  public final ImageView infoButton;

  @NonNull
  public final LinearLayout lastBalanceLayout;

  @NonNull
  public final TextView lastBalanceTextView;

  @NonNull
  public final AppCompatButton onlinePayButton;

  @NonNull
  public final AppCompatButton payRequestButton;

  @NonNull
  public final ProgressBar progressLayout;

  @NonNull
  public final LinearLayout shortcutsLayout;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final LinearLayout tableLayout;

  @NonNull
  public final AppCompatButton transactionsButton;

  /**
   * Nested binding whose root is the trustStateView child; views inside that subtree are reached
   * through its fields rather than through fields of this class.
   */
  @NonNull
  public final TrustStateBinding trustStateBinding;

  /**
   * Stores each argument unchanged and performs no lookups or checks. Calling it directly skips
   * the missing-view reporting that bind provides, and the NonNull annotations are not enforced at
   * runtime, so a null passed here is stored as is.
   */
  public BalanceBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout adjustedBalanceLayout,
      @NonNull TextView adjustedBalanceTextView, @NonNull LinearLayout availableBalanceLayout,
      @NonNull TextView availableBalanceTextView, @NonNull AppCompatButton bankAccountButton,
      @NonNull AppCompatImageView bankBlockDetailsImageView,
      @NonNull LinearLayout bankBlockedBalanceLayout,
      @NonNull TextView bankBlockedBalanceTextView, @NonNull LinearLayout blockedBalanceLayout,
      @NonNull TextView blockedBalanceTextView, @NonNull AppCompatButton cashReceiptButton,
      @NonNull TextView dateTextView, @NonNull LinearLayout futureCash3Layout,
      @NonNull TextView futureCash3TextView, @NonNull ImageView infoButton,
      @NonNull LinearLayout lastBalanceLayout, @NonNull TextView lastBalanceTextView,
      @NonNull AppCompatButton onlinePayButton, @NonNull AppCompatButton payRequestButton,
      @NonNull ProgressBar progressLayout, @NonNull LinearLayout shortcutsLayout,
      @NonNull TabLayout tabLayout, @NonNull LinearLayout tableLayout,
      @NonNull AppCompatButton transactionsButton, @NonNull TrustStateBinding trustStateBinding) {
    this.rootView = rootView;
    this.adjustedBalanceLayout = adjustedBalanceLayout;
    this.adjustedBalanceTextView = adjustedBalanceTextView;
    this.availableBalanceLayout = availableBalanceLayout;
    this.availableBalanceTextView = availableBalanceTextView;
    this.bankAccountButton = bankAccountButton;
    this.bankBlockDetailsImageView = bankBlockDetailsImageView;
    this.bankBlockedBalanceLayout = bankBlockedBalanceLayout;
    this.bankBlockedBalanceTextView = bankBlockedBalanceTextView;
    this.blockedBalanceLayout = blockedBalanceLayout;
    this.blockedBalanceTextView = blockedBalanceTextView;
    this.cashReceiptButton = cashReceiptButton;
    this.dateTextView = dateTextView;
    this.futureCash3Layout = futureCash3Layout;
    this.futureCash3TextView = futureCash3TextView;
    this.infoButton = infoButton;
    this.lastBalanceLayout = lastBalanceLayout;
    this.lastBalanceTextView = lastBalanceTextView;
    this.onlinePayButton = onlinePayButton;
    this.payRequestButton = payRequestButton;
    this.progressLayout = progressLayout;
    this.shortcutsLayout = shortcutsLayout;
    this.tabLayout = tabLayout;
    this.tableLayout = tableLayout;
    this.transactionsButton = transactionsButton;
    this.trustStateBinding = trustStateBinding;
  }

  /**
   * Narrows the View return type of ViewBinding.getRoot to LinearLayout, so callers get the layout
   * type without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Stops at the first child not found and reports only that one. If both bankAccountButton and
   * dateTextView were absent, the message would name bankAccountButton, because its lookup runs
   * first. Reordering the lookups changes which id a broken layout reports.
   */
  @NonNull
  public static BalanceBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The labeled block is the single failure exit: every break jumps past the block with id still
    // holding the id that failed, and success leaves only through the return inside it.
    missingId: {
      id = R.id.adjustedBalanceLayout;
      // findChildViewById returns null instead of throwing when the id is absent, which is why
      // each result is tested before use. Its generic result is checked against the declared type
      // at this assignment, so a view of another class fails here with ClassCastException.
      LinearLayout adjustedBalanceLayout = ViewBindings.findChildViewById(rootView, id);
      if (adjustedBalanceLayout == null) {
        break missingId;
      }

      id = R.id.adjustedBalanceTextView;
      TextView adjustedBalanceTextView = ViewBindings.findChildViewById(rootView, id);
      if (adjustedBalanceTextView == null) {
        break missingId;
      }

      id = R.id.availableBalanceLayout;
      LinearLayout availableBalanceLayout = ViewBindings.findChildViewById(rootView, id);
      if (availableBalanceLayout == null) {
        break missingId;
      }

      id = R.id.availableBalanceTextView;
      TextView availableBalanceTextView = ViewBindings.findChildViewById(rootView, id);
      if (availableBalanceTextView == null) {
        break missingId;
      }

      id = R.id.bankAccountButton;
      AppCompatButton bankAccountButton = ViewBindings.findChildViewById(rootView, id);
      if (bankAccountButton == null) {
        break missingId;
      }

      id = R.id.bankBlockDetailsImageView;
      AppCompatImageView bankBlockDetailsImageView = ViewBindings.findChildViewById(rootView, id);
      if (bankBlockDetailsImageView == null) {
        break missingId;
      }

      id = R.id.bankBlockedBalanceLayout;
      LinearLayout bankBlockedBalanceLayout = ViewBindings.findChildViewById(rootView, id);
      if (bankBlockedBalanceLayout == null) {
        break missingId;
      }

      id = R.id.bankBlockedBalanceTextView;
      TextView bankBlockedBalanceTextView = ViewBindings.findChildViewById(rootView, id);
      if (bankBlockedBalanceTextView == null) {
        break missingId;
      }

      id = R.id.blockedBalanceLayout;
      LinearLayout blockedBalanceLayout = ViewBindings.findChildViewById(rootView, id);
      if (blockedBalanceLayout == null) {
        break missingId;
      }

      id = R.id.blockedBalanceTextView;
      TextView blockedBalanceTextView = ViewBindings.findChildViewById(rootView, id);
      if (blockedBalanceTextView == null) {
        break missingId;
      }

      id = R.id.cashReceiptButton;
      AppCompatButton cashReceiptButton = ViewBindings.findChildViewById(rootView, id);
      if (cashReceiptButton == null) {
        break missingId;
      }

      id = R.id.dateTextView;
      TextView dateTextView = ViewBindings.findChildViewById(rootView, id);
      if (dateTextView == null) {
        break missingId;
      }

      id = R.id.futureCash3Layout;
      LinearLayout futureCash3Layout = ViewBindings.findChildViewById(rootView, id);
      if (futureCash3Layout == null) {
        break missingId;
      }

      id = R.id.futureCash3TextView;
      TextView futureCash3TextView = ViewBindings.findChildViewById(rootView, id);
      if (futureCash3TextView == null) {
        break missingId;
      }

      id = R.id.infoButton;
      ImageView infoButton = ViewBindings.findChildViewById(rootView, id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.lastBalanceLayout;
      LinearLayout lastBalanceLayout = ViewBindings.findChildViewById(rootView, id);
      if (lastBalanceLayout == null) {
        break missingId;
      }

      id = R.id.lastBalanceTextView;
      TextView lastBalanceTextView = ViewBindings.findChildViewById(rootView, id);
      if (lastBalanceTextView == null) {
        break missingId;
      }

      id = R.id.onlinePayButton;
      AppCompatButton onlinePayButton = ViewBindings.findChildViewById(rootView, id);
      if (onlinePayButton == null) {
        break missingId;
      }

      id = R.id.payRequestButton;
      AppCompatButton payRequestButton = ViewBindings.findChildViewById(rootView, id);
      if (payRequestButton == null) {
        break missingId;
      }

      id = R.id.progressLayout;
      ProgressBar progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.shortcutsLayout;
      LinearLayout shortcutsLayout = ViewBindings.findChildViewById(rootView, id);
      if (shortcutsLayout == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tableLayout;
      LinearLayout tableLayout = ViewBindings.findChildViewById(rootView, id);
      if (tableLayout == null) {
        break missingId;
      }

      id = R.id.transactionsButton;
      AppCompatButton transactionsButton = ViewBindings.findChildViewById(rootView, id);
      if (transactionsButton == null) {
        break missingId;
      }

      id = R.id.trustStateView;
      View trustStateView = ViewBindings.findChildViewById(rootView, id);
      if (trustStateView == null) {
        break missingId;
      }
      // TrustStateBinding.bind does its own typed lookups inside trustStateView and casts it to
      // LinearLayout. If one of its inner views is absent, its exception names that inner id, not
      // trustStateView.
      TrustStateBinding trustStateBinding = TrustStateBinding.bind(trustStateView);

      // Every lookup has passed by this point; the cast of rootView is the last check and throws
      // ClassCastException if the root is not a LinearLayout.
      return new BalanceBinding((LinearLayout) rootView, adjustedBalanceLayout,
          adjustedBalanceTextView, availableBalanceLayout, availableBalanceTextView,
          bankAccountButton, bankBlockDetailsImageView, bankBlockedBalanceLayout,
          bankBlockedBalanceTextView, blockedBalanceLayout, blockedBalanceTextView,
          cashReceiptButton, dateTextView, futureCash3Layout, futureCash3TextView, infoButton,
          lastBalanceLayout, lastBalanceTextView, onlinePayButton, payRequestButton, progressLayout,
          shortcutsLayout, tabLayout, tableLayout, transactionsButton, trustStateBinding);
    }
    // getResourceName turns the numeric id into its full package:type/entry name. For example, a
    // missing dateTextView gives a message ending in id/dateTextView.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing means no binding with absent views ever reaches a caller; the exception carries
    // only this message and no cause.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
