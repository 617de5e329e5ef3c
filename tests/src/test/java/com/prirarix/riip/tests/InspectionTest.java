package com.prirarix.riip.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.google.common.eventbus.Subscribe;
import com.prirarix.riip.core.misc.RuleResult;
import com.prirarix.riip.core.misc.RuleResultSummary;
import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.domain.DeviceState;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.connectiontest.ConnectionTest;
import com.prirarix.riip.main.app.service.connectiontest.ConnectionTestManager;
import com.prirarix.riip.main.app.service.connectiontest.DeviceSearch;
import com.prirarix.riip.main.app.service.connectiontest.DeviceSearchTestManager;
import com.prirarix.riip.main.app.service.connectiontest.event.AllTestsFinishedEvent;
import com.prirarix.riip.main.app.service.pluginmatch.PluginMatchManager;
import com.prirarix.riip.main.app.service.pluginmatch.PluginMatchTask;
import com.prirarix.riip.plugin.domain.enums.DeviceType;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.stubs.switchstandin.SwitchStandIn;
import com.prirarix.riip.taskdispatcher.domain.OnlineTask;
import com.prirarix.riip.taskdispatcher.domain.TaskOptions;
import com.prirarix.riip.taskdispatcher.domain.TaskPackage;
import com.prirarix.riip.taskdispatcher.domain.TaskPackageType;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;
import com.prirarix.riip.taskdispatcher.event.TaskPackageEndEvent;
import com.prirarix.riip.taskdispatcher.service.TaskDispatcher;
import com.prirarix.riip.taskdispatcher.utils.IdGenerator;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Device inspection (issue 6, jobs 1 to 4) through the program's own classes against the switch stand-in and the
 * sample plug-in: connectivity test, one-click device search, plug-in match and online inspection. sw1 (healthy),
 * sw2 (busy, fan fault) and sw3 (refuses admin/admin) of the stand-in's default devices, plus se1/se2 on 127.0.0.31-32
 * for the search. A working folder of its own (user.dir) with an H2 database.
 */
public class InspectionTest {

	/**
	 * Devices are given this plug-in id or null, and the match and connectivity tests expect it to
	 * be stored once a device has been matched.
	 */
	private static final String PLUGIN_ID = "prirarix_DEMO_SWITCH";

	/**
	 * Values from before setUp replaced them; tearDown restores both only when oldUserDir is set,
	 * which happens only after the display check and the repository search have passed.
	 */
	private static String oldUserDir;
	private static String oldUserHome;
	/**
	 * Temporary folder used as both user.dir and user.home, so the workspace, the database and the
	 * ssh known_hosts file checked by the connectivity test all end up below it.
	 */
	private static File work;
	private static int port;
	/**
	 * Only sw1 gets this ssh port; the shared sshPort property is set to 0 for the other devices.
	 */
	private static int sshPort;
	private static SwitchStandIn switches;
	private static DeviceService deviceService;
	private static Customer customer;

