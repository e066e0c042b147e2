/*
 * Binds the dialog_edit_user layout, which holds a TabLayout and two nested sections bound as
 * EditPasswordBinding and AddUserDialogBinding. bind looks up the password section, the tabs and
 * the username section in that order. Each section is wrapped as soon as it is found, and a
 * NullPointerException names the first id not found.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;
import com.google.android.material.tabs.TabLayout;

public final class EditUserBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Built by EditPasswordBinding.bind from the passwordLayout child. That method searches inside
   * the child and casts it to LinearLayout, so its failures name inner ids such as captchaView,
   * not passwordLayout.
   */
  @NonNull
  public final EditPasswordBinding passwordLayout;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final AddUserDialogBinding usernameLayout;

  public EditUserBinding(@NonNull LinearLayout rootView,
      @NonNull EditPasswordBinding passwordLayout, @NonNull TabLayout tabLayout,
      @NonNull AddUserDialogBinding usernameLayout) {
    this.rootView = rootView;
    this.passwordLayout = passwordLayout;
    this.tabLayout = tabLayout;
    this.usernameLayout = usernameLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without attaching so the parent only supplies layout parameters, then adds the root
   * by hand when asked; attaching requires a non-null parent.
   */
  @NonNull
  public static EditUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_edit_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditUserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditUserBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.passwordLayout;
      View passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }
      // A failure inside the password section is raised here, before tabLayout or usernameLayout
      // is looked up.
      EditPasswordBinding passwordBinding = EditPasswordBinding.bind(passwordLayout);

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.usernameLayout;
      View usernameLayout = ViewBindings.findChildViewById(rootView, id);
      if (usernameLayout == null) {
        break missingId;
      }
      AddUserDialogBinding usernameBinding = AddUserDialogBinding.bind(usernameLayout);

      // Casting the root to LinearLayout is the final check and throws ClassCastException for any
      // other root type.
      return new EditUserBinding((LinearLayout) rootView, passwordBinding, tabLayout,
          usernameBinding);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
