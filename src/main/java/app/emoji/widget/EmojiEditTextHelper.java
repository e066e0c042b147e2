/*
 * Picks, by platform level, how an EditText gets emoji support, then forwards every call to that
 * one choice. Below API 19 the base helper returns listeners and input connections unchanged and
 * ignores enable changes. From API 19 on, the API helper attaches a text watcher and an editable
 * factory to the EditText once, at construction. It then wraps key listeners and input connections
 * so that each is wrapped at most once. setEnabled reaches only the watcher, so turning emoji off
 * stops watcher processing but leaves existing wrappers in place.
 */
package app.emoji.widget;

import android.os.Build;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import l0.Preconditions;

public final class EmojiEditTextHelper {

   /**
    * Chosen once in the constructor and never replaced, so the platform level check runs a single
    * time.
    */
   public final EmojiEditTextBaseHelper helper;
   public int maxLength = Integer.MAX_VALUE;
   public int minLength = 0;
   public EmojiEditTextHelper(EditText editText, boolean alwaysCheck) {
      // Rejects null before either branch, so neither helper is ever built without a view.
      Preconditions.checkNotNull(editText, "editText cannot be null");
      if(Build.VERSION.SDK_INT < 19) {
         this.helper = new EmojiEditTextBaseHelper();
      } else {
         this.helper = new EmojiEditTextHelper.EmojiEditTextApiHelper(editText, alwaysCheck);
      }

   }

   public KeyListener filterKeyListener(KeyListener keyListener) {
      return this.helper.filterKeyListener(keyListener);
   }

   public InputConnection onCreateInputConnection(InputConnection inputConnection, EditorInfo outAttrs) {
      // A null connection comes back as null without reaching the helper, so neither helper has to
      // handle it.
      return inputConnection == null?null:this.helper.onCreateInputConnection(inputConnection, outAttrs);
   }

   public void setEnabled(boolean enabled) {
      this.helper.setEnabled(enabled);
   }

   public static class EmojiEditTextApiHelper extends EmojiEditTextHelper.EmojiEditTextBaseHelper {
      public final EditText editText;
      public final EmojiTextWatcher watcher;

      public EmojiEditTextApiHelper(EditText editText, boolean alwaysCheck) {
         this.editText = editText;
         this.watcher = new EmojiTextWatcher(editText, alwaysCheck);
         // Registering here means the watcher sees edits as soon as the helper exists; the factory
         // sets how the view creates its editable text from then on.
         editText.addTextChangedListener(this.watcher);
         editText.setEditableFactory(EmojiEditableFactory.getInstance());
      }

      @Override
      public KeyListener filterKeyListener(KeyListener keyListener) {
         // Number key listeners are left unwrapped
         return (KeyListener)(keyListener instanceof EmojiKeyListener?keyListener:(keyListener == null?null:(keyListener instanceof NumberKeyListener?keyListener:new EmojiKeyListener(keyListener))));
      }

      @Override
      public InputConnection onCreateInputConnection(InputConnection inputConnection, EditorInfo outAttrs) {
         boolean wrapped;
         // Checking the type first keeps a connection that is already an EmojiInputConnection from
         // being wrapped a second time.
         if(inputConnection instanceof EmojiInputConnection) {
            wrapped = true;
         } else {
            wrapped = false;
         }

         Object result = inputConnection;
         if(!wrapped) {
            result = new EmojiInputConnection(this.editText, inputConnection, outAttrs);
         }

         return (InputConnection)result;
      }

      @Override
      public void setEnabled(boolean enabled) {
         // Only the watcher is toggled; listeners and connections that were already wrapped stay
         // as they are.
         this.watcher.setEnabled(enabled);
      }
   }

   public static class EmojiEditTextBaseHelper {
      public KeyListener filterKeyListener(KeyListener keyListener) {
         return keyListener;
      }

      public InputConnection onCreateInputConnection(InputConnection inputConnection, EditorInfo outAttrs) {
         return inputConnection;
      }

      /**
       * Does nothing, since below API 19 there is no watcher to toggle.
       */
      public void setEnabled(boolean enabled) {
      }
   }
}
