/*
 * Runs the program's task history part, report writer and log writer on a temp workspace. Setup
 * points user.dir at it, copies the report templates and starts a ServerStandIn for upload states.
 * It then opens an H2 database through TestDatabase and builds an e4 context holding the
 * DataSource and nothingProxy objects for the workbench services. storePackage writes a package as
 * files, with task-result.xml and rule-result.xml per task, plus a task_package_history row;
 * before each test both are emptied. Widgets are driven through the Screens helpers, whose
 * dialogActions and messages answer dialogs and record them.
 */
package com.prirarix.riip.tests;

import static com.prirarix.riip.tests.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.prirarix.riip.core.misc.RuleResult;
import com.prirarix.riip.core.misc.RuleResultSummary;
import com.prirarix.riip.core.misc.TaskResult;
import com.prirarix.riip.main.app.Activator;
import com.prirarix.riip.main.app.domain.TaskPackageHistory;
import com.prirarix.riip.main.app.dto.LogResult;
import com.prirarix.riip.main.app.domain.TaskPackageScene;
import com.prirarix.riip.main.app.service.TaskPackageHistoryService;
import com.prirarix.riip.main.app.service.inspection.LogService;
import com.prirarix.riip.main.app.service.inspection.ReportHandlerService;
import com.prirarix.riip.main.app.ui.parts.inspection.Messages;
import com.prirarix.riip.main.app.ui.parts.inspection.TaskHistoryPart;
import com.prirarix.riip.main.app.ui.windows.inspection.RuleResultDialog;
import com.prirarix.riip.stubs.server.ServerStandIn;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import com.prirarix.riip.plugin.domain.enums.RuleType;
import com.prirarix.riip.taskdispatcher.domain.TaskPackageType;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.w3c.dom.NodeList;

/**
 * Task history and Word reports (issue 7) through the program's own classes: packages stored in
 * task_package_history as TaskPart does at a package's end, TaskHistoryPart made by e4 DI on an H2 database made
 * by the program's schema, ReportHandlerService writing the .doc files under the package. The packages' folders
 * hold the task-result.xml and rule-result.xml the inspection engine writes.
 */
public class TaskHistoryTest {

	/**
	 * Temp root, set as user.dir so the program's workspace and package folders land inside it.
	 */
	private static File work;
	/**
	 * Restored in tearDown.
	 */
	private static String oldUserDir;
	/**
	 * Root context for the class; each part gets a child context bound to its own shell.
	 */
	private static IEclipseContext context;
	/**
	 * Made once from the context; it inserts records and queries them by scene.
	 */
	private static TaskPackageHistoryService historyService;
	private static ServerStandIn server;

	@BeforeClass
	public static void setUp() throws Exception {
		work = Files.createTempDirectory("riiphistory").toFile();
		oldUserDir = System.getProperty("user.dir");
		System.setProperty("user.dir", work.getAbsolutePath());
		// Report templates are copied from the folder that riip.workspace.dir names.
		FileUtils.copyDirectory(new File(System.getProperty("riip.workspace.dir"), "template"),
				new File(work, "workspace/template"));

		// the server stand-in answers the upload states
		server = ServerStandIn.start(Files.createDirectories(work.toPath().resolve("server-data")), 0);
		// Written before anything reads the program's settings, with the port the server chose.
		Files.write(work.toPath().resolve("workspace/riip.properties"),
				("download.baseurl=http://localhost:" + server.port() + "\nlocal.cloud.upload.url=http://localhost:" + server.port()
						+ "/log/upload\n").getBytes(StandardCharsets.UTF_8));

		// The database lives under workspace/db.
		DataSource dataSource = TestDatabase.open(new File(work, "workspace/db"));

		context = EclipseContextFactory.create();
		context.set(DataSource.class, dataSource);
		// Keyed by interface name, which is the key e4 injection looks up for a type.
		for (Class<?> workbenchService : new Class<?>[] { IEventBroker.class, EPartService.class, EModelService.class,
				MApplication.class }) {
			context.set(workbenchService.getName(), nothingProxy(workbenchService));
		}
		historyService = ContextInjectionFactory.make(TaskPackageHistoryService.class, context);
		// Installs the Screens dialog answering once for the whole class.
		answerDialogs();
	}

