/*
 * Holds typed references to the views of the bank account form layout, so callers avoid repeated
 * lookups. bind looks up each of the seventeen child views by ID in a fixed order. Once all are
 * found it builds the binding around the root, cast to LinearLayout. The first missing view aborts
 * the whole bind with a NullPointerException naming its resource. inflate creates the layout
 * detached and hands it to bind, so both paths give the same checked result.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylaren.asatrader.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class AddBankAccountBinding implements ViewBinding {

    public final TextView accountTypeKey;
    public final TextView accountTypeTextView;
    public final LinearLayout accountTypeView;
    public final TextView addNewAccountTextView;
    public final TextView bankNameKey;
    public final TextView bankNameValue;
    public final TextView branchCityValue;
    public final EditText branchCodeEditText;
    public final EditText branchTitleEditText;
    public final EditText captchaCodeEditText;
    public final ImageView captchaImageView;
    public final LinearLayout captchaView;
    public final EditText shebaNumberEditText;
    public final TextView shebaNumberKey;
    public final TextView starsAreRequired;
    /**
     * The inflated layout itself rather than a looked-up child; getRoot returns it.
     */
    public final LinearLayout rootView;
    public final EditText accountNumberEditText;
    public final TextView accountNumberKey;
    /**
     * Only stores the given views and does no lookups or null checks; bind is where completeness
     * is enforced.
     */
    public AddBankAccountBinding(LinearLayout rootView, EditText accountNumberEditText, TextView accountNumberKey,
                                  TextView accountTypeKey, TextView accountTypeTextView, LinearLayout accountTypeView, TextView addNewAccountTextView, TextView bankNameKey, TextView bankNameValue,
                                  TextView branchCityValue, EditText branchCodeEditText, EditText branchTitleEditText, EditText captchaCodeEditText, ImageView captchaImageView,
                                  LinearLayout captchaView, EditText shebaNumberEditText, TextView shebaNumberKey, TextView starsAreRequired) {
      this.rootView = rootView;
      this.accountNumberEditText = accountNumberEditText;
      this.accountNumberKey = accountNumberKey;
      this.accountTypeKey = accountTypeKey;
      this.accountTypeTextView = accountTypeTextView;
      this.accountTypeView = accountTypeView;
      this.addNewAccountTextView = addNewAccountTextView;
      this.bankNameKey = bankNameKey;
      this.bankNameValue = bankNameValue;
      this.branchCityValue = branchCityValue;
      this.branchCodeEditText = branchCodeEditText;
      this.branchTitleEditText = branchTitleEditText;
      this.captchaCodeEditText = captchaCodeEditText;
      this.captchaImageView = captchaImageView;
      this.captchaView = captchaView;
      this.shebaNumberEditText = shebaNumberEditText;
      this.shebaNumberKey = shebaNumberKey;
      this.starsAreRequired = starsAreRequired;
   }

   public static AddBankAccountBinding bind(View view) {
      String resourceName;
      // id always holds the ID currently being looked up, so when a lookup fails the value left
      // here names the missing view in the exception.
      int id = R.id.accountNumberEditText;
      // ViewBindings.findChildViewById returns null when no child has the ID, and each null check
      // below depends on that.
      EditText accountNumberEditText = (EditText)ViewBindings.findChildViewById(view, R.id.accountNumberEditText);
      // Each nested check must pass before the next lookup runs, so at most one missing view is
      // reported per call, always the earliest in this order.
      if(accountNumberEditText != null) {
         id = R.id.accountNumberKey;
         TextView accountNumberKey = (TextView)ViewBindings.findChildViewById(view, R.id.accountNumberKey);
         if(accountNumberKey != null) {
            id = R.id.accountTypeKey;
            TextView accountTypeKey = (TextView)ViewBindings.findChildViewById(view, R.id.accountTypeKey);
            if(accountTypeKey != null) {
               id = R.id.accountTypeTextView;
               TextView accountTypeTextView = (TextView)ViewBindings.findChildViewById(view, R.id.accountTypeTextView);
               if(accountTypeTextView != null) {
                  id = R.id.accountTypeView;
                  LinearLayout accountTypeView = (LinearLayout)ViewBindings.findChildViewById(view, R.id.accountTypeView);
                  if(accountTypeView != null) {
                     id = R.id.addNewAccountTextView;
                     TextView addNewAccountTextView = (TextView)ViewBindings.findChildViewById(view, R.id.addNewAccountTextView);
                     if(addNewAccountTextView != null) {
                        id = R.id.bankNameKey;
                        TextView bankNameKey = (TextView)ViewBindings.findChildViewById(view, R.id.bankNameKey);
                        if(bankNameKey != null) {
                           id = R.id.bankNameValue;
                           TextView bankNameValue = (TextView)ViewBindings.findChildViewById(view, R.id.bankNameValue);
                           if(bankNameValue != null) {
                              id = R.id.branchCityValue;
                              TextView branchCityValue = (TextView)ViewBindings.findChildViewById(view, R.id.branchCityValue);
                              if(branchCityValue != null) {
                                 id = R.id.branchCodeEditText;
                                 EditText branchCodeEditText = (EditText)ViewBindings.findChildViewById(view, R.id.branchCodeEditText);
                                 if(branchCodeEditText != null) {
                                    id = R.id.branchTitleEditText;
                                    EditText branchTitleEditText = (EditText)ViewBindings.findChildViewById(view, R.id.branchTitleEditText);
                                    if(branchTitleEditText != null) {
                                       id = R.id.captchaCodeEditText;
                                       EditText captchaCodeEditText = (EditText)ViewBindings.findChildViewById(view, R.id.captchaCodeEditText);
                                       if(captchaCodeEditText != null) {
                                          id = R.id.captchaImageView;
                                          ImageView captchaImageView = (ImageView)ViewBindings.findChildViewById(view, R.id.captchaImageView);
                                          if(captchaImageView != null) {
                                             id = R.id.captchaView;
                                             LinearLayout captchaView = (LinearLayout)ViewBindings.findChildViewById(view, R.id.captchaView);
                                             if(captchaView != null) {
                                                id = R.id.shebaNumberEditText;
                                                EditText shebaNumberEditText = (EditText)ViewBindings.findChildViewById(view, R.id.shebaNumberEditText);
                                                if(shebaNumberEditText != null) {
                                                   id = R.id.shebaNumberKey;
                                                   TextView shebaNumberKey = (TextView)ViewBindings.findChildViewById(view, R.id.shebaNumberKey);
                                                   if(shebaNumberKey != null) {
                                                      id = R.id.starsAreRequired;
                                                      TextView starsAreRequired = (TextView)ViewBindings.findChildViewById(view, R.id.starsAreRequired);
                                                      if(starsAreRequired != null) {
                                                         // Reached only when all seventeen lookups succeeded;
                                                         // the root is cast without a check, so a layout
                                                         // whose root is not a LinearLayout fails here with
                                                         // ClassCastException.
                                                         return new AddBankAccountBinding((LinearLayout)view, accountNumberEditText, accountNumberKey, accountTypeKey, accountTypeTextView, accountTypeView, addNewAccountTextView, bankNameKey, bankNameValue, branchCityValue, branchCodeEditText, branchTitleEditText, captchaCodeEditText, captchaImageView, captchaView, shebaNumberEditText, shebaNumberKey, starsAreRequired);
                                                      }
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // Reached only after a failed lookup; for example, if branchCodeEditText is absent, id was
      // last set to its ID and the message names that resource.
      resourceName = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   public static AddBankAccountBinding inflate(LayoutInflater inflater) {
      // Inflates with no parent, so nothing is attached and no parent supplies layout params for
      // the root.
      return inflate(inflater, (ViewGroup)null, false);
   }

   public static AddBankAccountBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // Always inflates with attachToRoot false and attaches by hand afterwards, so bind receives
      // the layout root rather than the parent that inflating attached would return.
      View view = inflater.inflate(R.layout.activity_add_bank_account, parent, false);
      if(attachToParent) {
         // parent must be non-null when attachToParent is true, or this call throws a
         // NullPointerException.
         parent.addView(view);
      }

      return bind(view);
   }

   @Override
   public LinearLayout getRoot() {
      return this.rootView;
   }
}
