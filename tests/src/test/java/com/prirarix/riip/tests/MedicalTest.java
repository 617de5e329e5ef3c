package com.prirarix.riip.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.eventbus.Subscribe;
import com.prirarix.riip.app.medical.dialog.ApDetailDialog;
import com.prirarix.riip.app.medical.dialog.MedicalDeviceDialog;
import com.prirarix.riip.app.medical.domain.DetectionResultItem;
import com.prirarix.riip.app.medical.domain.DetectionResultTemplate;
import com.prirarix.riip.app.medical.event.MedicalTaskPackageEndEvent;
import com.prirarix.riip.app.medical.handler.MedicalInspectionHandler;
import com.prirarix.riip.app.medical.handler.MedicalResultHandler;
import com.prirarix.riip.app.medical.part.MedicalResultPart;
import com.prirarix.riip.app.medical.part.MedicalTaskHistoryPart;
import com.prirarix.riip.app.medical.part.MedicalTaskPart;
import com.prirarix.riip.app.medical.part.MedicalTestPart;
import com.prirarix.riip.app.medical.service.MedicalTaskService;
import com.prirarix.riip.app.medical.util.XmlUtils;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.domain.DeviceState;
import com.prirarix.riip.main.app.domain.TaskPackageHistory;
import com.prirarix.riip.main.app.domain.TaskPackageScene;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.TaskPackageHistoryService;
import com.prirarix.riip.main.app.ui.parts.inspection.Messages;
import com.prirarix.riip.main.app.ui.windows.inspection.DebugOutputDialog;
import com.prirarix.riip.main.app.ui.windows.inspection.InspectionConfigDialog;
import com.prirarix.riip.plugin.domain.enums.DeviceType;
import com.prirarix.riip.stubs.server.ServerStandIn;
import com.prirarix.riip.stubs.switchstandin.SwitchStandIn;
import com.prirarix.riip.taskdispatcher.domain.TaskPackage;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;
import com.prirarix.riip.taskdispatcher.service.TaskDispatcher;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

/**
 * The medical Wi-Fi check (零漫游, 002) with the scripts shipped in workspace/medical against the switch stand-in's
 * access controller ac1 (AP-01 healthy, AP-02 with 85 % channel utilization) and the server stand-in, through the
 * program's own handlers, dialogs, parts and services on a Display of the test thread. A robot answers the dialogs as
 * a user would; the workbench services the code asks for (part, model, event broker) are recording stand-ins.
 */
public class MedicalTest {

	/**
	 * Expected in the customer dialog row and in the report file name.
	 */
	private static final String CUSTOMER = "东海市第一人民医院";
	/**
	 * The handler test expects find and switchPerspective calls with this id.
	 */
	private static final String MEDICAL_PERSPECTIVE = "com.prirarix.riip.main.app.medical.perspective.medical";
	/** the perspective the workbench stand-in gives as active */
	private static volatile String activePerspective = MEDICAL_PERSPECTIVE;

	/**
	 * Temporary folder used as user.dir; start and stop create and delete it.
	 */
	private static Path work;
	private static Path serverData;
	private static ServerStandIn server;
	private static SwitchStandIn switches;
	private static Display display;
	private static IEclipseContext context;
	private static Robot robot;
	/** calls on the workbench stand-ins: "method arg" */
	private static final List<String> calls = new CopyOnWriteArrayList<>();

	/** the inspection run once by {@link #inspected()} */
	private static MedicalTaskService task;
	/**
	 * Assigned last in inspected; a non-null value marks the inspection as already done.
	 */
	private static TaskPackageHistory history;