	@BeforeClass
	public static void setUp() throws Exception {
		// Skips the whole class instead of failing it, because the search test needs an SWT
		// Display.
		assumeTrue("needs a display: run under xvfb-run", System.getenv("DISPLAY") != null);
		// Starts from the basedir property if set, else from user.dir, and walks up through the
		// parents until a folder holding stubs/sample-plugin turns up; past the root repo becomes
		// null, and the next assertion reports that.
		File repo = new File(System.getProperty("basedir", System.getProperty("user.dir"))).getAbsoluteFile();
		while (repo != null && !new File(repo, "stubs/sample-plugin").isDirectory()) {
			repo = repo.getParentFile();
		}
		assertNotNull("stubs/sample-plugin above the working folder", repo);
		// Both properties are switched before the plug-in loader, the database and the ssh login
		// run, so the files they create land inside work.
		work = Files.createTempDirectory("riip-inspection").toFile();
		oldUserDir = System.getProperty("user.dir");
		oldUserHome = System.getProperty("user.home");
		System.setProperty("user.home", work.getAbsolutePath());
		System.setProperty("user.dir", work.getAbsolutePath());

		File plugins = new File(work, "workspace/plugins");
		// Builds the sample plug-in into workspace/plugins, then makes the singleton loader read
		// it along with the collect-script folder.
		BuildPlugin.build(new File(repo, "stubs/sample-plugin"), plugins);
		PluginLoader.getInstance().reload(plugins, new File(work, "workspace/collect-script"));

		try (ServerSocket free = new ServerSocket(0); ServerSocket freeSsh = new ServerSocket(0)) {
			port = free.getLocalPort();
			sshPort = freeSsh.getLocalPort();
		}
		Properties devices = SwitchStandIn.defaultDevices();
		devices.setProperty("port", String.valueOf(port));
		devices.setProperty("sshPort", "0");
		devices.setProperty("sw1.sshPort", String.valueOf(sshPort));
		devices.setProperty("control.port", "0");
		for (int i = 1; i <= 2; i++) {
			devices.setProperty("se" + i + ".address", "127.0.0.3" + i);
			devices.setProperty("se" + i + ".hostname", "SE" + i);
			devices.setProperty("se" + i + ".hardwareVersion", "1.10");
			devices.setProperty("se" + i + ".softwareVersion", "S29_RGOS 11.4(1)B12P8");
			devices.setProperty("se" + i + ".serialNumber", "SE-SERIAL-" + i);
			devices.setProperty("se" + i + ".users", "admin:admin");
		}
		switches = SwitchStandIn.start(devices);

		// The services come from an Eclipse context that holds only the DataSource, which
		// ContextInjectionFactory injects into them; the customer insert must succeed because
		// every device record carries its id.
		DataSource dataSource = TestDatabase.open(new File(work, "workspace/db"));
		IEclipseContext context = EclipseContextFactory.create();
		context.set(DataSource.class, dataSource);
		customer = new Customer();
		customer.setName("巡检客户");
		assertTrue(ContextInjectionFactory.make(CustomerService.class, context).insert(customer));
		deviceService = ContextInjectionFactory.make(DeviceService.class, context);
		// The dispatcher singleton is started here, before any test adds a task package.
		TaskDispatcher.getInstance().start();
	}

	@AfterClass
	public static void tearDown() {
		// Each step is guarded, so a class skipped by the display assumption, with switches and
		// oldUserDir still null, tears down without errors; deleteQuietly also accepts a null
		// folder.
		if (switches != null) {
			switches.close();
		}
		if (oldUserDir != null) {
			System.setProperty("user.dir", oldUserDir);
			System.setProperty("user.home", oldUserHome);
		}
		FileUtils.deleteQuietly(work);
	}

