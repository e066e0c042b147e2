/*
 * Binds the dialog_trust_requests layout: a close button, a title text view and a RecyclerView of
 * trust requests under a LinearLayout root. inflate creates the tree and hands its root to bind,
 * which looks up each child once. The fields are final, so a binding stays tied to the one view
 * tree it was built from.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.cylaren.asatrader.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class TrustRequestsDialogBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final TextView requestsTitleTextView;

  @NonNull
  public final RecyclerView trustRequestRecyclerView;

  public TrustRequestsDialogBinding(@NonNull LinearLayout rootView, @NonNull Button closeButton,
      @NonNull TextView requestsTitleTextView,
      @NonNull RecyclerView trustRequestRecyclerView) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.requestsTitleTextView = requestsTitleTextView;
    this.trustRequestRecyclerView = trustRequestRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrustRequestsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent, so the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrustRequestsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent together with false lets the inflater build layout params matching parent's
    // type without adding the view. The optional addView below then uses those params.
    View root = inflater.inflate(R.layout.dialog_trust_requests, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrustRequestsDialogBinding bind(@NonNull View rootView) {
    // Stops at the first missing child view and reports its id.
    int id;
    missingId: {
      id = R.id.closeButton;
      // Lookups run as closeButton, then requestsTitleTextView, then trustRequestRecyclerView. The
      // first null ends the search, so only one missing id is reported even if several are absent.
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.requestsTitleTextView;
      TextView requestsTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (requestsTitleTextView == null) {
        break missingId;
      }

      id = R.id.trustRequestRecyclerView;
      RecyclerView trustRequestRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (trustRequestRecyclerView == null) {
        break missingId;
      }

      // The cast matches getRoot's LinearLayout return type; a root of another type throws
      // ClassCastException.
      return new TrustRequestsDialogBinding((LinearLayout) rootView, closeButton,
          requestsTitleTextView, trustRequestRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
