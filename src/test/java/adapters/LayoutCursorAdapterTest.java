/*
 * Checks that an anonymous subclass of LayoutCursorAdapter, which only supplies bindView, gets
 * rows from the layout it was given for both list rows and drop-down rows. A two-row MatrixCursor
 * stands in for the data, and bindView copies column 1 into text1.
 */
package adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LayoutCursorAdapterTest {

    @Test
    public void rowsAndDropDownRowsUseTheGivenLayout() {
        Context context = RuntimeEnvironment.getApplication();
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
        cursor.addRow(new Object[] {1, "Inbox"});
        cursor.addRow(new Object[] {2, "Work"});
        // The anonymous subclass is where the row text comes from: column 1 of the cursor's
        // current row is written into the layout's text1 view.
        LayoutCursorAdapter adapter = new LayoutCursorAdapter(context,
                android.R.layout.simple_list_item_1, cursor, false) {
            @Override
            public void bindView(View view, Context ctx, Cursor c) {
                ((TextView) view.findViewById(android.R.id.text1)).setText(c.getString(1));
            }
        };
        FrameLayout parent = new FrameLayout(context);

        // No view to recycle is passed, so each call must build a new row. Position 1 is the
        // second cursor row, which gives "Work", and drop-down position 0 gives "Inbox".
        View row = adapter.getView(1, null, parent);
        View dropDown = adapter.getDropDownView(0, null, parent);

        assertEquals("Work", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Inbox", ((TextView) dropDown.findViewById(android.R.id.text1)).getText().toString());
    }
}
