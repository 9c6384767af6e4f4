/*
 * Runs EmojiCompat processing on text as it is typed into an EditText. onTextChanged processes
 * just the inserted range when EmojiCompat's load state is 1. In states 0 and 3 it instead
 * registers one lazily created InitCallback, which later processes the whole text through
 * processEditText. The callback holds the EditText only weakly. setEnabled unregisters that
 * callback on every change of the flag and, when re-enabled, processes the whole text at once.
 */
package app.emoji.compat;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class EmojiTextWatcher implements TextWatcher {
  private final EditText editText;
  private boolean enabled;
  private final boolean forceCompat;
  /**
   * Passed straight to EmojiCompat.process(); the defaults put no limit on the range.
   */
  private int maxLength = Integer.MAX_VALUE;
  private int minLength = 0;
  /**
   * Stays null until the first deferred registration; setEnabled checks for null before
   * unregistering.
   */
  private EmojiCompat.InitCallback processor;

  EmojiTextWatcher(EditText editText, boolean forceCompat) {
    this.editText = editText;
    this.forceCompat = forceCompat;
    this.enabled = true;
  }

  /**
   * Created once and reused, so the same instance is passed to registerInitCallback() and later to unregisterInitCallback().
   */
  private EmojiCompat.InitCallback getProcessor() {
    if (this.processor == null) {
      this.processor = new EditTextCallback(this.editText);
    }
    return this.processor;
  }

  /**
   * Acts only for load state 1 and an attached view. The selection is read before process() runs and
   * handed to updateSelection afterwards.
   */
  static void processEditText(EditText editText, int loadState) {
    // The attachment check skips views that have left the window, which can happen when the init
    // callback arrives later.
    if (loadState == 1 && editText != null && editText.isAttachedToWindow()) {
      Editable editableText = editText.getEditableText();
      int selectionStart = Selection.getSelectionStart(editableText);
      int selectionEnd = Selection.getSelectionEnd(editableText);
      EmojiCompat.get().process(editableText);
      EmojiInputFilter.updateSelection(editableText, selectionStart, selectionEnd);
    }
  }

  private boolean shouldSkipProcessing() {
    // forceCompat makes processing independent of EmojiCompat.isConfigured(); a disabled watcher always skips.
    return !this.enabled || (!this.forceCompat && !EmojiCompat.isConfigured());
  }

  @Override
  public void afterTextChanged(Editable editable) {}

  @Override
  public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

  public void setEnabled(boolean enabled) {
    // Any pending init callback is unregistered on both enabling and disabling; re-enabling then
    // processes the full text only if the load state is already 1.
    if (this.enabled != enabled) {
      if (this.processor != null) {
        EmojiCompat.get().unregisterInitCallback(this.processor);
      }
      this.enabled = enabled;
      if (enabled) {
        processEditText(this.editText, EmojiCompat.get().getLoadState());
      }
    }
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int start, int before, int after) {
    // Runs only when text was added or replaced with at least as much, for example typing, and
    // only on Spannable text, since process() writes spans into it.
    if (!this.editText.isInEditMode() && !shouldSkipProcessing() && before <= after
        && (charSequence instanceof Spannable)) {
      int loadState = EmojiCompat.get().getLoadState();
      // States 0 and 3 defer the work to the init callback; any other state besides 1 does
      // nothing.
      if (loadState == 0) {
        EmojiCompat.get().registerInitCallback(getProcessor());
      } else if (loadState != 1) {
        if (loadState == 3) {
          EmojiCompat.get().registerInitCallback(getProcessor());
        }
      } else {
        Spannable spannable = (Spannable) charSequence;
        // Only the changed range is processed. Example: pasting 4 characters at offset 10
        // processes the range from 10 to 14.
        EmojiCompat.get()
            .process(spannable, start, start + after, this.maxLength, this.minLength);
      }
    }
  }

  private static class EditTextCallback extends EmojiCompat.InitCallback {
    private final Reference<EditText> editTextRef;

    EditTextCallback(EditText editText) {
      // A weak reference keeps a callback registered with the EmojiCompat singleton from keeping
      // the EditText alive; processEditText ignores the null that get() returns once the view is
      // collected.
      this.editTextRef = new WeakReference(editText);
    }

    @Override
    public void onInitialized() {
      super.onInitialized();
      EmojiTextWatcher.processEditText((EditText) this.editTextRef.get(), 1);
    }
  }
}
