/*
 * AutoCompleteTextView whose two constructors strip the TYPE_TEXT_FLAG_AUTO_COMPLETE bit from the
 * input type.
 */
package com.taltano.tasks.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class QuickAutoCompleteTextView extends AutoCompleteTextView {

	public QuickAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// x & (x ^ F) clears F: if x has F, the XOR removes it; otherwise the XOR adds only F,
		// which the AND then drops.
		setInputType(getInputType() & (getInputType() ^ InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE));
	}

	public QuickAutoCompleteTextView(Context context) {
		super(context);
		setInputType(getInputType() & (getInputType() ^ InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE));
	}

}
