/*
 * Binds the layout_wizard_select_contract_item layout: a LinearLayoutCompat root with a next
 * button and a RecyclerView of contracts. inflate builds the tree and bind resolves both children,
 * throwing with the missing id's name if either is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cylaren.asatrader.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class WizardSelectContractItemBinding implements ViewBinding {
  @NonNull
  public final LinearLayoutCompat rootView;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final RecyclerView contractRecyclerView;

  public WizardSelectContractItemBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull Button nextButton, @NonNull RecyclerView contractRecyclerView) {
    this.rootView = rootView;
    this.nextButton = nextButton;
    this.contractRecyclerView = contractRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    // Returns LinearLayoutCompat, the same type the root is cast to in bind.
    return rootView;
  }

  @NonNull
  public static WizardSelectContractItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardSelectContractItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the returned root is the layout's own root. When asked, it
    // is added to parent afterwards, and parent must then be non-null.
    View root = inflater.inflate(R.layout.layout_wizard_select_contract_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardSelectContractItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    missingId: {
      id = R.id.nextButton;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      // The layout id rcvContract fills contractRecyclerView. nextButton is looked up first, so a
      // layout missing both reports nextButton.
      id = R.id.rcvContract;
      RecyclerView contractRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (contractRecyclerView == null) {
        break missingId;
      }

      // A root that is not a LinearLayoutCompat fails this cast with ClassCastException.
      return new WizardSelectContractItemBinding((LinearLayoutCompat) rootView, nextButton,
          contractRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
