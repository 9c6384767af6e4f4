/*
 * Serves DynamoDB JSON requests over loopback HTTP from in-memory item lists, one per table name,
 * created on first use. Unlike DynamoDB, it checks no request signature and treats an unknown
 * table as an empty one instead of failing with ResourceNotFoundException.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STUB (tests and the start only): a small working replacement of Amazon DynamoDB on loopback,
 * because AWS can't be had here. It keeps items in memory, per table, and answers the operations
 * the DynamoDB mapper sends: PutItem, UpdateItem (AttributeUpdates PUT/DELETE/ADD), GetItem,
 * DeleteItem, Query (KeyConditions or KeyConditionExpression, on the table or an index, with
 * QueryFilter or a FilterExpression of comparisons joined by AND) and Scan. Tables need no
 * creation and have no fixed schema: an item is found by the key attributes a request names, and
 * PutItem replaces the item with the key attributes the table was last asked by. The
 * app uses it when the SETTINGS preference DYNAMODB_ENDPOINT is getEndpoint().
 */
public class DynamoDbServer {

	private static final String TARGET = "DynamoDB_20120810.";

	private final HttpServer server;
	private final Map<String, List<JsonObject>> tables = new LinkedHashMap<String, List<JsonObject>>();
	/** The key attributes each table's items were asked for by (GetItem, UpdateItem, DeleteItem). */
	private final Map<String, Set<String>> keys = new HashMap<String, Set<String>>();

	private DynamoDbServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on the loopback port (0: any free port). */
	public static DynamoDbServer start(int port) throws IOException {
		return new DynamoDbServer(port);
	}

	public String getEndpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The items of a table (copies), in the order they were first written. */
	public synchronized List<JsonObject> getItems(String table) {
		List<JsonObject> result = new ArrayList<JsonObject>();
		for (JsonObject item : table(table)) {
			result.add(item.deepCopy());
		}
		return result;
	}

