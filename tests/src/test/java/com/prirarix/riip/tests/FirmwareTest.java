/*
 * Drives the firmware-upgrade classes end to end from a temporary working folder: setUp finds the
 * folder of the repository that holds the stub firmware, points user.dir at a temp copy of the
 * workspace, starts ServerStandIn on a copy of the firmware files plus a generated large image,
 * writes riip.properties with its URLs and opens a test database in an Eclipse context. The tests
 * then cover the TftpServer alone, the downloader through DownloaderPart and DownloadTask with
 * pause and resume, the firmware catalogue, and upgrade tasks against SwitchStandIn with the
 * report that UpgradeTaskPart writes and uploads. All tests share the static working folder,
 * server and context, and tearDown restores user.dir and deletes the folder.
 */
package com.prirarix.riip.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prirarix.riip.firmwareupgrade.core.domain.Firmware;
import com.prirarix.riip.firmwareupgrade.core.domain.ProductSeries;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTask;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskDeviceInfo;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskManager;
import com.prirarix.riip.firmwareupgrade.core.domain.UpgradeTaskState;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.DownloadManager;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.DownloadTask;
import com.prirarix.riip.firmwareupgrade.core.misc.downloader.DownloadTaskState;
import com.prirarix.riip.firmwareupgrade.core.misc.tftp.server.TftpServer;
import com.prirarix.riip.firmwareupgrade.core.service.ProductSeriesDataLoader;
import com.prirarix.riip.firmwareupgrade.core.service.UpgradeService;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.firmwareupgrade.ui.parts.DownloaderPart;
import com.prirarix.riip.main.app.firmwareupgrade.ui.parts.UpgradeTaskPart;
import com.prirarix.riip.main.app.firmwareupgrade.utils.GlobalVariableHelper;
import com.prirarix.riip.main.app.firmwareupgrade.utils.PropertiesUtil;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.plugin.domain.enums.DeviceType;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.stubs.server.ServerStandIn;
import com.prirarix.riip.stubs.switchstandin.SwitchStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.sql.DataSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Firmware upgrade (issue 9) through the program's own classes: the TFTP server, the downloader
 * (DownloaderPart, DownloadManager) against the server stand-in, the firmware catalogue, upgrade
 * tasks against the switch stand-in (which fetches the image from RIIP's TFTP server and reboots
 * into it) and the task monitor's report. A working folder of its own (user.dir) whose
 * riip.properties points at the server stand-in; the TFTP server on a free high port, which the
 * stand-in switches are told (tftpPort).
 */
public class FirmwareTest {

	private static final String BIN = "S29_RGOS11.4(1)B12P8_install.bin";
	/**
	 * Not among the stub files: setUp generates it so the download needs several ranges.
	 */
	private static final String BIG = "big_RGOS11.4(1)B1_install.bin";

	/**
	 * Restored in tearDown, so later test classes see the original working folder.
	 */
	private static String oldUserDir;
	/**
	 * The nearest ancestor of the start folder that holds stubs/server/data/firmware.
	 */
	private static File repo;
	private static File work;
	/**
	 * The server's root folder; uploads from the program also land under it.
	 */
	private static File data;
	private static ServerStandIn server;
	/**
	 * Holds the DataSource; each part and service is built in a child of it or in it directly.
	 */
	private static IEclipseContext context;

