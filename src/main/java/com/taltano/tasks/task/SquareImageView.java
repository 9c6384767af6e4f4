/*
 * Image view that lets the parent measure it normally, then forces its height to equal its
 * measured width, giving a square box.
 */
package com.taltano.tasks.task;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView 
{
	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Both dimensions take the width, so a view measured 200 wide and 120 tall ends up 200 by
		// 200.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());        
	}
}
