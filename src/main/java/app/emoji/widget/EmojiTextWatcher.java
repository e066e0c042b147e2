/*
 * Runs EmojiCompat over text inserted into an EditText as it changes. onTextChanged processes the
 * inserted range right away when the load state is 1. For load states 0 and 3 it instead registers
 * a lazily created init callback, which later reprocesses the whole editable through
 * updateEditableEmoji; any other state does nothing. setEnabled unregisters that callback and,
 * when turning on, reprocesses the current text at once. The callback holds the EditText only
 * through a weak reference.
 */
package app.emoji.widget;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class EmojiTextWatcher implements TextWatcher {

   public final boolean alwaysCheck;
   public final EditText editText;
   public boolean enabled;
   /**
    * Created on first need and then reused, so repeated registrations pass the same object and
    * setEnabled can unregister it.
    */
   public EmojiCompat.InitCallback initCallback;
   public int maxEmojiCount = Integer.MAX_VALUE;
   public int minEmojiCount = 0;
   public EmojiTextWatcher(EditText editText, boolean alwaysCheck) {
      this.editText = editText;
      this.alwaysCheck = alwaysCheck;
      this.enabled = true;
   }

   // Re-processes the editable once emoji data has loaded, keeping the selection
   public static void updateEditableEmoji(EditText editText, int loadState) {
      // Does nothing unless the state is 1 and the view still exists and is attached; the weak
      // reference in the callback yields null once the view is collected.
      if(loadState == 1 && editText != null && editText.isAttachedToWindow()) {
         Editable editable = editText.getEditableText();
         // Selection bounds are read before processing and put back afterwards, so the cursor
         // stays where the user left it.
         int selectionStart = Selection.getSelectionStart(editable);
         int selectionEnd = Selection.getSelectionEnd(editable);
         EmojiCompat.get().process(editable);
         EmojiInputFilter.updateSelection(editable, selectionStart, selectionEnd);
      }

   }

   public final EmojiCompat.InitCallback getInitCallback() {
      if(this.initCallback == null) {
         this.initCallback = new EmojiTextWatcher.EditTextEmojiInitCallback(this.editText);
      }

      return this.initCallback;
   }

   public final boolean shouldSkipProcessing() {
      boolean skip;
      // Processing runs only while enabled, and then only when alwaysCheck is set or EmojiCompat
      // is configured.
      if(this.enabled && (this.alwaysCheck || EmojiCompat.isConfigured())) {
         skip = false;
      } else {
         skip = true;
      }

      return skip;
   }

   @Override
   public void afterTextChanged(Editable editable) {
   }

   @Override
   public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
   }

   public void setEnabled(boolean enabled) {
      if(this.enabled != enabled) {
         if(this.initCallback != null) {
            // The pending callback is dropped on each state change; only a later text change
            // registers it again.
            EmojiCompat.get().unregisterInitCallback(this.initCallback);
         }

         this.enabled = enabled;
         if(enabled) {
            updateEditableEmoji(this.editText, EmojiCompat.get().getLoadState());
         }
      }

   }

   @Override
   public void onTextChanged(CharSequence sequence, int start, int before, int count) {
      // Skips the layout editor preview, non-spannable text and edits that add fewer characters
      // than they remove.
      if(!this.editText.isInEditMode() && !this.shouldSkipProcessing() && before <= count && sequence instanceof Spannable) {
         int loadState = EmojiCompat.get().getLoadState();
         if(loadState != 0) {
            if(loadState != 1) {
               if(loadState != 3) {
                  return;
               }
            } else {
               // Only the inserted range is processed; for example, typing 2 characters at offset
               // 5 processes offsets 5 to 7.
               EmojiCompat.get().process((Spannable)sequence, start, start + count, this.maxEmojiCount, this.minEmojiCount);
               return;
            }
         }

         // Reached for load states 0 and 3, deferring processing until initialization reports
         // back.
         EmojiCompat.get().registerInitCallback(this.getInitCallback());
      }

   }

   public static class EditTextEmojiInitCallback extends EmojiCompat.InitCallback {

      public final Reference<EditText> editTextRef;
      @Override public void onInitialized() {
         super.onInitialized();
         EmojiTextWatcher.updateEditableEmoji(this.editTextRef.get(), 1);
      }
      public EditTextEmojiInitCallback(EditText editText) {
         this.editTextRef = new WeakReference<>(editText);
      }
   }
}
