/*
 * Binds the activity_two_factor_config screen's description view and wizard list. inflate creates
 * the layout and hands its root to bind. bind requires both children and throws a
 * NullPointerException naming the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.cylaren.asatrader.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class TwoFactorConfigBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Declared as a plain View despite its name, so callers must cast it before setting text, and
   * the layout may use any view class at this ID.
   */
  @NonNull
  public final View descriptionTextView;

  /**
   * The list is only located here; this class sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView wizardRecyclerView;

  public TwoFactorConfigBinding(@NonNull LinearLayout rootView, @NonNull View descriptionTextView,
      @NonNull RecyclerView wizardRecyclerView) {
    this.rootView = rootView;
    this.descriptionTextView = descriptionTextView;
    this.wizardRecyclerView = wizardRecyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TwoFactorConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless form, so the root stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TwoFactorConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return this layout's root; a non-null parent only
    // supplies its layout parameters.
    View root = inflater.inflate(R.layout.activity_two_factor_config, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TwoFactorConfigBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup, so after a break it names the missing view; with both
    // views missing, descriptionTextView is reported.
    missingId: {
      id = R.id.descriptionTextView;
      View descriptionTextView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionTextView == null) {
        break missingId;
      }

      id = R.id.wizardRecyclerView;
      RecyclerView wizardRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (wizardRecyclerView == null) {
        break missingId;
      }

      // Reached only when both children were found; the cast needs the root to be a LinearLayout.
      return new TwoFactorConfigBinding((LinearLayout) rootView, descriptionTextView,
          wizardRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
