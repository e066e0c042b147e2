/*
 * Binds the layout_wizard_select_phone_item layout: a ConstraintLayout root with back and next
 * buttons, a check box, two text views and two inner LinearLayouts. inflate builds the tree and
 * bind looks up all seven children one after another, stopping at the first missing one. Several
 * field names differ from their layout ids, so the lookups in bind are where to check when
 * renaming either side. The binding keeps only view references; state such as whether the check
 * box is ticked lives in the view itself.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cylaren.asatrader.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class WizardSelectPhoneItemBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final Button backButton;

  @NonNull
  public final CheckBox readContractCheckBox;

  @NonNull
  public final LinearLayout controlButtonsLayout;

  @NonNull
  public final LinearLayout downloadContractLayout;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final TextView contractTitleTextView;

  @NonNull
  public final TextView titleTextView;

  /**
   * Parameters come in the same order bind finds the views, which is also the field order; adding
   * a view means inserting it at the matching place in both.
   */
  public WizardSelectPhoneItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button backButton, @NonNull CheckBox readContractCheckBox,
      @NonNull LinearLayout controlButtonsLayout, @NonNull LinearLayout downloadContractLayout,
      @NonNull Button nextButton, @NonNull TextView contractTitleTextView,
      @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.readContractCheckBox = readContractCheckBox;
    this.controlButtonsLayout = controlButtonsLayout;
    this.downloadContractLayout = downloadContractLayout;
    this.nextButton = nextButton;
    this.contractTitleTextView = contractTitleTextView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardSelectPhoneItemBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the root comes back detached and without parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardSelectPhoneItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater; with attachToParent true the root is added by hand,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_wizard_select_phone_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardSelectPhoneItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    missingId: {
      id = R.id.backButton;
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      // The layout id ckReadContract fills readContractCheckBox. Further down, controlButtonsView
      // fills controlButtonsLayout and llDownloadContract fills downloadContractLayout.
      id = R.id.ckReadContract;
      CheckBox readContractCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (readContractCheckBox == null) {
        break missingId;
      }

      id = R.id.controlButtonsView;
      LinearLayout controlButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (controlButtonsLayout == null) {
        break missingId;
      }

      id = R.id.llDownloadContract;
      LinearLayout downloadContractLayout = ViewBindings.findChildViewById(rootView, id);
      if (downloadContractLayout == null) {
        break missingId;
      }

      id = R.id.nextButton;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      // The layout id txtContractTitle fills contractTitleTextView, and txtTitle fills
      // titleTextView.
      id = R.id.txtContractTitle;
      TextView contractTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (contractTitleTextView == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout; any other root type throws ClassCastException.
      return new WizardSelectPhoneItemBinding((ConstraintLayout) rootView, backButton,
          readContractCheckBox, controlButtonsLayout, downloadContractLayout, nextButton,
          contractTitleTextView, titleTextView);
    }
    // For example, a layout lacking only txtTitle passes the six earlier lookups, breaks with id
    // equal to R.id.txtTitle, and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
