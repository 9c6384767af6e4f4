package json.node;

import java.io.IOException;

/**
 * A name written twice in one scope of a node writer; carries the array that owns the scope, or
 * null.
 */
public class NodeDuplicateNameException extends IOException {
    protected final transient ArrayNode owner;

    public NodeDuplicateNameException(ArrayNode owner, String message) {
        super(message);
        this.owner = owner;
    }
}
