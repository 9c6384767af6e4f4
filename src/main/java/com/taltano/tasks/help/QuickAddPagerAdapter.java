/*
 * Gives the ViewPager one inflated text page per entry of PAGES. instantiateItem adds the page to
 * the container and returns the view itself as the page's key, which lets isViewFromObject compare
 * by identity and destroyItem cast the key back to a view to remove it.
 */
package com.taltano.tasks.help;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.taltano.tasks.R;

/**
 * The pages of the quick-add help: one text page each, in the order of the indicator's dots.
 */
public class QuickAddPagerAdapter extends PagerAdapter {

    /**
     * Adding a string here adds a page, since getCount is the array length.
     */
    private static final int[] PAGES = { R.string.quick_add_help_title, R.string.quick_add_help_list };

    private final Context context;

    public QuickAddPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return PAGES.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.quick_add_page, container, false);
        ((TextView) page.findViewById(R.id.quick_add_page_text)).setText(PAGES[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
