/*
 * Serves part of the Drive v3 files API from memory and a temporary folder. Ids are "F" plus a
 * counter. q accepts only name (= or contains) and trashed clauses joined by "and", and anything
 * else throws IllegalArgumentException. Deletion removes the file and its stored content.
 */
package stubs;

import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STUB (tests and the start only): a small working replacement of the Google Drive API v3 on
 * loopback, because Google's servers can't be had here. It keeps the files for real (their content
 * in a folder on disk) and answers the calls of drive.DriveBackupClient: files list (spaces
 * appDataFolder/drive, q with name =, name contains, trashed = false joined by "and", orderBy
 * createdTime/modifiedTime/name [desc], pageSize, pageToken), multipart upload (create), get with
 * alt=media (download), patch (rename) and delete. Requests need "Authorization: Bearer t" with a
 * token given to acceptToken, else 401. The app uses it when the SETTINGS preference
 * DRIVE_ROOT_URL is getRootUrl().
 */
public class DriveApiServer extends GoogleApiServer {

	private static final String FILES = "/drive/v3/files";
	private static final String UPLOAD = "/upload/drive/v3/files";
	private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(=|contains)\\s*('((?:[^'\\\\]|\\\\.)*)'|\\w+)\\s*");

	private final Path folder;
	private final Map<String, File> files = new LinkedHashMap<String, File>();
	/** Creation order, which breaks ties between equal times. */
	private final Map<String, Long> order = new HashMap<String, Long>();
	private long nextId = 1;

	private DriveApiServer(int port, Path folder) throws IOException {
		super(port, FILES, UPLOAD);
		this.folder = folder;
	}

	/** Starts the server on the loopback port (0: any free port), keeping contents in a new temporary folder. */
	public static DriveApiServer start(int port) throws IOException {
		return new DriveApiServer(port, Files.createTempDirectory("drive-stub"));
	}

	/** The files of a space ("appDataFolder" or "drive"), in creation order. */
	public synchronized List<File> getFiles(String space) {
		List<File> result = new ArrayList<File>();
		for (File file : files.values()) {
			if (space(file).equals(space)) {
				result.add(file.clone());
			}
		}
		return result;
	}

	public synchronized byte[] getContent(String fileId) throws IOException {
		file(fileId);
		return Files.readAllBytes(folder.resolve(fileId));
	}

	// ---- files

	public synchronized File createFile(File metadata, byte[] content) throws IOException {
		String id = "F" + nextId;
		order.put(id, nextId++);
		DateTime now = new DateTime(System.currentTimeMillis());
		// webViewLink points at this server's alt=media download, whereas Drive gives a link for
		// opening the file in its web app.
		File file = new File().setKind("drive#file").setId(id).setName(metadata.getName())
				.setMimeType(metadata.getMimeType() != null ? metadata.getMimeType() : "application/octet-stream")
				.setParents(metadata.getParents() != null ? metadata.getParents() : Collections.singletonList("root"))
				.setCreatedTime(now).setModifiedTime(now).setWebViewLink(getRootUrl() + FILES.substring(1) + "/" + id + "?alt=media");
		Files.write(folder.resolve(id), content);
		files.put(id, file);
		return file.clone();
	}

	public synchronized File updateFile(String fileId, File metadata) {
		File file = file(fileId);
		if (metadata.getName() != null) {
			file.setName(metadata.getName());
		}
		file.setModifiedTime(new DateTime(System.currentTimeMillis()));
		return file.clone();
	}

	public synchronized void deleteFile(String fileId) throws IOException {
		file(fileId);
		files.remove(fileId);
		Files.deleteIfExists(folder.resolve(fileId));
	}

	/**
	 * The page of the space's files that match q, sorted by orderBy, starting at the offset
	 * pageToken.
	 */
	public synchronized FileList listFiles(String spaces, String q, String orderBy, String pageToken, int pageSize) {
		List<File> matches = new ArrayList<File>();
		for (File file : files.values()) {
			if ((spaces == null ? "drive" : spaces).contains(space(file)) && matches(file, q)) {
				matches.add(file);
			}
		}
		if (orderBy != null) {
			matches.sort(comparator(orderBy));
		}
		// pageToken is the plain index of the next match and nextPageToken is set to it. For
		// example, with 150 matches and pageSize 100, the first page ends with token "100".
		// Drive's tokens are opaque strings.
		int from = pageToken != null ? Integer.parseInt(pageToken) : 0;
		int to = Math.min(matches.size(), from + pageSize);
		List<File> page = new ArrayList<File>();
		for (File file : matches.subList(from, to)) {
			page.add(file.clone());
		}
		FileList list = new FileList().setKind("drive#fileList").setIncompleteSearch(false).setFiles(page);
		return to < matches.size() ? list.setNextPageToken(String.valueOf(to)) : list;
	}

	private static String space(File file) {
		return file.getParents().contains("appDataFolder") ? "appDataFolder" : "drive";
	}

	private static boolean matches(File file, String q) {
		if (q == null || q.trim().isEmpty()) {
			return true;
		}
		for (String clause : q.split("(?i)\\s+and\\s+")) {
			Matcher m = TERM.matcher(clause);
			if (!m.matches()) {
				throw new IllegalArgumentException("Invalid Value: " + clause);
			}
			String value = m.group(4) != null ? m.group(4).replaceAll("\\\\(.)", "$1") : m.group(3);
			if (m.group(1).equals("name")) {
				String name = file.getName();
				if (m.group(2).equals("=") ? !name.equals(value) : !name.toLowerCase().contains(value.toLowerCase())) {
					return false;
				}
			} else if (m.group(1).equals("trashed")) {
				// No file is ever trashed here, so a trashed clause with the value false matches
				// every file and any other value matches none, whatever the operator.
				if (!value.equals("false")) {
					return false;
				}
			} else {
				throw new IllegalArgumentException("Invalid Value: " + clause);
			}
		}
		return true;
	}

	private Comparator<File> comparator(String orderBy) {
		Comparator<File> result = null;
		for (String key : orderBy.split(",")) {
			String[] parts = key.trim().split("\\s+");
			Comparator<File> c;
			if (parts[0].equals("name")) {
				c = Comparator.comparing(File::getName);
			} else if (parts[0].equals("createdTime") || parts[0].equals("modifiedTime")) {
				boolean created = parts[0].equals("createdTime");
				c = Comparator.comparingLong((File f) -> (created ? f.getCreatedTime() : f.getModifiedTime()).getValue())
						.thenComparingLong(f -> order.get(f.getId()));
			} else {
				throw new IllegalArgumentException("Invalid orderBy: " + orderBy);
			}
			if (parts.length > 1 && parts[1].equals("desc")) {
				c = c.reversed();
			}
			result = result == null ? c : result.thenComparing(c);
		}
		return result;
	}

	private File file(String fileId) {
		File file = files.get(fileId);
		if (file == null) {
			throw new NotFound("File not found: " + fileId);
		}
		return file;
	}

	// ---- HTTP

	@Override
	void route(HttpExchange exchange, String method) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		boolean upload = path.startsWith(UPLOAD);
		String rest = path.substring(upload ? UPLOAD.length() : FILES.length());
		String fileId = rest.length() > 1 ? URLDecoder.decode(rest.substring(1), "UTF-8") : null;
		if (upload && fileId == null && method.equals("POST") && "multipart".equals(query.get("uploadType"))) {
			multipartCreate(exchange);
		} else if (!upload && fileId == null && method.equals("GET")) {
			String pageSize = query.get("pageSize");
			send(exchange, listFiles(query.get("spaces"), query.get("q"), query.get("orderBy"), query.get("pageToken"),
					pageSize != null ? Integer.parseInt(pageSize) : 100));
		} else if (!upload && fileId != null && method.equals("GET") && "media".equals(query.get("alt"))) {
			write(exchange, 200, getContent(fileId), file(fileId).getMimeType());
		} else if (!upload && fileId != null && method.equals("PATCH")) {
			send(exchange, updateFile(fileId, JSON.fromInputStream(body(exchange), StandardCharsets.UTF_8, File.class)));
		} else if (!upload && fileId != null && method.equals("DELETE")) {
			deleteFile(fileId);
			exchange.sendResponseHeaders(204, -1);
		} else {
			error(exchange, 404, "Not found");
		}
	}

	/**
	 * A multipart/related body: the file's JSON metadata, then its content.
	 */
	private void multipartCreate(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type != null ? type : "");
		if (!m.find()) {
			throw new IllegalArgumentException("Missing multipart boundary");
		}
		byte[] body = readAll(body(exchange));
		byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		List<byte[]> parts = new ArrayList<byte[]>();
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length;
			if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
				break;
			}
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			byte[] part = java.util.Arrays.copyOfRange(body, partStart, next);
			int headersEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
			int contentEnd = part.length >= 2 && part[part.length - 2] == '\r' ? part.length - 2 : part.length;
			parts.add(java.util.Arrays.copyOfRange(part, headersEnd + 4, contentEnd));
			start = next;
		}
		if (parts.size() != 2) {
			throw new IllegalArgumentException("Expected metadata and media parts, got " + parts.size());
		}
		File metadata = JSON.fromInputStream(new ByteArrayInputStream(parts.get(0)), StandardCharsets.UTF_8, File.class);
		send(exchange, createFile(metadata, parts.get(1)));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
