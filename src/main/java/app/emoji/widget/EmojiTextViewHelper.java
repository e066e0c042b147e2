/*
 * Adds emoji support to a TextView by managing two things on it: an EmojiInputFilter in its filter
 * array and an EmojiTransformationMethod around its transformation method. The constructor picks
 * one strategy. It is a no-op below API 19, an always-active helper when the flag is true, or
 * otherwise a conditional wrapper that forwards to that same active helper only while EmojiCompat
 * is configured. The active helper keeps an enabled flag; setEnabled stores it and then rewrites
 * the view's transformation method and filters to match, wrapping when enabled and unwrapping when
 * disabled. Callers pass arrays and methods through getFilters and wrapTransformationMethod so
 * both stay in step with the flag.
 */
package app.emoji.widget;

import android.os.Build;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import l0.Preconditions;

public final class EmojiTextViewHelper {

   /**
    * Fixed at construction; every public method of the outer class forwards to it.
    */
   public final EmojiTextViewHelper.BaseTextViewHelper helper;
   public EmojiTextViewHelper(TextView textView, boolean z) {
      Preconditions.checkNotNull(textView, "textView cannot be null");
      if(Build.VERSION.SDK_INT < 19) {
         this.helper = new EmojiTextViewHelper.BaseTextViewHelper();
      } else if(!z) {
         this.helper = new EmojiTextViewHelper.ConditionalTextViewHelper(textView);
      } else {
         this.helper = new EmojiTextViewHelper.EnabledTextViewHelper(textView);
      }

   }

   public InputFilter[] getFilters(InputFilter[] filters) {
      return this.helper.getFilters(filters);
   }

   public boolean isEnabled() {
      return this.helper.isEnabled();
   }

   public void updateTransformation(boolean update) {
      this.helper.updateTransformation(update);
   }

   public void setEnabled(boolean enabled) {
      this.helper.setEnabled(enabled);
   }

   public TransformationMethod wrapTransformationMethod(TransformationMethod method) {
      return this.helper.wrapTransformationMethod(method);
   }

   public static class BaseTextViewHelper {
      public BaseTextViewHelper() {
      }

      public InputFilter[] getFilters(InputFilter[] filters) {
         return filters;
      }

      /**
       * Reports false because nothing is ever applied below API 19.
       */
      public boolean isEnabled() {
         return false;
      }

      public void setEnabled(boolean enabled) {
      }

      public TransformationMethod wrapTransformationMethod(TransformationMethod method) {
         return method;
      }

      public void updateTransformation(boolean update) {
      }
   }

   public static class ConditionalTextViewHelper extends EmojiTextViewHelper.BaseTextViewHelper {
      /**
       * Built eagerly even while EmojiCompat is not configured, so the enabled flag can be tracked
       * before it has any effect on the view.
       */
      public final EmojiTextViewHelper.EnabledTextViewHelper helper;

      public ConditionalTextViewHelper(TextView textView) {
         this.helper = new EmojiTextViewHelper.EnabledTextViewHelper(textView);
      }

      /**
       * Evaluated on each call rather than cached, so once EmojiCompat becomes configured the next
       * calls start forwarding.
       */
      public final boolean isUnavailable() {
         return !EmojiCompat.isConfigured();
      }

      @Override
      public InputFilter[] getFilters(InputFilter[] filters) {
         InputFilter[] result = filters;
         if(!this.isUnavailable()) {
            result = this.helper.getFilters(filters);
         }

         return result;
      }

      @Override
      public boolean isEnabled() {
         // Forwards without the configured check, so it reports the stored flag even while nothing
         // is being applied.
         return this.helper.isEnabled();
      }

      @Override
      public void setEnabled(boolean enabled) {
         // While unconfigured only the flag is stored, because the inner setEnabled would rewrite
         // the view's filters and transformation.
         if(this.isUnavailable()) {
            this.helper.setEnabledState(enabled);
         } else {
            this.helper.setEnabled(enabled);
         }

      }

      @Override
      public TransformationMethod wrapTransformationMethod(TransformationMethod method) {
         TransformationMethod result = method;
         if(!this.isUnavailable()) {
            result = this.helper.wrapTransformationMethod(method);
         }

         return result;
      }

      @Override
      public void updateTransformation(boolean update) {
         if(!this.isUnavailable()) {
            this.helper.updateTransformation(update);
         }

      }
   }

   public static class EnabledTextViewHelper extends EmojiTextViewHelper.BaseTextViewHelper {
      /**
       * One filter instance per helper; addEmojiFilter matches it by identity, so a different
       * EmojiInputFilter instance already in the array does not count as present.
       */
      public final EmojiInputFilter filter;
      public boolean enabled;
      public final TextView textView;

      public EnabledTextViewHelper(TextView textView) {
         this.textView = textView;
         this.enabled = true;
         this.filter = new EmojiInputFilter(textView);
      }