	@BeforeClass
	public static void setUp() throws Exception {
		// basedir is used when set, otherwise user.dir; the loop then walks up, and reaching the
		// file-system root leaves repo null, which the assertion reports.
		repo = new File(System.getProperty("basedir", System.getProperty("user.dir"))).getAbsoluteFile();
		while (repo != null && !new File(repo, "stubs/server/data/firmware").isDirectory()) {
			repo = repo.getParentFile();
		}
		assertNotNull("stubs/server/data/firmware above the working folder", repo);
		work = Files.createTempDirectory("riip-fw").toFile();
		oldUserDir = System.getProperty("user.dir");
		// user.dir is switched before any program class runs, so the workspace paths they build
		// fall inside work.
		System.setProperty("user.dir", work.getAbsolutePath());
		FileUtils.copyDirectory(new File(repo, "workspace/firmware-upgrade"), new File(work, "workspace/firmware-upgrade"));

		// the server stand-in on the firmware files of stubs/, plus one of several ranges (1 MB each)
		data = new File(work, "server-data");
		FileUtils.copyDirectory(new File(repo, "stubs/server/data/firmware"), new File(data, "firmware"));
		// 2 MiB + 12345 bytes = 2,109,497 bytes, so with 1 MB ranges the file splits into 1 MB, 1
		// MB and 12,345 bytes; seed 9 gives the same bytes on every run.
		byte[] big = new byte[2 * 1024 * 1024 + 12345];
		new Random(9).nextBytes(big);
		FileUtils.writeByteArrayToFile(new File(data, "firmware/" + BIG), big);
		// Port 0 lets the server take a free port, read back through port().
		server = ServerStandIn.start(data.toPath(), 0);
		String base = "http://localhost:" + server.port();
		// Both URLs point at the running server, so downloads and report uploads go to it.
		FileUtils.write(new File(work, "workspace/riip.properties"), "firmware.download.baseurl=" + base
				+ "/firmware/download/\nfirmware.upgradeReport.baseurl=" + base + "/firmware/upgradeReport\n", "UTF-8");

		DataSource dataSource = TestDatabase.open(new File(work, "workspace/db"));
		context = EclipseContextFactory.create();
		context.set(DataSource.class, dataSource);
	}

	@AfterClass
	public static void tearDown() {
		if (server != null) {
			server.close();
		}
		System.setProperty("user.dir", oldUserDir);
		FileUtils.deleteQuietly(work);
	}

	/** Job 1: the TFTP server serves its folder (RFC 1350, octet) and answers "File not found"; once stopped, its thread ends. */
	@Test
	public void tftpServerServesItsFolder() throws Exception {
		File tftpDir = GlobalVariableHelper.getTftpDir();
		// Read from server-data, not the repository, so the test serves the same bytes the server
		// has.
		FileUtils.copyFile(new File(data, "firmware/" + BIN), new File(tftpDir, BIN)); // 4096 bytes: 8 full blocks
		int port = freeUdpPort();
		// Each test gets its own free UDP port, so servers in different tests don't collide.
		TftpServer tftpServer = new TftpServer(tftpDir, port);
		tftpServer.start();
		try {
			// Starting the server makes it the one getInstance returns.
			assertEquals(tftpServer, TftpServer.getInstance());
			assertArrayEquals(FileUtils.readFileToByteArray(new File(tftpDir, BIN)), tftpGet(BIN, port));
			try {
				tftpGet("missing.bin", port);
				fail("a file that is not in the TFTP folder");
			} catch (IOException e) {
				// The server's error packet surfaces from the client as an IOException carrying
				// its message.
				assertTrue(e.getMessage(), e.getMessage().contains("File not found"));
			}
		} finally {
			tftpServer.stopAndDispose();
		}
		// stopAndDispose clears the instance before the thread is joined.
		assertNull(TftpServer.getInstance());
		// Up to 5 seconds for the thread to finish; it is checked after that.
		tftpServer.join(5000);
		assertFalse("the server's thread goes on after its socket is closed", tftpServer.isAlive());
	}

