/*
 * Holds the three text views of a bank block list item, found by ID under a LinearLayout root.
 * bind looks them up in order and throws a NullPointerException naming the first missing ID.
 * inflate creates the item layout detached and binds it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylaren.asatrader.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class BankBlockItemBinding implements ViewBinding {

    public final TextView amountTextView;
    public final TextView registeredDateTextView;
    public final TextView rowTextView;
    public final LinearLayout rootView;
    public BankBlockItemBinding(LinearLayout rootView, TextView amountTextView, TextView registeredDateTextView, TextView rowTextView) {
        this.rootView = rootView;
        this.amountTextView = amountTextView;
        this.registeredDateTextView = registeredDateTextView;
        this.rowTextView = rowTextView;
    }

    public static BankBlockItemBinding bind(View view) {
        String resourceName;
        // id tracks the lookup in progress so the exception can name whichever view was not found.
        int id = R.id.amountTextView;
        TextView amountTextView = (TextView)ViewBindings.findChildViewById(view, R.id.amountTextView);
        if(amountTextView != null) {
            id = R.id.registeredDateTextView;
            TextView registeredDateTextView = (TextView)ViewBindings.findChildViewById(view, R.id.registeredDateTextView);
            if(registeredDateTextView != null) {
                // The ID looked up is R.id.rowTextview, with a lowercase v, unlike the field it
                // fills.
                id = R.id.rowTextview;
                TextView rowTextView = (TextView)ViewBindings.findChildViewById(view, R.id.rowTextview);
                if(rowTextView != null) {
                    // The root is cast unchecked, so the item layout's root must be a
                    // LinearLayout.
                    return new BankBlockItemBinding((LinearLayout)view, amountTextView, registeredDateTextView, rowTextView);
                }
            }
        }

        resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public static BankBlockItemBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup)null, false);
    }

    public static BankBlockItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated detached so bind gets the item root; it is attached only when asked, and parent
        // must then be non-null.
        View view = inflater.inflate(R.layout.layout_block_bank_item, parent, false);
        if(attachToParent) {
            parent.addView(view);
        }

        return bind(view);
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }
}
