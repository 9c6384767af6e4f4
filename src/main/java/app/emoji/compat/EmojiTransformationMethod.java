/*
 * Delegates to the wrapped transformation first, then adds EmojiCompat spans once loading has
 * succeeded, and hands focus changes through unchanged.
 */
package app.emoji.compat;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * Wraps a TextView's transformation method: the text it shows also gets EmojiCompat spans once
 * EmojiCompat has loaded.
 */
final class EmojiTransformationMethod implements TransformationMethod {
  private final TransformationMethod originalMethod;

  EmojiTransformationMethod(TransformationMethod originalMethod) {
    this.originalMethod = originalMethod;
  }

  @Override
  public CharSequence getTransformation(CharSequence source, View view) {
    // In the layout editor, EmojiCompat is never touched.
    if (view.isInEditMode()) {
      return source;
    }
    // The wrapped method runs first, so emoji spans go on the text it produces.
    if (this.originalMethod != null) {
      source = this.originalMethod.getTransformation(source, view);
    }
    // Before loading ends, the text passes unprocessed.
    if (source != null && EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
      return EmojiCompat.get().process(source);
    }
    return source;
  }

  @Override
  public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
      Rect previouslyFocusedRect) {
    if (this.originalMethod != null) {
      this.originalMethod.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
    }
  }

  /**
   * Gives callers the wrapped method so they can restore it.
   */
  TransformationMethod getOriginalMethod() {
    return this.originalMethod;
  }
}
