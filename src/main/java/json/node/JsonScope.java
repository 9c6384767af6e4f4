package json.node;

/**
 * Base of the writers' scope state: the scope type (0 root; the writers number objects and arrays)
 * and the index of the current entry, -1 before the first one.
 */
public abstract class JsonScope {
    protected int type;
    protected int index;

    /**
     * Name of the current entry, or null when there is none.
     */
    public abstract String getName();
}
