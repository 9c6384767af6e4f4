/*
 * Checks the codes JsonWriter returns as names and values are written into an object, then into an
 * array, with duplicate names caught by a DuplicateNameTracker.
 */
package json.writer;

import json.node.DuplicateNameException;
import json.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class JsonWriterTest {

    @Test
    public void objectsTakeNamesOnceAndArraysSeparateValues() {
        JsonWriter root = JsonWriter.root(DuplicateNameTracker.ofObject(new ObjectNode()));
        assertEquals(0, root.advance());

        JsonWriter object = root.beginObject();
        assertEquals(5, object.advance()); // a value needs its name first
        assertEquals(0, object.writeName("a"));
        assertEquals(4, object.writeName("b")); // the value of "a" comes first
        assertEquals(2, object.advance());
        // "b" was refused earlier and so was not recorded, which is why it is accepted now without
        // a duplicate error.
        assertEquals(1, object.writeName("b"));
        assertEquals(2, object.advance());
        // "a" was accepted first in this object, so the tracker throws DuplicateNameException.
        try {
            object.writeName("a");
            fail("duplicate name accepted");
        } catch (Exception e) {
            assertTrue(e instanceof DuplicateNameException);
        }

        // exitScope returns to the root, whose new array gives different codes for the first
        // advance and a later one: 0, then 1.
        JsonWriter array = object.exitScope().beginArray();
        assertEquals(4, array.writeName("c"));
        assertEquals(0, array.advance());
        assertEquals(1, array.advance());
    }
}