	/**
	 * Job 1: the connectivity test (DevicePart's 连通性测试): a device with its plug-in and one without (tried with each
	 * driver) get state, model, type, serial and versions from the stand-in into the device table; a refused password goes offline.
	 */
	@Test
	public void connectivityTestUpdatesTheDeviceTable() throws Exception {
		// sw1 and sw3 start with the plug-in; sw2 gets no plug-in, an empty model and UNKNOWN
		// type, so all three have to come from the device itself.
		DeviceVo sw1 = insert(device("127.0.0.11", "admin", PLUGIN_ID));
		DeviceVo sw2 = device("127.0.0.12", "admin", null);
		sw2.setModel("");
		sw2.setType(DeviceType.UNKNOWN);
		insert(sw2);
		DeviceVo sw3 = insert(device("127.0.0.13", "admin", PLUGIN_ID));
		// A second record for sw1's address, over ssh on sw1's own ssh port.
		DeviceVo sw1Ssh = device("127.0.0.11", "admin", PLUGIN_ID);
		sw1Ssh.setProtocol("ssh");
		sw1Ssh.setPort(sshPort);
		insert(sw1Ssh);
		ConnectionTestManager manager = new ConnectionTestManager();
		List<ConnectionTest> tests = new ArrayList<>();
		// The tests list keeps the order sw1, sw2, sw3, ssh, which the index-based assertions
		// below depend on.
		for (DeviceVo deviceVo : new DeviceVo[] { sw1, sw2, sw3, sw1Ssh }) {
			ConnectionTest test = new ConnectionTest(deviceService, deviceVo);
			tests.add(test);
			manager.addConnectionTest(test);
		}
		// manager.start runs only after the listener is registered, so an AllTestsFinishedEvent
		// posted quickly is still caught.
		awaitEvent(AllTestsFinishedEvent.class, manager::start);

		assertEquals(DeviceState.ONLINE, tests.get(0).getDeviceState());
		DeviceVo stored = deviceService.selectByPrimaryKey(sw1.getId());
		assertEquals(DeviceState.ONLINE, stored.getState());
		assertEquals("G1M40EH003397", stored.getSerialNumber());
		assertEquals("1.10", stored.getHardwareVersion());
		assertEquals("S29_RGOS 11.4(1)B12P8", stored.getSoftwareVersion());

		stored = deviceService.selectByPrimaryKey(sw2.getId());
		assertEquals(DeviceState.ONLINE, stored.getState());
		assertEquals("G1M40EH003398", stored.getSerialNumber());
		assertEquals("S29_RGOS 11.4(1)B12P5", stored.getSoftwareVersion());
		// The matching plug-in has been stored on the record that was inserted without one.
		assertEquals(PLUGIN_ID, stored.getPluginId());
		// a device added by hand: model, vendor and type from the device, the name the user gave
		assertEquals(Arrays.asList("DEV-127.0.0.12", "S2952G-E V3", "prirarix", DeviceType.SWITCHER),
				Arrays.asList(stored.getName(), stored.getModel(), stored.getVendorId(), stored.getType()));

		// Index 2 is sw3, whose login is refused.
		assertEquals(DeviceState.OFFLINE, tests.get(2).getDeviceState());
		// over ssh: the device's host key is recorded at the first login
		assertEquals(DeviceState.ONLINE, tests.get(3).getDeviceState());
		// known_hosts is read below work because user.home points there; the entry starts with the
		// bracketed host:port form written for a non-default ssh port.
		assertTrue(FileUtils.readFileToString(new File(work, ".ssh/known_hosts"), "UTF-8").startsWith("[127.0.0.11]:" + sshPort + " "));
		stored = deviceService.selectByPrimaryKey(sw3.getId());
		assertEquals(DeviceState.OFFLINE, stored.getState());
		// A failed login leaves the serial number unset in the stored row.
		assertNull(stored.getSerialNumber());
	}

	/**
	 * Job 2: one-click device search (DeviceSearchDialog) over 127.0.0.31-33: se1 and se2 are added with their data
	 * and the matching plug-in, nothing answers the login at .33; a second search adds nothing again.
	 */
	@Test
	public void deviceSearchAddsFoundDevicesOnce() throws Exception {
		// search returns the dialog text after its first line; the second call sees both addresses
		// already stored, so the first two counts trade places while the last one, for .33, stays
		// 1.
		assertEquals("添加设备数：2\n本地已存在设备数：0\n无法连接设备数：0\n连接但无法登录设备数：1", search());
		assertEquals("添加设备数：0\n本地已存在设备数：2\n无法连接设备数：0\n连接但无法登录设备数：1", search());
		// Exactly one row per address shows that the second search did not add a duplicate.
		for (int i = 1; i <= 2; i++) {
			String ip = "127.0.0.3" + i;
			List<DeviceVo> found = deviceService.selectAll().stream().filter(d -> ip.equals(d.getIp()))
					.collect(Collectors.toList());
			assertEquals(1, found.size());
			DeviceVo deviceVo = found.get(0);
			assertEquals("SE" + i, deviceVo.getName());
			assertEquals("SE-SERIAL-" + i, deviceVo.getSerialNumber());
			assertEquals("S2952G-E V3", deviceVo.getModel());
			assertEquals(PLUGIN_ID, deviceVo.getPluginId());
			assertEquals(DeviceType.SWITCHER, deviceVo.getType());
			assertEquals(customer.getId(), deviceVo.getCustomerId());
		}
		// Nothing is stored for the address where the login did not succeed.
		assertTrue(deviceService.selectAll().stream().noneMatch(d -> "127.0.0.33".equals(d.getIp())));
	}

