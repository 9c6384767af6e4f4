package json.writer;

import json.node.DuplicateNameException;
import json.node.JsonScope;
import json.node.ObjectNode;

/**
 * Most basic {@link JsonScope} implementation used for actual writer
 * instances: simple, mutable, linked state container, which is recycled
 * if at all possible (by parent scope instance).
 */
public class JsonWriter
        extends JsonScope {
    protected final JsonWriter parent;
    protected JsonWriter child;
    protected DuplicateNameTracker scopeKeys;
    /**
     * Marker used to indicate that we just had a name written
     * and expect a value -- or sub-scope definition -- next.
     */
    protected boolean nameWritten;
    protected String name;
    protected Object value;
    /**
     * Index -1 means no entries written yet in this scope.
     */
    protected JsonWriter(int type, JsonWriter parent, DuplicateNameTracker scopeKeys) {
        super();
        this.type = type;
        this.parent = parent;
        this.scopeKeys = scopeKeys;
        index = -1;
    }

    private final void checkDuplicateName(DuplicateNameTracker scopeKeys, String name) {
        try {
            if (scopeKeys.registerName(name)) {
            	Object ownerNode = scopeKeys.getValue();
    			// The exception carries the owner only when it is an ObjectNode, otherwise null.
    			ObjectNode ownerobject = ownerNode instanceof ObjectNode ? (ObjectNode) ownerNode : null;
                throw new DuplicateNameException("Duplicate field '" + name + "'", ownerobject);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static JsonWriter root(DuplicateNameTracker scopeKeys) {
        return new JsonWriter(0, null, scopeKeys);
    }

    @Override
    public final String getName() {
        return name;
    }

    /**
     * Method is called to close the current scope.
     *
     * @return Parent context of the current scope
     */
    public JsonWriter exitScope() {
        value = null;
        return parent;
    }

    /**
     * Recycles the single child: a new child gets a copy of the tracker, a reused one is cleared
     * by restart. Type 2 (object) here, type 1 (array) for beginArray.
     */
    public JsonWriter beginObject() {
        final JsonWriter ctxt = child;
        if (ctxt == null) {
            return child = new JsonWriter(2, this, (scopeKeys == null) ? null : scopeKeys.copy());
        }
        return ctxt.restart(2);
    }

    public JsonWriter beginArray() {
        final JsonWriter ctxt = child;
        if (ctxt == null) {
            return child = new JsonWriter(1, this, (scopeKeys == null) ? null : scopeKeys.copy());
        }
        return ctxt.restart(1);
    }

    /**
     * Resets all per-scope state, including a pending name, so nothing leaks from the previous
     * sibling.
     */
    protected JsonWriter restart(int type) {
        this.type = type;
        index = -1;
        name = null;
        nameWritten = false;
        value = null;
        if (scopeKeys != null) scopeKeys.reset();
        return this;
    }

    public int writeName(String name) {
        // Names are accepted only in type 2 scopes and only when no name is pending; otherwise
        // returns 4.
        if (type != 2 || nameWritten) {
            return 4; // expected/expecting a value (non-name)
        }
        nameWritten = true;
        this.name = name;
        // The duplicate check runs after the name is recorded, so a throw leaves nameWritten set.
        if (scopeKeys != null) {
            checkDuplicateName(scopeKeys, name);
        }
        // 0 before the first entry, 1 after at least one.
        return (index < 0) ? 0 : 1;
    }

    /**
     * Method that writer is to call before it writes a value: the returned
     * status tells which separator, if any, goes before it.
     */
    public int advance() {
        // Type 2 needs a pending name first (else 5). It consumes the name and returns 2.
        if (type == 2) {
            if (!nameWritten) {
                return 5;
            }
            nameWritten = false;
            index++;
            return 2;
        }
        if (type == 1) {
            // Type 1 returns 0 for the first value, then 1. Three values give 0, 1, 1.
            int previous = index;
            index++;
            return (previous >= 0) ? 1 : 0;
        }
        // Any other type returns 0 for the first value, then 3.
        index++;
        return (index != 0) ? 3 : 0;
    }

    // Rethrows the exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
