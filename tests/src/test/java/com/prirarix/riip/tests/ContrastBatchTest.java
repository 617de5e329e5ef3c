package com.prirarix.riip.tests;

import static org.junit.Assert.assertEquals;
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

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

import com.prirarix.riip.core.misc.RuleResult;
import com.prirarix.riip.core.misc.RuleResultSummary;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.statecontrast.domain.event.FileCollectFinishedEvent;
import com.prirarix.riip.main.app.statecontrast.domain.task.Task;
import com.prirarix.riip.main.app.statecontrast.domain.task.TaskFileContrast;
import com.prirarix.riip.main.app.statecontrast.domain.task.TaskSecond;
import com.prirarix.riip.main.app.statecontrast.dto.StateContrastVo;
import com.prirarix.riip.main.app.statecontrast.service.StateContrastService;
import com.prirarix.riip.main.app.statecontrast.ui.windows.ContrastDialog;
import com.prirarix.riip.main.batchconfig.ui.domain.BatchconfigTaskManager;
import com.prirarix.riip.main.batchconfig.ui.domain.ConfigTask;
import com.prirarix.riip.main.batchconfig.ui.domain.ConfigTaskPackage;
import com.prirarix.riip.main.batchconfig.ui.domain.ConfigResult;
import com.prirarix.riip.main.batchconfig.ui.parts.ConfigCompareDialog;
import com.prirarix.riip.main.batchconfig.ui.service.ConfigHistoryService;
import com.prirarix.riip.main.datasource.ext.MyBasicDataSourceFactory;
import com.prirarix.riip.plugin.domain.enums.RuleResultType;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.plugin.tool.utils.FileUtil;
import com.prirarix.riip.stubs.switchstandin.SwitchStandIn;
import com.prirarix.riip.taskdispatcher.domain.TaskOptions;
import com.prirarix.riip.taskdispatcher.domain.TaskState;
import com.prirarix.riip.taskdispatcher.utils.CRTLogUtil;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

/**
 * State contrast and batch configuration: the two diff dialogs (workspace/template/difflib.txt in the
 * JS engine) and the batch configuration history, through the program's own classes.
 */
public class ContrastBatchTest {

	private static final List<String> BEFORE = Arrays.asList("hostname SW1", "interface Gi0/1", " description up", "",
			"vlan 10", "end");
	private static final List<String> AFTER = Arrays.asList("hostname SW1", "interface Gi0/1", " description down",
			"", "vlan 10", "vlan 20", "end");
	/** left and right side after the diff: the changed line on both sides, a blank left of the inserted one */
	private static final String LEFT = "hostname SW1\r\ninterface Gi0/1\r\n description up\r\nvlan 10\r\n\r\nend\r\n";
	private static final String RIGHT = "hostname SW1\r\ninterface Gi0/1\r\n description down\r\nvlan 10\r\nvlan 20\r\nend\r\n";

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