	/**
	 * Job 3: plug-in match (ManagerTreePart → PluginFilterModelDialog): a device without plug-in gets the matching
	 * plug-in and its data from the device; one that refuses the login goes offline.
	 */
	@Test
	public void pluginMatchSetsThePluginOfTheDevice() throws Exception {
		// Both records are inserted without a plug-in; the task gets the id, the null plug-in id
		// and the record's URI.
		DeviceVo sw2 = insert(device("127.0.0.12", "admin", null));
		DeviceVo sw3 = insert(device("127.0.0.13", "admin", null));
		PluginMatchManager manager = new PluginMatchManager();
		List<PluginMatchTask> tasks = new ArrayList<>();
		for (DeviceVo deviceVo : new DeviceVo[] { sw2, sw3 }) {
			PluginMatchTask task = new PluginMatchTask(deviceVo.getId(), deviceVo.getPluginId(), new URI(deviceVo.getUri()),
					deviceService, deviceVo);
			tasks.add(task);
			manager.addPluginMatchTask(task);
		}
		// The match manager also signals completion with AllTestsFinishedEvent.
		awaitEvent(AllTestsFinishedEvent.class, manager::start);

		assertEquals(DeviceState.ONLINE, tasks.get(0).getDeviceState());
		DeviceVo stored = deviceService.selectByPrimaryKey(sw2.getId());
		assertEquals(PLUGIN_ID, stored.getPluginId());
		// The name becomes the device's hostname SW2, while the connectivity test kept the name
		// the user gave.
		assertEquals("SW2", stored.getName());
		assertEquals("G1M40EH003398", stored.getSerialNumber());
		assertEquals(DeviceState.ONLINE, stored.getState());

		assertEquals(DeviceState.OFFLINE, tasks.get(1).getDeviceState());
		stored = deviceService.selectByPrimaryKey(sw3.getId());
		// A refused login leaves the plug-in unset and the state offline.
		assertNull(stored.getPluginId());
		assertEquals(DeviceState.OFFLINE, stored.getState());
	}

