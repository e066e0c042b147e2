/*
 * Wraps another transformation method: the delegate transforms the text first, then EmojiCompat
 * processes the result when the load state is 1. A null delegate means the source itself is
 * processed. In the layout editor preview the source is returned untouched.
 */
package app.emoji.widget;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

public class EmojiTransformationMethod implements TransformationMethod {

   public final TransformationMethod delegate;
   public EmojiTransformationMethod(TransformationMethod delegate) {
      this.delegate = delegate;
   }

   public TransformationMethod getDelegate() {
      return this.delegate;
   }

   @Override
   public CharSequence getTransformation(CharSequence source, View view) {
      Object result = source;
      // Edit mode skips both the delegate and emoji processing.
      if(!view.isInEditMode()) {
         TransformationMethod delegate = this.delegate;
         CharSequence transformed;
         if(delegate != null) {
            transformed = delegate.getTransformation(source, view);
         } else {
            transformed = source;
         }

         result = transformed;
         // A null result from the delegate is returned as null without processing.
         if(transformed != null) {
            result = transformed;
            if(EmojiCompat.get().getLoadState() == 1) {
               result = EmojiCompat.get().process(transformed);
            }
         }
      }

      return (CharSequence)result;
   }

   @Override
   public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
      TransformationMethod delegate = this.delegate;
      // Focus changes go only to the delegate, since this wrapper keeps no focus state of its own.
      if(delegate != null) {
         delegate.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
      }

   }
}
