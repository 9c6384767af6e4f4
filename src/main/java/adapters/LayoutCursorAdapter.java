/*
 * Supplies a CursorAdapter whose row views and drop-down views are both inflated from one layout
 * resource given at construction. It does no binding, so subclasses still fill each row in
 * bindView.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

public abstract class LayoutCursorAdapter extends CursorAdapter {

	private int viewLayoutId;
	/**
	 * Starts equal to the row layout, and nothing here changes it, so drop-down items use the same
	 * layout as the rows.
	 */
	private int dropDownLayoutId;
	private LayoutInflater layoutInflater;

	public LayoutCursorAdapter(Context context, int viewLayoutId, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		this.viewLayoutId = viewLayoutId;
		this.dropDownLayoutId = viewLayoutId;
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		View view = layoutInflater.inflate(viewLayoutId, viewGroup, false);
		return view;
	}

	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup viewGroup) {
		View view = layoutInflater.inflate(dropDownLayoutId, viewGroup, false);
		return view;
	}

}
