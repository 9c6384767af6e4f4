package json.writer;

import json.node.ArrayNode;
import json.node.ObjectNode;

import java.util.HashSet;

/**
 * Detects a repeated name within one scope. The first two names sit in fields; a set is created
 * only once a third distinct name arrives.
 */
public class DuplicateNameTracker {
    protected String firstName;
    protected String secondName;
    protected final Object value;

    protected HashSet group;

    private DuplicateNameTracker(Object obj) {
        value = obj;
    }

    /**
     * Factory method for constructing a tracker for given `ObjectNode`.
     */
    public static DuplicateNameTracker ofObject(ObjectNode obj) {
        return new DuplicateNameTracker(obj);
    }

    /**
     * Factory method for constructing a tracker for given `ArrayNode`.
     */
    public static DuplicateNameTracker ofArray(ArrayNode arr) {
        return new DuplicateNameTracker(arr);
    }

    /**
     * Keeps the same owner but starts with no names; used for child scopes.
     */
    public DuplicateNameTracker copy() {
        return new DuplicateNameTracker(value);
    }

    public Object getValue() {
        return value;
    }

    /**
     * Returns true if the same name was already registered earlier.
     */
    public boolean registerName(String name) {
        // Simple case: fall through if new, no dups
        if (firstName == null) {
            firstName = name;
            return false;
        }
        if (name.equals(firstName)) {
            return true;
        }
        if (secondName == null) {
            secondName = name;
            return false;
        }
        if (name.equals(secondName)) {
            return true;
        }
        // need collection for duplicate checks now
        if (group == null) {
            // Seeded with both earlier names so the set covers everything seen. "a","b","c","a":
            // the third call builds {a,b,c}, the fourth returns true.
            group = new HashSet(16);
            group.add(firstName);
            group.add(secondName);
        }
        // HashSet.add returns false when the name is already present.
        return !group.add(name);
    }

    /**
     * The owner value is kept so the tracker can be reused for the next scope.
     */
    public void reset() {
        firstName = secondName = null;
        group = null;
    }
}
