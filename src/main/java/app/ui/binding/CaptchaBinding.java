/*
 * Binds the captcha layout's input field, captcha image, refresh icon, refresh container and
 * guideline under a ConstraintLayout root. bind finds the five children by ID in order. The first
 * absent one ends the call with a NullPointerException naming that ID. Otherwise the root is cast
 * and all references are stored. Instances come from bind on an already inflated view or from the
 * constructor directly.
 */
package app.ui.binding;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.cylaren.asatrader.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class CaptchaBinding implements ViewBinding {
    public final EditText captchaEditText;
    public final AppCompatImageView captchaImageView;

   public final AppCompatImageView captchaRefreshImageView;
   public final LinearLayout captchaRefreshView;
   /**
    * The guideline is required like the other views, so bind fails if the layout lacks it.
    */
   public final Guideline horizontalGuideLine;
   public final ConstraintLayout rootView;
   public CaptchaBinding(ConstraintLayout rootView, EditText captchaEditText, AppCompatImageView captchaImageView, AppCompatImageView captchaRefreshImageView, LinearLayout captchaRefreshView, Guideline horizontalGuideLine) {
      this.rootView = rootView;
      this.captchaEditText = captchaEditText;
      this.captchaImageView = captchaImageView;
      this.captchaRefreshImageView = captchaRefreshImageView;
      this.captchaRefreshView = captchaRefreshView;
      this.horizontalGuideLine = horizontalGuideLine;
   }

   public static CaptchaBinding bind(View view) {
      String resourceName;
      // id is updated before each lookup so the error can name the one that failed.
      int id = R.id.captchaEditText;
      EditText captchaEditText = (EditText)ViewBindings.findChildViewById(view, R.id.captchaEditText);
      if(captchaEditText != null) {
         id = R.id.captchaImageView;
         AppCompatImageView captchaImageView = (AppCompatImageView)ViewBindings.findChildViewById(view, R.id.captchaImageView);
         if(captchaImageView != null) {
            id = R.id.captchaRefreshImageView;
            AppCompatImageView captchaRefreshImageView = (AppCompatImageView)ViewBindings.findChildViewById(view, R.id.captchaRefreshImageView);
            if(captchaRefreshImageView != null) {
               id = R.id.captchaRefreshView;
               LinearLayout captchaRefreshView = (LinearLayout)ViewBindings.findChildViewById(view, R.id.captchaRefreshView);
               if(captchaRefreshView != null) {
                  id = R.id.horizontalGuideLine;
                  Guideline horizontalGuideLine = (Guideline)ViewBindings.findChildViewById(view, R.id.horizontalGuideLine);
                  if(horizontalGuideLine != null) {
                     // The unchecked cast requires the layout's root to be a ConstraintLayout.
                     return new CaptchaBinding((ConstraintLayout)view, captchaEditText, captchaImageView, captchaRefreshImageView, captchaRefreshView, horizontalGuideLine);
                  }
               }
            }
         }
      }

      // getResourceName turns the last tried ID into its full package:type/entry name for the
      // message.
      resourceName = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   @Override
   public ConstraintLayout getRoot() {
      return this.rootView;
   }
}
