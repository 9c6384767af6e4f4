/*
 * A ViewPager whose height can follow its content. When the parent allows at most a given height,
 * it measures the page children at the pager's width and uses one child's measured height as its
 * own exact height. In any other height mode the normal ViewPager measurement is kept.
 */
package com.taltano.tasks.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CalendarViewPager extends ViewPager {

  public CalendarViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // EXACTLY and UNSPECIFIED height specs keep the result of the first measure pass.
    if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.AT_MOST) {
      return;
    }

    // Set width to parent width
    int width = getMeasuredWidth();
    int height = getMeasuredHeight();

    // Pages are measured at the pager's full width from the first pass, so they lay out the way
    // they will be shown.
    int newWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);

    if(getChildCount() > 0) {
      // With a single page only child 0 exists
      View view = getChildAt(getChildCount() > 1 ? 1 : 0);
      view.measure(newWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));

      if(getChildCount() > 1) {
        getChildAt(1).measure(newWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
      }
      if(getChildCount() > 2) {
        getChildAt(2).measure(newWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
      }

      // The pager's height becomes the chosen child's height. With no children, the height from
      // the first pass is kept.
      height = view.getMeasuredHeight();
    }

    int newHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
    // Measures again with the exact size so the pages are laid out at that height.
    super.onMeasure(newWidthSpec, newHeightSpec);
  }
}