	@BeforeClass
	public static void start() throws Exception {
		// Skips the class instead of failing it, because every test needs a Display.
		assumeTrue("needs a display: run under xvfb-run", System.getenv("DISPLAY") != null);
		work = Files.createTempDirectory("riip-medical");
		serverData = Files.createDirectories(work.resolve("server-data"));
		server = ServerStandIn.start(serverData, 0);

		// the program reads its workspace from user.dir: the medical scripts and templates that ship
		System.setProperty("user.dir", work.toString());
		// The shipped workspace comes from the riip.workspace.dir property, defaulting to
		// ../workspace.
		Path shipped = Paths.get(System.getProperty("riip.workspace.dir", "../workspace"));
		FileUtils.copyDirectory(shipped.resolve("medical").toFile(), work.resolve("workspace/medical").toFile());
		FileUtils.copyDirectory(shipped.resolve("template").toFile(), work.resolve("workspace/template").toFile());
		Files.write(work.resolve("workspace/riip.properties"),
				("download.baseurl=http://localhost:" + server.port() + "\n").getBytes(StandardCharsets.UTF_8));

		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Properties devices = SwitchStandIn.defaultDevices();
		devices.setProperty("port", String.valueOf(port));
		devices.setProperty("sshPort", "0");
		devices.setProperty("control.port", "0");
		switches = SwitchStandIn.start(devices);

		DataSource dataSource = TestDatabase.open(work.resolve("db").toFile());

		display = Display.getDefault();
		// The Shell under both keys gives dialogs a parent; the five workbench services are
		// proxies from fake, so code that asks for them records its calls and touches no real
		// workbench.
		Shell shell = new Shell(display);
		context = EclipseContextFactory.create();
		context.set(DataSource.class, dataSource);
		context.set(Shell.class, shell);
		context.set(IServiceConstants.ACTIVE_SHELL, shell);
		context.set(EPartService.class, fake(EPartService.class));
		context.set(EModelService.class, fake(EModelService.class));
		context.set(MApplication.class, fake(MApplication.class));
		context.set(MWindow.class, fake(MWindow.class));
		context.set(IEventBroker.class, fake(IEventBroker.class));

		// a customer with two switches and the access controller
		Customer customer = new Customer();
		// The fixed id c1 matches the customerId that device() puts on every record.
		customer.setId("c1");
		customer.setName(CUSTOMER);
		ContextInjectionFactory.make(CustomerService.class, context).insert(customer);
		DeviceService deviceService = ContextInjectionFactory.make(DeviceService.class, context);
		deviceService.insert(device("sw1", "SW1", DeviceType.SWITCHER, "S2952G-E V3", "S29_RGOS 11.4(1)B12P8", "127.0.0.11", port));
		// ac1 is the only WIRELESS device, the one the dialogs and the test bench are expected to
		// offer.
		deviceService.insert(device("ac1", "AC1", DeviceType.WIRELESS, "WS6008", "AC_RGOS 11.1(5)B9P2", "127.0.0.14", port));
		// added by hand and never tested: no software version
		deviceService.insert(device("sw2", "SW2", DeviceType.SWITCHER, "S2952G-E V3", null, "127.0.0.12", port));

		TaskDispatcher.getInstance().start();
		// The Robot first runs 100 ms from now and then re-arms itself on every run.
		robot = new Robot();
		display.timerExec(100, robot);
	}

	@AfterClass
	public static void stop() {
		if (switches != null) {
			switches.close();
		}
		if (server != null) {
			server.close();
		}
		FileUtils.deleteQuietly(work.toFile());
	}

