/*
 * Serves Gmail API JSON from an in-memory mailbox of parsed RFC 822 mails, routing each loopback
 * request, or each part of a /batch request, through call to the list, get, send and labels
 * handlers. Other Gmail methods such as modify, trash or threads, and the /upload media path,
 * answer 404.
 */
package stubs;

import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * STUB (tests and the start only): a small working replacement of the Gmail API v1 on loopback,
 * because Google's servers can't be had here. It holds one mailbox in memory (RFC 822 mails with
 * their label ids) and answers the calls of the app's Gmail screens: messages list (labelIds,
 * maxResults, pageToken; newest first, spam and trash left out), messages get in the formats
 * minimal, metadata, full and raw, messages send (stored as SENT, in the thread of the mail it
 * answers), labels list, and batch requests of these. Requests need "Authorization: Bearer t" with
 * a token given to acceptToken, else 401. The app uses it when the SETTINGS preference
 * GMAIL_ROOT_URL is getRootUrl().
 */
public class GmailApiServer extends GoogleApiServer {

	private static final String PREFIX = "/gmail/v1/users/";
	private static final List<String> SYSTEM_LABELS = Arrays.asList("INBOX", "SENT", "DRAFT", "SPAM", "TRASH", "UNREAD",
			"STARRED", "IMPORTANT", "CATEGORY_PERSONAL", "CATEGORY_SOCIAL", "CATEGORY_PROMOTIONS", "CATEGORY_UPDATES",
			"CATEGORY_FORUMS");

	/** The mailbox, oldest first. */
	private final List<Mail> mails = new ArrayList<Mail>();
	private long nextId = 0x18a0000L;

	private static class Mail {
		String id;
		String threadId;
		List<String> labelIds;
		byte[] raw;
		long internalDate;
		MimeMessage mime;
	}

	private GmailApiServer(int port) throws IOException {
		super(port, "/");
	}

	/** Starts the server on the loopback port (0: any free port). */
	public static GmailApiServer start(int port) throws IOException {
		return new GmailApiServer(port);
	}

	// ---- mailbox

	/**
	 * Delivers an RFC 822 mail with these label ids (system labels only); returns its message id.
	 */
	public synchronized String addMessage(String rfc822, String... labelIds) {
		for (String label : labelIds) {
			if (!SYSTEM_LABELS.contains(label)) {
				throw new IllegalArgumentException("Invalid label: " + label);
			}
		}
		return store(rfc822.getBytes(StandardCharsets.UTF_8), new ArrayList<String>(Arrays.asList(labelIds)), null).id;
	}

	/** Deletes the mail for good. */
	public synchronized void deleteMessage(String id) {
		mails.remove(mail(id));
	}

	/** Ids of the mails carrying the label, newest first. */
	public synchronized List<String> getMessageIds(String labelId) {
		List<String> ids = new ArrayList<String>();
		for (Mail mail : newestFirst()) {
			if (mail.labelIds.contains(labelId)) {
				ids.add(mail.id);
			}
		}
		return ids;
	}

	/** The mail as RFC 822 text. */
	public synchronized String getRaw(String id) {
		return new String(mail(id).raw, StandardCharsets.UTF_8);
	}

	public synchronized String getThreadId(String id) {
		return mail(id).threadId;
	}

