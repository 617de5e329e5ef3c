package com.prirarix.riip.tests;

import static com.prirarix.riip.tests.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import com.prirarix.riip.core.misc.RuleResult;
import com.prirarix.riip.core.misc.RuleResultSummary;
import com.prirarix.riip.main.app.domain.DeviceState;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.statecontrast.domain.event.FileCollectFinishedEvent;
import com.prirarix.riip.main.app.statecontrast.domain.task.Task;
import com.prirarix.riip.main.app.statecontrast.domain.task.TaskFileContrast;
import com.prirarix.riip.main.app.statecontrast.domain.task.TaskSecond;
import com.prirarix.riip.main.app.statecontrast.dto.StateContrastVo;
import com.prirarix.riip.main.app.statecontrast.service.StateContrastService;
import com.prirarix.riip.main.app.statecontrast.ui.parts.QueryHistoryContrastPart;
import com.prirarix.riip.main.app.statecontrast.ui.windows.ContrastDialog;
import com.prirarix.riip.main.batchconfig.ui.domain.BatchconfigTaskManager;
import com.prirarix.riip.main.batchconfig.ui.domain.ConfigTask;
import com.prirarix.riip.main.batchconfig.ui.domain.ConfigTaskPackage;
import com.prirarix.riip.main.batchconfig.ui.domain.ConfigResult;
import com.prirarix.riip.main.batchconfig.ui.parts.BatchconfigHistoryPart;
import com.prirarix.riip.main.batchconfig.ui.parts.BatchconfigPart;
import com.prirarix.riip.main.batchconfig.ui.parts.BatchconfigTaskPart;
import com.prirarix.riip.main.batchconfig.ui.service.ConfigHistoryService;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.stubs.switchstandin.SwitchStandIn;
import com.prirarix.riip.taskdispatcher.domain.TaskOptions;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.taskdispatcher.utils.CRTLogUtil;
import com.prirarix.riip.taskdispatcher.utils.IdGenerator;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

/**
 * State contrast and batch configuration against the switch stand-in, through the program's own parts, dialogs
 * and tasks: the two diff dialogs (workspace/template/difflib.txt in the JS engine), the collections and their
 * contrast rules, the history of both.
 */
public class ContrastBatchTest {

	private static final List<String> BEFORE = Arrays.asList("hostname SW1", "interface Gi0/1", " description up", "",
			"vlan 10", "end");
	private static final List<String> AFTER = Arrays.asList("hostname SW1", "interface Gi0/1", " description down",
			"", "vlan 10", "vlan 20", "end");
	/** workspace/ of the working directory, with the difflib.txt that ships in the product */
	private static Path workspace() throws Exception {
		Path workspace = Paths.get(System.getProperty("user.dir"), "workspace");
		Path difflib = Paths.get(System.getProperty("riip.product.dir"), "workspace/template/difflib.txt");
		FileUtils.copyFile(difflib.toFile(), workspace.resolve("template/difflib.txt").toFile());
		return workspace;
	}

	/** opens the dialog made by e4 DI from the context, returns the text of its left and right side */
	private static List<String> sides(Class<? extends Dialog> dialogClass, IEclipseContext context) {
		Dialog dialog = ContextInjectionFactory.make(dialogClass, context);
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<String> texts = new ArrayList<>();
		collectTexts(dialog.getShell(), texts);
		dialog.close();
		return texts;
	}