	/** Job 1: 医疗巡检 offers the customer with its AC only, inspects it and records the history when it ends. */
	@Test
	public void inspectionOfTheAcFlagsTheBusyAp() throws Exception {
		// Reuses the one inspection, whichever test triggers it first.
		inspected();
		// the switches of the customer are not offered
		assertEquals(Collections.singletonList(CUSTOMER + "|1"), robot.deviceDialogRows);
		// robot.closed holds the title and label texts of every closed message dialog; one of them
		// must contain the notice quoted here.
		assertTrue(robot.closed.toString(), robot.closed.toString().contains("该客户只添加了一台AC"));

		// The task object of the finished package, kept by inspected.
		assertEquals(TaskState.COMPLETED, task.getState());
		assertEquals(100, task.getProgress());
		assertEquals("AC1", task.getTaskOptions().getDeviceName());
		DetectionResultTemplate results = XmlUtils.xmlToJava(new File(task.getTaskDir(), "detection-result.xml"),
				DetectionResultTemplate.class);
		// Indexes the items by their detectionName entry; a repeated name would keep only the last
		// item.
		Map<String, DetectionResultItem> byName = new HashMap<>();
		for (DetectionResultItem item : results.getDetectionResultItemList()) {
			byName.put(item.getAcMap().get("detectionName"), item);
		}
		assertEquals("0", byName.get("AP运行状态").getAcMap().get("apProblemCount"));
		assertEquals("0", byName.get("底噪").getAcMap().get("apProblemCount"));
		// Only this detection is expected to find a problem, with AP-02 at 85 as its single AP
		// row.
		DetectionResultItem busy = byName.get("信道利用率");
		assertEquals("1", busy.getAcMap().get("apProblemCount"));
		assertEquals("ap-field-02", busy.getApFieldXmlName());
		assertEquals(1, busy.getApResultList().size());
		assertEquals("AP-02", busy.getApResultList().get(0).get("apName"));
		assertEquals("85", busy.getApResultList().get(0).get("utilization"));
		// the debug output of the task (MedicalTaskPart 显示输出) and the log kept with the results
		assertTrue(task.getDebugOutput().toString().contains("show ap-config radio"));
		// The collect result kept in the task folder must contain this address.
		assertTrue(FileUtils.readFileToString(new File(task.getTaskDir(), "collect-result.xml"), StandardCharsets.UTF_8)
				.contains("192.168.10.12"));

		// The history carries the task name the Robot typed into the config dialog.
		assertEquals("医疗巡检", history.getTaskName());
		// The recording IEventBroker proxy must have seen a send on the package-finished topic.
		assertTrue(calls.toString(), calls.contains("send com/prirarix/riip/main/app/medical/newTaskPackageFinished"));
	}

	/** Job 2: 巡检历史 lists the package; 上传数据 writes the report and uploads; the upload state then reads 已上传. */
	@Test
	public void historyReportUploadAndUploadState() throws Exception {
		inspected();
		// The part is opened without an MPart.
		Shell shell = partShell(MedicalTaskHistoryPart.class, null);
		// tables walks depth-first in creation order, so index 0 is taken as the package table and
		// index 1 as the task table.
		Table packages = tables(shell).get(0);
		Table tasks = tables(shell).get(1);
		// Waits for the row whose first column holds the history id.
		int row = waitForRow(packages, 0, history.getId());
		select(packages, row);
		// Presses the button found by its label text from Messages; the Robot closes the message
		// dialog that follows.
		press(button(shell, Messages.MedicalTaskHistoryPart_buttonUploadDate_text));
		waitFor(() -> robot.closed.toString().contains("日志上传成功"), "upload message");

		// listFiles returns null for a missing folder, so the length check then fails the test
		// with an exception.
		File[] reports = new File(PathUtil.getTaskPackagesDir(), history.getId() + "/reports").listFiles();
		assertEquals(1, reports.length);
		assertTrue(reports[0].getName(), reports[0].getName().startsWith("客户(" + CUSTOMER + ")_设备(AC1)_IP(127.0.0.14)_网络优化报告_"));
		assertNotNull(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(reports[0])); // well-formed Word XML
		String report = FileUtils.readFileToString(reports[0], StandardCharsets.UTF_8);
		assertTrue(report.contains("1个AP信道利用率过高：AP-02(85%)"));
		assertTrue(report.contains("<w:t>AP-02</w:t>"));
		assertTrue(report.contains("AC_RGOS 11.1(5)B9P2"));

		File[] uploads = serverData.resolve("uploads/medical").toFile().listFiles();
		assertEquals(1, uploads.length);
		assertTrue(new File(uploads[0], history.getId() + ".zip").exists());

		// Selecting the package again refreshes the task table, whose column 6 must then read the
		// upload state quoted below.
		select(packages, row);
		waitFor(() -> tasks.getItemCount() == 1 && "已上传".equals(tasks.getItem(0).getText(6)), "upload state 已上传");
		// the shell stays open: the part refreshes the state table from its own thread
	}

