/*
 * Binds the credit-contract dialog layout to typed fields for its three text views. The inflate
 * overloads build the tree from the layout resource and pass the root to bind. bind looks up each
 * id and throws, naming the first one it cannot find. The object holds nothing beyond the final
 * view references.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;

public final class CreditContractDialogBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView errorMessageTextView;

  @NonNull
  public final TextView remindLaterTextView;

  @NonNull
  public final TextView signContractTextView;

  /**
   * Takes the views as given; only bind guarantees that none of them is null.
   */
  public CreditContractDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView errorMessageTextView, @NonNull TextView remindLaterTextView,
      @NonNull TextView signContractTextView) {
    this.rootView = rootView;
    this.errorMessageTextView = errorMessageTextView;
    this.remindLaterTextView = remindLaterTextView;
    this.signContractTextView = signContractTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CreditContractDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only shapes the root's layout parameters during inflation. addView attaches the
   * root afterwards when asked, so a true attachToParent needs a non-null parent.
   */
  @NonNull
  public static CreditContractDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_credit_contract, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CreditContractDialogBinding bind(@NonNull View rootView) {
    // Each id is recorded before its lookup so a missing view can be named in the exception.
    int id;
    // The checks run in this order: error text, remind-later, then sign-contract. If the first two
    // are both absent, the message names errorMessageTextView.
    missingId: {
      id = R.id.errorMessageTextView;
      TextView errorMessageTextView = ViewBindings.findChildViewById(rootView, R.id.errorMessageTextView);
      if (errorMessageTextView == null) {
        break missingId;
      }

      id = R.id.remindLaterTextView;
      TextView remindLaterTextView = ViewBindings.findChildViewById(rootView, R.id.remindLaterTextView);
      if (remindLaterTextView == null) {
        break missingId;
      }

      id = R.id.signContractTextView;
      TextView signContractTextView = ViewBindings.findChildViewById(rootView, R.id.signContractTextView);
      if (signContractTextView == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a LinearLayout; any other root class
      // throws ClassCastException here.
      return new CreditContractDialogBinding((LinearLayout) rootView, errorMessageTextView,
          remindLaterTextView, signContractTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
