/*
 * Gives typed access to the close button and the list of the dialog_change_broker_result layout.
 * inflate creates the layout and passes its root to bind. bind requires both children and throws a
 * NullPointerException naming the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.cylaren.asatrader.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ChangeBrokerResultBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final AppCompatButton closeButton;

  /**
   * The list is only located here; this class sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView trustRequestRecyclerView;

  public ChangeBrokerResultBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton closeButton,
      @NonNull RecyclerView trustRequestRecyclerView) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.trustRequestRecyclerView = trustRequestRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChangeBrokerResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent, so the root is created unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChangeBrokerResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed so the inflater returns this layout's root, while a non-null parent still
    // supplies its layout parameters.
    View root = inflater.inflate(R.layout.dialog_change_broker_result, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, or a NullPointerException is
      // thrown here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChangeBrokerResultBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order decides which ID is reported: with both views missing, closeButton is
    // named.
    missingId: {
      id = R.id.closeButton;
      AppCompatButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.trustRequestRecyclerView;
      RecyclerView trustRequestRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (trustRequestRecyclerView == null) {
        break missingId;
      }

      // Casting fails with ClassCastException if the root is not a LinearLayout.
      return new ChangeBrokerResultBinding((LinearLayout) rootView, closeButton,
          trustRequestRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