      /**
       * Returns the same array when this helper's filter is already in it, otherwise a copy one
       * slot longer with the filter appended last; for example three filters become four, with
       * this.filter at index 3.
       */
      public final InputFilter[] addEmojiFilter(InputFilter[] filters) {
         int length = filters.length;

         for(int i = 0; i < length; ++i) {
            if(filters[i] == this.filter) {
               return filters;
            }
         }

         InputFilter[] result = new InputFilter[filters.length + 1];
         System.arraycopy(filters, 0, result, 0, length);
         result[length] = this.filter;
         return result;
      }

      /**
       * Maps each array index holding any EmojiInputFilter, not only this helper's, to that
       * filter; removeEmojiFilters uses the keys to know which slots to drop.
       */
      public final SparseArray<InputFilter> getEmojiFilters(InputFilter[] filters) {
         SparseArray<InputFilter> emojiFilters = new SparseArray<>(1);

         for(int i = 0; i < filters.length; ++i) {
            InputFilter filter = filters[i];
            if(filter instanceof EmojiInputFilter) {
               emojiFilters.put(i, filter);
            }
         }

         return emojiFilters;
      }

      /**
       * Drops every EmojiInputFilter and keeps the other filters in their order; with no matches
       * the input array itself is returned rather than a copy.
       */
      public final InputFilter[] removeEmojiFilters(InputFilter[] filters) {
         SparseArray<InputFilter> emojiFilters = this.getEmojiFilters(filters);
         if(emojiFilters.size() == 0) {
            return filters;
         } else {
            int length = filters.length;
            // Example: [A, emoji, B] gives one key at index 1, so the result has length 2; i=0
            // writes A to slot 0, i=1 is skipped with index left at 1, and i=2 writes B to slot 1.
            InputFilter[] result = new InputFilter[filters.length - emojiFilters.size()];
            int index = 0;

            for(int i = 0; i < length; ++i) {
               int next;
               if(emojiFilters.indexOfKey(i) >= 0) {
                  next = index;
               } else {
                  result[index] = filters[i];
                  next = index + 1;
               }

               index = next;
            }

            return result;
         }
      }

      public final TransformationMethod unwrapTransformationMethod(TransformationMethod method) {
         TransformationMethod result = method;
         // Removes a single wrapper layer only; the delegate returned may be null if the wrapper
         // was built around null.
         if(method instanceof EmojiTransformationMethod) {
            result = ((EmojiTransformationMethod)method).getDelegate();
         }

         return result;
      }

      /**
       * Reads the view's current array and writes back getFilters' result, so the filter is added
       * or removed according to the current flag.
       */
      public final void updateFilters() {
         InputFilter[] filters = this.textView.getFilters();
         this.textView.setFilters(this.getFilters(filters));
      }

      public void updateTransformationMethod() {
         // Wraps or unwraps depending on the enabled flag, because wrapTransformationMethod
         // branches on it.
         TransformationMethod method = this.wrapTransformationMethod(this.textView.getTransformationMethod());
         this.textView.setTransformationMethod(method);
      }

      public final TransformationMethod wrapEmojiTransformation(TransformationMethod method) {
         TransformationMethod result;
         // An existing emoji wrapper is reused so repeated updates never nest wrappers, and a
         // password transformation is kept as it is, without a wrapper.
         if(method instanceof EmojiTransformationMethod) {
            result = method;
         } else if(method instanceof PasswordTransformationMethod) {
            result = method;
         } else {
            // A null method is wrapped as well; the wrapper then passes the text through unchanged
            // before emoji processing.
            result = new EmojiTransformationMethod(method);
         }

         return result;
      }

      @Override
      public InputFilter[] getFilters(InputFilter[] filters) {
         InputFilter[] result;
         if(this.enabled) {
            result = this.addEmojiFilter(filters);
         } else {
            result = this.removeEmojiFilters(filters);
         }

         return result;
      }

      @Override
      public boolean isEnabled() {
         return this.enabled;
      }

      @Override
      public void setEnabled(boolean enabled) {
         // The flag is set before both updates because each of them reads it to decide between
         // adding and removing.
         this.enabled = enabled;
         this.updateTransformationMethod();
         this.updateFilters();
      }

      public void setEnabledState(boolean enabled) {
         // Stores the flag without touching the view; the conditional helper relies on this while
         // EmojiCompat is unconfigured.
         this.enabled = enabled;
      }

      @Override
      public TransformationMethod wrapTransformationMethod(TransformationMethod method) {
         TransformationMethod result;
         if(this.enabled) {
            result = this.wrapEmojiTransformation(method);
         } else {
            result = this.unwrapTransformationMethod(method);
         }

         return result;
      }

      @Override
      public void updateTransformation(boolean update) {
         // Rewrites the view's transformation only when asked; the filters are not touched here.
         if(update) {
            this.updateTransformationMethod();
         }

      }
   }
}
