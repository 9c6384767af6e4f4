/*
 * Linked scope state for writing nested JSON, where each scope records its type, entry index,
 * pending name, and the indent and level it was opened at. The root has type 0, indent 1 and level
 * 0. beginObject and beginArray reuse the parent's single child scope, resetting it in place, so a
 * parent holds at most one child at a time. needsComma advances the entry index. setName registers
 * the name with the scope's DuplicateNameTracker and throws NodeDuplicateNameException when the
 * name repeats. newToken stamps a token with this scope's indent and level.
 */
package json.writer;

import json.node.ArrayNode;
import json.node.JsonScope;
import json.node.JsonToken;
import json.node.NodeDuplicateNameException;

/**
 * Linked scope state that also records the indent and level it was opened at.
 */
public final class ObjectWriterScope
        extends JsonScope {
    protected final ObjectWriterScope parent;
    protected ObjectWriterScope child;
    /**
     * When this is null, duplicate checks are off, and children then also get null. Otherwise each
     * new child gets a copy that keeps the tracked value but starts with no names.
     */
    protected DuplicateNameTracker scopeKeys;
    protected int indent;
    protected int level;
    protected String name;
    protected Object value;

    public ObjectWriterScope(ObjectWriterScope parent,
                             DuplicateNameTracker tracker, int type,
                             int indent, int level) {
        this.parent = parent;
        scopeKeys = tracker;
        this.type = type;
        this.indent = indent;
        this.level = level;
        // An index of -1 means no entries yet, so the first needsComma call moves it to 0 and asks
        // for no comma.
        index = -1;
    }

    private void checkDuplicateName(DuplicateNameTracker scopeKeys, String name) {
        try {
            if (scopeKeys.registerName(name)) {
            	Object ownerNode = scopeKeys.getValue();
                ArrayNode ownerArray = ownerNode instanceof ArrayNode ? (ArrayNode) ownerNode : null;
                throw new NodeDuplicateNameException(ownerArray, "Duplicate field '" + name + "'");
            }
        } catch (Throwable thrown) {
            // The unchecked cast rethrows whatever was caught, checked or not, without a throws
            // clause.
            throw sneakyThrow(thrown);
        }
    }

    public static ObjectWriterScope root(DuplicateNameTracker scopeKeys) {
        return new ObjectWriterScope(null, scopeKeys, 0, 1, 0);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Method is called to close the current scope.
     */
    public ObjectWriterScope exitScope() {
        value = null;
        return parent;
    }

    public ObjectWriterScope beginObject(int indent, int level) {
        // Reusing the one child means a child must be exited before a sibling is opened, because
        // opening the sibling overwrites the child's state.
        final ObjectWriterScope ctxt = child;
        if (ctxt == null) {
            child = new ObjectWriterScope(this, (scopeKeys == null) ? null : scopeKeys.copy(),
                    1, indent, level);
            return child;
        }
        // The reset clears the index, name, value and tracked names, so keys from a previous
        // sibling are not reported as duplicates.
        ctxt.reset(1, indent, level);
        return ctxt;
    }

    public ObjectWriterScope beginArray(int indent, int level) {
        final ObjectWriterScope ctxt = child;
        if (ctxt == null) {
            ObjectWriterScope scope = new ObjectWriterScope(this, (scopeKeys == null) ? null : scopeKeys.copy(),
                    2, indent, level);
            child = scope;
            return scope;
        }
        ctxt.reset(2, indent, level);
        return ctxt;
    }

    /**
     * Advances the entry index and tells whether a separator is expected
     * before the entry (never in the root scope).
     */
    public boolean needsComma() {
        // The pre-increment moves the index first. In a non-root scope, successive calls return
        // false, then true, then true. In the root, which has type 0, every call returns false.
        int ix = ++index;
        return (type != 0) && ix > 0;
    }

    public ObjectWriterScope peekParent() {
        return parent;
    }

    public JsonToken newToken(Object obj) {
        return new JsonToken(obj, -1L, indent, level);
    }

    protected void reset(int type, int indent, int level) {
        this.type = type;
        index = -1;
        this.indent = indent;
        this.level = level;
        name = null;
        value = null;
        if (scopeKeys != null) scopeKeys.reset();
    }

    public void setName(String name) {
        // Will throw exception, if dups
        this.name = name;
        if (scopeKeys != null) {
            checkDuplicateName(scopeKeys, name);
        }
    }

    // Rethrows the exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
