/*
 * Hosts a seven-column selector view: the constructor inflates the selector_view layout into this
 * LinearLayout and reads the saved theme from the SETTINGS preferences. setDimensions must be
 * called with the hosting Activity before cellWidth holds a usable value. A Date can be stored and
 * read back through setDate and getDate, and two private helpers build one-pixel #CCCCCC divider
 * bars.
 */
package com.taltano.tasks.selector;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.taltano.tasks.R;

import java.util.Date;

public class SelectorView extends LinearLayout {

	private Context context;
	private int selectedYear;
	private int selectedMonth;
	private int selectedDay;
	private boolean darkTheme;
	private Date date;
	/**
	 * Pixel width of one of seven columns; it stays 0 until setDimensions runs.
	 */
	private int cellWidth;
	private final static int COLOR_666666 = Color.parseColor("#666666");
	private final static int COLOR_CCCCCC = Color.parseColor("#cccccc");
	private final static int COLOR_444444 = Color.parseColor("#444444");
	private final static int COLOR_EEEEEE = Color.parseColor("#eeeeee");
	private final static int COLOR_111111 = Color.parseColor("#111111");
	private final static int COLOR_FFFFFF = Color.parseColor("#FFFFFF");
	private final static int COLOR_777777 = Color.parseColor("#777777");
	private final static int COLOR_AAAAAA = Color.parseColor("#aaaaaa");
	private Activity activity;

	public SelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With attachToRoot set to true, the layout's views become children of this view, so no
		// separate root has to be added.
		inflater.inflate(R.layout.selector_view, this, true);

		SharedPreferences prefs = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		String currentTheme = prefs.getString("CURRENT_THEME", "LIGHT");
		// Only the exact value DARK turns the dark theme on; a missing key falls back to LIGHT,
		// and any other string also leaves darkTheme false.
		if (currentTheme.equals("DARK")) {
			darkTheme = true;
		}

	}

	@SuppressWarnings("deprecation")
	public void setDimensions(Activity activity) {
		this.activity = activity;
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Subtracts 40 pixels from the screen width and splits the rest into seven; integer
		// division drops the remainder, e.g. a 1080-pixel width gives 1040 / 7 = 148.
		cellWidth = (metrics.widthPixels - 40) / 7;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	public Date getDate() {
		return date;
	}

	public int getSelectedDay() {
		return selectedDay;
	}

	public int getSelectedMonth() {
		return selectedMonth;
	}

	public int getSelectedYear() {
		return selectedYear;
	}

	private LinearLayout getHorizontalBar() {
		// Built from the context stored by the constructor, so these helpers do not depend on
		// setDimensions having run.
		LinearLayout bar = new LinearLayout(context);
		// A FILL_PARENT width with a height of 1 makes a one-pixel horizontal rule across the
		// parent.
		bar.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 1));
		bar.setPadding(0, 0, 0, 0);

		bar.setBackgroundColor(Color.parseColor("#CCCCCC"));

		return bar;
	}

	private LinearLayout getVerticalBar() {
		LinearLayout bar = new LinearLayout(context);
		// Mirror of getHorizontalBar: one pixel wide and as tall as the parent, for a vertical
		// divider.
		bar.setLayoutParams(new LinearLayout.LayoutParams(1,
				LinearLayout.LayoutParams.FILL_PARENT));
		bar.setPadding(0, 0, 0, 0);
		bar.setBackgroundColor(Color.parseColor("#CCCCCC"));

		return bar;
	}

	public void setDate(Date date) {
		this.date = date;
	}

}
