/*
 * Binds one contract row: a ConstraintLayout root with a check box, a title and a description.
 * Only the three-argument inflate exists. bind looks two of the children up by ids whose names
 * differ from the field names, so callers use the field names while the ids tie the class to the
 * layout file.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;

public final class LayoutContractItemBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Found under R.id.ckContract, the one child whose id matches its field name.
   */
  @NonNull
  public final CheckBox ckContract;

  @NonNull
  public final TextView contractTitleTextView;

  @NonNull
  public final TextView descriptionTextView;

  public LayoutContractItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox ckContract, @NonNull TextView contractTitleTextView,
      @NonNull TextView descriptionTextView) {
    this.rootView = rootView;
    this.ckContract = ckContract;
    this.contractTitleTextView = contractTitleTextView;
    this.descriptionTextView = descriptionTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutContractItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_contract_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutContractItemBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    missingId: {
      id = R.id.ckContract;
      CheckBox ckContract = ViewBindings.findChildViewById(rootView, id);
      if (ckContract == null) {
        break missingId;
      }

      // The field contractTitleTextView is read from R.id.txtContractTitle. Renaming the field
      // does not affect the lookup, but any change to the layout id must be matched here.
      id = R.id.txtContractTitle;
      TextView contractTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (contractTitleTextView == null) {
        break missingId;
      }

      // The id txtDescrption must match the layout file exactly, or the lookup returns null and
      // the throw names this id.
      id = R.id.txtDescrption;
      TextView descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout row root.
      return new LayoutContractItemBinding((ConstraintLayout) rootView, ckContract,
          contractTitleTextView, descriptionTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