	/**
	 * Job 4: online inspection (DevicePart's 加入巡检) of sw1 and sw2 through the dispatcher: each task folder gets the
	 * collect, rule and task results, healthy sw1 scores 100 and sw2 less with its fan problem; sw3 refuses the
	 * password and ends ABORTED with the login error.
	 */
	@Test
	public void onlineInspectionScoresTheDevices() throws Exception {
		TaskPackage taskPackage = new TaskPackage(TaskPackageType.DEVICE, IdGenerator.getId1(), "在线巡检");
		TaskDispatcher.getInstance().startByConfig(1.0);
		// Task ids 1, 2 and 3 become the sub-folder names under the package's tasks folder, which
		// the checks below rebuild from the loop index.
		OnlineTask sw1 = onlineTask(taskPackage, "1", "127.0.0.11");
		OnlineTask sw2 = onlineTask(taskPackage, "2", "127.0.0.12");
		OnlineTask sw3 = onlineTask(taskPackage, "3", "127.0.0.13");
		// The latch counts down only for this package's end event, so other packages' events on
		// the shared bus are ignored; the listener is registered before addTaskPackage and removed
		// in finally.
		CountDownLatch end = new CountDownLatch(1);
		Object listener = new Object() {
			@Subscribe
			public void handle(TaskPackageEndEvent event) {
				if (event.getTaskPackageId().equals(taskPackage.getTaskPackageId())) {
					end.countDown();
				}
			}
		};
		EventBusUtil.getEventBus().register(listener);
		try {
			TaskDispatcher.getInstance().addTaskPackage(taskPackage);
			assertTrue("task package did not end", end.await(90, TimeUnit.SECONDS));
		} finally {
			EventBusUtil.getEventBus().unregister(listener);
		}

		// Expected layout: workspace/task-packages/<package id>/tasks/<task id>.
		File dir = new File(work, "workspace/task-packages/" + taskPackage.getTaskPackageId() + "/tasks");
		assertEquals(new File(dir, "1").getAbsoluteFile(), sw1.getTaskDir().getAbsoluteFile());
		int[] scores = new int[2];
		RuleResultSummary[] rules = new RuleResultSummary[2];
		OnlineTask[] done = { sw1, sw2 };
		// For sw1 and sw2 the rule summary's score must equal the score copied into the task
		// result.
		for (int i = 0; i < 2; i++) {
			assertEquals(TaskState.COMPLETED, done[i].getState());
			File taskDir = new File(dir, String.valueOf(i + 1));
			assertTrue(new File(taskDir, "collect-result.xml").isFile());
			rules[i] = RuleResultSummary.fromXmlFile(new File(taskDir, "rule-result.xml"));
			// task-result.xml may appear after the end event, so waitFor gives it up to about five
			// seconds.
			TaskResult result = TaskResult.fromXmlFile(waitFor(new File(taskDir, "task-result.xml")));
			assertEquals(rules[i].getScore(), result.getRuleResultScore());
			scores[i] = rules[i].getScore();
		}
		assertEquals(100, scores[0]);
		assertTrue(scores[1] < 100);
		assertTrue(rules[0].getResultItems().stream().allMatch(r -> r.getRuleResultType() == RuleResultType.OK));
		// findFirst().get() throws when the rule id is missing, which fails the test.
		RuleResult fan = rules[1].getResultItems().stream().filter(r -> "R004".equals(r.getRuleId())).findFirst().get();
		assertEquals(RuleResultType.PROBLEM, fan.getRuleResultType());
		RuleResult cpu = rules[1].getResultItems().stream().filter(r -> "R001".equals(r.getRuleId())).findFirst().get();
		assertEquals(RuleResultType.RISK, cpu.getRuleResultType());

		assertEquals(TaskState.ABORTED, sw3.getState());
		// The abort reason doubles as the assertion message, so a failure shows what the task
		// reported.
		assertTrue(sw3.getAbortReason(), sw3.getAbortReason().contains("登录失败"));
		// The aborted task still writes a task result whose end state is the ABORTED text.
		TaskResult aborted = TaskResult.fromXmlFile(waitFor(new File(dir, "3/task-result.xml")));
		assertEquals(TaskState.ABORTED.getText(), aborted.getTaskEndState());
	}

	/** DeviceSearchDialog's search: returns the text of the result dialog the manager opens when all are done. */
	private static String search() throws Exception {
		// Display.getDefault creates or returns the Display of this thread, whose event loop
		// waitFor then pumps.
		Display display = Display.getDefault();
		DeviceSearchTestManager manager = new DeviceSearchTestManager();
		// Three bare records for .31 to .33, with no name, model or plug-in, and the customer's id
		// and name.
		for (int i = 31; i <= 33; i++) {
			DeviceVo deviceVo = new DeviceVo();
			deviceVo.setIp("127.0.0." + i);
			deviceVo.setProtocol("telnet");
			deviceVo.setPort(port);
			deviceVo.setUsername("admin");
			deviceVo.setPassword("admin");
			deviceVo.setSuperPassword("enable");
			deviceVo.setCustomerId(customer.getId());
			deviceVo.setCustomerName(customer.getName());
			manager.addConnectionTest(new DeviceSearch(deviceVo, deviceService));
		}
		// A one-element array lets the anonymous timer hand its result back to this method.
		String[] message = new String[1];
		// Polls every 100 ms for the result shell, reads its count label and closes it, re-arming
		// itself until found; it runs only while events are dispatched, also inside a modal loop.
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if ("设备搜索结果".equals(shell.getText())) {
						message[0] = labelText(shell);
						shell.close();
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		// Started after the timer is armed, so the first poll is already queued when the dialog
		// opens.
		manager.start();
		waitFor(display, 60, () -> message[0] != null);
		// All three searches must have completed, the one with no login included.
		assertEquals(3, manager.getCompleteCount());
		// Drops the first line: for "a\nb" it returns "b"; for an empty text indexOf gives -1, and
		// substring(0) returns the empty string.
		return message[0].substring(message[0].indexOf('\n') + 1);
	}

	/**
	 * Breadth-first walk: children are appended to controls while the loop runs, so the index
	 * reaches every descendant; it returns the first Label containing the count text, or an empty
	 * string.
	 */
	private static String labelText(Shell shell) {
		List<Control> controls = new ArrayList<>();
		controls.add(shell);
		for (int i = 0; i < controls.size(); i++) {
			Control control = controls.get(i);
			if (control instanceof Label && ((Label) control).getText().contains("添加设备数")) {
				return ((Label) control).getText();
			}
			if (control instanceof org.eclipse.swt.widgets.Composite) {
				for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
					controls.add(child);
				}
			}
		}
		return "";
	}

