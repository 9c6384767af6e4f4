package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STUB (tests and the start only): a small working replacement of Amazon SNS mobile push on
 * loopback, because AWS can't be had here. CreatePlatformEndpoint gives each device token one
 * endpoint (the same one again for the same token), SetEndpointAttributes turns it on or off and
 * Publish records the message for the endpoint's device (EndpointDisabled when it is off). No push
 * goes out: a test delivers a recorded message to the device itself. The app uses it when the
 * SETTINGS preference SNS_ENDPOINT is getEndpoint().
 */
public class SnsServer {

	/** A message published to a device endpoint. */
	public static class Message {
		public final String endpointArn;
		public final String token;
		public final String subject;
		public final String message;

		Message(String endpointArn, String token, String subject, String message) {
			this.endpointArn = endpointArn;
			this.token = token;
			this.subject = subject;
			this.message = message;
		}
	}

	private final HttpServer server;
	/** endpoint ARN → device token */
	private final Map<String, String> endpoints = new LinkedHashMap<String, String>();
	private final Map<String, Boolean> enabled = new HashMap<String, Boolean>();
	private final List<Message> published = new ArrayList<Message>();

	private SnsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on the loopback port (0: any free port). */
	public static SnsServer start(int port) throws IOException {
		return new SnsServer(port);
	}

	public String getEndpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The messages published so far, oldest first. */
	public synchronized List<Message> getPublished() {
		return new ArrayList<Message>(published);
	}

	/** The device token of an endpoint, or null. */
	public synchronized String getToken(String endpointArn) {
		return endpoints.get(endpointArn);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		try (InputStream in = exchange.getRequestBody()) {
			for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		int status = 200;
		String xml;
		String action = form.get("Action");
		synchronized (this) {
			if ("CreatePlatformEndpoint".equals(action)) {
				String arn = null;
				for (Map.Entry<String, String> endpoint : endpoints.entrySet()) {
					if (endpoint.getValue().equals(form.get("Token"))) {
						arn = endpoint.getKey();
					}
				}
				if (arn == null) {
					arn = form.get("PlatformApplicationArn").replace(":app/", ":endpoint/") + "/" + UUID.randomUUID();
					endpoints.put(arn, form.get("Token"));
					enabled.put(arn, true);
				}
				xml = response(action, "<EndpointArn>" + arn + "</EndpointArn>");
			} else if ("SetEndpointAttributes".equals(action) && endpoints.containsKey(form.get("EndpointArn"))) {
				for (int i = 1; form.containsKey("Attributes.entry." + i + ".key"); i++) {
					if (form.get("Attributes.entry." + i + ".key").equals("Enabled")) {
						enabled.put(form.get("EndpointArn"), Boolean.valueOf(form.get("Attributes.entry." + i + ".value")));
					}
				}
				xml = response(action, null);
			} else if ("Publish".equals(action) && endpoints.containsKey(form.get("TargetArn"))) {
				String arn = form.get("TargetArn");
				if (enabled.get(arn)) {
					published.add(new Message(arn, endpoints.get(arn), form.get("Subject"), form.get("Message")));
					xml = response(action, "<MessageId>" + UUID.randomUUID() + "</MessageId>");
				} else {
					status = 400;
					xml = error("EndpointDisabled", "Endpoint is disabled");
				}
			} else if ("SetEndpointAttributes".equals(action) || "Publish".equals(action)) {
				status = 404;
				xml = error("NotFound", "Endpoint does not exist");
			} else {
				status = 400;
				xml = error("InvalidAction", "Unsupported action: " + action);
			}
		}
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String response(String action, String result) {
		return "<" + action + "Response xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\">"
				+ (result != null ? "<" + action + "Result>" + result + "</" + action + "Result>" : "")
				+ "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>";
	}

	private static String error(String code, String message) {
		return "<ErrorResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><Error><Type>Sender</Type><Code>" + code
				+ "</Code><Message>" + message + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>";
	}
}
