/*
 * Checks how EmojiTextHelper changes a TextView's input filters. When enabled, it adds an
 * EmojiInputFilter after the existing filters and does not add a second one. When disabled, it
 * takes its own filter out again.
 */
package app.emoji.compat;

import android.text.InputFilter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EmojiTextHelperTest {

    @Test
    public void addsItsFilterOnceAndRemovesItWhenDisabled() {
        TextView textView = new TextView(RuntimeEnvironment.getApplication());
        InputFilter length = new InputFilter.LengthFilter(10);
        InputFilter[] filters = {length};

        // Without a configured EmojiCompat the checking helper leaves the filters alone.
        assertSame(filters, new EmojiTextHelper(textView, false).filterInputs(filters));

        EmojiTextHelper helper = new EmojiTextHelper(textView, true);
        // Starting from the single length filter, the result keeps that filter first and adds the
        // emoji filter after it, giving two entries.
        InputFilter[] added = helper.filterInputs(filters);
        assertEquals(2, added.length);
        assertSame(length, added[0]);
        assertTrue(added[1] instanceof EmojiInputFilter);
        // An array that already holds the emoji filter comes back as the same instance.
        assertSame(added, helper.filterInputs(added));

        textView.setFilters(added);
        helper.setEnabledAndRefresh(false);
        assertFalse(helper.isEnabled());
        // Disabling removes only the emoji filter, so the view is left with just the length
        // filter.
        assertArrayEquals(filters, textView.getFilters());
    }
}
