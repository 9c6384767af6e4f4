package json.node;

/**
 * JSON object node: the owner a name tracker and a duplicate-name error refer to.
 */
public class ObjectNode {
}
