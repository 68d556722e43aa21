/*
 * Stand-in for the DSS symbol-file server that 001_client talks to (no registry serves it). A JDK
 * HttpServer on localhost that stores, lists and deletes symbol files in a data folder and reports
 * status and storage, in the shapes the client's requests send and its responses parse.
 * Usage: DssServer <port> <data folder>; the user and password come from <data folder>/conf/dss.properties
 * (username=..., password=...). Files live in <data folder>/DssSymbolFiles as app#OS#version[#uuid#buildtime].
 */
package dss.server;

import com.dynatrace.diagnostics.dss.common.Constants;
import com.dynatrace.diagnostics.dss.common.Utility;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * start reads the credentials, makes sure the data folder exists and binds one loopback context
 * under PATH_DSS behind basic authentication, and every request in it goes to handle, which splits
 * the path after that prefix. A HEAD on status or info is answered with headers only and 204.
 * Under symbolfiles, PUT builds the file name from the path's name/value pairs and copies the
 * body, unzipping when the content type is zip. GET and DELETE filter the folder by os, app,
 * version and the older-than query, then either list the matches as JSON or queue them for
 * deletion. A RuntimeException, such as an unknown os name or a PUT missing app or version, turns
 * into a 400, and the exchange is closed in the finally block whatever happens.
 */
public class DssServer {

