/*
 * An AutoCompleteTextView whose constructor strips TYPE_TEXT_FLAG_AUTO_COMPLETE from the input
 * type set by its attributes.
 */
package com.taltano.tasks.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

@SuppressLint("AppCompatCustomView")
public class QuickAutoCompleteTextView extends AutoCompleteTextView {
    public QuickAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int inputType = getInputType();
        // Remove the auto-complete flag
        inputType = inputType & (inputType ^ InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        // The expression clears only that bit: when set, the XOR drops it and the AND keeps the
        // rest; when unset, the XOR adds it but the AND with the original removes it again.
        setInputType(inputType);
    }
}
