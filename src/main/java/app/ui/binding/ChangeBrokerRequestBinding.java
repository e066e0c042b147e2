/*
 * Gives typed access to the change broker request form. It holds the description and empty-list
 * texts, the instrument label, the select container, the flexbox layout and the submit button, all
 * under a LinearLayout root. bind resolves the six children in a fixed order and stops at the
 * first missing one with a NullPointerException naming its ID. inflate builds the form layout
 * detached, passes it to bind, and attaches it to the parent afterwards only when asked.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import com.cylaren.asatrader.R;
import com.google.android.flexbox.FlexboxLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ChangeBrokerRequestBinding implements ViewBinding {
    /**
     * Root of the inflated layout; getRoot returns it as a LinearLayout.
     */
    public final LinearLayout rootView;
    public final AppCompatTextView descriptionTextView;
    public final AppCompatTextView emptyInstrumentList;
    public final TextView instrumentTextView;
    /**
     * Typed as a LinearLayout rather than a button, so bind's cast fails if the layout declares
     * another view type under this ID.
     */
    public final LinearLayout selectInstrumentButton;
    public final FlexboxLayout selectedInstrumentsFlexboxLayout;
    public final AppCompatButton submitButton;
    public ChangeBrokerRequestBinding(LinearLayout rootView, AppCompatTextView descriptionTextView, AppCompatTextView emptyInstrumentList, TextView instrumentTextView, LinearLayout selectInstrumentButton, FlexboxLayout selectedInstrumentsFlexboxLayout, AppCompatButton submitButton) {
        this.rootView = rootView;
        this.descriptionTextView = descriptionTextView;
        this.emptyInstrumentList = emptyInstrumentList;
        this.instrumentTextView = instrumentTextView;
        this.selectInstrumentButton = selectInstrumentButton;
        this.selectedInstrumentsFlexboxLayout = selectedInstrumentsFlexboxLayout;
        this.submitButton = submitButton;
    }

   public static ChangeBrokerRequestBinding bind(View view) {
      String resourceName;
      // The lookup order decides which missing view is reported: if two are absent, the earlier
      // one in this chain is named.
      int id = R.id.descriptionTextView;
      AppCompatTextView descriptionTextView = (AppCompatTextView)ViewBindings.findChildViewById(view, R.id.descriptionTextView);
      if(descriptionTextView != null) {
         id = R.id.emptyInstrumentList;
         AppCompatTextView emptyInstrumentList = (AppCompatTextView)ViewBindings.findChildViewById(view, R.id.emptyInstrumentList);
         if(emptyInstrumentList != null) {
            id = R.id.instrumentTextView;
            TextView instrumentTextView = (TextView)ViewBindings.findChildViewById(view, R.id.instrumentTextView);
            if(instrumentTextView != null) {
               id = R.id.selectInstrumentButton;
               LinearLayout selectInstrumentButton = (LinearLayout)ViewBindings.findChildViewById(view, R.id.selectInstrumentButton);
               if(selectInstrumentButton != null) {
                  id = R.id.selectedInstrumentsFlexboxLayout;
                  FlexboxLayout selectedInstrumentsFlexboxLayout = (FlexboxLayout)ViewBindings.findChildViewById(view, R.id.selectedInstrumentsFlexboxLayout);
                  if(selectedInstrumentsFlexboxLayout != null) {
                     id = R.id.submitButton;
                     AppCompatButton submitButton = (AppCompatButton)ViewBindings.findChildViewById(view, R.id.submitButton);
                     if(submitButton != null) {
                        // Reached only when all six lookups succeeded; the root is cast unchecked
                        // to LinearLayout.
                        return new ChangeBrokerRequestBinding((LinearLayout)view, descriptionTextView, emptyInstrumentList, instrumentTextView, selectInstrumentButton, selectedInstrumentsFlexboxLayout, submitButton);
                     }
                  }
               }
            }
         }
      }

      resourceName = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

    public static ChangeBrokerRequestBinding inflate(LayoutInflater inflater) {
        // Passes a null parent with attach off, so the result is a standalone view with no parent
        // layout params.
        return inflate(inflater, (ViewGroup)null, false);
    }

    public static ChangeBrokerRequestBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the returned view is the form root that bind expects; inflating
        // attached would return the parent instead.
        View view = inflater.inflate(R.layout.activity_add_change_broker_request, parent, false);
        if(attachToParent) {
            // Throws a NullPointerException if parent is null while attachToParent is true.
            parent.addView(view);
        }

        return bind(view);
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }
}
