/*
 * A stand-in for the vendor's servers, written for RIIP (the real ones can't be had here).
 * It answers, on this machine, every address RIIP's code calls, in the shapes the code reads:
 * plug-in updates, inspection log upload and its state, the CSOS customer archives and agenda,
 * information collect, medical data and firmware upgrade report uploads, firmware files with
 * ranged reads, the app update check, the toolkit download and the sign-in page. What it serves
 * comes from its data folder; what it is sent is stored there, and the state queries are answered
 * from what was stored. Start: java -jar stubs/server/target/server-standin.jar stubs/server/data
 */
package com.prirarix.riip.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One listening port of the stand-in. {@link #start(Path, int)} opens plain http (RIIP's
 * {@code download.baseurl}), {@link #startTls(Path, int)} https (the addresses written into the code).
 */
public final class ServerStandIn implements AutoCloseable {

	private static final Gson GSON = new Gson();
	private static final Pattern PLUGIN_FILE = Pattern.compile("(.+)_v(\\d+)\\.plug");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
	private static final AtomicInteger UPLOAD_COUNTER = new AtomicInteger();

	private final Path dataDir;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Opens plain http on localhost.
	 *
	 * @param dataDir the data folder (plugins/, firmware/, toolkit/, updater/, customers.json, agenda.json,
	 *                users.json; uploads/ is written)
	 * @param port    the port, 0 for any free one
	 */
	public static ServerStandIn start(Path dataDir, int port) throws IOException {
		return new ServerStandIn(dataDir, HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
	}

	/** Opens https on localhost with the stand-in's certificate (made in {@code <data>/tls/} at first use). */
	public static ServerStandIn startTls(Path dataDir, int port) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(Tls.context(dataDir)));
		return new ServerStandIn(dataDir, server);
	}

	private ServerStandIn(Path dataDir, HttpServer server) throws IOException {
		this.dataDir = dataDir.toAbsolutePath().normalize();
		for (String dir : new String[] { "plugins", "firmware", "toolkit", "uploads" }) {
			Files.createDirectories(this.dataDir.resolve(dir));
		}
		this.server = server;
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/** The port it listens on. */
	public int port() {
		return server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * {@code java -jar server-standin.jar [dataDir [httpPort [httpsPort ...]]]}: by default data, http 8181
	 * (download.baseurl, portal.example:8181), https 9998 (update-server.example) and 443
	 * (auth.corp.example, cloud.vendor.example).
	 */
	public static void main(String[] args) throws Exception {
		Path data = Paths.get(args.length > 0 ? args[0] : "data");
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8181;
		List<Integer> httpsPorts = new ArrayList<>();
		for (int i = 2; i < args.length; i++) {
			httpsPorts.add(Integer.parseInt(args[i]));
		}
		if (args.length <= 2) {
			httpsPorts.add(9998);
			httpsPorts.add(443);
		}
		start(data, httpPort);
		System.out.println("RIIP server stand-in: http://localhost:" + httpPort + " (data " + data.toAbsolutePath() + ")");
		for (int port : httpsPorts) {
			try {
				startTls(data, port);
				System.out.println("RIIP server stand-in: https://localhost:" + port);
			} catch (IOException exp) {
				System.err.println("https port " + port + " not opened (" + exp
						+ "); ports below 1024 need root or net.ipv4.ip_unprivileged_port_start");
			}
		}
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/plugin/getDownloadList") && method.equals("POST")) {
				pluginDownloadList(exchange);
			} else if (path.startsWith("/plugin/download/") && method.equals("GET")) {
				sendFile(exchange, dataDir.resolve("plugins"), path.substring("/plugin/download/".length()), false);
			} else if (path.startsWith("/firmware/download/") && (method.equals("GET") || method.equals("HEAD"))) {
				sendFile(exchange, dataDir.resolve("firmware"), path.substring("/firmware/download/".length()), true);
			} else if (path.equals("/firmware/upgradeReport") && method.equals("POST")) {
				fileUpload(exchange, "upgradeReport", "upgradeReport");
			} else if (path.equals("/log/upload") && method.equals("POST")) {
				logUpload(exchange);
			} else if (path.equals("/log/findLogUploadState") && method.equals("POST")) {
				logUploadState(exchange);
			} else if (path.equals("/log/tt") && method.equals("GET")) {
				sendHtml(exchange, 200, page("已登录", "<p>已登录统一身份认证，请回到 RIIP。</p>"));
			} else if (path.equals("/csos/findCustomer") && method.equals("POST")) {
				findCustomer(exchange);
			} else if (path.equals("/csos/findAgenda") && method.equals("POST")) {
				findAgenda(exchange);
			} else if (path.equals("/csos/upload") && method.equals("POST")) {
				csosUpload(exchange);
			} else if (path.equals("/infoCollect/upload") && method.equals("POST")) {
				fileUpload(exchange, "infoCollect", "infoCollectFile");
			} else if (path.equals("/medical/upload") && method.equals("POST")) {
				medicalUpload(exchange);
			} else if (path.equals("/medical/findDataUploadState") && method.equals("POST")) {
				medicalUploadState(exchange);
			} else if (path.equals("/updater/RIIP_Thunder/crossUpdate.xml") && method.equals("GET")) {
				appUpdate(exchange);
			} else if (path.equals("/login") && method.equals("GET")) {
				Map<String, String> query = formValues(exchange.getRequestURI().getRawQuery());
				sendHtml(exchange, 200, loginForm(query.get("url"), query.get("sysid"), "", null));
			} else if (path.equals("/login") && method.equals("POST")) {
				login(exchange);
			} else if (path.equals("/cx/tools/noctool") && method.equals("GET")) {
				toolkitRedirect(exchange);
			} else if (path.startsWith("/cx/tools/") && method.equals("GET")) {
				sendFile(exchange, dataDir.resolve("toolkit"), path.substring("/cx/tools/".length()), false);
			} else {
				sendText(exchange, 404, "text/plain; charset=UTF-8", "没有这个地址：" + method + " " + path);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
			try {
				sendText(exchange, 500, "text/plain; charset=UTF-8", "服务器错误：" + exp);
			} catch (Exception ignored) {
				// the response had already begun
			}
		} finally {
			System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + method + " "
					+ exchange.getRequestURI() + " -> " + exchange.getResponseCode());
			exchange.close();
		}
	}

	// ---------------------------------------------------------------- plug-ins and files

	/** The client posts its newest plug-in of each id (PluginDto: id, version); answered: the files it lacks or has older. */
	private void pluginDownloadList(HttpExchange exchange) throws IOException {
		JsonElement request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Map<String, Integer> clientVersions = new LinkedHashMap<>();
		if (request.isJsonArray()) {
			for (JsonElement element : request.getAsJsonArray()) {
				JsonObject plugin = element.getAsJsonObject();
				clientVersions.put(plugin.get("id").getAsString(), plugin.get("version").getAsInt());
			}
		}
		Map<String, Integer> serverVersions = new TreeMap<>();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dataDir.resolve("plugins"), "*.plug")) {
			for (Path file : files) {
				Matcher m = PLUGIN_FILE.matcher(file.getFileName().toString());
				if (m.matches()) {
					serverVersions.merge(m.group(1), Integer.parseInt(m.group(2)), Math::max);
				}
			}
		}
		List<String> downloadList = new ArrayList<>();
		serverVersions.forEach((id, version) -> {
			Integer clientVersion = clientVersions.get(id);
			if (clientVersion == null || clientVersion < version) {
				downloadList.add(id + "_v" + version + ".plug");
			}
		});
		sendJson(exchange, GSON.toJson(downloadList));
	}

	/** A file of the data folder with its MD5 (lowercase hex, as RIIP compares it); ranged reads when asked. */
	private void sendFile(HttpExchange exchange, Path dir, String name, boolean ranges) throws Exception {
		Path file = dir.resolve(name).normalize();
		if (name.isEmpty() || !file.startsWith(dir) || !Files.isRegularFile(file)) {
			sendText(exchange, 404, "text/plain; charset=UTF-8", "文件不存在：" + name);
			return;
		}
		long size = Files.size(file);
		Headers headers = exchange.getResponseHeaders();
		headers.set("Content-Type", "application/octet-stream");
		headers.set("Content-MD5", md5Hex(file));
		if (ranges) {
			headers.set("Accept-Ranges", "bytes");
		}
		if (exchange.getRequestMethod().equals("HEAD")) {
			headers.set("Content-Length", String.valueOf(size));
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		long start = 0;
		long end = size - 1;
		int status = 200;
		String range = ranges ? exchange.getRequestHeaders().getFirst("Range") : null;
		if (range != null) {
			Matcher m = RANGE.matcher(range.trim());
			if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
				if (m.group(1).isEmpty()) {
					start = Math.max(0, size - Long.parseLong(m.group(2)));
				} else {
					start = Long.parseLong(m.group(1));
					if (!m.group(2).isEmpty()) {
						end = Math.min(end, Long.parseLong(m.group(2)));
					}
				}
			}
			if (!m.matches() || start > end) {
				headers.set("Content-Range", "bytes */" + size);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			status = 206;
			headers.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
		}
		long length = end - start + 1;
		exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
		try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = exchange.getResponseBody()) {
			in.seek(start);
			byte[] buffer = new byte[64 * 1024];
			long left = length;
			while (left > 0) {
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (n < 0) {
					break;
				}
				out.write(buffer, 0, n);
				left -= n;
			}
		}
	}

	/** The toolkit link answers with a redirect to the archive, as the vendor's cloud link does. */
	private void toolkitRedirect(HttpExchange exchange) throws IOException {
		String archive = "noctoolkit.7z";
		if (!Files.isRegularFile(dataDir.resolve("toolkit").resolve(archive))) {
			sendText(exchange, 404, "text/plain; charset=UTF-8", "工具包不存在：toolkit/" + archive);
			return;
		}
		String scheme = exchange instanceof HttpsExchange ? "https" : "http";
		String host = exchange.getRequestHeaders().getFirst("Host");
		exchange.getResponseHeaders().set("Location", scheme + "://" + host + "/cx/tools/" + archive);
		exchange.sendResponseHeaders(302, -1);
	}

	// ---------------------------------------------------------------- uploads

	/** Inspection log: logFile (zip) and logUploadData (JSON of LogUploadData). */
	private void logUpload(HttpExchange exchange) throws IOException {
		Multipart multipart = multipart(exchange);
		if (multipart.files.get("logFile") == null) {
			sendRpc(exchange, 400, "没有收到日志文件", null);
			return;
		}
		JsonObject taskResult = taskResult(multipart.fields.get("logUploadData"));
		if (taskResult == null) {
			sendRpc(exchange, 400, "日志数据无法读取", null);
			return;
		}
		if (string(taskResult, "serialNumber").isBlank()) {
			sendRpc(exchange, 400, "日志没有序列号，无法上传", null);
			return;
		}
		String uploadDate = store("log", multipart.fields, multipart.files);
		sendRpc(exchange, 200, "上传成功", uploadDate);
	}

	/** serialNumber and taskCreateDate (yyyy-MM-dd HH:mm:ss): the latest stored log of that task. */
	private void logUploadState(HttpExchange exchange) throws IOException {
		Multipart multipart = multipart(exchange);
		String serialNumber = multipart.fields.getOrDefault("serialNumber", "");
		String taskCreateDate = multipart.fields.getOrDefault("taskCreateDate", "");
		JsonObject state = new JsonObject();
		state.addProperty("logUploadState", false);
		for (JsonObject upload : uploads("log")) {
			JsonObject data = parseObject(upload.getAsJsonObject("fields").get("logUploadData").getAsString());
			JsonObject taskResult = data.getAsJsonObject("taskResult");
			if (serialNumber.equals(string(taskResult, "serialNumber"))
					&& taskCreateDate.equals(date(taskResult.get("taskCreatedDate"), "yyyy-MM-dd HH:mm:ss"))) {
				JsonObject summary = data.getAsJsonObject("ruleResultSummary");
				state.addProperty("logUploadState", true);
				state.addProperty("logLatestScore", summary != null && summary.has("score") ? summary.get("score").getAsInt() : 0);
				state.addProperty("logUploadDate", upload.get("uploadDate").getAsString());
			}
		}
		sendJson(exchange, state.toString());
	}

	/** Medical inspection: medicalData (zip of the task package) and logUploadData. */
	private void medicalUpload(HttpExchange exchange) throws IOException {
		Multipart multipart = multipart(exchange);
		if (multipart.files.get("medicalData") == null) {
			sendRpc(exchange, 400, "没有收到检测数据", null);
			return;
		}
		if (taskResult(multipart.fields.get("logUploadData")) == null) {
			sendRpc(exchange, 400, "检测数据无法读取", null);
			return;
		}
		String uploadDate = store("medical", multipart.fields, multipart.files);
		sendRpc(exchange, 200, "上传成功", uploadDate);
	}

	/** customerName, taskPackageId, taskCreateDate (yyyyMM): code 100 when such data was uploaded. */
	private void medicalUploadState(HttpExchange exchange) throws IOException {
		Multipart multipart = multipart(exchange);
		String customerName = multipart.fields.getOrDefault("customerName", "");
		String taskPackageId = multipart.fields.getOrDefault("taskPackageId", "");
		String taskCreateDate = multipart.fields.getOrDefault("taskCreateDate", "");
		String uploadDate = null;
		for (JsonObject upload : uploads("medical")) {
			JsonObject taskResult = taskResult(upload.getAsJsonObject("fields").get("logUploadData").getAsString());
			if (customerName.equals(string(taskResult, "customerName"))
					&& taskPackageId.equals(string(taskResult, "taskPackageId"))
					&& taskCreateDate.equals(date(taskResult.get("taskCreatedDate"), "yyyyMM"))) {
				uploadDate = upload.get("uploadDate").getAsString();
			}
		}
		if (uploadDate != null) {
			sendRpc(exchange, 100, "已上传", uploadDate);
		} else {
			sendRpc(exchange, 200, "未上传", null);
		}
	}

	/** An upload of one file (information collect, firmware upgrade report). */
	private void fileUpload(HttpExchange exchange, String kind, String fileField) throws IOException {
		Multipart multipart = multipart(exchange);
		if (multipart.files.get(fileField) == null) {
			sendRpc(exchange, 400, "没有收到文件：" + fileField, null);
			return;
		}
		String uploadDate = store(kind, multipart.fields, multipart.files);
		sendRpc(exchange, 200, "上传成功", uploadDate);
	}

	/** CSOS inspection data: a form post "CSOSData=<json>", answered "ok". */
	private void csosUpload(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!body.startsWith("CSOSData=")) {
			sendText(exchange, 200, "text/plain; charset=UTF-8", "没有收到CSOSData");
			return;
		}
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("CSOSData", body.substring("CSOSData=".length()));
		store("csos", fields, new LinkedHashMap<>());
		sendText(exchange, 200, "text/plain; charset=UTF-8", "ok");
	}

	/** Stores one upload in uploads/<kind>/<n>/: its files and upload.json (date, fields, file names). */
	private String store(String kind, Map<String, String> fields, Map<String, Multipart.FilePart> files) throws IOException {
		Date now = new Date();
		String uploadDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);
		Path dir = dataDir.resolve("uploads").resolve(kind).resolve(
				new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(now) + "-" + UPLOAD_COUNTER.incrementAndGet());
		Files.createDirectories(dir);
		JsonObject fileNames = new JsonObject();
		for (Map.Entry<String, Multipart.FilePart> file : files.entrySet()) {
			String fileName = Paths.get(file.getValue().fileName.replace('\\', '/')).getFileName().toString();
			Files.write(dir.resolve(fileName), file.getValue().content);
			fileNames.addProperty(file.getKey(), fileName);
		}
		JsonObject upload = new JsonObject();
		upload.addProperty("uploadDate", uploadDate);
		upload.add("fields", GSON.toJsonTree(fields));
		upload.add("files", fileNames);
		Files.write(dir.resolve("upload.json"), upload.toString().getBytes(StandardCharsets.UTF_8));
		return uploadDate;
	}

	/** The stored uploads of one kind, oldest first. */
	private List<JsonObject> uploads(String kind) throws IOException {
		List<JsonObject> uploads = new ArrayList<>();
		Path dir = dataDir.resolve("uploads").resolve(kind);
		if (!Files.isDirectory(dir)) {
			return uploads;
		}
		List<Path> dirs = new ArrayList<>();
		try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
			entries.forEach(dirs::add);
		}
		dirs.sort(null);
		for (Path upload : dirs) {
			Path json = upload.resolve("upload.json");
			if (Files.isRegularFile(json)) {
				uploads.add(parseObject(new String(Files.readAllBytes(json), StandardCharsets.UTF_8)));
			}
		}
		return uploads;
	}

	// ---------------------------------------------------------------- CSOS look-ups

	/** customerName: the customer archives whose name contains it. */
	private void findCustomer(HttpExchange exchange) throws IOException {
		String customerName = multipart(exchange).fields.getOrDefault("customerName", "").trim().toLowerCase(Locale.ROOT);
		JsonArray found = new JsonArray();
		for (JsonElement customer : readArray("customers.json")) {
			if (string(customer.getAsJsonObject(), "customerName").toLowerCase(Locale.ROOT).contains(customerName)) {
				found.add(customer);
			}
		}
		// data is the list as a JSON text: the dialogs read it with data.toString()
		sendRpc(exchange, 200, "查询成功", found.toString());
	}

	/** userId and caseType (index of the dialog's type list): that user's agenda items of that type. */
	private void findAgenda(HttpExchange exchange) throws IOException {
		Multipart multipart = multipart(exchange);
		String userId = multipart.fields.getOrDefault("userId", "");
		String caseType = multipart.fields.getOrDefault("caseType", "");
		JsonArray found = new JsonArray();
		for (JsonElement agenda : readArray("agenda.json")) {
			JsonObject item = agenda.getAsJsonObject();
			if (userId.equals(string(item, "userId")) && caseType.equals(string(item, "caseType"))) {
				found.add(item);
			}
		}
		sendRpc(exchange, 200, "查询成功", found.toString());
	}

	// ---------------------------------------------------------------- app update and sign-in

	/** The update check of the updater (GUP): NeedToBeUpdated yes when updater/version.txt is newer than ?version=. */
	private void appUpdate(HttpExchange exchange) throws IOException {
		String version = formValues(exchange.getRequestURI().getRawQuery()).get("version");
		Path latestFile = dataDir.resolve("updater").resolve("version.txt");
		if (!Files.isRegularFile(latestFile)) {
			sendText(exchange, 404, "text/plain; charset=UTF-8", "没有 updater/version.txt");
			return;
		}
		String latest = new String(Files.readAllBytes(latestFile), StandardCharsets.UTF_8).trim();
		boolean needed = version == null || compareVersions(version.trim(), latest) < 0;
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GUP>\n\t<NeedToBeUpdated>" + (needed ? "yes" : "no")
				+ "</NeedToBeUpdated>\n" + (needed ? "\t<Version>" + escape(latest) + "</Version>\n" : "") + "</GUP>\n";
		sendText(exchange, 200, "text/xml; charset=UTF-8", xml);
	}

	private static int compareVersions(String a, String b) {
		String[] as = a.split("\\.");
		String[] bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			String x = i < as.length ? as[i] : "0";
			String y = i < bs.length ? bs[i] : "0";
			int c = x.matches("\\d+") && y.matches("\\d+") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/**
	 * The sign-in form posts name and password; a known user (users.json) is sent on to the address the
	 * signing-in program gave (url), with clientid, clientkey, username and pwd as its query, in that order.
	 */
	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = formValues(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String url = form.getOrDefault("url", "");
		String sysid = form.getOrDefault("sysid", "");
		String username = form.getOrDefault("username", "").trim();
		String password = form.getOrDefault("password", "");
		boolean known = false;
		for (JsonElement user : readArray("users.json")) {
			known |= username.equals(string(user.getAsJsonObject(), "username"))
					&& password.equals(string(user.getAsJsonObject(), "password"));
		}
		if (!known || url.isEmpty()) {
			sendHtml(exchange, 200, loginForm(url, sysid, username, url.isEmpty() ? "缺少回调地址（url）" : "用户名或密码错误"));
			return;
		}
		String location = url + "?clientid=" + URLEncoder.encode(sysid, StandardCharsets.UTF_8)
				+ "&clientkey=" + UUID.randomUUID().toString().replace("-", "")
				+ "&username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
				+ "&pwd=" + md5Hex(password.getBytes(StandardCharsets.UTF_8));
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
	}

	private static String loginForm(String url, String sysid, String username, String error) {
		return page("统一身份认证", "<h2>统一身份认证</h2>\n<p class=\"note\">RIIP 的服务器替身：登录页</p>\n"
				+ (error == null ? "" : "<p class=\"error\">" + escape(error) + "</p>\n")
				+ "<form method=\"post\" action=\"/login\">\n"
				+ "<input type=\"hidden\" name=\"url\" value=\"" + escape(url) + "\">\n"
				+ "<input type=\"hidden\" name=\"sysid\" value=\"" + escape(sysid) + "\">\n"
				+ "<p><label>用户名 <input name=\"username\" value=\"" + escape(username) + "\" autofocus></label></p>\n"
				+ "<p><label>密　码 <input name=\"password\" type=\"password\"></label></p>\n"
				+ "<p><button type=\"submit\">登录</button></p>\n</form>");
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + escape(title) + "</title>\n"
				+ "<style>body{font-family:sans-serif;margin:3em} .error{color:#c00} .note{color:#888}</style></head>\n"
				+ "<body>\n" + body + "\n</body></html>\n";
	}

	// ---------------------------------------------------------------- helpers

	private static Multipart multipart(HttpExchange exchange) throws IOException {
		return Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
	}

	/** The taskResult of a posted logUploadData, or null when there is none. */
	private static JsonObject taskResult(String logUploadData) {
		try {
			return parseObject(logUploadData).getAsJsonObject("taskResult");
		} catch (RuntimeException exp) {
			return null;
		}
	}

	private static JsonObject parseObject(String json) {
		return JsonParser.parseString(json).getAsJsonObject();
	}

	private JsonArray readArray(String name) throws IOException {
		Path file = dataDir.resolve(name);
		if (!Files.isRegularFile(file)) {
			return new JsonArray();
		}
		return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonArray();
	}

	private static String string(JsonObject object, String member) {
		JsonElement value = object == null ? null : object.get(member);
		return value == null || value.isJsonNull() ? "" : value.getAsString();
	}

	/** A date as RIIP's Gson wrote it, in the given pattern ("" when there is none). */
	private static String date(JsonElement value, String pattern) {
		if (value == null || value.isJsonNull()) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(GSON.fromJson(value, Date.class));
	}

	private static Map<String, String> formValues(String encoded) {
		Map<String, String> values = new LinkedHashMap<>();
		if (encoded == null || encoded.isEmpty()) {
			return values;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return values;
	}

	private static String md5Hex(Path file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		try (InputStream in = Files.newInputStream(file)) {
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
		}
		return hex(digest.digest());
	}

	private static String md5Hex(byte[] bytes) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (Exception exp) {
			throw new IllegalStateException(exp);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void sendRpc(HttpExchange exchange, int code, String message, Object data) throws IOException {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("code", code);
		result.put("message", message);
		result.put("data", data);
		sendJson(exchange, new GsonBuilder().serializeNulls().create().toJson(result));
	}

	private static void sendJson(HttpExchange exchange, String json) throws IOException {
		sendText(exchange, 200, "application/json; charset=UTF-8", json);
	}

	private static void sendHtml(HttpExchange exchange, int status, String html) throws IOException {
		sendText(exchange, status, "text/html; charset=UTF-8", html);
	}

	private static void sendText(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