	private List<JsonObject> table(String name) {
		List<JsonObject> table = tables.get(name);
		if (table == null) {
			table = new ArrayList<JsonObject>();
			tables.put(name, table);
		}
		return table;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
		JsonObject request;
		try (InputStream in = exchange.getRequestBody()) {
			request = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
		int status = 200;
		JsonObject response;
		try {
			response = answer(target != null && target.startsWith(TARGET) ? target.substring(TARGET.length()) : "", request);
		} catch (IllegalArgumentException e) {
			status = 400;
			response = new JsonObject();
			response.addProperty("__type", "com.amazon.coral.validate#ValidationException");
			response.addProperty("message", e.getMessage());
		}
		byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.0");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized JsonObject answer(String operation, JsonObject request) {
		String tableName = request.get("TableName").getAsString();
		List<JsonObject> table = table(tableName);
		if (request.has("Key")) {
			keys.put(tableName, new HashSet<String>(request.getAsJsonObject("Key").keySet()));
		}
		JsonObject response = new JsonObject();
		switch (operation) {
			// PutItem replaces an existing item only after a Key-bearing request has named the key
			// attributes. Until then every put appends, so two items can share a key, where
			// DynamoDB replaces by the table's key schema.
			case "PutItem": {
				JsonObject item = request.getAsJsonObject("Item").deepCopy();
				JsonObject old = null;
				if (keys.containsKey(tableName)) {
					JsonObject key = new JsonObject();
					for (String name : keys.get(tableName)) {
						key.add(name, item.get(name));
					}
					old = find(table, key);
				}
				if (old != null) {
					table.set(table.indexOf(old), item);
				} else {
					table.add(item);
				}
				return response;
			}
			case "UpdateItem": {
				JsonObject key = request.getAsJsonObject("Key");
				JsonObject item = find(table, key);
				if (item == null) {
					item = key.deepCopy();
					table.add(item);
				}
				JsonObject updates = request.has("AttributeUpdates") ? request.getAsJsonObject("AttributeUpdates") : new JsonObject();
				for (Map.Entry<String, JsonElement> update : updates.entrySet()) {
					JsonObject change = update.getValue().getAsJsonObject();
					String action = change.has("Action") ? change.get("Action").getAsString() : "PUT";
					// DELETE drops the whole attribute even when a Value lists set elements, and
					// ADD onto an existing attribute only sums numbers, where DynamoDB removes or
					// adds set elements.
					if (action.equals("DELETE")) {
						item.remove(update.getKey());
					} else if (action.equals("ADD") && item.has(update.getKey())) {
						BigDecimal sum = number(item.get(update.getKey())).add(number(change.get("Value")));
						JsonObject value = new JsonObject();
						value.addProperty("N", sum.toPlainString());
						item.add(update.getKey(), value);
					} else {
						item.add(update.getKey(), change.get("Value").deepCopy());
					}
				}
				// Any ALL_* value returns the item after the update, ALL_OLD included, where
				// DynamoDB returns the old values; UPDATED_* values return nothing here.
				if (request.has("ReturnValues") && request.get("ReturnValues").getAsString().startsWith("ALL")) {
					response.add("Attributes", item.deepCopy());
				}
				return response;
			}
			case "GetItem": {
				JsonObject item = find(table, request.getAsJsonObject("Key"));
				if (item != null) {
					response.add("Item", item.deepCopy());
				}
				return response;
			}
			case "DeleteItem": {
				JsonObject item = find(table, request.getAsJsonObject("Key"));
				if (item != null) {
					table.remove(item);
				}
				return response;
			}
			case "Query":
			case "Scan": {
				JsonArray items = new JsonArray();
				for (JsonObject item : table) {
					if (matches(item, request)) {
						items.add(item.deepCopy());
					}
				}
				// Items stay in write order and IndexName, Limit and paging are ignored, so
				// ScanIndexForward false only reverses write order, while DynamoDB sorts a Query
				// by sort key.
				if (!request.has("ScanIndexForward") || request.get("ScanIndexForward").getAsBoolean()) {
					response.add("Items", items);
				} else {
					JsonArray reversed = new JsonArray();
					for (int i = items.size() - 1; i >= 0; i--) {
						reversed.add(items.get(i));
					}
					response.add("Items", reversed);
				}
				response.addProperty("Count", items.size());
				response.addProperty("ScannedCount", table.size());
				return response;
			}
			default:
				throw new IllegalArgumentException("Unsupported operation: " + operation);
		}
	}

	private static JsonObject find(List<JsonObject> table, JsonObject key) {
		for (JsonObject item : table) {
			boolean same = true;
			for (Map.Entry<String, JsonElement> part : key.entrySet()) {
				same &= part.getValue() != null && part.getValue().equals(item.get(part.getKey()));
			}
			if (same) {
				return item;
			}
		}
		return null;
	}

	private static boolean matches(JsonObject item, JsonObject request) {
		JsonObject names = request.has("ExpressionAttributeNames") ? request.getAsJsonObject("ExpressionAttributeNames") : new JsonObject();
		JsonObject values = request.has("ExpressionAttributeValues") ? request.getAsJsonObject("ExpressionAttributeValues") : new JsonObject();
		for (String conditions : new String[] {"KeyConditions", "QueryFilter", "ScanFilter"}) {
			if (request.has(conditions)) {
				for (Map.Entry<String, JsonElement> condition : request.getAsJsonObject(conditions).entrySet()) {
					JsonObject c = condition.getValue().getAsJsonObject();
					JsonArray list = c.has("AttributeValueList") ? c.getAsJsonArray("AttributeValueList") : new JsonArray();
					if (!compare(item.get(condition.getKey()), c.get("ComparisonOperator").getAsString(), list)) {
						return false;
					}
				}
			}
		}
		for (String expression : new String[] {"KeyConditionExpression", "FilterExpression"}) {
			if (request.has(expression)) {
				for (String part : request.get(expression).getAsString().split("(?i)\\s+AND\\s+")) {
					String[] tokens = part.trim().split("\\s+");
					if (tokens.length != 3) {
						throw new IllegalArgumentException("Unsupported expression: " + part);
					}
					String name = names.has(tokens[0]) ? names.get(tokens[0]).getAsString() : tokens[0];
					JsonArray list = new JsonArray();
					list.add(values.get(tokens[2]));
					if (!compare(item.get(name), operator(tokens[1]), list)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private static String operator(String symbol) {
		switch (symbol) {
			case "=": return "EQ";
			case "<>": return "NE";
			case "<": return "LT";
			case "<=": return "LE";
			case ">": return "GT";
			case ">=": return "GE";
			default: throw new IllegalArgumentException("Unsupported comparison: " + symbol);
		}
	}

	private static boolean compare(JsonElement value, String operator, JsonArray list) {
		switch (operator) {
			case "NULL": return value == null;
			case "NOT_NULL": return value != null;
			case "NE": return value == null || !value.equals(list.get(0));
			default: break;
		}
		if (value == null) {
			return false;
		}
		if (operator.equals("BEGINS_WITH")) {
			return text(value).startsWith(text(list.get(0)));
		}
		int order = order(value, list.get(0));
		switch (operator) {
			case "EQ": return value.equals(list.get(0));
			case "LT": return order < 0;
			case "LE": return order <= 0;
			case "GT": return order > 0;
			case "GE": return order >= 0;
			case "BETWEEN": return order >= 0 && order(value, list.get(1)) <= 0;
			default: throw new IllegalArgumentException("Unsupported comparison: " + operator);
		}
	}

	private static int order(JsonElement a, JsonElement b) {
		if (a.getAsJsonObject().has("N") && b.getAsJsonObject().has("N")) {
			return number(a).compareTo(number(b));
		}
		return text(a).compareTo(text(b));
	}

	private static BigDecimal number(JsonElement value) {
		return new BigDecimal(value.getAsJsonObject().get("N").getAsString());
	}

	private static String text(JsonElement value) {
		JsonObject object = value.getAsJsonObject();
		return object.has("S") ? object.get("S").getAsString() : object.toString();
	}
}
