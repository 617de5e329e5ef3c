/*
 * Runs the program's server jobs against a ServerStandIn started in this JVM: the plug-in list and
 * download, the inspection log upload and its upload-state query, the customer and agenda
 * look-ups, and the app update check. Class setup writes the server's JSON data, starts the server
 * on a free port, points user.dir at a temp folder and writes workspace/riip.properties with that
 * port, so the URLs read through PropertiesUtil reach it. The static block maps the update host to
 * loopback through jdk.net.hosts.file before any name lookup. Tests share the static work, data
 * and server fields. The stopped-server test restarts the server on the same port so tests after
 * it still connect.
 */
package com.prirarix.riip.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeNoException;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.prirarix.riip.main.app.dto.LogUploadStateDto;
import com.prirarix.riip.main.app.dto.RpcResult;
import com.prirarix.riip.main.app.service.update.PluginUpdateJob;
import com.prirarix.riip.main.app.ui.handlers.help.AppUpdateHandler;
import com.prirarix.riip.main.app.utils.PropertiesUtil;
import com.prirarix.riip.plugin.tool.service.PluginDownloader;
import com.prirarix.riip.plugin.tool.utils.MultipartRequest;
import com.prirarix.riip.stubs.server.ServerStandIn;

/**
 * The jobs that talk to the vendor's servers, run through the program's own classes against the server
 * stand-in of stubs/server, started in this JVM on a free port that a workspace/riip.properties names.
 */
public class ServerJobsTest {

	/**
	 * Temp root that becomes user.dir; it holds workspace/ and server-data/ and is deleted after
	 * the class.
	 */
	private static Path work;
	/**
	 * Folder the server answers from: customers.json, agenda.json and plugins/, plus updater/ and
	 * tls/ for the https check.
	 */
	private static Path data;
	/**
	 * Shared HTTP server; withTheStandInStoppedTheJobsFail replaces it with a new instance on the
	 * same port.
	 */
	private static ServerStandIn server;

