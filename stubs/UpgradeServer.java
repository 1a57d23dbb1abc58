/*
 * Stand-in for the upgrade server, which cannot be had here: a small working replacement written
 * from what UpgradeApk asks and reads. It serves one folder, laid out by client code C and package P:
 *   FOLDER/C/P.properties     the package's parameters, e.g. version=2.0
 *   FOLDER/C/P_V.apk          an upgrade file of version V (any extension), or FOLDER/C/P_V.zip zipped
 * POST /pda/pdaAuth stands in for the activation server, a licence server: it always refuses.
 * Start: java stubs/UpgradeServer.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipFile;

public class UpgradeServer {
	private final File folder;
	private final HttpServer server;
	/** false: answer a Range with the whole file and 200, as a server without range support does */
	public boolean acceptRanges = true;

	public UpgradeServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/Params/GetParams", this::params);
		server.createContext("/api/File/GetDownFileInfor", this::fileInfor);
		server.createContext("/pda/pdaAuth", this::pdaAuth);
		server.createContext("/", this::file);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		UpgradeServer server = new UpgradeServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("upgrade server stand-in on http://localhost:" + server.port() + "/ serving " + args[1]);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** GET /api/Params/GetParams?packageName=P&clientCode=C: the properties of FOLDER/C/P.properties */
	private void params(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		File file = new File(folder, query.get("clientCode") + "/" + query.get("packageName") + ".properties");
		if (!file.isFile()) {
			refuse(exchange, "no parameters for " + file.getName());
			return;
		}
		Properties properties = new Properties();
		try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		List<String> list = new ArrayList<>();
		for (String key : properties.stringPropertyNames()) {
			list.add("{\"paramItem\":" + quote(key) + ",\"paramVal\":" + quote(properties.getProperty(key)) + "}");
		}
		send(exchange, 200, "{\"status\":\"true\",\"list\":[" + String.join(",", list) + "]}");
	}

	/** GET /api/File/GetDownFileInfor: OK|LENGTH|NAME|C/NAME|MD5|UNZIPPED of FOLDER/C/P_V.zip or P_V.E */
	private void fileInfor(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange);
		String ext = query.getOrDefault("fileExt", "");
		String name = query.get("packageName") + "_" + query.get("version")
				+ ("true".equalsIgnoreCase(query.get("isziped")) ? ".zip" : ext.startsWith(".") ? ext : "." + ext);
		String path = query.get("clientCode") + "/" + name;
		File file = new File(folder, path);
		if (!file.isFile()) {
			refuse(exchange, "no upgrade file " + path);
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		long unzipped = bytes.length;
		if (name.toLowerCase().endsWith(".zip")) {
			unzipped = 0;
			try (ZipFile zip = new ZipFile(file)) {
				for (var entry : Collections.list(zip.entries())) {
					unzipped += entry.getSize();
				}
			}
		}
		String md5;
		try {
			md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (Exception e) {
			throw new IOException(e);
		}
		String cnt = String.join("|", "OK", "" + bytes.length, name, path, md5, "" + unzipped);
		send(exchange, 200, "{\"status\":\"true\",\"cnt\":" + quote(cnt) + "}");
	}

	/** GET /C/NAME: the file's bytes, from N on with Range: bytes=N- */
	private void file(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			send(exchange, 404, "not found");
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		String range = acceptRanges ? exchange.getRequestHeaders().getFirst("Range") : null;
		int from = 0;
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			from = Integer.parseInt(range.substring(6, range.length() - 1));
			if (from >= bytes.length) {
				send(exchange, 416, "range not satisfiable");
				return;
			}
			exchange.getResponseHeaders().set("Content-Range",
					"bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
		}
		exchange.sendResponseHeaders(range == null ? 200 : 206, bytes.length - from);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes, from, bytes.length - from);
		}
	}

	/** POST /pda/pdaAuth: the activation server's stand-in refuses every device */
	private void pdaAuth(HttpExchange exchange) throws IOException {
		exchange.getRequestBody().readAllBytes();
		send(exchange, 200, "{\"code\":0,\"message\":\"activation refused: this stand-in accepts no device\"}");
	}

	private void refuse(HttpExchange exchange, String message) throws IOException {
		send(exchange, 200, "{\"status\":\"false\",\"message\":" + quote(message) + "}");
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