	/** the rows where the two sides differ, each as left|right */
	private static List<String> differingLines(List<String> sides) {
		String[] left = sides.get(0).split("\r\n", -1);
		String[] right = sides.get(1).split("\r\n", -1);
		assertEquals(left.length, right.length);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < left.length; i++) {
			if (!left[i].equals(right[i])) {
				rows.add(left[i] + "|" + right[i]);
			}
		}
		return rows;
	}

	private static void collectTexts(Control control, List<String> texts) {
		if (control instanceof StyledText) {
			texts.add(((StyledText) control).getText());
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collectTexts(child, texts);
			}
		}
	}

	private static final String PLUGIN_ID = "prirarix_DEMO_SWITCH";

	/** the sample plug-in (with its state-contrast rules) packed and loaded */
	private static void loadSamplePlugin() throws Exception {
		File repo = new File(System.getProperty("basedir", System.getProperty("user.dir"))).getAbsoluteFile();
		while (repo != null && !new File(repo, "stubs/sample-plugin/src").isDirectory()) {
			repo = repo.getParentFile();
		}
		assertNotNull("stubs/sample-plugin above the working folder", repo);
		File plugins = Files.createTempDirectory("riip-plugins").toFile();
		BuildPlugin.build(new File(repo, "stubs/sample-plugin"), plugins);
		PluginLoader.getInstance().reload(plugins, Files.createTempDirectory("riip-collect-script").toFile());
	}

	/** the sample plug-in loaded; a switch stand-in on a free port */
	private static SwitchStandIn switches(String... devices) throws Exception {
		loadSamplePlugin();
		Properties p = new Properties();
		try (ServerSocket free = new ServerSocket(0)) {
			p.setProperty("port", String.valueOf(free.getLocalPort()));
		}
		p.setProperty("sshPort", "0");
		p.setProperty("control.port", "0");
		p.setProperty("users", "admin:admin");
		p.setProperty("enablePassword", "enable");
		p.setProperty("interfaces", "GigabitEthernet 0/1=up:uplink-core; GigabitEthernet 0/2=up; GigabitEthernet 0/3=up");
		for (int i = 0; i < devices.length; i += 2) {
			p.setProperty(devices[i] + ".address", devices[i + 1]);
			p.setProperty(devices[i] + ".hostname", devices[i].toUpperCase());
		}
		return SwitchStandIn.start(p);
	}

	/** a device record of the stand-in's device id at ip, as the device list hands it on */
	private static DeviceVo device(SwitchStandIn standIn, String id, String ip) {
		DeviceVo device = new DeviceVo();
		device.setId(id);
		device.setName(id.toUpperCase());
		device.setIp(ip);
		device.setModel("S2952G-E V3");
		device.setPluginId(PLUGIN_ID);
		device.setUri("telnet://admin:admin::enable@" + ip + ":" + standIn.device(id).get("port") + "?encoding=GBK&comPort=");
		return device;
	}

	/** the program's services on a fresh database and the workspace, the topics and data sent on the event broker kept */
	private static IEclipseContext services(List<String> sent) throws Exception {
		workspace();
		IEclipseContext context = EclipseContextFactory.create();
		context.set(DataSource.class, TestDatabase.open(Files.createTempDirectory("riip-h2").toFile()));
		workbench(context, (topic, data) -> sent.add(topic + " " + data));
		answerDialogs();
		return context;
	}

	/** the devices stored, online as a connectivity test left them; the part of the class made in a shell */
	private static Shell partOf(Class<?> partClass, IEclipseContext context, DeviceVo... devices) {
		DeviceService deviceService = ContextInjectionFactory.make(DeviceService.class, context);
		for (DeviceVo device : devices) {
			device.setCreatedDate(new Date());
			device.setState(DeviceState.ONLINE);
			assertTrue(deviceService.insert(device));
		}
		Shell shell = shell();
		ContextInjectionFactory.make(partClass, child(context, shell));
		return shell;
	}

	/** the configuration before and after of each finished task: after = before + exactly the lines */
	private static void assertConfiguredLines(List<ConfigResult> history, List<String> lines) {
		for (ConfigResult result : history) {
			assertEquals(result.getAbortReason(), "正常完成", result.getState());
			// the size in the header of show run grows with the lines; the rest differs in exactly them
			List<String> before = new ArrayList<>(Arrays.asList(result.getConfigPre()
					.replaceAll("Current configuration : \\d+ bytes", "Current configuration").split("\\r?\\n")));
			List<String> after = new ArrayList<>(Arrays.asList(result.getConfigNext()
					.replaceAll("Current configuration : \\d+ bytes", "Current configuration").split("\\r?\\n")));
			int at = before.indexOf("username admin password 0 admin") + 1;
			assertTrue(result.getConfigPre(), at > 0);
			before.addAll(at, lines);
			assertEquals("after = before + exactly the lines", before, after);
		}
	}

	/**
	 * Batch configuration from BatchconfigPart: two devices selected, two lines typed into BatchMethodDialog (way one);
	 * BatchconfigManagerDialog follows the package to its end and hands it to the history.
	 */
	@Test
	public void batchOfTwoLinesChangesBothDevicesAndTheirHistory() throws Exception {
		assumeTrue("needs a display: run under xvfb-run", System.getenv("DISPLAY") != null);
		List<String> sent = new ArrayList<>();
		IEclipseContext context = services(sent);
		List<String> lines = Arrays.asList("username ops1 password 0 pw1", "username ops2 password 0 pw2");
		try (SwitchStandIn standIn = switches("b1", "127.0.0.41", "b2", "127.0.0.42")) {
			Shell shell = partOf(BatchconfigPart.class, context, device(standIn, "b1", "127.0.0.41"),
					device(standIn, "b2", "127.0.0.42"));
			Table devices = find(shell, Table.class, 0);
			waitFor(() -> devices.getItemCount() == 2);
			devices.selectAll();
			dialogActions.add(dialog -> {
				Button commands = button(dialog, "方式一：批量命令下发");
				commands.setSelection(true);
				click(commands);
				find(dialog, Text.class, 0).setText("configure terminal\n" + String.join("\n", lines) + "\nend");
				click(button(dialog, "执行"));
			});
			// another package still running: the ends of this package's tasks are not counted as its own
			ConfigTaskPackage running = new ConfigTaskPackage(IdGenerator.getId1(), "测试");
			running.addTask(new ConfigTask(null, "1", null, "", lines, ""));
			// returns when the manager dialog has closed at the end of the package
			click(toolItem(shell, "批量配置"));
			shell.dispose();

			List<ConfigResult> history = ContextInjectionFactory.make(ConfigHistoryService.class, context).selectAll();
			assertEquals(2, history.size());
			assertConfiguredLines(history, lines);
			for (String id : new String[] { "b1", "b2" }) {
				assertEquals("admin:admin; ops1:pw1; ops2:pw2", standIn.device(id).get("users"));
			}
			String packageId = history.get(0).getTaskPackageId();
			assertEquals(Arrays.asList("com/prirarix/riip/main/batchconfig/Refresh " + packageId), sent);
			String log = configResultLog(packageId, 1);
			assertTrue(log, log.contains("username ops2 password 0 pw2") && !log.contains("Unknown command"));
			assertTrue(BatchconfigTaskManager.getInstance().getTaskList().isEmpty());
			assertEquals(0, running.getTaskFinishedCount());
		}
	}

	/**
	 * Redoing a configuration from BatchconfigTaskPart: a checked device, a configuration file chosen in
	 * BatchMethodDialog (way two) with a line the device rejects: the task completes, the rejection is in its log.
	 */
	@Test
	public void redoFromAConfigurationFileShowsTheRejectedLineInTheLog() throws Exception {
		assumeTrue("needs a display: run under xvfb-run", System.getenv("DISPLAY") != null);
		IEclipseContext context = services(new ArrayList<>());
		File file = Files.write(Files.createTempDirectory("riip-config").resolve("config.txt"), Arrays.asList(
				"configure terminal", "username ops3 password 0 pw3", "frobnicate now", "end"), StandardCharsets.UTF_8).toFile();
		try (SwitchStandIn standIn = switches("b3", "127.0.0.44")) {
			Shell shell = partOf(BatchconfigTaskPart.class, context, device(standIn, "b3", "127.0.0.44"));
			Table devices = find(shell, Table.class, 0);
			waitFor(() -> devices.getItemCount() == 1);
			devices.getItem(0).setChecked(true);
			dialogActions.add(dialog -> {
				Button configFile = button(dialog, "方式二：选择配置脚本下发");
				configFile.setSelection(true);
				click(configFile);
				answerFileDialog(file);
				click(button(dialog, "选择配置文件"));
				click(button(dialog, "执行"));
			});
			click(toolItem(shell, "重新配置"));
			shell.dispose();

			List<ConfigResult> history = ContextInjectionFactory.make(ConfigHistoryService.class, context).selectAll();
			assertEquals(1, history.size());
			assertConfiguredLines(history, Arrays.asList("username ops3 password 0 pw3"));
			assertEquals("admin:admin; ops3:pw3", standIn.device("b3").get("users"));
			String log = configResultLog(history.get(0).getTaskPackageId(), 1);
			assertTrue(log, log.matches("(?s).*frobnicate now\\s*% Unknown command\\..*"));

			// BatchconfigHistoryPart: the row of the task, its before/after diff shows the header's size and the line
			shell = shell();
			ContextInjectionFactory.make(BatchconfigHistoryPart.class, child(context, shell));
			Table results = find(shell, Table.class, 0);
			waitFor(() -> results.getItemCount() == 1);
			select(results, 0);
			List<String> sides = new ArrayList<>();
			dialogActions.add(dialog -> {
				collectTexts(dialog, sides);
				dialog.close();
			});
			click(toolItem(shell, "查看配置前后对比"));
			shell.dispose();
			List<String> rows = differingLines(sides);
			assertEquals(rows.toString(), 2, rows.size());
			assertTrue(rows.get(0), rows.get(0).matches("Current configuration : \\d+ bytes\\|Current configuration : \\d+ bytes"));
			assertEquals("|username ops3 password 0 pw3", rows.get(1));
		}
	}

	/** the R_配置结果 log ConfigTask wrote for task code of the package: the device's replies to the commands */
	private static String configResultLog(String taskPackageId, int code) throws Exception {
		File[] logs = new File(PathUtil.getWorkspaceDir() + "/batchconfig/" + taskPackageId + "/" + code)
				.listFiles((dir, name) -> name.startsWith("R_配置结果_"));
		assertEquals(1, logs.length);
		return new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * State contrast: first collection, a port shut down on the device, second collection: rule C001 gives its risk,
	 * the side-by-side diff of the two saved logs shows the change.
	 */
	@Test
	public void secondCollectionAfterAChangeGivesTheContrastRisk() throws Exception {
		assumeTrue("needs a display: run under xvfb-run", System.getenv("DISPLAY") != null);
		try (SwitchStandIn standIn = switches("c1", "127.0.0.43")) {
			DeviceVo deviceVo = device(standIn, "c1", "127.0.0.43");
			TaskOptions options = new TaskOptions();
			options.setDeviceId(deviceVo.getId());
			options.setDeviceIp(deviceVo.getIp());
			options.setDeviceName(deviceVo.getName());
			Task first = new Task("1", deviceVo.getPluginId(), options, new URI(deviceVo.getUri()));
			first.run();
			assertEquals(first.getAbortReason(), TaskState.COMPLETED, first.getState());

			standIn.device("c1").set("interface", "GigabitEthernet 0/3 shutdown");

			TaskSecond second = new TaskSecond("1", deviceVo.getPluginId(), options, new URI(deviceVo.getUri()),
					first.getTaskDir().getPath());
			second.run();
			assertEquals(second.getAbortReason(), TaskState.COMPLETED, second.getState());
			assertEquals(1, second.getRuleResultRiskCount());
			RuleResultSummary summary = RuleResultSummary.fromXmlFile(new File(first.getTaskDir(), "rule-result.xml"));
			List<String> results = new ArrayList<>();
			for (RuleResult result : summary.getResultItems()) {
				results.add(result.getRuleId() + " " + result.getRuleResultType() + " " + result.getDescription());
			}
			results.sort(null);
			assertEquals(Arrays.asList("C001 " + RuleResultType.RISK + " 两次采集之间端口状态发生了变化",
					"C002 " + RuleResultType.TO_BE_CONFIRMED + " "), results);
			assertEquals(95, summary.getScore());

			// ContrastDialog on the two logs the collections saved: the port's state, the size of the configuration and its shutdown
			workspace();
			IEclipseContext context = EclipseContextFactory.create();
			Shell shell = shell();
			context.set(IServiceConstants.ACTIVE_SHELL, shell);
			for (File log : new File(first.getTaskDir(), "logs").listFiles()) {
				context.set(log.getName().endsWith("_首次采集.txt") ? "logFirst" : "logSecond", log.getPath());
			}
			List<String> rows = differingLines(sides(ContrastDialog.class, context));
			shell.dispose();
			// show clock differs too when the two collections fall in different seconds
			rows.removeIf(row -> row.matches("\\d\\d:\\d\\d:\\d\\d .*\\|\\d\\d:\\d\\d:\\d\\d .*"));
			assertEquals(rows.toString(), 3, rows.size());
			assertTrue(rows.get(0), rows.get(0).matches("GigabitEthernet 0/3 +up .*\\|GigabitEthernet 0/3 +disabled .*"));
			assertTrue(rows.get(1), rows.get(1).matches("Current configuration : \\d+ bytes\\|Current configuration : \\d+ bytes"));
			assertEquals("| shutdown", rows.get(2));

			// the device gone: the second collection aborts, its rules do not run on the last collection's results
			standIn.close();
			TaskSecond again = new TaskSecond("1", deviceVo.getPluginId(), options, new URI(deviceVo.getUri()),
					first.getTaskDir().getPath());
			again.run();
			assertEquals(TaskState.ABORTED, again.getState());
		}
	}

	/** a SecureCRT log of SW1 as the exported collect script writes it (plugin-format.md §4), port 0/3 in the given state */
	private static File rawLog(Path dir, String name, String port3) throws Exception {
		String log = "SW1#!---mark _pluginId_:" + PLUGIN_ID + "\r\n"
				+ "SW1#!splitter:!---cmd\r\n"
				+ "SW1#!---cmd show version\r\n"
				+ "SW1#show version\r\n"
				+ "System description      : Demo Gigabit Access Switch(S2952G-E V3) By Demo Networks\r\n"
				+ "System software version : S29_RGOS 11.4(1)B12P8\r\n"
				+ "SW1#!---cmd show interfaces status\r\n"
				+ "SW1#show interfaces status\r\n"
				+ "GigabitEthernet 0/1   up       1      Full  1000M  copper\r\n"
				+ "GigabitEthernet 0/3   " + port3 + "     1      Full  1000M  copper\r\n"
				+ "SW1#!---cmd show running-config\r\n"
				+ "SW1#show running-config\r\n"
				+ "hostname SW1\r\n"
				+ "end\r\n"
				+ "SW1#\r\n";
		return Files.write(dir.resolve(name), log.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	/** Comparing two log files, as LogContrastDialog starts it: two logs of a device, a port gone down in between. */
	@Test
	public void contrastOfTwoLogFilesGivesTheContrastRisk() throws Exception {
		loadSamplePlugin();
		Path dir = Files.createTempDirectory("riip-logs");
		File left = rawLog(dir, "SW1-1.log", "up  ");
		File right = rawLog(dir, "SW1-2.log", "down");
		String pluginId = CRTLogUtil.getPluginId(left);
		TaskFileContrast task = new TaskFileContrast(pluginId, new TaskOptions(), left, right);
		List<FileCollectFinishedEvent> events = new ArrayList<>();
		task.addFileCollectFinishedEventListener(events::add);
		task.run();

		assertEquals(task.getAbortReason(), TaskState.COMPLETED, task.getState());
		assertEquals(1, events.size());
		assertEquals("SW1 1", events.get(0).getDeviceName() + " " + events.get(0).getRuleResultRiskCount());
		RuleResultSummary summary = RuleResultSummary.fromXmlFile(new File(task.getTaskDir(), "rule-result.xml"));
		List<String> results = new ArrayList<>();
		for (RuleResult result : summary.getResultItems()) {
			results.add(result.getRuleId() + " " + result.getRuleResultType() + " " + result.getDescription());
		}
		results.sort(null);
		assertEquals(Arrays.asList("C001 " + RuleResultType.RISK + " 两次采集之间端口状态发生了变化",
				"C002 " + RuleResultType.OK + " "), results);
		assertEquals(95, summary.getScore());

		// a log gone before the contrast runs: aborted for that reason, the rules not run
		right.delete();
		TaskFileContrast missing = new TaskFileContrast(pluginId, new TaskOptions(), left, right);
		missing.run();
		assertEquals(TaskState.ABORTED, missing.getState());
		assertEquals("命令执行错误，异常中止。", missing.getAbortReason());
	}

	/**
	 * QueryHistoryContrastPart: the logs of the selected record exported (查看日志) into one archive in
	 * state-contrast-tasks/output, then the record deleted (删除记录): its row and its task folder go, the other stays.
	 */
	@Test
	public void historyContrastPartExportsTheLogsOfARecordAndDeletesIt() throws Exception {
		assumeTrue("needs a display: run under xvfb-run", System.getenv("DISPLAY") != null);
		IEclipseContext context = services(new ArrayList<>());
		StateContrastService service = ContextInjectionFactory.make(StateContrastService.class, context);
		// as the collections record them: logUrl is the task folder state-contrast-tasks/<id>/<task>
		File tasks = new File(PathUtil.getWorkspaceDir(), "state-contrast-tasks");
		for (String name : new String[] { "SW1", "SW2" }) {
			Path logs = Files.createDirectories(tasks.toPath().resolve(name + System.nanoTime() + "/1/logs"));
			Files.write(logs.resolve(name + "_首次采集.txt"), BEFORE, StandardCharsets.UTF_8);
			Files.write(logs.resolve(name + "_二次采集.txt"), AFTER, StandardCharsets.UTF_8);
			StateContrastVo vo = new StateContrastVo();
			vo.setName(name);
			vo.setPluginId(PLUGIN_ID);
			vo.setUri(new URI("telnet://admin:admin::enable@127.0.0.2:23?encoding=GBK&comPort="));
			vo.setTaskFrom("采集对比");
			vo.setLogNameFirst(name + "_首次采集");
			vo.setLogNameSecond(name + "_二次采集");
			vo.setLogUrl(logs.getParent().toString());
			assertTrue(service.insert(vo));
		}
		Shell shell = partOf(QueryHistoryContrastPart.class, context);
		Table records = find(shell, Table.class, 0);
		waitFor(() -> records.getItemCount() == 2);
		select(records, records.getItem(0).getText(0).equals("SW1") ? 0 : 1);
		StateContrastVo selected = (StateContrastVo) records.getSelection()[0].getData();

		click(toolItem(shell, "查看日志"));
		File[] archives = new File(tasks, "output").listFiles((dir, name) -> name.startsWith("状态对比日志("));
		assertEquals(1, archives.length);
		List<String> entries = new ArrayList<>();
		try (ZipFile zip = new ZipFile(archives[0])) {
			zip.stream().forEach(entry -> entries.add(entry.getName()));
		}
		entries.sort(null);
		assertEquals(Arrays.asList("SW1_二次采集.txt", "SW1_首次采集.txt"), entries);

		click(toolItem(shell, "删除记录"));
		waitFor(() -> records.getItemCount() == 1);
		assertEquals("SW2", records.getItem(0).getText(0));
		List<StateContrastVo> left = service.selectAll();
		assertEquals(1, left.size());
		assertEquals("SW2", left.get(0).getName());
		assertFalse(new File(selected.getLogUrl()).getParentFile().exists());
		assertTrue(new File(left.get(0).getLogUrl()).exists());
		shell.dispose();
	}
}