	static {
		// update-server.example (written into AppUpdateHandler) on this machine, as the README's hosts line does:
		// the machine's hosts file and that line, for this JVM (read when name lookup starts)
		if (System.getProperty("jdk.net.hosts.file") == null) {
			// The system hosts content is copied first because, once the JDK uses this file,
			// localhost and the other names resolve only from it.
			try {
				Path hosts = Files.createTempFile("riip-hosts", "");
				Path etcHosts = Paths.get("/etc/hosts");
				// Without /etc/hosts, for example on Windows, the file holds only the added line.
				String lines = Files.exists(etcHosts) ? new String(Files.readAllBytes(etcHosts), StandardCharsets.UTF_8) : "";
				// The leading newline keeps the added entry on its own line when the copied file
				// does not end with one.
				Files.write(hosts, (lines + "\n127.0.0.1 localhost update-server.example\n").getBytes(StandardCharsets.UTF_8));
				hosts.toFile().deleteOnExit();
				System.setProperty("jdk.net.hosts.file", hosts.toString());
			} catch (Exception exp) {
				// A failing class initialiser makes every test of the class error, rather than run
				// with the update host unresolved.
				throw new IllegalStateException(exp);
			}
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		work = Files.createTempDirectory("riip-server-jobs");
		data = Files.createDirectories(work.resolve("server-data"));
		// plugins/ starts empty; pluginUpdate puts the package files there, and the server builds
		// its download list from them.
		Files.createDirectories(data.resolve("plugins"));
		// Three customers, two of them sharing the prefix customerArchivesAndAgenda searches for,
		// so the name filter has one to drop.
		Files.write(data.resolve("customers.json"), ("[{\"customerCode\":\"KH-1\",\"customerName\":\"东海市第一人民医院\"},"
				+ "{\"customerCode\":\"KH-2\",\"customerName\":\"东海市第二中学\"},"
				+ "{\"customerCode\":\"KH-3\",\"customerName\":\"南湖科技有限公司\"}]").getBytes(StandardCharsets.UTF_8));
		// Only one item has both the user and caseType 3 that the agenda query asks for; the same
		// user's type-1 item and another user's type-3 item must be excluded.
		Files.write(data.resolve("agenda.json"), ("[{\"userId\":\"zhangsan\",\"caseType\":3,\"agendaName\":\"工程-割接\",\"customerName\":\"南湖科技有限公司\"},"
				+ "{\"userId\":\"zhangsan\",\"caseType\":1,\"agendaName\":\"CASE-丢包\",\"customerName\":\"东海市第二中学\"},"
				+ "{\"userId\":\"lisi\",\"caseType\":3,\"agendaName\":\"工程-扩容\",\"customerName\":\"东海市第一人民医院\"}]")
				.getBytes(StandardCharsets.UTF_8));
		// Port 0 asks for a free port, which server.port() reads back.
		server = ServerStandIn.start(data, 0);

		// the program reads its settings and its workspace from user.dir
		System.setProperty("user.dir", work.toString());
		// Written before any test touches PropertiesUtil, so the URLs it gives carry this run's
		// port.
		Path workspace = Files.createDirectories(work.resolve("workspace"));
		String base = "http://localhost:" + server.port();
		// download.baseurl is the root for the plug-in, log-state and CSOS paths;
		// local.cloud.upload.url is the full upload endpoint.
		Files.write(workspace.resolve("riip.properties"), ("download.baseurl=" + base + "\n"
				+ "local.cloud.upload.url=" + base + "/log/upload\n").getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
		// deleteQuietly ignores failures, so a locked file cannot fail the class after its tests
		// have run.
		FileUtils.deleteQuietly(work.toFile());
	}

	/** Plug-in update: the list names only the newer plug-in; it is downloaded (MD5 checked) and installed. */
	@Test
	public void pluginUpdate() throws Exception {
		// Local set: sample at v1 and other at v3. The server holds sample v1 and v2 and other v3,
		// so sample_v2 is the only newer package.
		File plugins = work.resolve("workspace/plugins").toFile();
		plug(new File(plugins, "sample_v1.plug"), "v1");
		plug(new File(plugins, "other_v3.plug"), "other v3");
		plug(data.resolve("plugins/sample_v1.plug").toFile(), "v1");
		plug(data.resolve("plugins/sample_v2.plug").toFile(), "v2");
		plug(data.resolve("plugins/other_v3.plug").toFile(), "other v3");

		// The expected list is sample_v2.plug alone, because the local v1 and v3 files match files
		// on the server.
		List<String> downloadList = PluginDownloader.getDownloadList(PropertiesUtil.DOWNLOAD_BASE_URL + "/plugin/getDownloadList");
		assertEquals(Collections.singletonList("sample_v2.plug"), downloadList);

		// downloadAndInstall is private; reflection calls it directly, without scheduling the job.
		Method downloadAndInstall = PluginUpdateJob.class.getDeclaredMethod("downloadAndInstall", List.class);
		downloadAndInstall.setAccessible(true);
		// Any failure inside comes back wrapped in InvocationTargetException and fails the test.
		downloadAndInstall.invoke(new PluginUpdateJob(), downloadList);

		// installed from workspace/temp, where the download was saved, and removed from there
		File temp = work.resolve("workspace/temp").toFile();
		assertTrue("downloaded into workspace/temp", temp.isDirectory());
		assertFalse(new File(temp, "sample_v2.plug").exists());
		// Byte equality shows that the installed file is the server's v2 archive.
		assertArrayEquals(Files.readAllBytes(data.resolve("plugins/sample_v2.plug")),
				Files.readAllBytes(new File(plugins, "sample_v2.plug").toPath()));
	}

	/** Inspection log upload, then the upload state of the task history (findLogUploadState). */
	@Test
	public void logUploadAndState() throws Exception {
		// The same instant goes with the upload and with the state queries, which match on serial
		// number and task date.
		Date created = new Date();
		File zip = work.resolve("log.txt.zip").toFile();
		FileUtils.writeByteArrayToFile(zip, "巡检日志".getBytes(StandardCharsets.UTF_8));

		// 200 is the success code; result.toString() becomes the failure message.
		RpcResult result = new Gson().fromJson(uploadLog("G1LQ10T000001", created, 85, zip), RpcResult.class);
		assertEquals(result.toString(), 200, result.getCode());

		LogUploadStateDto uploaded = logUploadState("G1LQ10T000001", created);
		assertTrue(uploaded.getLogUploadState());
		assertEquals(85, uploaded.getLogLatestScore());
		// A different serial must report not uploaded.
		assertFalse(logUploadState("G1LQ10T000002", created).getLogUploadState());
		// So must the same serial with a task date 3600_000 ms (one hour) earlier.
		assertFalse(logUploadState("G1LQ10T000001", new Date(created.getTime() - 3600_000)).getLogUploadState());
	}

	/** The CSOS look-ups behind the sign-in: customer archives by name, agenda items by user and type. */
	@Test
	public void customerArchivesAndAgenda() throws Exception {
		// The constructor takes the URL and charset; withTheStandInStoppedTheJobsFail expects it
		// to throw ConnectException when nothing listens.
		MultipartRequest findCustomer = new MultipartRequest(PropertiesUtil.DOWNLOAD_BASE_URL + "/csos/findCustomer", "utf-8");
		// A partial name: both customers starting with it are expected, in file order, and the
		// third customer is not.
		findCustomer.addFormField("customerName", "东海");
		assertEquals(Arrays.asList("东海市第一人民医院", "东海市第二中学"), names(findCustomer.finish(), "customerName"));

		MultipartRequest findAgenda = new MultipartRequest(PropertiesUtil.DOWNLOAD_BASE_URL + "/csos/findAgenda", "utf-8");
		findAgenda.addFormField("userId", "zhangsan");
		findAgenda.addFormField("caseType", "3");
		assertEquals(Collections.singletonList("工程-割接"), names(findAgenda.finish(), "agendaName"));
	}

	/** Uploads an inspection log as LogService does: the file, and the task's serial number, date and score. */
	static String uploadLog(String serialNumber, Date taskCreatedDate, int score, File logFile) throws Exception {
		// LinkedHashMap keeps the field order of the JSON that is sent.
		Map<String, Object> taskResult = new LinkedHashMap<>();
		taskResult.put("serialNumber", serialNumber);
		// Gson serialises the Date in its default format.
		taskResult.put("taskCreatedDate", taskCreatedDate);
		Map<String, Object> logUploadData = new LinkedHashMap<>();
		logUploadData.put("taskResult", taskResult);
		// The score sits under ruleResultSummary, one level below the top-level map.
		logUploadData.put("ruleResultSummary", Collections.singletonMap("score", score));
		MultipartRequest upload = new MultipartRequest(PropertiesUtil.LOCAL_CLOUD_UPLOAD_URL, "utf-8");
		upload.addFilePart("logFile", logFile);
		upload.addFormField("logUploadData", new Gson().toJson(logUploadData));
		// finish() sends the request and returns the response body as text.
		return upload.finish();
	}

	/** As TaskHistoryPart asks. */
	private static LogUploadStateDto logUploadState(String serialNumber, Date taskCreatedDate) throws Exception {
		MultipartRequest multipart = new MultipartRequest(PropertiesUtil.DOWNLOAD_BASE_URL + "/log/findLogUploadState", "utf-8");
		multipart.addFormField("serialNumber", serialNumber);
		// The field is named taskCreateDate, and the date is sent to the second.
		multipart.addFormField("taskCreateDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(taskCreatedDate));
		return new Gson().fromJson(multipart.finish(), LogUploadStateDto.class);
	}

	/** As CustomerArchivesDialog and AgendaDialog read the answer: data.toString() as lenient JSON. */
	private static List<String> names(String response, String member) {
		RpcResult result = new Gson().fromJson(response, RpcResult.class);
		assertEquals(result.toString(), 200, result.getCode());
		// data.toString() need not be strict JSON, so the reader is made lenient to accept
		// unquoted names and values.
		JsonReader jsonReader = new JsonReader(new java.io.StringReader(result.getData().toString()));
		jsonReader.setLenient(true);
		List<Map<String, Object>> items = new Gson().fromJson(jsonReader, new TypeToken<List<Map<String, Object>>>() {
		}.getType());
		// An item without the member yields null in the list.
		return items.stream().map(item -> (String) item.get(member)).collect(Collectors.toList());
	}

	/**
	 * Writes a minimal zip holding only plugin-info.xml; the content text makes each version
	 * differ byte by byte.
	 */
	private static void plug(File file, String content) throws Exception {
		// Creates workspace/plugins, or the server's plugins folder, on first use.
		file.getParentFile().mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
			zip.putNextEntry(new ZipEntry("plugin-info.xml"));
			zip.write(("<!-- " + content + " -->").getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * App update check (AppUpdateHandler) against the https stand-in of update-server.example:9998: "no" is shown
	 * as 已经是最新版; "yes" shows nothing (the response is printed, the updater is left to show it); with the
	 * stand-in stopped the request fails, its stack trace is printed and nothing is shown.
	 */
	@Test
	public void appUpdateCheck() throws Exception {
		// Skips rather than fails when no X display is available.
		assumeTrue("needs a display: run under xvfb-run", System.getenv("DISPLAY") != null);
		boolean onThisMachine;
		try {
			// Passes only if the hosts file from the static block, or one set outside the test,
			// maps the update host to loopback.
			onThisMachine = InetAddress.getByName("update-server.example").isLoopbackAddress();
		} catch (java.net.UnknownHostException exp) {
			onThisMachine = false;
		}
		assumeTrue("update-server.example on this machine (stubs/server/README.md, hosts)", onThisMachine);
		// The shipped updater config is taken from riip.workspace.dir, which defaults to
		// ../workspace.
		Path shipped = Paths.get(System.getProperty("riip.workspace.dir", "../workspace"), "updater/gup.xml");
		FileUtils.copyFile(shipped.toFile(), work.resolve("workspace/updater/gup.xml").toFile());
		// updater/version.txt is rewritten at each step to make the server answer no or yes.
		Files.createDirectories(data.resolve("updater"));
		ServerStandIn https;
		try {
			// The port is fixed because AppUpdateHandler holds the host and port; a taken port
			// skips the test.
			https = ServerStandIn.startTls(data, 9998);
		} catch (BindException exp) {
			assumeNoException("port 9998 is taken", exp);
			return;
		}
		// Kept so that the finally block can restore it.
		String trustStore = System.getProperty("javax.net.ssl.trustStore");
		// the stand-in's authority, as the README puts it into the trust store (server.p12 holds it)
		System.setProperty("javax.net.ssl.trustStore", data.resolve("tls/server.p12").toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "riipstandin");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		// Display.getDefault binds the display to this thread; check() then spins its event loop.
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			Files.write(data.resolve("updater/version.txt"), "1.0.0".getBytes(StandardCharsets.UTF_8));
			// At 1.0.0 the answer is no, with exactly one information dialog, which the closer in
			// check() records.
			Check no = check(display, shell, "responseStr=");
			assertTrue(no.out, no.out.contains("<NeedToBeUpdated>no</NeedToBeUpdated>"));
			assertEquals(Collections.singletonList("提示: 已经是最新版，不需要更新。"), no.dialogs);

			// At 1.0.1 the answer is yes with the new version, and no dialog.
			Files.write(data.resolve("updater/version.txt"), "1.0.1".getBytes(StandardCharsets.UTF_8));
			Check yes = check(display, shell, "responseStr=");
			assertTrue(yes.out, yes.out.contains("<NeedToBeUpdated>yes</NeedToBeUpdated>") && yes.out.contains("<Version>1.0.1</Version>"));
			assertEquals(Collections.emptyList(), yes.dialogs);

			// Closed mid-test and set to null so the finally block does not close it twice.
			https.close();
			https = null;
			// Without a server, the printed stack trace names HttpHostConnectException, the mark
			// that check() waits for.
			Check stopped = check(display, shell, "HttpHostConnectException");
			assertFalse(stopped.out, stopped.out.contains("responseStr="));
			assertEquals(Collections.emptyList(), stopped.dialogs);
		} finally {
			shell.dispose();
			if (https != null) {
				https.close();
			}
			// The trust-store properties are restored in every case, so later tests in this JVM
			// see the original settings.
			System.clearProperty("javax.net.ssl.trustStorePassword");
			System.clearProperty("javax.net.ssl.trustStoreType");
			if (trustStore == null) {
				System.clearProperty("javax.net.ssl.trustStore");
			} else {
				System.setProperty("javax.net.ssl.trustStore", trustStore);
			}
		}
	}

	/** What a run of the update check printed and the dialogs it showed ("title: message"). */
	private static class Check {
		/**
		 * Everything System.out and System.err received during one run.
		 */
		String out;
		/**
		 * Dialogs in the order the closer closed them.
		 */
		List<String> dialogs = new ArrayList<>();
	}

	/** runs the handler as the menu does, until its output has the mark (and a moment after), closing dialogs */
	private static Check check(Display display, Shell shell, String mark) throws Exception {
		Check check = new Check();
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		PrintStream out = System.out;
		PrintStream err = System.err;
		// Autoflush and UTF-8 let captured.toString see printed text as soon as it is written and
		// decode the Chinese output.
		PrintStream both = new PrintStream(captured, true, "UTF-8");
		// Both streams feed one buffer, since the mark may be printed to either.
		System.setOut(both);
		System.setErr(both);
		try {
			// An empty context is enough here; make() creates the handler and runs its injection.
			AppUpdateHandler handler = ContextInjectionFactory.make(AppUpdateHandler.class, EclipseContextFactory.create());
			// Every 100 ms it records and closes each visible shell other than the test's own, so
			// modal dialogs from the handler cannot block. It re-arms itself through timerExec.
			Runnable closer = new Runnable() {
				@Override
				public void run() {
					for (Shell s : display.getShells()) {
						if (s != shell && !s.isDisposed() && s.isVisible()) {
							List<String> labels = new ArrayList<>();
							labels(s, labels);
							// Recorded as "title: label texts", the form the test asserts.
							check.dialogs.add(s.getText() + ": " + String.join("", labels));
							s.close();
						}
					}
					display.timerExec(100, this);
				}
			};
			display.timerExec(100, closer);
			// The output may arrive after execute returns, so the loops below wait for it.
			handler.execute(shell);
			// Waits up to 20 s for the mark. readAndDispatch keeps timers and dialogs running, and
			// a 20 ms sleep while idle avoids busy waiting.
			long end = System.currentTimeMillis() + 20_000;
			while (!captured.toString("UTF-8").contains(mark) && System.currentTimeMillis() < end) {
				if (!display.readAndDispatch()) {
					Thread.sleep(20);
				}
			}
			// One more second of dispatching lets a dialog that follows the mark open and get
			// recorded.
			end = System.currentTimeMillis() + 1000;
			while (System.currentTimeMillis() < end) {
				if (!display.readAndDispatch()) {
					Thread.sleep(20);
				}
			}
			// A delay of -1 cancels the pending closer, so it cannot run during the next check.
			display.timerExec(-1, closer);
		} finally {
			// Restored in finally, even if the handler throws.
			System.setOut(out);
			System.setErr(err);
		}
		check.out = captured.toString("UTF-8");
		// A run that never printed the mark fails, with the whole output as the message.
		assertTrue(check.out, check.out.contains(mark));
		return check;
	}

	/**
	 * Collects non-empty label texts depth first; Shell is a Composite, so a dialog's nested
	 * labels come out in child order.
	 */
	private static void labels(Control control, List<String> texts) {
		if (control instanceof Label && !((Label) control).getText().isEmpty()) {
			texts.add(((Label) control).getText());
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				labels(child, texts);
			}
		}
	}

	/** With the stand-in stopped: the plug-in list fails as PluginDownloader reports it, the uploads and look-ups cannot connect. */
	@Test
	public void withTheStandInStoppedTheJobsFail() throws Exception {
		// The plugins folder exists, so only the missing server can make the list call fail.
		Files.createDirectories(work.resolve("workspace/plugins"));
		// Kept so the restarted server serves the URLs that riip.properties already names.
		int port = server.port();
		server.close();
		try {
			try {
				PluginDownloader.getDownloadList(PropertiesUtil.DOWNLOAD_BASE_URL + "/plugin/getDownloadList");
				fail("download list without the server");
			} catch (Exception exp) {
				// PluginDownloader is expected to replace the connection error with its own
				// message.
				assertEquals("获取下载列表失败", exp.getMessage());
			}
			for (String url : new String[] { PropertiesUtil.LOCAL_CLOUD_UPLOAD_URL,
					PropertiesUtil.DOWNLOAD_BASE_URL + "/log/findLogUploadState",
					PropertiesUtil.DOWNLOAD_BASE_URL + "/csos/findCustomer",
					PropertiesUtil.DOWNLOAD_BASE_URL + "/csos/findAgenda" }) {
				try {
					// The request is expected to connect in its constructor, so ConnectException
					// comes before any field is added.
					new MultipartRequest(url, "utf-8");
					fail(url + " without the server");
				} catch (ConnectException exp) {
					// as LogService, TaskHistoryPart, CustomerArchivesDialog and AgendaDialog get it
				}
			}
		} finally {
			// Restarted in finally, so tests that run after this one still find a server whatever
			// the assertions did.
			server = ServerStandIn.start(data, port);
		}
	}
}
