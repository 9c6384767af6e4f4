package app.emoji.compat;

import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Turns the emoji in text entered into the TextView into EmojiCompat spans. While EmojiCompat is
 * still loading the text passes unchanged, and the view's text is processed once loading ends.
 */
final class EmojiInputFilter implements InputFilter {
  private final TextView textView;
  private EmojiCompat.InitCallback initCallback;

  EmojiInputFilter(TextView textView) {
    this.textView = textView;
  }

  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
      int dend) {
    if (this.textView.isInEditMode()) {
      return source;
    }
    int loadState = EmojiCompat.get().getLoadState();
    if (loadState == EmojiCompat.LOAD_STATE_SUCCEEDED) {
      CharSequence text = source.subSequence(start, end);
      return EmojiCompat.get().process(text, 0, text.length());
    }
    if (loadState == EmojiCompat.LOAD_STATE_DEFAULT || loadState == EmojiCompat.LOAD_STATE_LOADING) {
      if (this.initCallback == null) {
        this.initCallback = new TextViewCallback(this.textView, this);
      }
      EmojiCompat.get().registerInitCallback(this.initCallback);
    }
    return source;
  }

  /**
   * Puts the selection back after the text was processed; a negative bound is left out.
   */
  static void updateSelection(Spannable spannable, int start, int end) {
    if (start >= 0 && end >= 0) {
      Selection.setSelection(spannable, start, end);
    } else if (start >= 0) {
      Selection.setSelection(spannable, start);
    } else if (end >= 0) {
      Selection.setSelection(spannable, end);
    }
  }

  private static class TextViewCallback extends EmojiCompat.InitCallback {
    private final Reference<TextView> textViewRef;
    private final Reference<EmojiInputFilter> filterRef;

    TextViewCallback(TextView textView, EmojiInputFilter filter) {
      this.textViewRef = new WeakReference<>(textView);
      this.filterRef = new WeakReference<>(filter);
    }

    @Override
    public void onInitialized() {
      super.onInitialized();
      TextView textView = this.textViewRef.get();
      EmojiInputFilter filter = this.filterRef.get();
      if (textView == null || filter == null || !textView.isAttachedToWindow()) {
        return;
      }
      // Only while the filter is still on the view (the helper removes it when disabled).
      for (InputFilter inputFilter : textView.getFilters()) {
        if (inputFilter == filter) {
          CharSequence text = textView.getText();
          CharSequence result = EmojiCompat.get().process(text);
          if (result != text) {
            int selectionStart = Selection.getSelectionStart(result);
            int selectionEnd = Selection.getSelectionEnd(result);
            textView.setText(result);
            if (result instanceof Spannable) {
              updateSelection((Spannable) result, selectionStart, selectionEnd);
            }
          }
          return;
        }
      }
    }
  }
}