	/**
	 * The device record is built only for its name, type text and URI and is never inserted; the
	 * task must join the package before the package is handed to the dispatcher.
	 */
	private static OnlineTask onlineTask(TaskPackage taskPackage, String taskId, String ip) throws Exception {
		DeviceVo deviceVo = device(ip, "admin", PLUGIN_ID);
		TaskOptions options = new TaskOptions();
		options.setDeviceIp(ip);
		options.setDeviceName(deviceVo.getName());
		options.setDeviceType(deviceVo.getType().getText());
		options.setCustomerId(customer.getId());
		options.setCustomerName(customer.getName());
		options.setUserName("tester");
		OnlineTask task = new OnlineTask(taskId, PLUGIN_ID, options, new URI(deviceVo.getUri()));
		taskPackage.addTask(task);
		return task;
	}

	/** a device record as the device manager's add dialog fills it: telnet to the stand-in, admin/password, enable */
	private static DeviceVo device(String ip, String password, String pluginId) {
		// The password parameter goes onto the record; customerId needs setUp to have inserted the
		// customer first.
		DeviceVo deviceVo = new DeviceVo();
		deviceVo.setName("DEV-" + ip);
		deviceVo.setIp(ip);
		deviceVo.setProtocol("telnet");
		deviceVo.setPort(port);
		deviceVo.setUsername("admin");
		deviceVo.setPassword(password);
		deviceVo.setSuperPassword("enable");
		deviceVo.setEncoding("GBK");
		deviceVo.setType(DeviceType.SWITCHER);
		deviceVo.setModel("S2952G-E V3");
		deviceVo.setPluginId(pluginId);
		deviceVo.setCustomerId(customer.getId());
		return deviceVo;
	}

	/**
	 * Returns the same record, whose id the tests then use to read the stored row.
	 */
	private static DeviceVo insert(DeviceVo deviceVo) {
		assertTrue(deviceService.insert(deviceVo));
		return deviceVo;
	}

	/** Runs start and waits for the first event of the type posted on the program's event bus. */
	private static void awaitEvent(Class<?> type, Runnable start) throws InterruptedException {
		// A Guava subscriber taking Object receives every posted event, so the type filter picks
		// the wanted one; the listener is removed in finally even on timeout.
		CountDownLatch latch = new CountDownLatch(1);
		Object listener = new Object() {
			@Subscribe
			public void handle(Object event) {
				if (type.isInstance(event)) {
					latch.countDown();
				}
			}
		};
		EventBusUtil.getEventBus().register(listener);
		try {
			start.run();
			assertTrue("no " + type.getSimpleName(), latch.await(60, TimeUnit.SECONDS));
		} finally {
			EventBusUtil.getEventBus().unregister(listener);
		}
	}

	/**
	 * Polls up to 50 times at 100 ms, about 5 s, and returns the file whether or not it appeared,
	 * so a missing file fails in the parser.
	 */
	private static File waitFor(File file) throws InterruptedException {
		for (int i = 0; i < 50 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		return file;
	}

	/**
	 * Pumps the SWT event loop on this thread so that timers and queued UI work run; it sleeps 20
	 * ms when no event was waiting and fails once the time is up, for example 60 gives 60000 ms.
	 */
	private static void waitFor(Display display, int seconds, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("not within " + seconds + " s", System.currentTimeMillis() < end);
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}
}
