/*
 * Tests the inspection plug-in feature end to end. buildSample packs the sample plug-in once, and
 * every test reads that one shared archive; each test that needs loaded plug-ins first reloads the
 * PluginLoader singleton from fresh folders. The tests check the archive's contents, installing it
 * into a temporary home, a broken plug-in failing to load while the sample still loads, three
 * dialogs and the query handler built on the loaded data, and the sample rules' own test cases.
 * Tests that open SWT dialogs are skipped when no X display is set.
 */
package com.prirarix.riip.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.ui.handlers.inspection.OpenQuerySupportDeviceModelHandler;
import com.prirarix.riip.main.app.ui.windows.plugin.PluginListDialog;
import com.prirarix.riip.main.app.ui.windows.plugin.PluginPickerDialog;
import com.prirarix.riip.main.app.ui.windows.plugin.SupportedDeviceListDialog;
import com.prirarix.riip.plugin.domain.Rule;
import com.prirarix.riip.plugin.domain.RuleTemplate;
import com.prirarix.riip.plugin.domain.testcase.TestCase;
import com.prirarix.riip.plugin.domain.testcase.TestResult;
import com.prirarix.riip.plugin.tool.service.PluginInstaller;
import com.prirarix.riip.plugin.tool.service.PluginLoader;
import com.prirarix.riip.plugin.tool.service.TestManager;
import com.prirarix.riip.plugin.tool.utils.CompressUtil;

/**
 * Inspection plug-ins: the sample plug-in of stubs/sample-plugin packed with the program's own Builder,
 * installed and loaded, shown in the plug-in list, the supported device list and the pickers; a broken
 * plug-in; the test cases of the sample's rules.
 */
public class PluginTest {

	/**
	 * The sample's plug-in id; the packed file name, the workspace copy and every loader lookup
	 * are built from it, e.g. ID + "_v1.plug".
	 */
	private static final String ID = "prirarix_DEMO_SWITCH";
	private static final String MODEL = "S2952G-E V3";

	/**
	 * A class rule, so one temporary folder is created before buildSample and removed after the
	 * last test; every newFolder call makes a new folder under it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** stubs/sample-plugin */
	private static File sampleDir;
	/** the sample, packed */
	private static File plug;

	/**
	 * Climbs from basedir, or from user.dir when basedir is unset, to the first ancestor holding
	 * stubs/sample-plugin/src; if no ancestor has it, dir ends as null and the assertion below
	 * fails with its message.
	 */
	@BeforeClass
	public static void buildSample() throws Exception {
		File dir = new File(System.getProperty("basedir", System.getProperty("user.dir"))).getAbsoluteFile();
		while (dir != null && !new File(dir, "stubs/sample-plugin/src").isDirectory()) {
			dir = dir.getParentFile();
		}
		assertNotNull("stubs/sample-plugin above the working folder", dir);
		sampleDir = new File(dir, "stubs/sample-plugin");
		// The packed file is shared by every later test, which only read or copy it.
		plug = BuildPlugin.build(sampleDir, tmp.newFolder("built"));
	}

	/** loads exactly the given .plug files, afresh */
	private static void load(File... plugs) throws Exception {
		// New empty folders on every call, so the loader sees only the files passed here and
		// nothing copied by an earlier test.
		File pluginsDir = tmp.newFolder();
		for (File file : plugs) {
			FileUtils.copyFileToDirectory(file, pluginsDir);
		}
		// PluginLoader is a singleton shared by all tests, so each test reloads it here rather
		// than relying on what another test left loaded.
		PluginLoader.getInstance().reload(pluginsDir, tmp.newFolder());
	}