	private static void collectTexts(Control control, List<String> texts) {
		if (control instanceof StyledText) {
			texts.add(((StyledText) control).getText());
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collectTexts(child, texts);
			}
		}
	}

	private static IEclipseContext dialogContext(Shell shell) {
		IEclipseContext context = EclipseContextFactory.create();
		context.set(IServiceConstants.ACTIVE_SHELL, shell);
		return context;
	}

	@Test
	public void contrastDialogShowsTheChangeBetweenTheTwoCollections() throws Exception {
		assumeTrue("needs a display: run under xvfb-run", System.getenv("DISPLAY") != null);
		Path logs = Files.createDirectories(workspace().resolve("state-contrast-tasks/test/1/logs"));
		Path first = Files.write(logs.resolve("first.txt"), BEFORE, StandardCharsets.UTF_8);
		Path second = Files.write(logs.resolve("second.txt"), AFTER, StandardCharsets.UTF_8);
		Shell shell = new Shell(Display.getDefault());
		try {
			IEclipseContext context = dialogContext(shell);
			context.set("logFirst", first.toString());
			context.set("logSecond", second.toString());
			assertEquals(Arrays.asList(LEFT, RIGHT), sides(ContrastDialog.class, context));
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void configCompareDialogShowsExactlyTheConfiguredLines() throws Exception {
		assumeTrue("needs a display: run under xvfb-run", System.getenv("DISPLAY") != null);
		// the files ConfigTask writes for task 1 of a package
		Path dir = Files.createDirectories(workspace().resolve("batchconfig/20240101-000000000/1"));
		Files.write(dir.resolve("R_配置之前_设备名(SW1)_时间(20240101-000000001).txt"), BEFORE, StandardCharsets.UTF_8);
		Files.write(dir.resolve("R_配置之后_设备名(SW1)_时间(20240101-000000002).txt"), AFTER, StandardCharsets.UTF_8);
		Shell shell = new Shell(Display.getDefault());
		try {
			IEclipseContext context = dialogContext(shell);
			context.set("compareConfigTaskpackageId", "20240101-000000000");
			context.set("compareConfigCode", "1");
			assertEquals(Arrays.asList(LEFT, RIGHT), sides(ConfigCompareDialog.class, context));
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void configHistoryServiceKeepsWhatTheTasksRecorded() throws Exception {
		File dbDir = Files.createTempDirectory("riip-h2").toFile();
		Properties properties = new Properties();
		properties.put("driverClassName", "org.h2.Driver");
		properties.put("url", "jdbc:h2:" + dbDir.getAbsolutePath() + "/health;mode=mysql");
		properties.put("username", "sa");
		properties.put("password", "");
		DataSource dataSource = MyBasicDataSourceFactory.createDataSource(properties);
		IEclipseContext context = EclipseContextFactory.create();
		context.set(DataSource.class, dataSource);
		ConfigHistoryService service = ContextInjectionFactory.make(ConfigHistoryService.class, context);

		// as ConfigTask records a completed and an aborted task of two packages
		Date created = new Date(1700000000000L);
		service.insert(new ConfigResult("20240101-000000000", "1", "127.0.0.2", "SW1", "vlan 20", "before", "after",
				"正常完成", null, created));
		service.insert(new ConfigResult("20240102-000000000", "2", "127.0.0.3", "SW2", "", "", "", "异常中止",
				"异常中止位置:CONNECTING， 原因:初始化失败", created));

		List<ConfigResult> history = service.selectAll();
		assertEquals(2, history.size());
		ConfigResult aborted = history.get(0);
		assertEquals("20240102-000000000/2 异常中止 异常中止位置:CONNECTING， 原因:初始化失败",
				aborted.getTaskPackageId() + "/" + aborted.getCode() + " " + aborted.getState() + " "
						+ aborted.getAbortReason());
		ConfigResult done = history.get(1);
		assertEquals("20240101-000000000/1 127.0.0.2 SW1 正常完成 before|after",
				done.getTaskPackageId() + "/" + done.getCode() + " " + done.getDeviceIp() + " " + done.getDeviceName()
						+ " " + done.getState() + " " + done.getConfigPre() + "|" + done.getConfigNext());
		assertEquals(created.getTime(), done.getCreateTime().getTime());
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

	/** Batch configuration: two configuration lines sent to two devices, as BatchMethodDialog starts the package. */
	@Test
	public void batchOfTwoLinesChangesBothDevicesAndTheirHistory() throws Exception {
		File dbDir = Files.createTempDirectory("riip-h2").toFile();
		Properties properties = new Properties();
		properties.put("driverClassName", "org.h2.Driver");
		properties.put("url", "jdbc:h2:" + dbDir.getAbsolutePath() + "/health;mode=mysql");
		properties.put("username", "sa");
		properties.put("password", "");
		IEclipseContext context = EclipseContextFactory.create();
		context.set(DataSource.class, MyBasicDataSourceFactory.createDataSource(properties));
		ConfigHistoryService service = ContextInjectionFactory.make(ConfigHistoryService.class, context);
		List<String> lines = Arrays.asList("username ops1 password 0 pw1", "username ops2 password 0 pw2");
		String text = "configure terminal\n" + String.join("\n", lines) + "\nend";
		// the second device also gets a line it rejects: the task still completes, the device's error is in its log
		String rejected = "configure terminal\n" + String.join("\n", lines) + "\nfrobnicate now\nend";

		try (SwitchStandIn standIn = switches("b1", "127.0.0.41", "b2", "127.0.0.42")) {
			ConfigTaskPackage configTaskPackage = new ConfigTaskPackage("20240101-000000" + System.nanoTime() % 1000, "测试");
			int index = 1;
			for (DeviceVo deviceVo : Arrays.asList(device(standIn, "b1", "127.0.0.41"), device(standIn, "b2", "127.0.0.42"))) {
				String path = PathUtil.getWorkspaceDir() + "/batchconfig/" + configTaskPackage.getTaskPackageId() + "/" + index;
				new File(path).mkdirs();
				String content = index == 1 ? text : rejected;
				configTaskPackage.addTask(new ConfigTask(service, Integer.toString(index), deviceVo, content,
						Arrays.asList(content.split("\\r?\\n")), path));
				index++;
			}
			BatchconfigTaskManager.getInstance().addConfigTaskPackage(configTaskPackage);
			long end = System.currentTimeMillis() + 100_000;
			while (service.selectAll().size() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(500);
			}

			List<ConfigResult> history = service.selectAll();
			assertEquals(2, history.size());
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
				assertEquals("after = before + exactly the two lines", before, after);
			}
			for (String id : new String[] { "b1", "b2" }) {
				assertEquals("admin:admin; ops1:pw1; ops2:pw2", standIn.device(id).get("users"));
			}
			String log1 = configResultLog(configTaskPackage.getTaskPackageId(), 1);
			String log2 = configResultLog(configTaskPackage.getTaskPackageId(), 2);
			assertTrue(log1, log1.contains("username ops2 password 0 pw2") && !log1.contains("Unknown command"));
			assertTrue(log2, log2.matches("(?s).*frobnicate now\\s*% Unknown command\\..*"));
		}
	}

	/** the R_配置结果 log ConfigTask wrote for task code of the package: the device's replies to the commands */
	private static String configResultLog(String taskPackageId, int code) throws Exception {
		File[] logs = new File(PathUtil.getWorkspaceDir() + "/batchconfig/" + taskPackageId + "/" + code)
				.listFiles((dir, name) -> name.startsWith("R_配置结果_"));
		assertEquals(1, logs.length);
		return new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
	}

	/** State contrast: first collection, a port shut down on the device, second collection: rule C001 gives its risk. */
	@Test
	public void secondCollectionAfterAChangeGivesTheContrastRisk() throws Exception {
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
	}

	/** Deleting a state-contrast record as QueryHistoryContrastPart does: its task folder and its row go, the other stays. */
	@Test
	public void deletingAStateContrastRecordRemovesItsRowAndFolder() throws Exception {
		File dbDir = Files.createTempDirectory("riip-h2").toFile();
		Properties properties = new Properties();
		properties.put("driverClassName", "org.h2.Driver");
		properties.put("url", "jdbc:h2:" + dbDir.getAbsolutePath() + "/health;mode=mysql");
		properties.put("username", "sa");
		properties.put("password", "");
		IEclipseContext context = EclipseContextFactory.create();
		context.set(DataSource.class, MyBasicDataSourceFactory.createDataSource(properties));
		StateContrastService service = ContextInjectionFactory.make(StateContrastService.class, context);

		// as CollectContrastPart records a first collection: logUrl is the task folder state-contrast-tasks/<id>/<task>
		Path tasks = Files.createTempDirectory("state-contrast-tasks");
		for (String name : new String[] { "SW1", "SW2" }) {
			Path logs = Files.createDirectories(tasks.resolve(name + "-id/1/logs"));
			Files.write(logs.resolve("设备名(" + name + ")_首次采集.txt"), BEFORE, StandardCharsets.UTF_8);
			StateContrastVo vo = new StateContrastVo();
			vo.setName(name);
			vo.setPluginId(PLUGIN_ID);
			vo.setUri(new URI("telnet://admin:admin::enable@127.0.0.2:23?encoding=GBK&comPort="));
			vo.setTaskFrom("采集对比");
			vo.setLogUrl(logs.getParent().toString());
			assertTrue(service.insert(vo));
		}
		List<StateContrastVo> all = service.selectAll();
		assertEquals(2, all.size());
		StateContrastVo deleted = all.get(0).getName().equals("SW1") ? all.get(0) : all.get(1);

		FileUtil.deleteDir(new File(deleted.getLogUrl()).getParentFile());
		assertTrue(service.deleteByPrimaryKey(deleted.getId()));

		List<StateContrastVo> left = service.selectAll();
		assertEquals(1, left.size());
		assertEquals("SW2", left.get(0).getName());
		assertTrue(!Files.exists(tasks.resolve("SW1-id")) && Files.exists(tasks.resolve("SW2-id/1/logs")));
	}
}
