package com.prirarix.riip.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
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

import com.prirarix.riip.main.app.statecontrast.ui.windows.ContrastDialog;
import com.prirarix.riip.main.batchconfig.ui.domain.ConfigResult;
import com.prirarix.riip.main.batchconfig.ui.parts.ConfigCompareDialog;
import com.prirarix.riip.main.batchconfig.ui.service.ConfigHistoryService;
import com.prirarix.riip.main.datasource.ext.MyBasicDataSourceFactory;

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
}