	@AfterClass
	public static void tearDown() {
		server.close();
		// Disposes any shell a failed test left open.
		for (Shell shell : display.getShells()) {
			shell.dispose();
		}
		System.setProperty("user.dir", oldUserDir);
		FileUtils.deleteQuietly(work);
	}

	@Before
	public void emptyHistory() throws Exception {
		// Package ids are timestamps, so rows, folders and messages are cleared to keep tests from
		// seeing each other's packages.
		try (java.sql.Connection conn = context.get(DataSource.class).getConnection()) {
			conn.createStatement().execute("delete from task_package_history");
		}
		FileUtils.deleteDirectory(PathUtil.getTaskPackagesDir());
		messages.clear();
	}

	/** Job 1: the history lists the packages, shows each device's score and rule results (RuleResultDialog), renames, exports to .xls, clears old ones, deletes. */
	@Test
	public void taskHistory() throws Exception {
		// Forty days back, beyond the clear dialog's 30-day default, so clearing removes only this
		// package.
		Date old = new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
		String oldId = storePackage(old, "旧任务", task("1", "SW-OLD", 90));
		String newId = storePackage(new Date(), "新任务", task("1", "SW-1", 85, result(RuleResultType.PROBLEM, "R001", "CPU利用率", 15)),
				task("2", "SW-2", 95, result(RuleResultType.RISK, "R002", "内存利用率", 5)));

		Shell shell = shell();
		ContextInjectionFactory.make(TaskHistoryPart.class, child(context, shell));
		// Tables in creation order: packages, the devices of a package, and the rule results of a
		// device.
		Table packages = find(shell, Table.class, 0);
		Table devices = find(shell, Table.class, 1);
		Table rules = find(shell, Table.class, 2);
		waitFor(() -> packages.getItemCount() == 2);
		// Newest first.
		assertEquals(Arrays.asList(newId, oldId), column(packages, 0));
		assertEquals(Arrays.asList("新任务", "旧任务"), column(packages, 1));

		// the per-device table with the scores, the rule results of a device
		select(packages, 0);
		waitFor(() -> devices.getItemCount() == 2);
		// Columns are found by header text, so a change in column order does not break the test.
		int score = columnIndex(devices, Messages.TaskHistoryPart_Score);
		assertEquals(Arrays.asList("85", "95"), column(devices, score));
		select(devices, 0);
		waitFor(() -> rules.getItemCount() == 1);
		assertEquals("CPU利用率", rules.getItem(0).getText(columnIndex(rules, Messages.TaskHistoryPart_RuleName)));
		assertEquals("15", rules.getItem(0).getText(columnIndex(rules, Messages.TaskHistoryPart_ScoreDeduction)));

		// a double-click on the rule result opens RuleResultDialog with the result and the device model bound to its fields
		List<String> shown = new ArrayList<>();
		// Queued before the double-click; the Screens handler runs it when the dialog opens, and
		// closing the dialog lets its modal loop return.
		dialogActions.add(dialog -> {
			assertTrue(dialog.getData() instanceof RuleResultDialog);
			List<Text> fields = new ArrayList<>();
			collect(dialog, Text.class, fields);
			fields.forEach(field -> shown.add(field.getText()));
			dialog.close();
		});
		rules.setSelection(0);
		Event doubleClick = new Event();
		doubleClick.item = rules.getItem(0);
		// the workbench runs the program in the display's data binding realm
		Realm.runWithDefault(DisplayRealm.getRealm(display), () -> rules.notifyListeners(SWT.DefaultSelection, doubleClick));
		spinIdle();
		// result, rule type, score deduction, description, suggestion, device model, rule id
		assertEquals(Arrays.asList("问题", "运行状态", "15", "CPU利用率过高", "排查CPU利用率", "S5750", "R001"), shown);

		// rename in the table's name cell
		Rectangle cell = packages.getItem(0).getBounds(1);
		Event down = new Event();
		// Button 1 is the left button.
		down.button = 1;
		down.x = cell.x + cell.width / 2;
		down.y = cell.y + cell.height / 2;
		packages.notifyListeners(SWT.MouseDown, down);
		packages.notifyListeners(SWT.MouseUp, down);
		spinIdle();
		Text editor = find(packages, Text.class, 0);
		editor.setText("核心机房巡检");
		// DefaultSelection on the Text stands for the Enter key and commits the edit.
		editor.notifyListeners(SWT.DefaultSelection, new Event());
		spinIdle();
		assertEquals("核心机房巡检", packages.getItem(0).getText(1));
		assertEquals("核心机房巡检", history(newId).getTaskName());

		// the selected packages exported to .xls from the table's menu (a native file dialog), read back with POI
		File sheet = new File(work, "history.xls");
		packages.selectAll();
		// answerFileDialog supplies the path the native save dialog would return.
		answerFileDialog(sheet);
		click(Arrays.stream(packages.getMenu().getItems())
				.filter(item -> item.getText().equals(Messages.TaskHistoryPart_menuItem_1_text_1)).findFirst().orElse(null));
		// The last message is expected to name the written file.
		assertTrue(messages.get(messages.size() - 1).contains(sheet.getPath()));
		List<List<String>> rows = new ArrayList<>();
		try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(sheet))) {
			for (Row row : workbook.getSheetAt(0)) {
				List<String> cells = new ArrayList<>();
				row.forEach(c -> cells.add(c.getStringCellValue()));
				rows.add(cells);
			}
		}
		// Row 0 holds the column headers, followed by one row per package in table order.
		assertEquals(Arrays.stream(packages.getColumns()).map(c -> c.getText()).collect(Collectors.toList()), rows.get(0));
		assertEquals(3, rows.size());
		int taskCount = columnIndex(packages, Messages.TaskHistoryPart_TaskCount);
		// The task counts stored by storePackage: 2 and 1.
		assertEquals(Arrays.asList(newId, "核心机房巡检", "2"), Arrays.asList(rows.get(1).get(0), rows.get(1).get(1), rows.get(1).get(taskCount)));
		assertEquals(Arrays.asList(oldId, "旧任务", "1"), Arrays.asList(rows.get(2).get(0), rows.get(2).get(1), rows.get(2).get(taskCount)));

		// clearing the packages older than 30 days
		dialogActions.add(dialog -> {
			// The dialog must open at 30 days; its confirm button clears the packages older than
			// that.
			assertEquals(30, find(dialog, Spinner.class, 0).getSelection());
			click(button(dialog, com.prirarix.riip.main.app.ui.windows.inspection.Messages.TaskPackageHistoryDialog_10));
			dialog.close();
		});
		click(button(shell, Messages.TaskHistoryPart_ClearTask));
		waitFor(() -> packages.getItemCount() == 1);
		assertEquals(newId, packages.getItem(0).getText(0));
		assertFalse(new File(PathUtil.getTaskPackagesDir(), oldId).exists());
		assertEquals(1, historyService.selectByTaskPackageScene(TaskPackageScene.GENERAL).size());

		// deleting the selected package: record and folder
		select(packages, 0);
		// Cleared so that the deletion's message is the only one expected.
		messages.clear();
		click(button(shell, Messages.TaskHistoryPart_button_text_2));
		waitFor(() -> packages.getItemCount() == 0);
		assertEquals(1, messages.size());
		assertTrue(historyService.selectByTaskPackageScene(TaskPackageScene.GENERAL).isEmpty());
		assertFalse(new File(PathUtil.getTaskPackagesDir(), newId).exists());
		shell.dispose();
	}

	/** Job 1, the upload states: each device's row gets the server's answer for its own serial number and task. */
	@Test
	public void eachDeviceGetsItsOwnUploadState() throws Exception {
		Date created = new Date();
		// the task folders made out of order, as a folder lists them on Linux
		int[] order = { 3, 6, 1, 5, 2, 4 };
		// Each task gets id n and serial SN-n, and the folders are made in the shuffled order.
		TaskResult[] tasks = new TaskResult[order.length];
		for (int i = 0; i < order.length; i++) {
			tasks[i] = task(String.valueOf(order[i]), "SW-" + order[i], 90);
			tasks[i].setSerialNumber("SN-" + order[i]);
		}
		storePackage(created, "上传状态", tasks);
		List<String> uploadedSerials = Arrays.asList("SN-1", "SN-3", "SN-4");
		for (String uploaded : uploadedSerials) {
			// Score 70 plus the serial's digit, for example SN-3 gives 73. The uploaded file is
			// just task 3's result file, and its content does not matter here.
			ServerJobsTest.uploadLog(uploaded, created, 70 + uploaded.charAt(3) - '0',
					new File(PathUtil.getTaskPackagesDir(), tasks[0].getTaskPackageId() + "/tasks/3/task-result.xml"));
		}

		Shell shell = shell();
		ContextInjectionFactory.make(TaskHistoryPart.class, child(context, shell));
		Table packages = find(shell, Table.class, 0);
		Table devices = find(shell, Table.class, 1);
		waitFor(() -> packages.getItemCount() == 1);
		select(packages, 0);
		// Serial, upload state and cloud score columns, found by header.
		int serial = columnIndex(devices, Messages.TaskHistoryPart_tableColumn_text);
		int state = columnIndex(devices, Messages.TaskHistoryPart_tableColumn_text_1);
		int cloudScore = columnIndex(devices, Messages.TaskHistoryPart_tableColumn_text_2);
		// Answers fill the rows one by one, so the wait lasts until every state cell is set.
		waitFor(() -> devices.getItemCount() == 6 && Arrays.stream(devices.getItems()).noneMatch(row -> row.getText(state).isEmpty()));
		for (TableItem row : devices.getItems()) {
			String sn = row.getText(serial);
			boolean uploaded = uploadedSerials.contains(sn);
			// Uploaded rows show the uploaded text and the score 7 followed by the serial's digit;
			// the others show the not-uploaded text and an empty score.
			assertEquals(sn, Arrays.asList(uploaded ? "已上传" : "未上传", uploaded ? "7" + sn.charAt(3) : ""),
					Arrays.asList(row.getText(state), row.getText(cloudScore)));
		}
		shell.dispose();
	}

	/** Job 2: "view report" writes each device's report, the rule summary and the package summary under reports/. */
	@Test
	public void reports() throws Exception {
		String id = storePackage(new Date(), "报告任务", task("1", "SW-1", 85, result(RuleResultType.PROBLEM, "R001", "CPU利用率", 15)),
				task("2", "SW-2", 95, result(RuleResultType.RISK, "R002", "内存利用率", 5)));
		Shell shell = shell();
		ReportHandlerService reports = ContextInjectionFactory.make(ReportHandlerService.class, child(context, shell));
		// Must come before createAllReport, which writes under that package's reports folder.
		reports.setTaskPackageId(id);
		reports.createAllReport();
		spinIdle();

		File reportsDir = new File(PathUtil.getTaskPackagesDir(), id + "/reports");
		List<String> names = Arrays.stream(reportsDir.list()).sorted().collect(Collectors.toList());
		// Four files: one report per device (two), the rule summary and the package summary.
		assertEquals(names.toString(), 4, names.size());
		assertTrue(names.toString(), names.contains("规则汇总报告.doc") && names.contains("巡检汇总报告.doc"));
		File device1 = Arrays.stream(reportsDir.listFiles()).filter(f -> f.getName().contains("设备(SW-1)")).findFirst()
				.orElse(null);
		assertNotNull(names.toString(), device1);
		// text() joins the w:t runs with bars, so single cells can be matched as |value|.
		String device = text(device1);
		assertTrue(device, device.contains("|SW-1|") && device.contains("|85分|")
				&& device.contains("|CPU利用率|运行状态|15|排查CPU利用率|"));
		String summary = text(new File(reportsDir, "巡检汇总报告.doc"));
		assertTrue(summary, summary.contains("|SW-1|交换机|") && summary.contains("|SW-2|交换机|"));
		shell.dispose();
	}

	/**
	 * Job 3: after a package ends, LogService writes a text log per completed task under logs/ and log-result.xml
	 * in the task's folder. LogService reads the program's version through Activator.getContext(), so the
	 * Activator is started with the context of a bare OSGi framework (the full product cannot share this JVM's SWT).
	 */
	@Test
	public void inspectionLogs() throws Exception {
		// Task 2 gets score 0 and is then marked aborted, so only task 1 should get a log.
		String id = storePackage(new Date(), "日志任务", task("1", "SW-1", 85, result(RuleResultType.PROBLEM, "R001", "CPU利用率", 15)),
				task("2", "SW-2", 0));
		File packageDir = new File(PathUtil.getTaskPackagesDir(), id);
		// Task 1's collect-result.xml gives the commands and output that the log must contain.
		Files.write(new File(packageDir, "tasks/1/collect-result.xml").toPath(),
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?><collectResult>"
						+ "<command text=\"show version\">System serial number : G1M40EH003397\n</command>"
						+ "<command text=\"show cpu\">CPU utilization in five minutes: 95.0%\n</command></collectResult>")
								.getBytes(StandardCharsets.UTF_8));
		// Read back, changed and written again, so every other field of the stored result stays.
		TaskResult aborted = TaskResult.fromXmlFile(new File(packageDir, "tasks/2/task-result.xml"));
		aborted.setTaskEndState(TaskState.ABORTED.getText());
		TaskResult.toXmlFile(aborted, new File(packageDir, "tasks/2/task-result.xml"));

		Map<String, String> config = new HashMap<>();
		// Storage under the temp root; init() without start() is enough to get a BundleContext.
		config.put(Constants.FRAMEWORK_STORAGE, new File(work, "osgi").getAbsolutePath());
		Framework framework = new EquinoxFactory().newFramework(config);
		framework.init();
		try {
			new Activator().start(framework.getBundleContext());
			Shell shell = shell();
			LogService logService = ContextInjectionFactory.make(LogService.class, child(context, shell));
			// No logs exist yet for the package.
			assertFalse(logService.checkHasLog(packageDir.getAbsolutePath()));
			logService.createLogs(packageDir.getAbsolutePath());
			spinIdle();
			// a completed task without collect-result.xml, in another package: its log fails, and that is said
			String broken = storePackage(new Date(0), "日志任务", task("3", "SW-3", 90));
			logService.createLogs(new File(PathUtil.getTaskPackagesDir(), broken).getAbsolutePath());
			spinIdle();
			assertTrue(messages.toString(), messages.contains("生成日志失败！3"));
			shell.dispose();
			// Checked after the failing run, so the first package's logs are shown to remain.
			assertTrue(logService.checkHasLog(packageDir.getAbsolutePath()));
		} finally {
			framework.stop();
		}

		// Only task 1 completed, so a single log file is expected.
		File[] logs = new File(packageDir, "logs").listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName(), logs[0].getName().startsWith("R_终端(") && logs[0].getName().contains("_IP(192.168.10.1)_设备名(SW-1)_")
				&& logs[0].getName().contains("_分数(85)_"));
		String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("show version") && log.contains("CPU utilization in five minutes: 95.0%")
				&& log.contains("R001;问题;运行状态;CPU利用率过高;排查CPU利用率;"));
		LogResult logResult = LogResult.fromXmlFile(new File(packageDir, "tasks/1/log-result.xml"));
		// log-result.xml points back at the same log file.
		assertEquals(logs[0].getAbsoluteFile(), new File(logResult.getClientLogPath()).getAbsoluteFile());
		assertEquals(1, logResult.getRuleProblemList().size());
		assertFalse(new File(packageDir, "tasks/2/log-result.xml").exists());
	}

	/** the package's folder as the engine leaves it, and its record stored as TaskPart stores it at the package's end */
	private static String storePackage(Date begin, String name, TaskResult... tasks) throws Exception {
		// The id is the begin time to the millisecond, so two packages with the same begin share
		// an id.
		String id = new SimpleDateFormat("yyyyMMdd-HHmmssSSS").format(begin);
		for (TaskResult task : tasks) {
			File taskDir = new File(PathUtil.getTaskPackagesDir(), id + "/tasks/" + task.getTaskId());
			taskDir.mkdirs();
			task.setTaskPackageId(id);
			// The task date equals the package begin; the upload-state queries match on it.
			task.setTaskCreatedDate(begin);
			TaskResult.toXmlFile(task, new File(taskDir, "task-result.xml"));
			RuleResultSummary summary = new RuleResultSummary();
			summary.setScore(task.getRuleResultScore());
			// Rule results come from the ruleResults entry that task() stored for this instance.
			summary.getResultItems().addAll(Arrays.asList(ruleResults.get(task)));
			RuleResultSummary.toXmlFile(summary, new File(taskDir, "rule-result.xml"));
		}
		TaskPackageHistory record = new TaskPackageHistory();
		record.setId(id);
		record.setTaskName(name);
		record.setTaskCount(tasks.length);
		// A fixed 5 s run with no aborted tasks, in scene GENERAL, the scene the history part and
		// the clear check query.
		record.setAbortedTaskCount(0);
		record.setOperator("admin");
		record.setType(TaskPackageType.FILE);
		record.setBeginTime(begin);
		record.setEndTime(new Date(begin.getTime() + 5000));
		record.setElapsedSeconds(5);
		record.setScene(TaskPackageScene.GENERAL);
		assertTrue(historyService.insert(record));
		return id;
	}

	/**
	 * An identity map, so each TaskResult instance keeps its own results even when two compare
	 * equal; entries build up across tests.
	 */
	private static final Map<TaskResult, RuleResult[]> ruleResults = new IdentityHashMap<>();

	private static TaskResult task(String taskId, String deviceName, int score, RuleResult... results) {
		TaskResult task = new TaskResult();
		task.setTaskId(taskId);
		task.setDeviceName(deviceName);
		task.setDeviceIp("192.168.10." + taskId);
		task.setDeviceType("交换机");
		task.setDeviceModel("S5750");
		task.setSoftwareVersion("V1.0");
		task.setCustomerName("测试客户");
		// Completed by default; inspectionLogs marks one task aborted afterwards.
		task.setTaskEndState(TaskState.COMPLETED.getText());
		task.setRuleResultScore(score);
		ruleResults.put(task, results);
		return task;
	}

	private static RuleResult result(RuleResultType type, String id, String name, int deduction) {
		RuleResult result = new RuleResult(type);
		result.setRuleId(id);
		result.setRuleName(name);
		result.setRuleType(RuleType.RUNNING_STATUS);
		// The description and suggestion are built from the name, and the dialog, report and log
		// assertions expect them in that form.
		result.setDescription(name + "过高");
		result.setSuggestion("排查" + name);
		result.setScoreDeduction(deduction);
		return result;
	}

	/** the texts (w:t) of a Word 2003 XML document, each between bars */
	private static String text(File doc) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS to match the WordprocessingML t
		// elements.
		factory.setNamespaceAware(true);
		NodeList texts = factory.newDocumentBuilder().parse(doc)
				.getElementsByTagNameNS("http://schemas.microsoft.com/office/word/2003/wordml", "t");
		// Starts with a bar, so every text, the first included, sits between bars.
		StringBuilder sb = new StringBuilder("|");
		for (int i = 0; i < texts.getLength(); i++) {
			sb.append(texts.item(i).getTextContent()).append('|');
		}
		return sb.toString();
	}

	private static TaskPackageHistory history(String id) {
		// null when no GENERAL record has the id.
		return historyService.selectByTaskPackageScene(TaskPackageScene.GENERAL).stream()
				.filter(h -> h.getId().equals(id)).findFirst().orElse(null);
	}

	private static int columnIndex(Table table, String header) {
		// -1 when no column has that header.
		return Arrays.stream(table.getColumns()).map(c -> c.getText()).collect(Collectors.toList()).indexOf(header);
	}

	private static List<String> column(Table table, int column) {
		return Arrays.stream(table.getItems()).map(i -> i.getText(column)).collect(Collectors.toList());
	}
}
