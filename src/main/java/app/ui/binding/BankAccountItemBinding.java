/*
 * Holds typed references to the sixteen child views of a bank account list item whose root is a
 * RelativeLayout. inflate builds the item layout, optionally adds it to a parent, then passes the
 * inflated view to bind. bind looks up every child by resource ID in the order the fields are
 * declared and either returns a fully populated binding or throws naming the first ID it could not
 * find. The fields are final and set only by the constructor, so a binding never changes which
 * views it points to.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;

public final class BankAccountItemBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final LinearLayout bankAccountNumberLayout;

  @NonNull
  public final TextView bankAccountNumberValue;

  @NonNull
  public final LinearLayout bankAccountTypeLayout;

  @NonNull
  public final TextView bankAccountTypeValue;

  @NonNull
  public final LinearLayout bankBranchLayout;

  @NonNull
  public final TextView bankBranchValue;

  @NonNull
  public final ConstraintLayout bankItemContainer;

  @NonNull
  public final TextView bankTitleTextView;

  @NonNull
  public final ImageView bigBankLogoImageView;

  @NonNull
  public final TextView isDefaultTag;

  @NonNull
  public final Guideline logoGuideLine;

  @NonNull
  public final LinearLayout shebaNumberLayout;

  @NonNull
  public final TextView shebaNumberValue;

  @NonNull
  public final ImageView smallBankLogoImageView;

  @NonNull
  public final ImageView statusImageView;

  @NonNull
  public final TextView statusTextView;

  /**
   * The constructor stores each reference as given without checking it; bind only calls it after
   * every lookup has returned a view.
   */
  public BankAccountItemBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout bankAccountNumberLayout, @NonNull TextView bankAccountNumberValue,
      @NonNull LinearLayout bankAccountTypeLayout, @NonNull TextView bankAccountTypeValue,
      @NonNull LinearLayout bankBranchLayout, @NonNull TextView bankBranchValue,
      @NonNull ConstraintLayout bankItemContainer, @NonNull TextView bankTitleTextView,
      @NonNull ImageView bigBankLogoImageView, @NonNull TextView isDefaultTag,
      @NonNull Guideline logoGuideLine, @NonNull LinearLayout shebaNumberLayout,
      @NonNull TextView shebaNumberValue, @NonNull ImageView smallBankLogoImageView,
      @NonNull ImageView statusImageView, @NonNull TextView statusTextView) {
    this.rootView = rootView;
    this.bankAccountNumberLayout = bankAccountNumberLayout;
    this.bankAccountNumberValue = bankAccountNumberValue;
    this.bankAccountTypeLayout = bankAccountTypeLayout;
    this.bankAccountTypeValue = bankAccountTypeValue;
    this.bankBranchLayout = bankBranchLayout;
    this.bankBranchValue = bankBranchValue;
    this.bankItemContainer = bankItemContainer;
    this.bankTitleTextView = bankTitleTextView;
    this.bigBankLogoImageView = bigBankLogoImageView;
    this.isDefaultTag = isDefaultTag;
    this.logoGuideLine = logoGuideLine;
    this.shebaNumberLayout = shebaNumberLayout;
    this.shebaNumberValue = shebaNumberValue;
    this.smallBankLogoImageView = smallBankLogoImageView;
    this.statusImageView = statusImageView;
    this.statusTextView = statusTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * parent may be null only when attachToParent is false; with attachToParent true and a null
   * parent, addView is called on null and throws NullPointerException.
   */
  @NonNull
  public static BankAccountItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false still lets the parent supply layout parameters, and makes
    // inflate return the item's own root rather than the parent, which is the view bind needs;
    // attaching is then done by hand below.
    View root = inflater.inflate(R.layout.layout_bank_account_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so if a child is missing the exception comes only once the root
    // is already attached to the parent.
    return bind(root);
  }

  @NonNull
  public static BankAccountItemBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its ID for the error below.
    int id;
    // Every lookup below writes its ID into id first, so a break leaves id holding the ID of the
    // view that came back null; for example, if only bankTitleTextView is absent, the seven
    // lookups before it succeed, the eight after it are skipped, and the error names that ID.
    missingId: {
      id = R.id.bankAccountNumberLayout;
      // findChildViewById searches the root's descendants and returns null when no view has the
      // ID; the result is cast to the declared type, so a view of another class at this ID throws
      // ClassCastException instead of breaking out.
      LinearLayout bankAccountNumberLayout = ViewBindings.findChildViewById(rootView, id);
      if (bankAccountNumberLayout == null) {
        break missingId;
      }

      id = R.id.bankAccountNumberValue;
      TextView bankAccountNumberValue = ViewBindings.findChildViewById(rootView, id);
      if (bankAccountNumberValue == null) {
        break missingId;
      }

      id = R.id.bankAccountTypeLayout;
      LinearLayout bankAccountTypeLayout = ViewBindings.findChildViewById(rootView, id);
      if (bankAccountTypeLayout == null) {
        break missingId;
      }

      id = R.id.bankAccountTypeValue;
      TextView bankAccountTypeValue = ViewBindings.findChildViewById(rootView, id);
      if (bankAccountTypeValue == null) {
        break missingId;
      }

      id = R.id.bankBranchLayout;
      LinearLayout bankBranchLayout = ViewBindings.findChildViewById(rootView, id);
      if (bankBranchLayout == null) {
        break missingId;
      }

      id = R.id.bankBranchValue;
      TextView bankBranchValue = ViewBindings.findChildViewById(rootView, id);
      if (bankBranchValue == null) {
        break missingId;
      }

      id = R.id.bankItemContainer;
      ConstraintLayout bankItemContainer = ViewBindings.findChildViewById(rootView, id);
      if (bankItemContainer == null) {
        break missingId;
      }

      id = R.id.bankTitleTextView;
      TextView bankTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (bankTitleTextView == null) {
        break missingId;
      }

      id = R.id.bigBankLogoImageView;
      ImageView bigBankLogoImageView = ViewBindings.findChildViewById(rootView, id);
      if (bigBankLogoImageView == null) {
        break missingId;
      }

      id = R.id.isDefaultTag;
      TextView isDefaultTag = ViewBindings.findChildViewById(rootView, id);
      if (isDefaultTag == null) {
        break missingId;
      }

      // A Guideline is a View subclass, so it is found and required in the same way as the widgets
      // around it.
      id = R.id.logoGuideLine;
      Guideline logoGuideLine = ViewBindings.findChildViewById(rootView, id);
      if (logoGuideLine == null) {
        break missingId;
      }

      id = R.id.shebaNumberLayout;
      LinearLayout shebaNumberLayout = ViewBindings.findChildViewById(rootView, id);
      if (shebaNumberLayout == null) {
        break missingId;
      }

      id = R.id.shebaNumberValue;
      TextView shebaNumberValue = ViewBindings.findChildViewById(rootView, id);
      if (shebaNumberValue == null) {
        break missingId;
      }

      id = R.id.smallBankLogoImageView;
      ImageView smallBankLogoImageView = ViewBindings.findChildViewById(rootView, id);
      if (smallBankLogoImageView == null) {
        break missingId;
      }

      id = R.id.statusImageView;
      ImageView statusImageView = ViewBindings.findChildViewById(rootView, id);
      if (statusImageView == null) {
        break missingId;
      }

      id = R.id.statusTextView;
      TextView statusTextView = ViewBindings.findChildViewById(rootView, id);
      if (statusTextView == null) {
        break missingId;
      }

      // The root cast comes only after all sixteen children were found, so a root that is not a
      // RelativeLayout fails with ClassCastException at this point, not with the missing-view
      // error.
      return new BankAccountItemBinding((RelativeLayout) rootView, bankAccountNumberLayout,
          bankAccountNumberValue, bankAccountTypeLayout, bankAccountTypeValue, bankBranchLayout,
          bankBranchValue, bankItemContainer, bankTitleTextView, bigBankLogoImageView, isDefaultTag,
          logoGuideLine, shebaNumberLayout, shebaNumberValue, smallBankLogoImageView,
          statusImageView, statusTextView);
    }
    // Reached only through a break, since the block otherwise returns; getResourceName turns the
    // numeric ID into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