	private static final String SYMBOLFILES = "symbolfiles";
	private static final String SEP = Constants.FILE_ATTR_SEP;

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("DSS server stand-in on http://localhost:" + server.getAddress().getPort() + ", data in " + args[1]);
	}

	/** Starts the server on localhost (port 0 takes a free port). */
	public static HttpServer start(int port, File dataDir) throws IOException {
		Properties settings = Utility.loadProperty(new File(dataDir, Constants.CONFIG_FILE_NAME));
		if (settings == null || settings.getProperty("username") == null || settings.getProperty("password") == null) {
			throw new IOException("username and password must be set in " + new File(dataDir, Constants.CONFIG_FILE_NAME));
		}
		final String user = settings.getProperty("username"), password = settings.getProperty("password");
		final File dir = new File(dataDir, Constants.DSS_DATA_DIR_NAME);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException(Constants.MSG_DATA_DIR_ERR + ": " + dir);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(Constants.PATH_DSS, ex -> {
			try {
				handle(ex, dir);
			} catch (RuntimeException e) {
				ex.sendResponseHeaders(400, -1);
			} finally {
				ex.close();
			}
		}).setAuthenticator(new BasicAuthenticator("dss") {
			@Override
			public boolean checkCredentials(String u, String p) {
				return user.equals(u) && password.equals(p);
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange ex, File dir) throws IOException {
		String method = ex.getRequestMethod();
		String[] seg = ex.getRequestURI().getRawPath().substring(Constants.PATH_DSS.length()).split("/");
		Headers h = ex.getResponseHeaders();
		if ("HEAD".equals(method) && (Constants.PATH_STATUS.equals(seg[0]) || Constants.PATH_INFO.equals(seg[0]))) {
			h.add(Constants.PROP_DSS_OP_STATUS, "1");
			if (Constants.PATH_STATUS.equals(seg[0])) {
				h.add(Constants.PROP_DSS_OP, "Status response");
				h.add(Constants.PROP_DSS_STATUS, Constants.MSG_DSS_SERVICE_RUNNING);
			} else {
				long count = 0, used = 0;
				for (String name : dir.list()) {
					if (Utility.mightBeSymFileItem(dir, name)) {
						count++;
						used += new File(dir, name).length();
					}
				}
				long available = Utility.getUsableSpace(dir);
				h.add(Constants.PROP_DSS_OP, "Info response");
				h.add(Constants.PROP_DSS_VERSION, Constants.DSS_VERSION);
				h.add(Constants.PROP_STORE_FILE_COUNT, Long.toString(count));
				h.add(Constants.PROP_STORE_QUOTA, size(used / 1024.0 + available));
				h.add(Constants.PROP_STORE_USED, size(used / 1024.0));
				h.add(Constants.PROP_STORE_AVAILABLE, size(available));
			}
			ex.sendResponseHeaders(204, -1);
			return;
		}
		if (!SYMBOLFILES.equals(seg[0])) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		// /symbolfiles/<os>/apps/<app>/versions/<v>/builds/<uuid>/time/<t>: the os, then name/value pairs
		String os = seg.length > 1 ? Constants.Os.valueOf(seg[1].toUpperCase(Locale.ROOT)).name() : null;
		Map<String, String> p = new HashMap<>();
		for (int i = 2; i + 1 < seg.length; i += 2) {
			p.put(seg[i], seg[i + 1]);
		}
		String query = ex.getRequestURI().getRawQuery(), olderThan = null;
		for (String kv : query == null ? new String[0] : query.split("&")) {
			if (kv.startsWith(Constants.QUERY_VERSION_OLDER_THAN + "=")) {
				olderThan = kv.substring(kv.indexOf('=') + 1);
			}
		}
		String app = p.get("apps"), version = p.get("versions");
		if ("PUT".equals(method)) {
			if (os == null || app == null || version == null) {
				throw new IllegalArgumentException(Constants.MSG_BAD_APP_NAME_OR_VERSION);
			}
			String uuid = p.get("builds"), time = p.get("time");
			String name = app + SEP + os + SEP + version + (uuid == null && time == null ? "" : SEP + (uuid == null ? "" : uuid) + SEP + (time == null ? "" : time));
			File file = new File(dir, name);
			int bytes = Constants.CONTENT_TYPE_ZIP.equals(ex.getRequestHeaders().getFirst("Content-Type"))
					? Utility.copyZipInStreamToFile(ex.getRequestBody(), file) : Utility.copyInStreamToFile(ex.getRequestBody(), file);
			send(ex, Constants.PROP_ROOT_UPLOAD_RESP, "Success upload request", "\"" + Constants.PROP_UPLOAD_BYTES + "\": " + bytes);
			return;
		}
		boolean delete = "DELETE".equals(method);
		if (!delete && !"GET".equals(method)) {
			ex.sendResponseHeaders(405, -1);
			return;
		}
		StringBuilder items = new StringBuilder();
		int deleted = 0;
		for (String name : dir.list()) {
			String[] f = name.split(SEP, -1);
			if (!Utility.mightBeSymFileItem(dir, name) || f.length < 3 || (os != null && !os.equals(f[1])) || (app != null && !app.equals(f[0]))
					|| (version != null && !version.equals(f[2])) || (olderThan != null && compareVersions(f[2], olderThan) >= 0)) {
				continue;
			}
			File file = new File(dir, name);
			if (delete) {
				deleted += Utility.queueFileToDelete(file) ? 1 : 0;
			} else {
				items.append(items.length() == 0 ? "" : ", ").append(String.format("{\"appName\": \"%s\", \"appVersion\": \"%s\", \"os\": \"%s\", "
						+ "\"fileLength\": %d, \"fileModTime\": %d", f[0], f[2], f[1].toLowerCase(Locale.ROOT), file.length(), file.lastModified()));
				items.append(f.length > 4 ? String.format(", \"uuid\": \"%s\", \"buildTime\": \"%s\"}", f[3], f[4]) : "}");
			}
		}
		if (delete) {
			send(ex, Constants.PROP_ROOT_DELETE_RESP, "Success delete request", "\"" + Constants.PROP_DELETE_FILES + "\": " + deleted);
		} else {
			send(ex, Constants.PROP_ROOT_LIST_RESP, "Success list request", "\"SymbolFileItems\": [" + items + "]");
		}
	}

	private static void send(HttpExchange ex, String root, String op, String fields) throws IOException {
		byte[] body = String.format("{\"%s\": {\"%s\": \"%s\", \"%s\": \"1\", %s}}", root, Constants.PROP_DSS_OP, op,
				Constants.PROP_DSS_OP_STATUS, fields).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Compares dotted versions part by part, numerically where both parts are numbers. */
	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String s = i < x.length ? x[i] : "0", t = i < y.length ? y[i] : "0";
			int c = s.matches("\\d+") && t.matches("\\d+") ? new BigInteger(s).compareTo(new BigInteger(t)) : s.compareTo(t);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static String size(double kb) {
		return kb < 1024 ? String.format(Locale.ROOT, "%.3f KiB", kb)
				: kb < 1048576 ? String.format(Locale.ROOT, "%.3f MiB", kb / 1024) : String.format(Locale.ROOT, "%.3f GiB", kb / 1048576);
	}
}
