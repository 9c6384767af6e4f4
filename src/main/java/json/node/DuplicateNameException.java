package json.node;

import java.io.IOException;

/**
 * A name written twice in one object scope; carries the object that owns the scope, or null.
 */
public class DuplicateNameException extends IOException {
    protected final transient ObjectNode owner;

    public DuplicateNameException(String message, ObjectNode owner) {
        super(message);
        this.owner = owner;
    }
}