	/** Job 3: the results list one row per detection, the busiest first; its AP detail shows AP-02. */
	@Test
	public void resultsAndApDetail() throws Exception {
		inspected();
		// The part reads the history from the MPart's transient data under the key
		// taskPackageHistory.
		MPart part = MBasicFactory.INSTANCE.createPart();
		part.getTransientData().put("taskPackageHistory", history);
		Shell shell = partShell(MedicalResultPart.class, part);
		Table table = tables(shell).get(0);
		// One row per detection, three in all.
		waitFor(() -> table.getItemCount() == 3, "three detections");
		// The first row is the channel-utilization detection with its device, counts and summary.
		assertEquals(Arrays.asList("信道利用率", "AC1", "2", "1", "1个AP信道利用率过高：AP-02(85%)"), texts(table.getItem(0)));

		// setSelection fires no event, so the double-click is sent by hand; it opens
		// ApDetailDialog, whose rows the Robot copies before closing it.
		table.setSelection(0);
		table.notifyListeners(SWT.MouseDoubleClick, new Event());
		waitFor(() -> robot.apDetailRows != null, "AP detail");
		assertEquals(1, robot.apDetailRows.size());
		// Only the first five columns are compared.
		assertEquals(Arrays.asList("AP-02", "2.4G", "6", "85", "35"), robot.apDetailRows.get(0).subList(0, 5));
		shell.dispose();
	}

	/** Job 4: the script test bench offers the AC only and runs a detection function on it. */
	@Test
	public void scriptTestBenchRunsADetection() throws Exception {
		// This test needs only the devices inserted by start, not the inspection.
		Shell shell = partShell(MedicalTestPart.class, null);
		Combo devices = find(shell, Combo.class);
		// Only the AC is offered in the device combo.
		assertEquals(Collections.singletonList("AC1"), Arrays.asList(devices.getItems()));
		devices.select(0);
		press(button(shell, "执行检测"));
		// The last Text in depth-first order is taken as the output field.
		Text output = texts(shell).get(texts(shell).size() - 1);
		waitFor(() -> robot.closed.toString().contains("脚本测试通过"), "script test passed");
		assertTrue(output.getText(), output.getText().contains("AP运行状态：全部2个AP在线"));
		// A debug-output dialog was also shown and closed by the Robot.
		assertTrue(robot.closed.toString().contains("调试输出"));
		shell.dispose();
	}

	/**
	 * Job 5: 巡检结果 switches to the medical perspective and opens a result part for its fixed package; the part, with
	 * no history handed over, shows the code's error while that package is missing and its results once it exists.
	 */
	@Test
	public void resultHandlerOpensAResultPart() throws Exception {
		inspected();
		// the handler sets the id in the window's context, above the part's
		MedicalResultHandler handler = ContextInjectionFactory.make(MedicalResultHandler.class, context);
		// Marks where this handler's calls begin in the shared calls list.
		int first = calls.size();
		// Runs the handler's @Execute method with the shared context as the source of its
		// arguments.
		ContextInjectionFactory.invoke(handler, Execute.class, context);
		assertEquals(Arrays.asList("find " + MEDICAL_PERSPECTIVE, "switchPerspective " + MEDICAL_PERSPECTIVE,
				"createPart com.prirarix.riip.main.app.medical.partdescriptor.medicalResult", "showPart 客户_医疗"), calls.subList(first, calls.size()));
		// The handler stored this package id in the shared context, and the test compares it with
		// the fixed value.
		String id = (String) context.get("taskPackagesId");
		assertEquals("20180724-111201791", id);

		// A part with no history in its MPart falls back to that id; while no such folder exists,
		// it shows the error dialog quoted below.
		Shell missing = partShell(MedicalResultPart.class, MBasicFactory.INSTANCE.createPart());
		waitFor(() -> robot.closed.toString().contains("查询客户发生错误"), "the part's error message");
		// Copies the inspected package's folder under the fixed id, so the next part finds data
		// for it.
		FileUtils.copyDirectory(new File(PathUtil.getTaskPackagesDir(), history.getId()), new File(PathUtil.getTaskPackagesDir(), id));
		Shell shell = partShell(MedicalResultPart.class, MBasicFactory.INSTANCE.createPart());
		Table table = tables(shell).get(0);
		waitFor(() -> table.getItemCount() == 3, "the package's three detections");
		missing.dispose();
		shell.dispose();
	}

