/*
 * Binds an expandable item: a LinearLayout root with an expanded text, a row of expand buttons,
 * and text views for expand, collapse and copy actions. inflate builds it from
 * layout_expandable_item, and bind collects the five children in a fixed order. A binding is
 * produced only when every child is present. No expand or collapse behaviour lives here; the
 * binding only exposes the views for callers to wire up.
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

public final class LayoutExpandableItemBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView collapseTextView;

  @NonNull
  public final TextView copyTextView;

  @NonNull
  public final TextView expandActionTextView;

  /**
   * Container of the action texts; being a separate child, it can be shown or hidden as one unit.
   */
  @NonNull
  public final LinearLayout expandButtons;

  @NonNull
  public final TextView expandedTextView;

  public LayoutExpandableItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView collapseTextView, @NonNull TextView copyTextView,
      @NonNull TextView expandActionTextView, @NonNull LinearLayout expandButtons,
      @NonNull TextView expandedTextView) {
    this.rootView = rootView;
    this.collapseTextView = collapseTextView;
    this.copyTextView = copyTextView;
    this.expandActionTextView = expandActionTextView;
    this.expandButtons = expandButtons;
    this.expandedTextView = expandedTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutExpandableItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater build layout params for the root, while attach false
    // returns the root itself. When attachToParent is true the root is then added, which requires
    // a non-null parent.
    View root = inflater.inflate(R.layout.layout_expandable_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutExpandableItemBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // If copyTextView and expandedTextView are both missing, collapseTextView is found first and
    // the copy lookup fails, so the message names R.id.copyTextView.
    missingId: {
      id = R.id.collapseTextView;
      TextView collapseTextView = ViewBindings.findChildViewById(rootView, id);
      if (collapseTextView == null) {
        break missingId;
      }

      id = R.id.copyTextView;
      TextView copyTextView = ViewBindings.findChildViewById(rootView, id);
      if (copyTextView == null) {
        break missingId;
      }

      id = R.id.expandActionTextView;
      TextView expandActionTextView = ViewBindings.findChildViewById(rootView, id);
      if (expandActionTextView == null) {
        break missingId;
      }

      id = R.id.expandButtons;
      LinearLayout expandButtons = ViewBindings.findChildViewById(rootView, id);
      if (expandButtons == null) {
        break missingId;
      }

      id = R.id.expandedTextView;
      TextView expandedTextView = ViewBindings.findChildViewById(rootView, id);
      if (expandedTextView == null) {
        break missingId;
      }

      // The cast assumes a LinearLayout root; reaching it means all five lookups succeeded.
      return new LayoutExpandableItemBinding((LinearLayout) rootView, collapseTextView,
          copyTextView, expandActionTextView, expandButtons, expandedTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