	@Test
	public void builderPacksTheSampleSourceTree() throws Exception {
		assertEquals(ID + "_v1.plug", plug.getName());
		try (ZipFile zip = new ZipFile(plug)) {
			for (String entry : new String[] { "plugin-info.xml", "driver.xml", "collect-template.xml",
					"rule-template.xml", "collect.js", "headers/collect-header.js", "headers/rule-header.js",
					"state-contrast/collect-template.xml", "state-contrast/rule-template.xml" }) {
				assertNotNull(entry, zip.getEntry(entry));
			}
		}
		// the rules of src/rules inlined, the draft R007 left out, test cases cleared
		RuleTemplate rules = RuleTemplate.fromXml(CompressUtil.extractEntry(plug, "rule-template.xml"));
		// ids() sorts, so the rules' order inside the template does not affect this comparison.
		assertEquals(Arrays.asList("R001", "R002", "R003", "R004", "R005", "R006"), ids(rules));
		assertTrue(rules.getRules().stream().allMatch(rule -> rule.getTestCases().isEmpty()));
		RuleTemplate contrastRules = RuleTemplate.fromXml(CompressUtil.extractEntry(plug, "state-contrast/rule-template.xml"));
		assertEquals(Arrays.asList("C001", "C002"), ids(contrastRules));
		// collect.js: the collect header and the items, compacted by JsUtil
		String collectJs = CompressUtil.extractEntry(plug, "collect.js");
		assertTrue(collectJs, collectJs.contains("function executeWithEnable(cmd, timeout) {"));
		assertTrue(collectJs, collectJs.contains("begin();\nexecuteWithEnable(\"show version\");\n"));
		assertFalse("comments are dropped", collectJs.contains("/*"));
	}

	/**
	 * Returns the rule ids in sorted order, so lists can be compared whatever order the template
	 * keeps its rules in.
	 */
	private static List<String> ids(RuleTemplate ruleTemplate) {
		return ruleTemplate.getRules().stream().map(Rule::getId).sorted().collect(Collectors.toList());
	}

	@Test
	public void installCopiesToWorkspaceLoadsAndWritesTheCollectScript() throws Exception {
		// user.dir is pointed at a fresh home so the workspace paths checked below land in the
		// temporary folder; the finally block restores it so later tests see the real working
		// directory.
		String userDir = System.getProperty("user.dir");
		File home = tmp.newFolder("home");
		System.setProperty("user.dir", home.getPath());
		try {
			// The loader is loaded first, as at start-up, so the reload after install starts from
			// an already loaded state.
			PluginLoader.getInstance().load(); // the program's start
			// what InstallPluginHandler does with the chosen file
			PluginInstaller.install(plug);
			PluginLoader.getInstance().reload();

			assertTrue(new File(home, "workspace/plugins/" + ID + "_v1.plug").isFile());
			assertTrue(new File(home, "workspace/collect-script/交换机-DEMO-SWITCH.js").isFile());
			PluginLoader loader = PluginLoader.getInstance();
			assertEquals("DEMO-SWITCH", loader.getPlugin(ID).getName());
			assertEquals("prirarix_DEMO_DRIVER", loader.getDriver(ID).getId());
			assertEquals(6, loader.getRuleTemplate(ID).getRules().size());
			assertEquals(2, loader.getRuleContrastTemplate(ID).getRules().size());
			// The model, the version string and the software version together must resolve to the
			// sample's id.
			assertEquals(ID, loader.findPlugin(MODEL, "1.10", "S29_RGOS 11.4(1)B12P8"));
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}

	@Test
	public void brokenPluginIsReportedAndTheOthersStayLoaded() throws Exception {
		// the sample under another id, without rule-template.xml
		File broken = new File(tmp.newFolder(), "prirarix_BROKEN_v1.plug");
		// Copies every entry of the sample except rule-template.xml, giving the plugin-info.xml
		// copy a new id so the broken plug-in does not clash with the sample.
		try (ZipFile in = new ZipFile(plug); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(broken))) {
			for (ZipEntry entry : Collections.list(in.entries())) {
				if (entry.getName().equals("rule-template.xml")) {
					continue;
				}
				byte[] data = IOUtils.toByteArray(in.getInputStream(entry));
				if (entry.getName().equals("plugin-info.xml")) {
					// Only plugin-info.xml is decoded, changed and re-encoded as UTF-8; every
					// other entry is copied byte for byte.
					data = new String(data, StandardCharsets.UTF_8).replace(ID, "prirarix_BROKEN").getBytes(StandardCharsets.UTF_8);
				}
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(data);
				out.closeEntry();
			}
		}

		List<String> errors = new ArrayList<>();
		// Collects the formatted text of ERROR and higher events only; requiresLayout returns
		// false because no layout is ever used.
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
					errors.add(event.getRenderedMessage());
				}
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		Logger logger = Logger.getLogger(PluginLoader.class);
		// Attached only around the load and removed in finally, so messages logged by other tests
		// are never collected.
		logger.addAppender(appender);
		try {
			// The broken file is listed first, so the sample must still load after another plug-in
			// in the same load has failed.
			load(broken, plug);
		} finally {
			logger.removeAppender(appender);
		}