	/**
	 * Job 2: the downloader fetches a firmware file by ranges with progress and checks its MD5;
	 * DownloaderPart puts it into the TFTP folder. A file whose bytes don't match the server's MD5
	 * is refused and stays out of the TFTP folder. A download paused after its first range resumes
	 * from there.
	 */
	@Test
	public void downloaderChecksTheMd5AndFillsTheTftpFolder() throws Exception {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			IEclipseContext partContext = context.createChild();
			partContext.set(Shell.class, shell);
			partContext.set(Composite.class, shell);
			// Every call on this broker returns false and does nothing, so the part's events go
			// nowhere.
			partContext.set(IEventBroker.class, (IEventBroker) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { IEventBroker.class }, (proxy, method, args) -> false));
			DownloaderPart part = ContextInjectionFactory.make(DownloaderPart.class, partContext);

			String good = "S57H_RGOS11.4(1)B1P5_install.bin";
			part.onDownloadRequest(good);
			File inTftp = new File(GlobalVariableHelper.getTftpDir(), good);
			// With a display, waitFor keeps running its events while waiting for the file.
			waitFor(display, 30, inTftp::exists);
			assertArrayEquals(FileUtils.readFileToByteArray(new File(data, "firmware/" + good)),
					FileUtils.readFileToByteArray(inTftp));
			DownloadTask task = DownloadManager.getInstance().getTask(good);
			// getIsIntegral stays null until the MD5 check has run, then holds its result.
			assertEquals(Boolean.TRUE, task.getIsIntegral());
			assertEquals(100, task.getProgress());

