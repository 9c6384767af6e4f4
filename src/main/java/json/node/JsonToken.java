package json.node;

/**
 * A value with the place it was written at: character offset (-1 when unknown), indent and level.
 */
public class JsonToken {
    protected final Object value;
    protected final long offset;
    protected final int indent;
    protected final int level;

    public JsonToken(Object value, long offset, int indent, int level) {
        this.value = value;
        this.offset = offset;
        this.indent = indent;
        this.level = level;
    }
}