		// Exactly one error is expected, naming the broken file.
		assertEquals(Arrays.asList("加载插件失败，插件为：prirarix_BROKEN_v1.plug"), errors);
		assertNull(PluginLoader.getInstance().getRuleTemplate("prirarix_BROKEN"));
		assertEquals(6, PluginLoader.getInstance().getRuleTemplate(ID).getRules().size());
		assertNotNull(PluginLoader.getInstance().getDriver(ID));
	}

	@Test
	public void pluginListShowsTheLoadedPlugins() throws Exception {
		// Skips rather than fails when there is no X display.
		assumeTrue("needs a display: run under xvfb-run", System.getenv("DISPLAY") != null);
		load(plug);
		Shell parent = new Shell(Display.getDefault());
		try {
			PluginListDialog dialog = new PluginListDialog(parent);
			// With blocking off, open() returns at once, so this thread can inspect the dialog's
			// shell.
			dialog.setBlockOnOpen(false);
			dialog.open();
			Table table = find(dialog.getShell(), Table.class).get(0);
			assertEquals(1, table.getItemCount());
			List<String> row = cells(table.getItem(0));
			assertTrue(row.toString(), row.containsAll(Arrays.asList(ID, "DEMO-SWITCH", "1", "prirarix", "交换机", MODEL)));
			dialog.close();
		} finally {
			parent.dispose();
		}
	}

	@Test
	public void supportedDeviceListSearches() throws Exception {
		assumeTrue("needs a display: run under xvfb-run", System.getenv("DISPLAY") != null);
		load(plug);
		Shell parent = new Shell(Display.getDefault());
		try {
			SupportedDeviceListDialog dialog = new SupportedDeviceListDialog(parent);
			dialog.setBlockOnOpen(false);
			dialog.open();
			Table table = find(dialog.getShell(), Table.class).get(0);
			Text search = find(dialog.getShell(), Text.class).get(0);
			assertEquals(1, table.getItemCount());
			List<String> row = cells(table.getItem(0));
			assertTrue(row.toString(), row.containsAll(Arrays.asList(MODEL, "S29_RGOS 11.4(1)B12P8", ID, "DEMO-SWITCH")));
			// The lower-case "s2952" must still match S2952G-E V3, so the search is expected to
			// ignore case and to filter while the text is being set.
			search.setText("s2952");
			assertEquals(1, table.getItemCount());
			search.setText("S5750");
			assertEquals(0, table.getItemCount());
			dialog.close();
		} finally {
			parent.dispose();
		}
	}

	@Test
	@SuppressWarnings("deprecation") // the handler is @Deprecated, its menu item is still there
	public void queryPickerShowsTheSupportedModels() throws Exception {
		assumeTrue("needs a display: run under xvfb-run", System.getenv("DISPLAY") != null);
		load(plug);
		Display display = Display.getDefault();
		Shell parent = new Shell(display);
		try {
			OpenQuerySupportDeviceModelHandler handler = new OpenQuerySupportDeviceModelHandler();
			// The handler's private shell field is set by reflection, because execute() is called
			// directly here and reads it.
			Field shell = OpenQuerySupportDeviceModelHandler.class.getDeclaredField("shell");
			shell.setAccessible(true);
			shell.set(handler, parent);
			List<String> rows = new ArrayList<>();
			List<String> buttons = new ArrayList<>();
			// look at the picker once it is open, then close it
			display.timerExec(300, () -> {
				for (Shell picker : parent.getShells()) {
					for (TableItem item : find(picker, Table.class).get(0).getItems()) {
						rows.add(item.getText(0) + " " + item.getText(5));
					}
					find(picker, Button.class).forEach(button -> buttons.add(button.getText()));
					picker.close();
				}
			});
			// A fallback that closes any open shell after 20 s, so execute() cannot hold the test
			// forever.
			display.timerExec(20000, () -> Arrays.stream(parent.getShells()).forEach(Shell::close));
			handler.execute();
			// Exactly one row, the model followed by the id, which is present only if the 300 ms
			// timer ran.
			assertEquals(Arrays.asList(MODEL + " " + ID), rows);
			assertFalse("a query only: no OK button", buttons.contains(CommonMessages.Ok));
		} finally {
			parent.dispose();
		}
	}

	@Test
	public void pluginPickerReturnsThePickedPlugin() throws Exception {
		assumeTrue("needs a display: run under xvfb-run", System.getenv("DISPLAY") != null);
		load(plug);
		Shell parent = new Shell(Display.getDefault());
		try {
			PluginPickerDialog picker = new PluginPickerDialog(parent);
			picker.setBlockOnOpen(false);
			picker.open();
			Table table = find(picker.getShell(), Table.class).get(0);
			List<Text> texts = find(picker.getShell(), Text.class);
			Text model = texts.get(0);
			Text pluginId = texts.get(1);
			// "S5750" matches no supported model; "2952" matches the sample's model.
			model.setText("S5750");
			assertEquals(0, table.getItemCount());
			model.setText("2952");
			assertEquals(1, table.getItemCount());
			// setSelection fires no event, so Selection is sent by hand with item set, for
			// listeners that read event.item.
			Event select = new Event();
			select.item = table.getItem(0);
			table.setSelection(0);
			table.notifyListeners(SWT.Selection, select);
			assertEquals(ID, pluginId.getText());
			Button ok = find(picker.getShell(), Button.class).stream()
					.filter(button -> CommonMessages.Ok.equals(button.getText())).findFirst().get();
			// The OK button is found by its label and pressed through its Selection listeners, as
			// a click would.
			ok.notifyListeners(SWT.Selection, new Event());
			// ManagerTreePart sets the plug-in of the subtree when open() gives CLIENT_ID (1024)
			assertEquals(IDialogConstants.CLIENT_ID, picker.getReturnCode());
			assertEquals(ID, picker.getPluginId());
		} finally {
			parent.dispose();
		}
	}

	@Test
	public void testManagerRunsTheTestCasesOfTheSampleRules() throws Exception {
		// Reads the source rule files of the sample, because the packed template has its test
		// cases cleared; the loop must run 15 cases in all.
		int count = 0;
		for (File file : new File(sampleDir, "src/rules").listFiles()) {
			Rule rule = Rule.fromXmlFile(file);
			for (TestCase testCase : rule.getTestCases()) {
				// A new TestManager for every case, rooted at the sample folder, runs the rule's
				// script against that case.
				TestResult result = new TestManager(sampleDir, testCase).test(rule.getScript());
				assertTrue(rule.getId() + ": expected " + testCase.getExpectedValue() + ", got " + result.getActualValue(),
						result.isPassed());
				count++;
			}
		}
		assertEquals(15, count);
	}

	/**
	 * Walks depth first, the control before its children in getChildren order, so get(0) is the
	 * first match in that order.
	 */
	private static <T extends Control> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/**
	 * One text for each column of the item's table, in column order.
	 */
	private static List<String> cells(TableItem item) {
		List<String> cells = new ArrayList<>();
		for (int i = 0; i < item.getParent().getColumnCount(); i++) {
			cells.add(item.getText(i));
		}
		return cells;
	}
}