	// ---- the inspection, run once -------------------------------------------------------------

	/** runs 医疗巡检 from its handler with the task part open, until the package is in the history */
	private static synchronized void inspected() throws Exception {
		if (history != null) {
			return;
		}
		// The task part is opened before the handler runs, so it exists while the package runs.
		partShell(MedicalTaskPart.class, null);
		// The listener is registered before the handler starts, so the end event cannot be missed.
		CountDownLatch ended = new CountDownLatch(1);
		EventBusUtil.getEventBus().register(new Object() {
			@Subscribe
			public void handle(MedicalTaskPackageEndEvent event) {
				ended.countDown();
			}
		});
		MedicalInspectionHandler handler = ContextInjectionFactory.make(MedicalInspectionHandler.class, context);
		// The handler's dialogs block in modal loops; the Robot timer answers them from inside
		// those loops.
		ContextInjectionFactory.invoke(handler, Execute.class, context);
		// Exactly one package must be running; the message shows the rows the Robot saw, in case
		// it closed the customer dialog instead.
		assertEquals("no inspection started; the dialog showed " + robot.deviceDialogRows, 1,
				TaskDispatcher.getInstance().getTaskPackages().size());

		TaskPackage taskPackage = TaskDispatcher.getInstance().getTaskPackages().get(0);
		// The package's only task item is cast to the medical task type.
		task = (MedicalTaskService) taskPackage.getTaskItems().get(0);
		// the user has gone to another perspective meanwhile: the package is recorded all the same
		activePerspective = "crrma.basic.perspective";
		waitFor(() -> ended.getCount() == 0, "inspection end");
		TaskPackageHistoryService historyService = ContextInjectionFactory.make(TaskPackageHistoryService.class, context);
		// The history row may be written after the end event, so it is polled.
		waitFor(() -> !historyService.selectByTaskPackageScene(TaskPackageScene.ZERO_MEDICAL).isEmpty(), "history");
		history = historyService.selectByTaskPackageScene(TaskPackageScene.ZERO_MEDICAL).get(0);
		assertEquals(taskPackage.getTaskPackageId(), history.getId());
		// Restores the medical perspective for the tests that follow.
		activePerspective = MEDICAL_PERSPECTIVE;
	}

	// ---- helpers --------------------------------------------------------------------------------

	private static DeviceVo device(String id, String name, DeviceType type, String model, String software, String ip,
			int port) {
		// A complete record as if already tested: state ONLINE, a telnet URI with user, password
		// and enable password inline, and a serial built from the id, so "ac1" gives "G1AC1".
		DeviceVo device = new DeviceVo();
		device.setId(id);
		device.setName(name);
		device.setType(type);
		device.setModel(model);
		device.setSoftwareVersion(software);
		device.setHardwareVersion("1.00");
		device.setSerialNumber("G1" + id.toUpperCase());
		device.setVendorId("prirarix");
		device.setRegion("门诊楼");
		device.setCustomerId("c1");
		device.setState(DeviceState.ONLINE);
		device.setUri("telnet://admin:admin::enable@" + ip + ":" + port + "?encoding=GBK&comPort=");
		return device;
	}

