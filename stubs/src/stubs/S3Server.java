package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * STUB (tests and the start only): a small working replacement of Amazon S3 object storage on
 * loopback, because AWS can't be had here. Path-style requests (/bucket/key) put, get, head and
 * delete objects kept in memory; an aws-chunked (streaming signed) upload is decoded. The app uses
 * it when the SETTINGS preference S3_ENDPOINT is getEndpoint().
 */
public class S3Server {

	private final HttpServer server;
	/** "bucket/key" → content */
	private final Map<String, byte[]> objects = new HashMap<String, byte[]>();

	private S3Server(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on the loopback port (0: any free port). */
	public static S3Server start(int port) throws IOException {
		return new S3Server(port);
	}

	public String getEndpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The content of an object, or null. */
	public synchronized byte[] getObject(String bucket, String key) {
		return objects.get(bucket + "/" + key);
	}

	public synchronized void putObject(String bucket, String key, byte[] content) {
		objects.put(bucket + "/" + key, content);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8").substring(1);
		String method = exchange.getRequestMethod();
		byte[] content;
		try (InputStream in = exchange.getRequestBody()) {
			content = in.readAllBytes();
		}
		String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
		String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
		if ((encoding != null && encoding.contains("aws-chunked")) || (sha != null && sha.startsWith("STREAMING-"))) {
			content = unchunk(content);
		}
		byte[] object;
		synchronized (this) {
			object = objects.get(path);
			if (method.equals("PUT")) {
				objects.put(path, content);
				object = content;
			} else if (method.equals("DELETE")) {
				objects.remove(path);
			}
		}
		if (method.equals("DELETE")) {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
			return;
		}
		if (!path.contains("/") && !method.equals("PUT")) {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			return;
		}
		if (object == null) {
			byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code><Message>The specified key does"
					+ " not exist.</Message><Key>" + path + "</Key></Error>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/xml");
			exchange.sendResponseHeaders(404, method.equals("HEAD") ? -1 : body.length);
			if (!method.equals("HEAD")) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("ETag", "\"" + md5(object) + "\"");
		if (method.equals("PUT")) {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.length));
		exchange.sendResponseHeaders(200, method.equals("HEAD") ? -1 : object.length);
		if (!method.equals("HEAD")) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(object);
			}
		}
		exchange.close();
	}

	/**
	 * Decodes "size;chunk-signature=…\r\ndata\r\n" chunks up to the empty last one.
	 */
	private static byte[] unchunk(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < body.length) {
			int lineEnd = i;
			while (body[lineEnd] != '\r') {
				lineEnd++;
			}
			String header = new String(body, i, lineEnd - i, StandardCharsets.US_ASCII);
			int size = Integer.parseInt(header.split(";")[0], 16);
			if (size == 0) {
				break;
			}
			out.write(body, lineEnd + 2, size);
			i = lineEnd + 2 + size + 2;
		}
		return out.toByteArray();
	}

	private static String md5(byte[] content) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
