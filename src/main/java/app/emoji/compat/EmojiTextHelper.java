/*
 * Switches emoji support on a TextView on and off by changing two things on the view: its
 * InputFilter array, which gains or loses an EmojiInputFilter, and its TransformationMethod, which
 * is wrapped in or unwrapped from an EmojiTransformationMethod. EmojiTextHelper forwards each call
 * to one HelperBase chosen at construction. EnabledHelper holds the enabled flag and does the
 * array and wrapper work. DisabledHelper sits in front of an EnabledHelper and checks
 * EmojiCompat.isConfigured() on each call, returning inputs unchanged while emoji support is not
 * configured. A caller passes the view's current filters or method in and sets the result back on
 * the view.
 */
package app.emoji.compat;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import androidx.core.util.Preconditions;

public final class EmojiTextHelper {
  /**
   * Chosen once in the constructor and never replaced, so the bypass choice holds for the helper's
   * lifetime.
   */
  private final HelperBase helper;

  /**
   * When bypass is false, every call first checks EmojiCompat.isConfigured() through DisabledHelper; when true,
   * EnabledHelper acts without that check.
   */
  public EmojiTextHelper(TextView view, boolean bypass) {
    Preconditions.checkNotNull(view, "textView cannot be null");
    if (!bypass) {
      this.helper = new DisabledHelper(view);
    } else {
      this.helper = new EnabledHelper(view);
    }
  }

  public InputFilter[] filterInputs(InputFilter[] filters) {
    return this.helper.filterInputs(filters);
  }

  public boolean isEnabled() {
    return this.helper.isEnabled();
  }

  public void setEnabled(boolean enabled) {
    this.helper.setEnabled(enabled);
  }

  public void setEnabledAndRefresh(boolean enabled) {
    this.helper.setEnabledAndRefresh(enabled);
  }

  public TransformationMethod wrapTransformationMethod(TransformationMethod transformationMethod) {
    return this.helper.wrapTransformationMethod(transformationMethod);
  }

  /**
   * Shared contract of both helpers; the array and method arguments are the view's current values,
   * and the returned value is what the caller should install.
   */
  abstract static class HelperBase {
    abstract InputFilter[] filterInputs(InputFilter[] filters);

    public abstract boolean isEnabled();

    abstract void setEnabled(boolean enabled);

    abstract void setEnabledAndRefresh(boolean enabled);

    abstract TransformationMethod wrapTransformationMethod(
        TransformationMethod transformationMethod);
  }

  /**
   * Delegates to an {@link EnabledHelper}, skipping the emoji processing while emoji support is
   * not configured.
   */
  private static class DisabledHelper extends HelperBase {
    /**
     * The enabled flag lives only in this EnabledHelper, so isEnabled reports it whether or not
     * EmojiCompat is configured.
     */
    private final EnabledHelper enabledHelper;

    DisabledHelper(TextView textView) {
      this.enabledHelper = new EnabledHelper(textView);
    }

    /**
     * Read on every call rather than cached, so a change in EmojiCompat.isConfigured() takes effect on the next call.
     */
    private boolean shouldBypass() {
      return !EmojiCompat.isConfigured();
    }

    @Override
    InputFilter[] filterInputs(InputFilter[] filters) {
      // Returning the same array means the view's filters are left exactly as they were.
      if (shouldBypass()) {
        return filters;
      }
      return this.enabledHelper.filterInputs(filters);
    }

    @Override
    public boolean isEnabled() {
      return this.enabledHelper.isEnabled();
    }

    /**
     * While not configured the call is dropped and the stored flag keeps its old value;
     * setEnabledAndRefresh instead records the flag in that case.
     */
    @Override
    void setEnabled(boolean enabled) {
      if (!shouldBypass()) {
        this.enabledHelper.setEnabled(enabled);
      }
    }

    @Override
    void setEnabledAndRefresh(boolean enabled) {
      // Recording the flag without touching the view means the requested state is already in place
      // once EmojiCompat becomes configured and later calls pass through.
      if (shouldBypass()) {
        this.enabledHelper.setEnabledWithoutRefresh(enabled);
      } else {
        this.enabledHelper.setEnabledAndRefresh(enabled);
      }
    }

    @Override
    TransformationMethod wrapTransformationMethod(
        TransformationMethod transformationMethod) {
      // The method is handed back as given, so an existing emoji wrapper is neither added nor
      // removed.
      if (shouldBypass()) {
        return transformationMethod;
      }
      return this.enabledHelper.wrapTransformationMethod(transformationMethod);
    }
  }

  private static class EnabledHelper extends HelperBase {
    /**
     * Starts true, so a new helper adds the emoji filter and wrapper on its first filterInputs or
     * wrapTransformationMethod call.
     */
    private boolean enabled;
    /**
     * One filter per helper; addInputFilter compares against this exact instance to decide whether
     * it is already installed.
     */
    private final EmojiInputFilter inputFilter;
    private final TextView textView;