			// a stale, longer file in the download folder: the bytes on disk don't match the server's MD5
			String stale = "S6000E_RGOS11.4(1)B2P1_install.bin";
			// 9000 zero bytes already in the download folder, so the finished file's MD5 cannot
			// match the server's.
			FileUtils.writeByteArrayToFile(new File(GlobalVariableHelper.getDownloadTemp(), stale), new byte[9000]);
			part.onDownloadRequest(stale);
			// The task may not exist right after the request, so both its presence and a finished
			// check are awaited.
			waitFor(display, 30, () -> DownloadManager.getInstance().getTask(stale) != null
					&& DownloadManager.getInstance().getTask(stale).getIsIntegral() != null);
			assertEquals(Boolean.FALSE, DownloadManager.getInstance().getTask(stale).getIsIntegral());
			assertFalse(new File(GlobalVariableHelper.getTftpDir(), stale).exists());
		} finally {
			shell.dispose();
		}

		// three ranges; paused after the first, resumed from the second (as DownloaderPart's 暂停 and 继续),
		// and the resumed download still tells its listener (DownloaderPart's: copy into the TFTP folder)
		File file = new File(GlobalVariableHelper.getDownloadTemp(), BIG);
		DownloadTask big = new DownloadTask(PropertiesUtil.get("firmware.download.baseurl") + BIG, file);
		AtomicReference<Boolean> checked = new AtomicReference<>();
		big.addDownloadFileCheckedEventListener(event -> checked.set(event.isIntegral()));
		// After the first 1 MB range about 49% of 2,109,497 bytes is done, which is the first
		// report at or above 40, so the task is cancelled after that range.
		big.addDownloadProgressEventListener(event -> {
			if (event.getProgress() >= 40) {
				DownloadManager.getInstance().cancelTask(big);
			}
		});
		// run() works on this thread, so the state can be checked straight afterwards.
		big.run();
		assertEquals(DownloadTaskState.CANCELLED, big.getState());
		assertEquals(0, big.getResumptionPoint());
		// A cancelled download never reaches the MD5 check, so the listener has not fired yet.
		assertNull(checked.get());
		DownloadManager.getInstance().resumeTask(big);
		// The manager now holds the task under the file name BIG; no display is pumped here.
		waitFor(null, 30, () -> DownloadManager.getInstance().getTask(BIG).getIsIntegral() != null);
		DownloadTask resumed = DownloadManager.getInstance().getTask(BIG);
		assertEquals(Boolean.TRUE, resumed.getIsIntegral());
		assertEquals(100, resumed.getProgress());
		// The listener added before the pause still hears the check of the resumed download.
		assertEquals(Boolean.TRUE, checked.get());
		assertArrayEquals(FileUtils.readFileToByteArray(new File(data, "firmware/" + BIG)),
				FileUtils.readFileToByteArray(file));
	}

	/** Job 3: the catalogue: eight series, each recommended firmware served with its MD5; the lookup by model and version. */
	@Test
	public void catalogueRecommendsFirmwareByModelAndVersion() throws Exception {
		List<ProductSeries> seriesList = ProductSeriesDataLoader.getInstance().getProductSeriesList();
		// The catalogue has exactly eight series.
		assertEquals(8, seriesList.size());
		for (ProductSeries series : seriesList) {
			// Throws if a series names an upgrade template class that can't be loaded.
			Class.forName(series.getUpgradeTemplateClassName());
			for (Firmware firmware : series.getFirmwareList()) {
				assertTrue(series.getRecommendedFirmwarmId().contains(firmware.getId()));
				assertEquals(series, firmware.getProductSeries());
				File served = new File(repo, "stubs/server/data/firmware/" + firmware.getBinFileName());
				// The MD5 of each file as served must equal the one in the catalogue, or the
				// downloader would refuse it.
				assertEquals(firmware.getBinFileName(), DigestUtils.md5Hex(FileUtils.readFileToByteArray(served)),
						firmware.getBinFileMd5());
			}
		}
		// Arguments are model, hardware version and current software version; a device on B12P5 is
		// offered the B12P8 image BIN.
		Firmware firmware = UpgradeService.getInstance().getRecommendFirmware("S2952G-E V3", "1.20", "S29_RGOS 11.4(1)B12P5");
		assertEquals(BIN, firmware.getBinFileName());
		assertEquals("S29G-E V3", firmware.getProductSeries().getId());
		assertNull("already on the recommended version",
				UpgradeService.getInstance().getRecommendFirmware("S2952G-E V3", "1.10", "S29_RGOS 11.4(1)B12P8"));
		// An unknown model gives null, not an error.
		assertNull(UpgradeService.getInstance().getRecommendFirmware("S9999", "1.10", "S29_RGOS 11.4(1)B12P5"));
	}

	/**
	 * Jobs 4 and 5: upgrade tasks against the switch stand-in. fw1 (old software) fetches the image
	 * from RIIP's TFTP server, installs it, reboots and comes back with the new version; fw2's cpu is
	 * too high and is refused. When all tasks are done, UpgradeTaskPart writes the .xls report
	 * under workspace/upgradeReport and uploads it to the server stand-in.
	 */
	@Test
	public void upgradeTasksAgainstTheSwitchAndTheirReport() throws Exception {
		File plugins = new File(work, "plugins");
		BuildPlugin.build(new File(repo, "stubs/sample-plugin"), plugins);
		PluginLoader.getInstance().reload(plugins, new File(work, "collect-script"));
		// fw1 fetches this file from RIIP's TFTP server, so it must be in the TFTP folder before
		// tasks start.
		FileUtils.copyFile(new File(data, "firmware/" + BIN), new File(GlobalVariableHelper.getTftpDir(), BIN));

		int tftpPort = freeUdpPort();
		Properties p = new Properties();
		// The switches' telnet port, which the device URIs built by task() also use.
		p.setProperty("port", "2323");
		// The switches fetch the image from this port, where tftpServer below listens.
		p.setProperty("tftpPort", String.valueOf(tftpPort));
		p.setProperty("users", "admin:admin");
		p.setProperty("enablePassword", "enable");
		p.setProperty("fw1.address", "127.0.0.21");
		p.setProperty("fw1.hostname", "FW1");
		p.setProperty("fw1.softwareVersion", "S29_RGOS 11.4(1)B12P5");
		p.setProperty("fw2.address", "127.0.0.22");
		p.setProperty("fw2.hostname", "FW2");
		p.setProperty("fw2.softwareVersion", "S29_RGOS 11.4(1)B12P5");
		// CPU 95 is what fw2's task refuses to upgrade, aborting with "cpu过高".
		p.setProperty("fw2.cpu", "95");
		Firmware firmware = UpgradeService.getInstance().getRecommendFirmware("S2952G-E V3", "1.10", "S29_RGOS 11.4(1)B12P5");

		CustomerService customerService = ContextInjectionFactory.make(CustomerService.class, context);
		DeviceService deviceService = ContextInjectionFactory.make(DeviceService.class, context);
		Customer customer = new Customer();
		customer.setName("升级客户");
		// The customer must be stored first: its id goes into every device, and its name into the
		// report.
		assertTrue(customerService.insert(customer));

		TftpServer tftpServer = new TftpServer(GlobalVariableHelper.getTftpDir(), tftpPort);
		tftpServer.start();
		// The switch closes at the end of the try block, and the finally stops the TFTP server
		// even when assertions fail.
		try (SwitchStandIn standIn = SwitchStandIn.start(p)) {
			UpgradeTask fw1 = task(deviceService, customer, "fw1", "127.0.0.21", firmware);
			UpgradeTask fw2 = task(deviceService, customer, "fw2", "127.0.0.22", firmware);
			UpgradeTaskManager.getInstance().addTask(fw1);
			UpgradeTaskManager.getInstance().addTask(fw2);

			Display display = Display.getDefault();
			Shell shell = new Shell(display);
			try {
				IEclipseContext partContext = context.createChild();
				partContext.set(Composite.class, shell);
				ContextInjectionFactory.make(UpgradeTaskPart.class, partContext);
				// the part asks whether to open the report: answer no
				display.timerExec(500, new Runnable() {
					@Override
					public void run() {
						for (Shell s : display.getShells()) {
							if (s != shell && "提示".equals(s.getText())) {
								s.close();
							}
						}
						display.timerExec(500, this);
					}
				});
				File reportDir = new File(work, "workspace/upgradeReport");
				// Up to 300 seconds, pumping events, until exactly one .xls report exists.
				waitFor(display, 300, () -> reportDir.exists() && FileUtils.listFiles(reportDir, new String[] { "xls" }, true).size() == 1);
			} finally {
				shell.dispose();
			}

			assertEquals(UpgradeTaskState.ABORTED, fw2.getState());
			assertEquals("cpu过高", fw2.getAbortReason());
			// The task's collected output is the failure message, showing the device dialogue when
			// fw1 doesn't complete.
			assertEquals(fw1.getOutputCache().toString(), UpgradeTaskState.COMPLETED, fw1.getState());
			assertEquals("S29_RGOS 11.4(1)B12P8", fw1.getSoftwareVersionAfterUpgrade());
			// Read from the switch itself, showing the new version was installed and survived the
			// reboot.
			assertEquals("S29_RGOS 11.4(1)B12P8", standIn.device("fw1").get("softwareVersion"));
			// 4096 is the size of BIN, so the switch received the whole image.
			assertTrue(fw1.getOutputCache().toString().contains("Transmission success, file length 4096"));

			File report = FileUtils.listFiles(new File(work, "workspace/upgradeReport"), new String[] { "xls" }, true).iterator().next();
			// Fourteen digits, an underscore, then any name ending in .xls.
			assertTrue(report.getName(), report.getName().matches("\\d{14}_.*\\.xls"));
			try (InputStream in = new FileInputStream(report)) {
				HSSFSheet sheet = new HSSFWorkbook(in).getSheetAt(0);
				assertEquals("升级状态", sheet.getRow(0).getCell(8).getStringCellValue());
				// Cells 1 and 8 of both data rows are joined, so the check holds whichever order
				// the two devices are written in.
				String rows = sheet.getRow(1).getCell(1).getStringCellValue() + sheet.getRow(1).getCell(8).getStringCellValue()
						+ sheet.getRow(2).getCell(1).getStringCellValue() + sheet.getRow(2).getCell(8).getStringCellValue();
				assertTrue(rows, rows.contains("FW1正常完成") && rows.contains("FW2异常中止"));
				assertEquals("升级客户", sheet.getRow(1).getCell(0).getStringCellValue());
			}
			Collection<File> uploaded = FileUtils.listFiles(new File(data, "uploads/upgradeReport"), new String[] { "xls" }, true);
			// Exactly one upload reached the server, with the same bytes as the local report.
			assertEquals(1, uploaded.size());
			assertArrayEquals(FileUtils.readFileToByteArray(report), FileUtils.readFileToByteArray(uploaded.iterator().next()));
		} finally {
			tftpServer.stopAndDispose();
		}
	}

	/** A device record as the device manager keeps it, and its upgrade task as UpgradePart builds it. */
	private static UpgradeTask task(DeviceService deviceService, Customer customer, String name, String ip, Firmware firmware)
			throws Exception {
		DeviceVo device = new DeviceVo();
		// "fw1" becomes "FW1", the hostname set for the switch in the properties.
		device.setName(name.toUpperCase());
		device.setType(DeviceType.SWITCHER);
		device.setModel("S2952G-E V3");
		device.setHardwareVersion("1.10");
		device.setSoftwareVersion("S29_RGOS 11.4(1)B12P5");
		device.setSerialNumber("SN-" + name);
		device.setPluginId("prirarix_DEMO_SWITCH");
		// User admin, password admin and enable password enable match the switch's users and
		// enablePassword; port 2323 matches its telnet port.
		device.setUri("telnet://admin:admin::enable@" + ip + ":2323?encoding=gbk");
		device.setCustomerId(customer.getId());
		assertTrue(deviceService.insert(device));

		UpgradeTaskDeviceInfo deviceInfo = new UpgradeTaskDeviceInfo();
		deviceInfo.setId(device.getId());
		deviceInfo.setUri(new URI(device.getUri()));
		deviceInfo.setPluginId(device.getPluginId());
		deviceInfo.setIp(device.getIp());
		deviceInfo.setName(device.getName());
		deviceInfo.setModel(device.getModel());
		deviceInfo.setType(device.getType());
		deviceInfo.setSoftwareVersion(device.getSoftwareVersion());
		deviceInfo.setHardwareVersion(device.getHardwareVersion());
		deviceInfo.setSerialNumber(device.getSerialNumber());
		deviceInfo.setFirmware(firmware);
		// The task gets a tftp URI for 127.0.0.1.
		UpgradeTask task = new UpgradeTask(device.getId(), deviceInfo, new URI("tftp://127.0.0.1"));
		// Each output message is appended with a newline to the task's own cache, which the
		// assertions later read.
		task.addOutputEventListener(event -> task.getOutputCache().append(event.getMessage()).append('\n'));
		return task;
	}

	private static byte[] tftpGet(String name, int port) throws IOException {
		TFTPClient client = new TFTPClient();
		client.open();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// BINARY_MODE asks for octet transfer from the loopback address; an error packet from
			// the server becomes an IOException.
			client.receiveFile(name, TFTP.BINARY_MODE, out, InetAddress.getLoopbackAddress(), port);
			return out.toByteArray();
		} finally {
			client.close();
		}
	}

	private static int freeUdpPort() throws IOException {
		// Binding port 0 gets a free port, which is released when the socket closes; it is used
		// right afterwards.
		try (DatagramSocket socket = new DatagramSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Waits (running the display's events, if any) until the condition holds. */
	private static void waitFor(Display display, int seconds, BooleanSupplier condition) throws InterruptedException {
		// The deadline is computed once; the condition is then checked again until it holds or the
		// time runs out.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("not within " + seconds + " s");
			}
			// readAndDispatch returns false when no event is waiting; only then, or with no
			// display, does the loop sleep 20 ms.
			if (display == null || !display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}
}