	/** a part made by DI in a shell of its own, as the workbench makes it in a part stack */
	private static Shell partShell(Class<?> partClass, MPart part) {
		// Each part gets its own sized Shell with FillLayout and a child context whose Composite
		// is that shell; the MPart is set only when one is given.
		Shell shell = new Shell(display);
		shell.setSize(1200, 800);
		shell.setLayout(new org.eclipse.swt.layout.FillLayout());
		IEclipseContext partContext = context.createChild();
		partContext.set(Composite.class, shell);
		if (part != null) {
			partContext.set(MPart.class, part);
		}
		// make constructs the part and runs its injection, which builds its controls in the shell.
		ContextInjectionFactory.make(partClass, partContext);
		shell.layout(true, true);
		shell.open();
		return shell;
	}

	private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		// Fails after 90 s; sleeps 20 ms whenever no event was waiting.
		long end = System.currentTimeMillis() + 90_000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}

	/**
	 * Each pass scans every row and keeps the last matching index; -1 means not found yet.
	 */
	private static int waitForRow(Table table, int column, String text) throws InterruptedException {
		int[] row = { -1 };
		waitFor(() -> {
			for (int i = 0; i < table.getItemCount(); i++) {
				if (text.equals(table.getItem(i).getText(column))) {
					row[0] = i;
				}
			}
			return row[0] >= 0;
		}, text);
		return row[0];
	}

	private static void select(Table table, int row) {
		// setSelection alone fires no event, so a Selection event with item set is sent as a click
		// would send it.
		table.setSelection(row);
		Event event = new Event();
		event.item = table.getItem(row);
		table.notifyListeners(SWT.Selection, event);
	}

	private static void press(Button button) {
		// Sends Selection straight to the button's listeners; the button need not be visible.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * One text per column of the item's table.
	 */
	private static List<String> texts(TableItem item) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < item.getParent().getColumnCount(); i++) {
			texts.add(item.getText(i));
		}
		return texts;
	}

	/**
	 * Depth-first, parent before children, so the list follows the order of the widget tree;
	 * callers index into it.
	 */
	private static <T extends Control> List<T> all(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				all(child, type, found);
			}
		}
		return found;
	}

	private static <T extends Control> T find(Control control, Class<T> type) {
		// Returns the first match; with no match, get(0) throws.
		return all(control, type, new ArrayList<>()).get(0);
	}

	private static List<Table> tables(Control control) {
		return all(control, Table.class, new ArrayList<>());
	}

	private static List<Text> texts(Control control) {
		return all(control, Text.class, new ArrayList<>());
	}

	/**
	 * Matches either the label or the button's data, which is where JFace dialogs keep a button id
	 * such as IDialogConstants.CLIENT_ID.
	 */
	private static Button button(Control control, Object textOrId) {
		for (Button button : all(control, Button.class, new ArrayList<>())) {
			if (textOrId.equals(button.getText()) || textOrId.equals(button.getData())) {
				return button;
			}
		}
		throw new AssertionError("no button " + textOrId);
	}

	/** a workbench service that records its calls; parts it creates are real model parts */
	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type) {
		// A dynamic proxy for any workbench interface; every call other than the four answered
		// first is recorded as "method arg".
		return (T) Proxy.newProxyInstance(MedicalTest.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			// Only the first argument is recorded; MPart and MPerspective are replaced by their
			// element id so the entries compare as plain strings.
			Object arg = args == null || args.length == 0 ? null : args[0];
			if (arg instanceof MPart) {
				arg = ((MPart) arg).getElementId();
			} else if (arg instanceof MPerspective) {
				arg = ((MPerspective) arg).getElementId();
			}
			// Object methods and getElementId are answered without being recorded; getElementId
			// returns activePerspective, so every fake perspective reports it as its id.
			switch (name) {
			case "equals":
				return proxy == arg;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return type.getSimpleName();
			case "getElementId":
				return activePerspective;
			default:
				break;
			}
			calls.add(name + " " + arg);
			switch (name) {
			// createPart returns a real model part with the requested id, so showPart can be
			// recorded with a usable argument.
			case "createPart":
				MPart part = MBasicFactory.INSTANCE.createPart();
				part.setElementId((String) arg);
				return part;
			// find and getActivePerspective return another proxy; findElements returns a mutable
			// one-element list.
			case "find":
			case "getActivePerspective":
				return fake(MPerspective.class);
			case "findElements":
				return new ArrayList<>(Collections.singletonList(fake(MPerspective.class)));
			default:
				// Other methods return false when declared boolean and null otherwise.
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	/** answers the dialogs as a user would, every 100 ms, also inside their modal loops */
	private static final class Robot implements Runnable {
		/**
		 * For each closed message or debug-output dialog: the shell title followed by its label
		 * texts.
		 */
		final List<String> closed = new CopyOnWriteArrayList<>();
		volatile List<String> deviceDialogRows;
		volatile List<List<String>> apDetailRows;
		/**
		 * Identity set, so each dialog is handled once whatever its equals does.
		 */
		private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
		/**
		 * Per dialog, how many polls have found its table still empty.
		 */
		private final Map<Object, Integer> waited = new IdentityHashMap<>();

		@Override
		public void run() {
			// Re-armed first, so the next poll is already scheduled when a press below opens a
			// nested modal loop.
			display.timerExec(100, this);
			for (Shell shell : display.getShells()) {
				// A JFace window stores itself as its shell's data, which is how the dialog's
				// class is recognized here.
				Object dialog = shell.isDisposed() ? null : shell.getData();
				if (dialog == null || answered.contains(dialog)) {
					continue;
				}
				if (dialog instanceof MedicalDeviceDialog) {
					Table customers = find(shell, Table.class);
					// Waits up to 300 polls, about 30 s, for the customer rows before reading the
					// table anyway.
					if (customers.getItemCount() == 0 && waited.merge(dialog, 1, Integer::sum) < 300) {
						continue; // still loading
					}
					answered.add(dialog);
					List<String> rows = new ArrayList<>();
					for (TableItem item : customers.getItems()) {
						rows.add(item.getText(0) + "|" + item.getText(1));
					}
					deviceDialogRows = rows;
					// Picks the customer row with count 1 and presses the CLIENT_ID button;
					// otherwise it closes the dialog, and inspected's package check then fails.
					if (rows.contains(CUSTOMER + "|1")) {
						customers.setSelection(rows.indexOf(CUSTOMER + "|1"));
						press(button(shell, IDialogConstants.CLIENT_ID));
					} else {
						((Dialog) dialog).close();
					}
				} else if (dialog instanceof InspectionConfigDialog) {
					// Sets the full-speed option, sending Selection so the dialog sees the change,
					// types the task name and confirms.
					answered.add(dialog);
					Button fullSpeed = button(shell, "全速(100%)");
					fullSpeed.setSelection(true);
					fullSpeed.notifyListeners(SWT.Selection, new Event());
					find(shell, Text.class).setText("医疗巡检");
					press(button(shell, IDialogConstants.CLIENT_ID));
				} else if (dialog instanceof ApDetailDialog) {
					// Copies every row's column texts for the AP-detail test, then closes the
					// dialog.
					answered.add(dialog);
					List<List<String>> rows = new ArrayList<>();
					for (TableItem item : find(shell, Table.class).getItems()) {
						rows.add(texts(item));
					}
					apDetailRows = rows;
					((Dialog) dialog).close();
				} else if (dialog instanceof MessageDialog || dialog instanceof DebugOutputDialog) {
					// Records the title and all label texts before closing, so tests can search
					// them for the expected message.
					answered.add(dialog);
					StringBuilder text = new StringBuilder(shell.getText());
					for (Label label : all(shell, Label.class, new ArrayList<>())) {
						text.append(' ').append(label.getText());
					}
					closed.add(text.toString());
					((Dialog) dialog).close();
				}
			}
		}
	}
}
