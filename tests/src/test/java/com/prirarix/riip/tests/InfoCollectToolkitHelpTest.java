/*
 * Drives information collection, the collect upload, the toolkit download and the two help dialogs
 * through the program's own services, against fixtures that live in this test. setUp points
 * user.dir at a fresh temp folder and starts a JDK HttpServer on a free localhost port. It writes
 * that server's base URL into workspace/riip.properties as download.baseurl, then opens the
 * database from TestDatabase into a shared Eclipse context from which each test builds its
 * services by injection. The upload handler appends every request body to uploads, and archive
 * must be filled before anything requests the download path. All fixtures are static and shared by
 * every test; tearDown stops the server, restores user.dir and deletes the folder.
 */
package com.prirarix.riip.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.informationCollect.domain.InfoCollectList;
import com.prirarix.riip.main.app.informationCollect.service.InfoCollectService;
import com.prirarix.riip.main.app.informationCollect.utils.XmlUtils;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.ui.windows.help.ChangeListDialog;
import com.prirarix.riip.main.app.ui.windows.help.ErrorLogDialog;
import com.prirarix.riip.main.app.utils.NetUtils;
import com.prirarix.riip.main.toolkit.util.DownloadUtils;
import com.prirarix.riip.main.toolkit.util.SevenZUtils;
import com.prirarix.riip.plugin.domain.enums.DeviceType;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Information collection, the toolkit download and the help dialogs, through the program's own
 * classes: an H2 database made by the program's schema, a working folder of its own (user.dir) whose
 * riip.properties points at a small HTTP receiver in this test.
 */
public class InfoCollectToolkitHelpTest {

	/**
	 * user.dir as found before setUp, put back by tearDown so later classes in the same JVM see
	 * the original folder.
	 */
	private static String oldUserDir;
	/**
	 * Temp working folder; every workspace/ path the assertions check resolves under it.
	 */
	private static File work;
	private static HttpServer server;
	/**
	 * Raw request bodies received on /infoCollect/upload, in arrival order; nothing resets it
	 * between tests, so each upload test clears it right before the call it counts.
	 */
	private static final List<byte[]> uploads = new ArrayList<>();
	/**
	 * Bytes served at /download/noctoolkit.7z, filled by the toolkit test before it requests that
	 * path.
	 */
	private static byte[] archive;
	/**
	 * Root context holding only the DataSource; services are made from it directly, dialogs from a
	 * child context.
	 */
	private static IEclipseContext context;

