package json.node;

/**
 * JSON array node: the owner a name tracker and a duplicate-name error refer to.
 */
public class ArrayNode {
}