	private Mail store(byte[] raw, List<String> labelIds, String threadId) {
		Mail mail = new Mail();
		mail.id = Long.toHexString(nextId++);
		mail.raw = raw;
		mail.mime = parse(raw);
		mail.labelIds = labelIds;
		mail.internalDate = System.currentTimeMillis();
		mail.threadId = threadId != null ? threadId : mail.id;
		try {
			if (mail.mime.getSentDate() != null) {
				mail.internalDate = mail.mime.getSentDate().getTime();
			}
			// A reply joins the thread of the mail it answers.
			String inReplyTo = mail.mime.getHeader("In-Reply-To", null);
			for (Mail other : mails) {
				if (inReplyTo != null && inReplyTo.equals(other.mime.getMessageID())) {
					mail.threadId = other.threadId;
				}
			}
		} catch (MessagingException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		mails.add(mail);
		return mail;
	}

	private static MimeMessage parse(byte[] raw) {
		try {
			return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw));
		} catch (MessagingException e) {
			throw new IllegalArgumentException("Invalid RFC 822 message: " + e.getMessage());
		}
	}

	private List<Mail> newestFirst() {
		List<Mail> sorted = new ArrayList<Mail>(mails);
		Collections.reverse(sorted);
		Collections.sort(sorted, (a, b) -> Long.compare(b.internalDate, a.internalDate));
		return sorted;
	}

	private Mail mail(String id) {
		for (Mail mail : mails) {
			if (mail.id.equals(id)) {
				return mail;
			}
		}
		throw new NotFound("Requested entity was not found.");
	}

	// ---- API calls

	private synchronized ListMessagesResponse list(Map<String, List<String>> query) {
		List<String> labelIds = query.containsKey("labelIds") ? query.get("labelIds") : Collections.<String>emptyList();
		for (String label : labelIds) {
			if (!SYSTEM_LABELS.contains(label)) {
				throw new IllegalArgumentException("Invalid label: " + label);
			}
		}
		boolean includeSpamTrash = "true".equals(first(query, "includeSpamTrash"));
		List<Message> found = new ArrayList<Message>();
		for (Mail mail : newestFirst()) {
			if (mail.labelIds.containsAll(labelIds) && (includeSpamTrash
					|| !(mail.labelIds.contains("SPAM") || mail.labelIds.contains("TRASH")))) {
				found.add(new Message().setId(mail.id).setThreadId(mail.threadId));
			}
		}
		// maxResults is not capped at Gmail's 500, the q search parameter is ignored, and the page
		// token is just the index of the next result.
		int max = first(query, "maxResults") != null ? Integer.parseInt(first(query, "maxResults")) : 100;
		int from = first(query, "pageToken") != null ? Integer.parseInt(first(query, "pageToken")) : 0;
		int to = Math.min(found.size(), from + max);
		ListMessagesResponse response = new ListMessagesResponse().setResultSizeEstimate((long) found.size());
		if (from < to) {
			response.setMessages(new ArrayList<Message>(found.subList(from, to)));
		}
		if (to < found.size()) {
			response.setNextPageToken(String.valueOf(to));
		}
		return response;
	}

	private synchronized Message get(String id, String format) throws MessagingException, IOException {
		Mail mail = mail(id);
		if (format == null) {
			format = "full";
		}
		Message message = new Message().setId(mail.id).setThreadId(mail.threadId)
				.setLabelIds(new ArrayList<String>(mail.labelIds)).setInternalDate(mail.internalDate)
				.setSizeEstimate(mail.raw.length).setSnippet(snippet(mail.mime));
		switch (format) {
			case "minimal":
				break;
			case "metadata":
				// The metadataHeaders parameter is ignored, so every header comes back, where
				// Gmail returns only the named headers when that parameter is given.
				message.setPayload(new MessagePart().setMimeType(mail.mime.getContentType()).setHeaders(headers(mail.mime)));
				break;
			case "full":
				message.setPayload(part(mail.mime, ""));
				break;
			case "raw":
				message.encodeRaw(mail.raw);
				break;
			default:
				throw new IllegalArgumentException("Invalid format: " + format);
		}
		return message;
	}

	private synchronized Message send(Message body) {
		byte[] raw = body.decodeRaw();
		if (raw == null) {
			throw new IllegalArgumentException("'raw' RFC822 payload message string or uploading message via /upload/* URL required");
		}
		MimeMessage mime = parse(raw);
		try {
			if (mime.getAllRecipients() == null) {
				throw new IllegalArgumentException("Recipient address required");
			}
		} catch (MessagingException e) {
			throw new IllegalArgumentException("Invalid To header");
		}
		// A threadId in the body is taken as given, whereas Gmail joins that thread only when the
		// References or In-Reply-To headers and the Subject fit it.
		Mail mail = store(raw, new ArrayList<String>(Collections.singletonList("SENT")), body.getThreadId());
		return new Message().setId(mail.id).setThreadId(mail.threadId).setLabelIds(new ArrayList<String>(mail.labelIds));
	}

	private ListLabelsResponse labels() {
		List<Label> labels = new ArrayList<Label>();
		for (String id : SYSTEM_LABELS) {
			labels.add(new Label().setId(id).setName(id).setType("system"));
		}
		return new ListLabelsResponse().setLabels(labels);
	}

	private static List<MessagePartHeader> headers(Part part) throws MessagingException {
		List<MessagePartHeader> headers = new ArrayList<MessagePartHeader>();
		for (Enumeration<?> e = part.getAllHeaders(); e.hasMoreElements();) {
			Header header = (Header) e.nextElement();
			headers.add(new MessagePartHeader().setName(header.getName()).setValue(header.getValue()));
		}
		return headers;
	}

	/** The MIME tree of the "full" format: leaves carry their decoded body. */
	private static MessagePart part(Part part, String partId) throws MessagingException, IOException {
		MessagePart result = new MessagePart().setPartId(partId).setMimeType(part.getContentType().split(";")[0].trim().toLowerCase())
				.setFilename(part.getFileName() != null ? part.getFileName() : "").setHeaders(headers(part));
		Object content = part.getContent();
		if (content instanceof Multipart) {
			Multipart multipart = (Multipart) content;
			List<MessagePart> parts = new ArrayList<MessagePart>();
			for (int i = 0; i < multipart.getCount(); i++) {
				parts.add(part(multipart.getBodyPart(i), partId.isEmpty() ? String.valueOf(i) : partId + "." + i));
			}
			result.setParts(parts).setBody(new MessagePartBody().setSize(0));
		} else {
			byte[] data = readAll(part.getInputStream());
			// Every leaf carries its data inline, while Gmail gives attachment bodies an
			// attachmentId to fetch separately instead of inline data.
			result.setBody(new MessagePartBody().setSize(data.length).encodeData(data));
		}
		return result;
	}

	/** The start of the first plain text part. */
	private static String snippet(Part part) throws MessagingException, IOException {
		if (part.isMimeType("text/plain")) {
			String text = String.valueOf(part.getContent()).replaceAll("\\s+", " ").trim();
			return text.length() > 100 ? text.substring(0, 100) : text;
		}
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				String snippet = snippet(multipart.getBodyPart(i));
				if (!snippet.isEmpty()) {
					return snippet;
				}
			}
		}
		return "";
	}

	// ---- HTTP

	@Override
	void handle(HttpExchange exchange) throws IOException {
		try {
			byte[] body = readAll(exchange.getRequestBody(), exchange.getRequestHeaders().getFirst("Content-Encoding"));
			if (exchange.getRequestURI().getRawPath().equals("/batch")) {
				batch(exchange, body);
			} else {
				Response response = call(exchange.getRequestMethod(), exchange.getRequestURI(),
						exchange.getRequestHeaders().getFirst("Authorization"), body);
				write(exchange, response.code, response.body, "application/json; charset=UTF-8");
			}
		} finally {
			exchange.close();
		}
	}

	private static class Response {
		final int code;
		final String body;

		Response(int code, String body) {
			this.code = code;
			this.body = body;
		}
	}

	private Response call(String method, URI uri, String auth, byte[] body) throws IOException {
		try {
			if (!authorized(auth)) {
				return error(401, "Request had invalid authentication credentials.");
			}
			if (!uri.getRawPath().startsWith(PREFIX)) {
				return error(404, "Not found");
			}
			String[] path = uri.getRawPath().substring(PREFIX.length()).split("/");
			for (int i = 0; i < path.length; i++) {
				path[i] = URLDecoder.decode(path[i], "UTF-8");
			}
			Map<String, List<String>> query = queryValues(uri.getRawQuery());
			// Only the literal userId me is accepted; Gmail also accepts the authenticated user's
			// email address.
			if (!path[0].equals("me")) {
				return error(403, "Delegation denied for " + path[0]);
			}
			if (path.length == 2 && path[1].equals("labels") && method.equals("GET")) {
				return ok(labels());
			} else if (path.length == 2 && path[1].equals("messages") && method.equals("GET")) {
				return ok(list(query));
			} else if (path.length == 3 && path[1].equals("messages") && path[2].equals("send") && method.equals("POST")) {
				return ok(send(JSON.fromInputStream(new ByteArrayInputStream(body), StandardCharsets.UTF_8, Message.class)));
			} else if (path.length == 3 && path[1].equals("messages") && method.equals("GET")) {
				return ok(get(path[2], first(query, "format")));
			}
			return error(404, "Not found");
		} catch (NotFound e) {
			return error(404, e.getMessage());
		} catch (IllegalArgumentException e) {
			return error(400, e.getMessage());
		} catch (MessagingException | RuntimeException e) {
			e.printStackTrace();
			return error(500, String.valueOf(e));
		}
	}

	/**
	 * A multipart/mixed batch: each part is one HTTP request (application/http); the answers come
	 * back in the same order, each as an HTTP response part.
	 */
	private void batch(HttpExchange exchange, byte[] body) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String responseBoundary = "batch_" + Long.toHexString(System.nanoTime());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String[] parts = text.split(java.util.regex.Pattern.quote(boundary));
		int index = 0;
		for (String part : parts) {
			part = part.replaceFirst("^\r?\n", "");
			if (part.isEmpty() || part.startsWith("--")) {
				continue;
			}
			// Part headers, a blank line, then the request line, its headers, a blank line, the body.
			String[] sections = part.split("\r?\n\r?\n", 3);
			String[] requestLines = sections[1].split("\r?\n");
			String[] requestLine = requestLines[0].split(" ");
			// Only an Authorization header inside the part counts. Google's batch format also
			// applies the outer request's headers to each part, so a batch authorized only on the
			// outer request gets 401 for every part here.
			String auth = null;
			for (int i = 1; i < requestLines.length; i++) {
				String[] header = requestLines[i].split(":\\s*", 2);
				if (header[0].equalsIgnoreCase("Authorization")) {
					auth = header[1].trim();
				}
			}
			byte[] partBody = sections.length > 2 ? sections[2].replaceFirst("\r?\n$", "").getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
			Response response = call(requestLine[0], URI.create(requestLine[1]), auth, partBody);
			byte[] json = response.body.getBytes(StandardCharsets.UTF_8);
			// Content-IDs are numbered from 1 in part order instead of echoing each request part's
			// Content-ID after response-, as Google does.
			out.write(("--" + responseBoundary + "\r\nContent-Type: application/http\r\nContent-ID: <response-" + (++index)
					+ ">\r\n\r\nHTTP/1.1 " + response.code + " " + (response.code == 200 ? "OK" : "Error")
					+ "\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: " + json.length + "\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.write(json);
			out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
		}
		out.write(("--" + responseBoundary + "--\r\n").getBytes(StandardCharsets.ISO_8859_1));
		byte[] bytes = out.toByteArray();
		exchange.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=" + responseBoundary);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream stream = exchange.getResponseBody();
		stream.write(bytes);
		stream.close();
	}

	private static Map<String, List<String>> queryValues(String rawQuery) throws IOException {
		Map<String, List<String>> query = new HashMap<String, List<String>>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					String name = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
					if (!query.containsKey(name)) {
						query.put(name, new ArrayList<String>());
					}
					query.get(name).add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	private static String first(Map<String, List<String>> query, String name) {
		return query.containsKey(name) ? query.get(name).get(0) : null;
	}

	private static Response ok(Object body) throws IOException {
		return new Response(200, JSON.toString(body));
	}

	private static Response error(int code, String message) throws IOException {
		return new Response(code, errorJson(code, message));
	}

	private static byte[] readAll(InputStream in, String encoding) throws IOException {
		return readAll("gzip".equals(encoding) ? new GZIPInputStream(in) : in);
	}
}