	@BeforeClass
	public static void setUp() throws Exception {
		work = Files.createTempDirectory("riip-ict").toFile();
		oldUserDir = System.getProperty("user.dir");
		// Set before the services run, since the assertions expect the program's workspace/ files
		// under the temp folder.
		System.setProperty("user.dir", work.getAbsolutePath());

		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		String base = "http://localhost:" + server.getAddress().getPort();
		server.createContext("/infoCollect/upload", exchange -> {
			uploads.add(exchange.getRequestBody().readAllBytes());
			// Every upload is answered with the same JSON body carrying code 200, whatever it
			// contains.
			byte[] body = "{\"code\":200,\"message\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		// Answers 302 with a Location pointing at the archive path, so the toolkit test must
		// resolve the redirect with getRedirectUrl before downloading.
		server.createContext("/cx/tools/noctool", exchange -> {
			exchange.getResponseHeaders().add("Location", base + "/download/noctoolkit.7z");
			// Length -1 declares no response body, so the exchange is closed directly instead of
			// through a body stream.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.createContext("/download/noctoolkit.7z", exchange -> {
			exchange.sendResponseHeaders(200, archive.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(archive);
			}
		});
		// HttpServer picks the longest matching context, so this one answers every other path with
		// an empty 200.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// Written after start so the URL carries the bound port.
		FileUtils.write(new File(work, "workspace/riip.properties"), "download.baseurl=" + base + "\n", "UTF-8");

		// The database files go under workspace/db of the temp folder and vanish with it.
		DataSource dataSource = TestDatabase.open(new File(work, "workspace/db"));
		context = EclipseContextFactory.create();
		context.set(DataSource.class, dataSource);
	}

	@AfterClass
	public static void tearDown() throws IOException {
		// Delay 0 stops the server without waiting for open exchanges.
		server.stop(0);
		System.setProperty("user.dir", oldUserDir);
		FileUtils.deleteQuietly(work);
	}

	/** A customer with two devices (serial numbers set) and one with none. */
	private static String customerWithTwoDevices(String name) {
		CustomerService customerService = ContextInjectionFactory.make(CustomerService.class, context);
		DeviceService deviceService = ContextInjectionFactory.make(DeviceService.class, context);
		Customer customer = new Customer();
		customer.setName(name);
		// The archive id is one of the values the first test looks for in the written XML.
		customer.setArchiveId("A-" + name);
		assertTrue(customerService.insert(customer));
		for (int i = 1; i <= 2; i++) {
			DeviceVo device = new DeviceVo();
			device.setName(name + "-sw" + i);
			device.setType(DeviceType.SWITCHER);
			device.setModel("S5750");
			// Serial numbers such as 甲公司-SN1 and 甲公司-SN2 are what the collect and upload tests
			// search for.
			device.setSerialNumber(name + "-SN" + i);
			device.setIp("192.168.1." + i);
			device.setProtocol("telnet");
			device.setPort(23);
			// Read after insert, so insert is expected to have filled the customer's generated id.
			device.setCustomerId(customer.getId());
			assertTrue(deviceService.insert(device));
		}
		// Returns the customer name, which is the key infoCollect takes.
		return name;
	}

	@Test
	public void collectOfACustomerWithTwoDevicesHoldsBoth() throws Exception {
		InfoCollectService service = ContextInjectionFactory.make(InfoCollectService.class, context);
		String customer = customerWithTwoDevices("甲公司");

		File file = service.infoCollect(customer);

		// Both sides are made canonical so links in the temp path cannot make equal folders
		// compare unequal.
		assertEquals(new File(work, "workspace/InformationCollect/甲公司").getCanonicalFile(),
				file.getParentFile().getCanonicalFile());
		// Parsing back into InfoCollectList checks the file's format, and the two entries are one
		// per device.
		InfoCollectList list = XmlUtils.xmlToJava(file, InfoCollectList.class);
		assertEquals(2, list.getInfoCollectList().size());
		String xml = FileUtils.readFileToString(file, "UTF-8");
		assertTrue(xml.contains("甲公司-SN1") && xml.contains("甲公司-SN2") && xml.contains("A-甲公司"));

		// A second customer without devices; its insert result is not checked.
		Customer empty = new Customer();
		empty.setName("乙公司");
		ContextInjectionFactory.make(CustomerService.class, context).insert(empty);
		// infoCollect must throw a RuntimeException with this exact message instead of writing an
		// empty file.
		try {
			service.infoCollect("乙公司");
			fail("a customer without devices has nothing to collect");
		} catch (RuntimeException e) {
			assertEquals("没有可上传的设备信息！", e.getMessage());
		}
	}

	@Test
	public void collectIsUploadedAndThenDeleted() throws Exception {
		InfoCollectService service = ContextInjectionFactory.make(InfoCollectService.class, context);
		File file = service.infoCollect(customerWithTwoDevices("丙公司"));
		// Cleared after the file is built so only the upload below is counted.
		uploads.clear();

		// true: the test expects the file to be gone after a successful upload.
		service.infoCollectUpload(file, true);

		assertEquals(1, uploads.size());
		String body = new String(uploads.get(0), StandardCharsets.UTF_8);
		// The multipart body must name its part infoCollectFile and carry the collect file's own
		// name.
		assertTrue(body.contains("name=\"infoCollectFile\"; filename=\"" + file.getName() + "\""));
		assertTrue(body.contains("丙公司-SN1") && body.contains("丙公司-SN2"));
		assertFalse(file.exists());
	}

	@Test
	public void existingCollectFileIsUploadedAndKept() throws Exception {
		InfoCollectService service = ContextInjectionFactory.make(InfoCollectService.class, context);
		File file = service.infoCollect(customerWithTwoDevices("丁公司"));
		uploads.clear();

		// as InfoCollectImportHandler: check the file's format, then upload it without deleting it
		XmlUtils.xmlToJava(file, InfoCollectList.class);
		// false: the file must still exist after the upload.
		service.infoCollectUpload(file, false);

		assertEquals(1, uploads.size());
		assertTrue(new String(uploads.get(0), StandardCharsets.UTF_8).contains("丁公司-SN2"));
		assertTrue(file.exists());
	}

	@Test
	public void toolkitArchiveIsDownloadedAndUnpacked() throws Exception {
		// Builds the archive here with commons-compress: a top-level file, a directory entry and a
		// file inside that directory.
		File src = new File(work, "noctoolkit.7z");
		try (SevenZOutputFile out = new SevenZOutputFile(src)) {
			SevenZArchiveEntry entry = new SevenZArchiveEntry();
			entry.setName("run.exe");
			out.putArchiveEntry(entry);
			out.write("MZ noc toolkit".getBytes(StandardCharsets.UTF_8));
			out.closeArchiveEntry();
			SevenZArchiveEntry dir = new SevenZArchiveEntry();
			dir.setName("conf");
			// A directory entry with no content, next to conf/tool.ini, so unpacking handles both
			// kinds of entry.
			dir.setDirectory(true);
			out.putArchiveEntry(dir);
			out.closeArchiveEntry();
			SevenZArchiveEntry conf = new SevenZArchiveEntry();
			conf.setName("conf/tool.ini");
			out.putArchiveEntry(conf);
			out.write("[tool]".getBytes(StandardCharsets.UTF_8));
			out.closeArchiveEntry();
		}
		// Stored before the download so the server's archive handler has bytes to send.
		archive = Files.readAllBytes(src.toPath());

		// the steps of ToolKitHandler: network check, download through the redirect, unpack
		assertTrue(NetUtils.checkNetwork());
		String base = "http://localhost:" + server.getAddress().getPort();
		File download = new File(work, "workspace/temp/noctoolkit.7z");
		// getRedirectUrl turns the 302 into the /download/noctoolkit.7z URL, and download writes
		// it under workspace/temp.
		DownloadUtils.download(DownloadUtils.getRedirectUrl(base + "/cx/tools/noctool"), download);
		File toolDir = new File(work, "workspace/toolkit/noctoolkit");
		// The target folder is created before decompress runs.
		FileUtils.forceMkdir(toolDir);
		SevenZUtils.decompress(download.getAbsolutePath(), toolDir);

		assertEquals("MZ noc toolkit", FileUtils.readFileToString(new File(toolDir, "run.exe"), "UTF-8"));
		assertEquals("[tool]", FileUtils.readFileToString(new File(toolDir, "conf/tool.ini"), "UTF-8"));
	}

	@Test
	public void errorLogDialogShowsTheLog() throws Exception {
		// The log line goes where ErrorLogDialog is expected to read workspace/logs/riip.log.
		FileUtils.write(new File(work, "workspace/logs/riip.log"),
				"2024-01-01 10:00:00 ERROR InfoCollectDialog - 客户：【甲公司】 信息采集失败\n", "UTF-8");

		String text = dialogText(ErrorLogDialog.class);

		assertTrue(text.contains("客户：【甲公司】 信息采集失败"));
	}

	@Test
	public void changeListDialogShowsTheShippedChangeList() throws Exception {
		// the change list that ships in workspace/help of the product (riip.product.dir, as RiipApp)
		File shipped = new File(System.getProperty("riip.product.dir"), "workspace/help/change_list.txt");
		// riip.product.dir must be set for the run; the shipped file is copied into the temp
		// workspace the dialog reads.
		FileUtils.copyFileToDirectory(shipped, new File(work, "workspace/help"));

		String text = dialogText(ChangeListDialog.class);

		assertTrue(text.startsWith("RIIP极速版 v"));
		// Equality with the whole file shows that the dialog shows its text unchanged.
		assertEquals(FileUtils.readFileToString(shipped, "UTF-8"), text);
	}

	/** Opens the dialog as its handler does (made in a context with the active shell) and reads its text box. */
	private static String dialogText(Class<? extends Dialog> dialogClass) {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			// A child context, so the active shell never lands in the shared root context.
			IEclipseContext dialogContext = context.createChild();
			dialogContext.set(IServiceConstants.ACTIVE_SHELL, shell);
			Dialog dialog = ContextInjectionFactory.make(dialogClass, dialogContext);
			// create builds the widgets without open, so no modal loop blocks the test.
			dialog.create();
			List<Text> texts = new ArrayList<>();
			collectTexts(dialog.getShell(), texts);
			StringBuilder all = new StringBuilder();
			for (Text text : texts) {
				// Only multi-line Text widgets are read, in tree order, skipping any single-line
				// fields.
				if ((text.getStyle() & org.eclipse.swt.SWT.MULTI) != 0) {
					all.append(text.getText());
				}
			}
			// The dialog is closed before returning, and finally disposes the parent shell even
			// when reading throws.
			dialog.close();
			return all.toString();
		} finally {
			shell.dispose();
		}
	}

	/**
	 * Depth-first walk of the widget tree; a Text is tested before Composite, so its own children
	 * are never visited.
	 */
	private static void collectTexts(Composite composite, List<Text> texts) {
		for (Control control : composite.getChildren()) {
			if (control instanceof Text) {
				texts.add((Text) control);
			} else if (control instanceof Composite) {
				collectTexts((Composite) control, texts);
			}
		}
	}
}