    EnabledHelper(TextView textView) {
      this.textView = textView;
      this.enabled = true;
      this.inputFilter = new EmojiInputFilter(textView);
    }

    /**
     * Appends this helper's filter unless that same instance is already present, so repeated calls
     * never add it twice. Example: [A, B] gives a new array [A, B, E]; calling again with [A, B,
     * E] returns that array itself.
     */
    private InputFilter[] addInputFilter(InputFilter[] filters) {
      int length = filters.length;
      for (InputFilter filter : filters) {
        if (filter == this.inputFilter) {
          return filters;
        }
      }
      InputFilter[] result = new InputFilter[(filters.length + 1)];
      System.arraycopy(filters, 0, result, 0, length);
      result[length] = this.inputFilter;
      return result;
    }

    /**
     * Keys are positions in the array. Any EmojiInputFilter matches, including ones built by
     * another helper, not only this helper's instance.
     */
    private SparseArray<InputFilter> findEmojiFilters(InputFilter[] filters) {
      SparseArray<InputFilter> emojiFilters = new SparseArray<>(1);
      for (int i = 0; i < filters.length; i++) {
        InputFilter filter = filters[i];
        if (filter instanceof EmojiInputFilter) {
          emojiFilters.put(i, filter);
        }
      }
      return emojiFilters;
    }

    /**
     * Drops every EmojiInputFilter and keeps the rest in order. Example: [A, E1, B, E2] finds
     * positions 1 and 3, allocates 4 - 2 = 2 slots and returns [A, B]; with no matches the same
     * array is returned.
     */
    private InputFilter[] removeEmojiFilters(InputFilter[] filters) {
      SparseArray<InputFilter> emojiFilters = findEmojiFilters(filters);
      if (emojiFilters.size() == 0) {
        return filters;
      }
      int length = filters.length;
      InputFilter[] result =
          new InputFilter[(filters.length - emojiFilters.size())];
      int count = 0;
      for (int i = 0; i < length; i++) {
        if (emojiFilters.indexOfKey(i) < 0) {
          result[count] = filters[i];
          count++;
        }
      }
      return result;
    }

    /**
     * Only one layer is removed: the method that the EmojiTransformationMethod was built around is
     * returned.
     */
    private TransformationMethod unwrapTransformationMethod(
        TransformationMethod transformationMethod) {
      return transformationMethod instanceof EmojiTransformationMethod
          ? ((EmojiTransformationMethod) transformationMethod).getOriginalMethod()
          : transformationMethod;
    }

    /**
     * Reinstalls the view's filters through filterInputs, so the emoji filter is added or removed
     * to match the current flag.
     */
    private void applyFilters() {
      InputFilter[] filters = this.textView.getFilters();
      this.textView.setFilters(filterInputs(filters));
    }

    /**
     * Returning an existing EmojiTransformationMethod as-is keeps the wrapper from being nested
     * inside another one.
     */
    private TransformationMethod wrapTransformationMethod2(
        TransformationMethod transformationMethod) {
      if (transformationMethod instanceof EmojiTransformationMethod) {
        return transformationMethod;
      }
      // Password fields keep their own transformation and get no emoji wrapper.
      if (transformationMethod instanceof PasswordTransformationMethod) {
        return transformationMethod;
      }
      return new EmojiTransformationMethod(transformationMethod);
    }

    @Override
    InputFilter[] filterInputs(InputFilter[] filters) {
      if (!this.enabled) {
        return removeEmojiFilters(filters);
      }
      return addInputFilter(filters);
    }

    @Override
    public boolean isEnabled() {
      return this.enabled;
    }

    /**
     * Turning off changes only the flag; the view keeps its current filters and wrapper until a
     * refresh or a later filterInputs or wrapTransformationMethod call.
     */
    @Override
    void setEnabled(boolean enabled) {
      this.enabled = enabled;
      if (enabled) {
        updateTransformationMethod();
      }
    }

    @Override
    void setEnabledAndRefresh(boolean enabled) {
      // Both the transformation method and the filters are rewritten here, so the view matches the
      // new flag straight away.
      this.enabled = enabled;
      updateTransformationMethod();
      applyFilters();
    }

    @Override
    TransformationMethod wrapTransformationMethod(
        TransformationMethod transformationMethod) {
      if (this.enabled) {
        return wrapTransformationMethod2(transformationMethod);
      }
      return unwrapTransformationMethod(transformationMethod);
    }

    /**
     * Used by DisabledHelper while EmojiCompat is not configured, so the flag is stored without
     * the view being changed.
     */
    void setEnabledWithoutRefresh(boolean enabled) {
      this.enabled = enabled;
    }

    /**
     * Reads the view's current method and sets back the wrapped or unwrapped form, depending on
     * the flag.
     */
    void updateTransformationMethod() {
      this.textView.setTransformationMethod(
          wrapTransformationMethod(this.textView.getTransformationMethod()));
    }
  }
}
