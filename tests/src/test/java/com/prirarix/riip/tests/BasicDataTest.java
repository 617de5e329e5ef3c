/*
 * The tests share state for the whole class: a temporary working folder set as user.dir, one H2
 * database and one e4 context, with the services made from that context. Before each test, three
 * tables and the device manager folder are emptied and the recorded topics and messages cleared,
 * so no test depends on another's data. Each test builds a part in a new shell through a child
 * context. It queues the dialog actions before clicking the control that opens the dialog, then
 * checks both the widgets and what the services read back from the database. Every topic the
 * workbench sends is kept in topics, which is how the refresh broadcasts are checked.
 */
package com.prirarix.riip.tests;

import static com.prirarix.riip.tests.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.domain.DeviceState;
import com.prirarix.riip.main.app.domain.DictionaryItem;
import com.prirarix.riip.main.app.domain.User;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.DictionaryItemService;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.service.connectiontest.ConnectionTest;
import com.prirarix.riip.main.app.service.connectiontest.event.SingleTestActivatedEvent;
import com.prirarix.riip.main.app.ui.parts.basic.CustomerPart;
import com.prirarix.riip.main.app.ui.parts.basic.UserPart;
import com.prirarix.riip.main.app.ui.parts.basic.DeviceManager.DeviceManagerPart;
import com.prirarix.riip.main.app.ui.parts.basic.DeviceManager.ManagerTreePart;
import com.prirarix.riip.main.app.ui.parts.inspection.DevicePart;
import com.prirarix.riip.main.app.ui.windows.basic.RegionEditDialog;
import com.prirarix.riip.plugin.domain.enums.DeviceType;
import com.prirarix.riip.taskdispatcher.event.EventBusUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;

/**
 * The basic data jobs (issue 4) through the program's own screens and services: customers, devices,
 * the device manager tree, the user's profile and the regions. An H2 database made by the program's
 * schema, a working folder of its own (user.dir) with the device template that ships in workspace/;
 * the screens are made by e4 DI and used by pressing their buttons. Message boxes are answered with
 * Yes (or their first button) and their texts kept; native file dialogs are answered by typing the path.
 */
public class BasicDataTest {

	/**
	 * Topic the device screens are expected to send after a change; the tests only check that it
	 * appears in topics.
	 */
	private static final String DEVICE_REFRESH = "com/prirarix/riip/main/app/device/refresh";
	private static final String CUSTOMER_REFRESH = "com/prirarix/riip/main/app/customer/refresh";

	/**
	 * Temporary folder made in setUp and deleted in tearDown; the tests read and write their
	 * workspace/ files under it.
	 */
	private static File work;
	/**
	 * user.dir as it was before setUp, put back in tearDown so later test classes run in the
	 * normal folder.
	 */
	private static String oldUserDir;
	private static IEclipseContext context;
	private static CustomerService customerService;
	private static DeviceService deviceService;
	private static DictionaryItemService dictionaryItemService;
	/**
	 * Filled by the callback given to workbench in setUp with each topic sent, and cleared before
	 * every test.
	 */
	private static final List<String> topics = new ArrayList<>();

	/** as in the workbench, data binding runs in the realm of the display */
	@Rule
	public final TestRule displayRealm = (statement, description) -> new Statement() {
		@Override
		public void evaluate() throws Throwable {
			// Realm.runWithDefault takes a Runnable, which cannot throw a checked Throwable, so
			// the test's failure is caught into this one-element array and rethrown once the realm
			// call returns; without this the failure could not leave the lambda.
			Throwable[] thrown = new Throwable[1];
			Realm.runWithDefault(DisplayRealm.getRealm(display), () -> {
				try {
					statement.evaluate();
				} catch (Throwable t) {
					thrown[0] = t;
				}
			});
			if (thrown[0] != null) {
				throw thrown[0];
			}
		}
	};

	@BeforeClass
	public static void setUp() throws Exception {
		// user.dir is switched before the template is copied and the database opened, so the
		// workspace/ folders the program uses land in the temporary folder.
		work = Files.createTempDirectory("riipbasic").toFile();
		oldUserDir = System.getProperty("user.dir");
		System.setProperty("user.dir", work.getAbsolutePath());
		// The template comes from the folder named by the riip.workspace.dir property; writeRows
		// and the device export and import depend on this copy.
		FileUtils.copyFileToDirectory(
				new File(System.getProperty("riip.workspace.dir"), "template/device-export-template.xls"),
				new File(work, "workspace/template"));

		DataSource dataSource = TestDatabase.open(new File(work, "workspace/db"));

		context = EclipseContextFactory.create();
		context.set(DataSource.class, dataSource);
		// The DataSource must be in the context before the services are made, since they are
		// injected from it.
		workbench(context, (topic, data) -> topics.add(topic));
		customerService = ContextInjectionFactory.make(CustomerService.class, context);
		deviceService = ContextInjectionFactory.make(DeviceService.class, context);
		dictionaryItemService = ContextInjectionFactory.make(DictionaryItemService.class, context);
		answerDialogs();
	}

	@AfterClass
	public static void tearDown() {
		// Disposes any shell still open, for example one left by a test that failed before its own
		// dispose.
		for (Shell shell : display.getShells()) {
			shell.dispose();
		}
		System.setProperty("user.dir", oldUserDir);
		FileUtils.deleteQuietly(work);
	}

	@Before
	public void emptyTables() throws Exception {
		try (java.sql.Connection conn = context.get(DataSource.class).getConnection()) {
			// Only these three tables are emptied; the default user is not, so what userProfile
			// saves is not undone here.
			conn.createStatement().execute("delete from device; delete from customer; delete from dictionary_item");
		}
		// The deviceManager test checks what the tree part builds from scratch, so the folder from
		// an earlier test must not be there.
		FileUtils.deleteDirectory(new File(work, "workspace/deviceManager"));
		topics.clear();
		messages.clear();
	}

	/** Job 1: CustomerPart lists, adds (CustomerEditDialog refuses an empty form), edits, deletes, exports and imports. */
	@Test
	public void customers() throws Exception {
		Shell shell = shell();
		CustomerPart part = ContextInjectionFactory.make(CustomerPart.class, child(context, shell));
		Table table = find(shell, Table.class, 0);

		// The first queued action clicks 保存 on the empty form to get the refusal, then
		// fillCustomer fills the form and saves again; the second action serves the second click
		// of 新增.
		dialogActions.add(dialog -> {
			click(button(dialog, "保存"));
			fillCustomer(dialog, "甲公司", "张三", "13800000001");
		});
		dialogActions.add(dialog -> fillCustomer(dialog, "乙公司", "李四", "13800000002"));
		click(toolItem(shell, "新增"));
		click(toolItem(shell, "新增"));
		// messages.get(0) is the refusal of the empty form, the first message of this test.
		assertEquals("输入有误，请按提示修改后再保存！", messages.get(0));
		waitFor(() -> table.getItemCount() == 2);
		Customer jia = customerService.selectByName("甲公司");
		// Type, role and province were never typed; the only choice made was the first item of
		// combo 2 in fillCustomer. The values come from the dialog's own defaults and that choice.
		assertEquals(Arrays.asList("H客户", "张三", "13800000001", "技术接口人", "福建"), Arrays.asList(jia.getType(),
				jia.getContactPerson(), jia.getContactPersonPhone(), jia.getContactPersonRole(), jia.getProvince()));
		assertTrue(topics.contains(CUSTOMER_REFRESH));

		// edit: the row of 甲公司
		table.setSelection(rowOf(table, 1, "甲公司"));
		// Text 2 of the dialog is the contact person, as in fillCustomer.
		dialogActions.add(dialog -> {
			texts(dialog).get(2).setText("王五");
			click(button(dialog, "保存"));
		});
		click(toolItem(shell, "修改"));
		assertEquals("王五", customerService.selectByName("甲公司").getContactPerson());

		// export both, delete both, import the exported sheet
		waitFor(() -> table.getItemCount() == 2);
		// Both rows are selected for the export; the file dialog answer is queued before the click
		// that opens it.
		table.selectAll();
		File sheet = new File(work, "customers.xls");
		answerFileDialog(sheet);
		click(toolItem(shell, "导出"));
		assertTrue(messages.get(messages.size() - 1).contains(sheet.getPath()));
		// SWT sends no Selection event for a selection made in code, so it is sent by hand. This
		// lets the part's selection listener see both rows before 删除.
		table.selectAll();
		table.notifyListeners(SWT.Selection, new Event());
		click(toolItem(shell, "删除"));
		waitFor(() -> table.getItemCount() == 0);
		assertTrue(customerService.selectAll().isEmpty());
		answerFileDialog(sheet);
		click(toolItem(shell, "导入"));
		// The import restores both customers with the edited contact person, so the exported sheet
		// carried the edit.
		assertEquals(2, customerService.selectAll().size());
		assertEquals("王五", customerService.selectByName("甲公司").getContactPerson());
		assertEquals("13800000002", customerService.selectByName("乙公司").getContactPersonPhone());

		// the customer/refresh topic reloads the list
		Customer bing = new Customer();
		bing.setName("丙公司(东院)");
		// Customers made here set the archive id explicitly to an empty string, as customer()
		// does.
		bing.setArchiveId("");
		customerService.insert(bing);
		// The refresh handler is called directly, with the same payload string the other tests
		// pass.
		part.onCustomerRefresh("无");
		waitFor(() -> table.getItemCount() == 3);

		// 搜索 takes the keyword as typed, an open bracket too
		texts(shell).get(0).setText("丙公司(东");
		// Of the three customers, only 丙公司(东院) contains the keyword, so exactly one row is
		// expected.
		click(button(shell, "搜索"));
		assertEquals(1, table.getItemCount());

		// 档案编号 sorts by the archive id (descending at the first click), not in the order the customers came
		texts(shell).get(0).setText("");
		// An empty keyword lists every customer again before the next two are added.
		click(button(shell, "搜索"));
		for (String archiveId : new String[] { "B-2", "A-1" }) {
			Customer customer = new Customer();
			customer.setName("档案" + archiveId);
			customer.setArchiveId(archiveId);
			customerService.insert(customer);
		}
		part.onCustomerRefresh("无");
		waitFor(() -> table.getItemCount() == 5);
		// A click on the header of column 0 is sent by hand; only rows 0 and 1 are checked, and
		// descending order puts B-2 before A-1.
		table.getColumn(0).notifyListeners(SWT.Selection, new Event());
		assertEquals(Arrays.asList("B-2", "A-1"), Arrays.asList(table.getItem(0).getText(0), table.getItem(1).getText(0)));
		shell.dispose();
	}

	/** Job 2: DevicePart adds (a bad IP refused) and edits with DeviceEditDialog, imports, searches, exports, deletes. */
	@Test
	public void devices() throws Exception {
		Customer jia = customer("甲公司");
		customer("乙公司");
		Shell shell = shell();
		DevicePart part = ContextInjectionFactory.make(DevicePart.class, child(context, shell));
		Table table = find(shell, Table.class, 0);

		dialogActions.add(dialog -> {
			fillDevice(dialog, "核心交换机", "192.168.1.300", "甲公司");
			click(button(dialog, "保存"));
			texts(dialog).get(1).setText("192.168.1.1");
			click(button(dialog, "保存"));
		});
		click(toolItem(shell, "新增"));
		assertEquals(Arrays.asList("输入有误，请按提示修改后再保存！", "保存设备成功！"), messages);
		dialogActions.add(dialog -> {
			fillDevice(dialog, "接入交换机", "192.168.1.1", "乙公司");
			click(button(dialog, "保存"));
			texts(dialog).get(1).setText("192.168.1.2");
			click(button(dialog, "保存"));
		});
		click(toolItem(shell, "新增"));
		assertEquals("该IP的设备已存在！", messages.get(2));
		waitFor(() -> table.getItemCount() == 2);
		// Protocol telnet, port 23, user admin and encoding gbk were not all typed. Only the user
		// name was set, so the rest are the dialog's defaults for a new device.
		DeviceVo core = deviceService.selectByColumnValue("URI", "@192.168.1.1:");
		assertEquals(Arrays.asList("核心交换机", "telnet", 23, "admin", "gbk", "甲公司", jia.getId()),
				Arrays.asList(core.getName(), core.getProtocol(), core.getPort(), core.getUsername(),
						core.getEncoding(), core.getCustomerName(), core.getCustomerId()));
		assertTrue(topics.contains(DEVICE_REFRESH));

		// edit the first one
		table.setSelection(rowOf(table, 2, "192.168.1.1"));
		// Text 7 of the device dialog is the model, per the order noted on fillDevice.
		dialogActions.add(dialog -> {
			texts(dialog).get(7).setText("S5750-48GT");
			click(button(dialog, "保存"));
		});
		click(toolItem(shell, "修改"));
		assertEquals("S5750-48GT", deviceService.selectByPrimaryKey(core.getId()).getModel());

		// import a sheet of two rows made from the template that ships
		File sheet = new File(work, "import.xls");
		// Eighteen columns per row. Column 3 is the port and is written as a number; empty strings
		// leave their cell out, so the second row has no customer and falls to the dialog's
		// choice.
		writeRows(sheet, new String[] { "汇聚1", "10.0.0.1", "ssh", "22", "root", "pw", "", "", "utf-8", "", "乙公司",
				"华南", "路由器", "RSR20", "SN001", "1.0", "11.1", "" },
				new String[] { "汇聚2", "10.0.0.2", "telnet", "23", "", "", "", "", "", "", "", "", "", "", "", "", "",
						"" });
		// Inside the import dialog: the path is queued for the native dialog that 浏览... opens,
		// then 导入 imports the two rows.
		dialogActions.add(dialog -> {
			answerFileDialog(sheet);
			click(button(dialog, "浏览..."));
			click(button(dialog, "导入"));
		});
		click(toolItem(shell, "导入"));
		waitFor(() -> table.getItemCount() == 4);
		DeviceVo imported = deviceService.selectByColumnValue("URI", "@10.0.0.1:");
		// 路由器 in the type column is read as DeviceType.ROUTER.
		assertEquals(Arrays.asList("汇聚1", "ssh", 22, "root", "pw", "utf-8", "乙公司", "华南", DeviceType.ROUTER, "SN001"),
				Arrays.asList(imported.getName(), imported.getProtocol(), imported.getPort(), imported.getUsername(),
						imported.getPassword(), imported.getEncoding(), imported.getCustomerName(),
						imported.getRegion(), imported.getType(), imported.getSerialNumber()));
		// a row without a customer goes to the customer chosen in the dialog, the first of the list
		assertEquals("乙公司", deviceService.selectByColumnValue("URI", "@10.0.0.2:").getCustomerName());

		// search: IP, then customer
		List<Text> header = texts(shell);
		// Header text 1 is the IP filter; the prefix 10.0.0. matches the two imported devices and
		// not the 192.168 ones.
		header.get(1).setText("10.0.0.");
		click(button(shell, "搜索"));
		assertEquals(2, table.getItemCount());
		header.get(1).setText("");
		find(shell, Combo.class, 0).setText("乙公司");
		click(button(shell, "搜索"));
		assertEquals(Arrays.asList("10.0.0.1", "10.0.0.2", "192.168.1.2"), column(table, 2));
		find(shell, Combo.class, 0).setText("");
		click(button(shell, "搜索"));

		// export all four, read the file back with the import dialog
		table.selectAll();
		// All four rows are selected before the export.
		File exported = new File(work, "export.xls");
		answerFileDialog(exported);
		click(toolItem(shell, "导出"));
		assertEquals("导出设备成功！", messages.get(messages.size() - 1));
		List<List<String>> shown = new ArrayList<>();
		// The exported file is opened in the import dialog only to read its preview, then the
		// dialog is closed without importing. Preview columns 0, 1, 3, 10 and 13 give name, IP,
		// port, customer and model.
		dialogActions.add(dialog -> {
			answerFileDialog(exported);
			click(button(dialog, "浏览..."));
			Table preview = find(dialog, Table.class, 0);
			for (int i = 0; i < preview.getItemCount(); i++) {
				shown.add(Arrays.asList(preview.getItem(i).getText(0), preview.getItem(i).getText(1),
						preview.getItem(i).getText(3), preview.getItem(i).getText(10), preview.getItem(i).getText(13)));
			}
			dialog.close();
		});
		click(toolItem(shell, "导入"));
		List<List<String>> inDb = deviceService.selectAll().stream().map(d -> Arrays.asList(d.getName(), d.getIp(),
				String.valueOf(d.getPort()), d.getCustomerName(), d.getModel())).collect(Collectors.toList());
		assertEquals(4, shown.size());
		// The import dialog would have warned that the sheet is not the latest template; its
		// absence means the export kept the template's shape.
		assertFalse(messages.contains("该Excel不是最新的模板，请下载新的模板重新填写！"));
		// Each device in the database, reduced to the same five fields with the port as text, must
		// appear among the preview rows.
		assertTrue(shown.containsAll(inDb));

		// delete the two imported ones
		table.setSelection(new int[] { rowOf(table, 2, "10.0.0.1"), rowOf(table, 2, "10.0.0.2") });
		// Selection event sent by hand for the same reason as in the customer test, so 删除 acts on
		// these two rows.
		table.notifyListeners(SWT.Selection, new Event());
		click(toolItem(shell, "删除"));
		waitFor(() -> table.getItemCount() == 2);
		assertNull(deviceService.selectByColumnValue("URI", "@10.0.0.1:"));

		// the device/refresh topic reloads the list
		deviceService.insert(device("10.0.0.9", jia));
		// The device was inserted through the service, not the screen, so the list shows it only
		// after this reload.
		part.onDeviceDataRefresh("无");
		waitFor(() -> table.getItemCount() == 3);
		// that device has no region, as the device search adds it: it is searched and sorted by 区域 with the rest
		click(button(shell, "搜索"));
		// The header of the column titled 区域 is clicked; the device without a region must still be
		// among the three rows after sorting.
		click(Arrays.stream(table.getColumns()).filter(c -> c.getText().equals("区域")).findFirst().orElse(null));
		assertEquals(3, table.getItemCount());
		shell.dispose();
	}

	/** Job 3: DeviceManagerPart's table and ManagerTreePart's project / role / region tree of workspace/deviceManager. */
	@Test
	public void deviceManager() throws Exception {
		// Three devices for 甲公司 give three entries under default/admin/ALL once the tree part has
		// run.
		Customer jia = customer("甲公司");
		for (String ip : new String[] { "192.168.2.1", "192.168.2.2", "192.168.2.3" }) {
			deviceService.insert(device(ip, jia));
		}
		File base = new File(work, "workspace/deviceManager");
		Shell shell = shell();
		ManagerTreePart treePart = ContextInjectionFactory.make(ManagerTreePart.class, child(context, shell));
		Tree tree = find(shell, Tree.class, 0);
		// The tree part alone, on being made, created one entry per device under
		// default/admin/ALL.
		assertEquals(3, new File(base, "default/admin/ALL").list().length);

		// new project with two roles and their regions
		tree.setSelection(tree.getItem(0));
		// A selection is set before each tree menu action throughout this test.
		dialogActions.add(dialog -> {
			List<Text> texts = texts(dialog);
			texts.get(0).setText("projecta");
			// Roles are separated by colons; regions are given per role as role:region,region
			// joined by semicolons. This yields projecta/role1/east, projecta/role1/west and
			// projecta/role2/north.
			texts.get(1).setText("role1:role2");
			texts.get(2).setText("role1:east,west;role2:north");
			click(button(dialog, IDialogConstants.OK_LABEL));
		});
		click(menuItem(tree, "新建项目"));
		assertTrue(new File(base, "projecta/role1/west").isDirectory());
		assertTrue(new File(base, "projecta/role2/north").isDirectory());
		// Two top-level items are expected: default and projecta.
		waitFor(() -> tree.getItemCount() == 2);

		// a role and a region under projecta
		click(menuItem(tree, "展开全部"));
		// item() searches only the children present under each step of its path, which is why 展开全部
		// is clicked before each lookup.
		tree.setSelection(item(tree, "projecta", "role1"));
		dialogActions.add(dialog -> {
			texts(dialog).get(0).setText("role3");
			click(button(dialog, IDialogConstants.OK_LABEL));
		});
		click(menuItem(tree, "新增角色"));
		assertTrue(new File(base, "projecta/role3").isDirectory());
		// Called between tree actions before the tree is expanded and searched again.
		spinIdle();
		click(menuItem(tree, "展开全部"));
		tree.setSelection(item(tree, "projecta", "role3"));
		dialogActions.add(dialog -> {
			texts(dialog).get(0).setText("south");
			click(button(dialog, IDialogConstants.OK_LABEL));
		});
		click(menuItem(tree, "添加区域"));
		assertTrue(new File(base, "projecta/role3/south").isDirectory());

		// move two devices to projecta/role1/east
		spinIdle();
		click(menuItem(tree, "展开全部"));
		// Two devices are selected together so one 移动 moves both.
		tree.setSelection(new TreeItem[] { item(tree, "default", "admin", "ALL", "192.168.2.1"),
				item(tree, "default", "admin", "ALL", "192.168.2.2") });
		dialogActions.add(dialog -> {
			// Each combo is selected in code and then sent a Selection event by hand. Choosing the
			// project is what lets the role combo offer role1, and the role lets the region combo
			// offer east.
			Combo project = find(dialog, Combo.class, 0);
			project.select(Arrays.asList(project.getItems()).indexOf("projecta"));
			project.notifyListeners(SWT.Selection, new Event());
			Combo role = find(dialog, Combo.class, 1);
			role.select(Arrays.asList(role.getItems()).indexOf("role1"));
			role.notifyListeners(SWT.Selection, new Event());
			Combo region = find(dialog, Combo.class, 2);
			region.select(Arrays.asList(region.getItems()).indexOf("east"));
			click(button(dialog, IDialogConstants.OK_LABEL));
		});
		click(menuItem(tree, "移动"));
		assertEquals(Arrays.asList("192.168.2.1", "192.168.2.2"), sorted(new File(base, "projecta/role1/east").list()));
		assertEquals(Arrays.asList("192.168.2.3"), sorted(new File(base, "default/admin/ALL").list()));

		// DeviceManagerPart adds a device; its reload asks the tree to refresh, which adds the device's node
		Shell shell2 = shell();
		// The child context is kept so that it can be disposed before the part is made again.
		IEclipseContext partContext = child(context, shell2);
		ContextInjectionFactory.make(DeviceManagerPart.class, partContext);
		Table table = find(shell2, Table.class, 0);
		waitFor(() -> table.getItemCount() == 3);
		dialogActions.add(dialog -> {
			fillDevice(dialog, "新设备", "192.168.2.4", "甲公司");
			click(button(dialog, "保存"));
		});
		click(toolItem(shell2, "新增"));
		waitFor(() -> table.getItemCount() == 4);
		assertTrue(topics.contains("com/prirarix/riip/main/app/deviceManager/refresh"));
		// The tree's refresh handler is called directly; the new device's folder then appears
		// under default/admin/ALL.
		treePart.onDeviceDataRefresh("无");
		waitFor(() -> new File(base, "default/admin/ALL/192.168.2.4").exists());

		// deleting the project puts its devices back under default/admin/ALL
		spinIdle();
		tree.setSelection(item(tree, "projecta"));
		// Deleting projecta removes its folders and puts its two moved devices back, so all four
		// IPs are under default/admin/ALL again.
		click(menuItem(tree, "删除项目"));
		assertFalse(new File(base, "projecta").exists());
		assertEquals(Arrays.asList("192.168.2.1", "192.168.2.2", "192.168.2.3", "192.168.2.4"),
				sorted(new File(base, "default/admin/ALL").list()));
		shell.dispose();

		// closed and opened again, DeviceManagerPart still shows the state of a device under a connectivity test
		partContext.dispose();
		// The part's context is disposed before its shell, and a third shell then holds a new
		// instance of the part.
		shell2.dispose();
		Shell shell3 = shell();
		ContextInjectionFactory.make(DeviceManagerPart.class, child(context, shell3));
		Table reopened = find(shell3, Table.class, 0);
		waitFor(() -> reopened.getItemCount() == 4);
		// A connectivity test on the device of row 0, set to TESTING and posted on the event bus.
		// The reopened part must show that state in column 0.
		ConnectionTest test = new ConnectionTest(deviceService, (DeviceVo) reopened.getItem(0).getData());
		test.setDeviceState(DeviceState.TESTING);
		EventBusUtil.getEventBus().post(new SingleTestActivatedEvent(test));
		waitFor(() -> reopened.getItem(0).getText(0).equals(DeviceState.TESTING.getText()));
		shell3.dispose();
	}

	/** Job 4: UserPart shows the default user (admin), refuses a bad e-mail, saves name, company and contacts. */
	@Test
	public void userProfile() throws Exception {
		// The same default user that UserPart edits is read back through this service.
		UserService userService = ContextInjectionFactory.make(UserService.class, context);
		Shell shell = shell();
		ContextInjectionFactory.make(UserPart.class, child(context, shell));
		List<Text> texts = texts(shell);
		// Texts 0 to 3 are name, company, mobile phone and e-mail; zhaoliu@ has no domain and is
		// refused.
		texts.get(0).setText("赵六");
		texts.get(1).setText("福州某某网络有限公司");
		texts.get(2).setText("13912345678");
		texts.get(3).setText("zhaoliu@");
		click(button(shell, "保存"));
		assertEquals("输入有误，请按提示修改后再保存！", messages.get(0));
		// The sum is empty only if both fields are empty strings; a null field would add the text
		// null, so this checks that nothing was saved by the refused form.
		assertEquals("", userService.getDefaultUser().getName() + userService.getDefaultUser().getEmail());

		// The same form with a full address now saves; its message is the second one, at index 1.
		texts.get(3).setText("zhaoliu@example.com");
		click(button(shell, "保存"));
		assertEquals("保存成功！", messages.get(1));
		User user = userService.getDefaultUser();
		assertEquals(Arrays.asList("admin", "赵六", "福州某某网络有限公司", "13912345678", "zhaoliu@example.com"),
				Arrays.asList(user.getAccount(), user.getName(), user.getCompany(), user.getMobilephone(),
						user.getEmail()));

		// shown again when the part opens next time
		shell.dispose();
		// A new part in a new shell must load the saved name into its first text.
		Shell again = shell();
		ContextInjectionFactory.make(UserPart.class, child(context, again));
		assertEquals("赵六", texts(again).get(0).getText());
		again.dispose();
	}

	/** Job 5: the region combos list DictionaryItemService.selectByType("region"), a new region after region/refresh. */
	@Test
	public void regions() throws Exception {
		// Two region items, in the order the combos are expected to list them.
		for (String region : new String[] { "华东", "华南" }) {
			DictionaryItem item = new DictionaryItem();
			item.setType("region");
			item.setValue(region);
			dictionaryItemService.insert(item);
		}
		customer("甲公司");
		Shell shell = shell();
		DevicePart part = ContextInjectionFactory.make(DevicePart.class, child(context, shell));
		// Combo 1 of DevicePart's header is the region filter.
		assertArrayEquals(new String[] { "华东", "华南" }, find(shell, Combo.class, 1).getItems());
		List<String> inDialog = new ArrayList<>();
		// The device dialog's combo 1 also lists the regions; the dialog is closed without saving.
		dialogActions.add(dialog -> {
			inDialog.addAll(Arrays.asList(find(dialog, Combo.class, 1).getItems()));
			dialog.close();
		});
		click(toolItem(shell, "新增"));
		assertEquals(Arrays.asList("华东", "华南"), inDialog);

		// a region added with RegionEditDialog (a bad name refused), then the region/refresh topic
		IEclipseContext dialogContext = child(context, shell);
		// Made with an empty value; the dialog receives it and purpose insert through its own
		// child context.
		DictionaryItem north = new DictionaryItem();
		north.setType("region");
		dialogContext.set(DictionaryItem.class, north);
		dialogContext.set("purpose", "insert");
		// setBlockOnOpen(false) makes open() return at once, so the test can type into the dialog
		// and press OK itself.
		RegionEditDialog dialog = ContextInjectionFactory.make(RegionEditDialog.class, dialogContext);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Text value = find(dialog.getShell(), Text.class, 0);
		// 华北/ is refused, so the count of region items stays at two.
		value.setText("华北/");
		click(button(dialog.getShell(), IDialogConstants.OK_LABEL));
		assertEquals(2, dictionaryItemService.selectByType("region").size());
		value.setText("华北");
		click(button(dialog.getShell(), IDialogConstants.OK_LABEL));
		// After the refresh, 华北 follows the two earlier regions in the combo.
		part.onRegionDataRefresh("无");
		assertArrayEquals(new String[] { "华东", "华南", "华北" }, find(shell, Combo.class, 1).getItems());
		shell.dispose();
	}

	// ----- data -----

	private static Customer customer(String name) {
		// A customer with every field set, stored at once; the insert must succeed or the calling
		// test fails here.
		Customer customer = new Customer();
		customer.setName(name);
		customer.setArchiveId("");
		customer.setType("H客户");
		customer.setContactPerson("张三");
		customer.setContactPersonPhone("13800000000");
		customer.setContactPersonRole("管理者");
		customer.setProvince("福建");
		customer.setAddress("");
		assertTrue(customerService.insert(customer));
		return customer;
	}

	/**
	 * A telnet device on port 23 for the given customer, named sw- plus the IP, e.g.
	 * sw-192.168.2.1.
	 */
	private static DeviceVo device(String ip, Customer customer) {
		DeviceVo device = new DeviceVo();
		device.setName("sw-" + ip);
		device.setIp(ip);
		device.setProtocol("telnet");
		device.setPort(23);
		device.setCustomerId(customer.getId());
		// Calls setPluginId, setModel, setVendorId and setSerialNumber with an empty string by
		// name, e.g. Model gives setModel(String).
		for (String empty : new String[] { "PluginId", "Model", "VendorId", "SerialNumber" }) {
			try {
				// If a setter of that name taking a String is not found, the reflective exception
				// is rethrown as IllegalStateException and the test fails.
				DeviceVo.class.getMethod("set" + empty, String.class).invoke(device, "");
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return device;
	}

	/** the template that ships, with one row per device from the third row on (as DeviceImportDialog reads it) */
	private static void writeRows(File file, String[]... rows) throws Exception {
		// The shipped template is read and the filled copy written to the given file; the template
		// itself is left as it was.
		try (FileInputStream in = new FileInputStream(new File(work, "workspace/template/device-export-template.xls"));
				FileOutputStream out = new FileOutputStream(file)) {
			HSSFWorkbook workbook = new HSSFWorkbook(in);
			HSSFSheet sheet = workbook.getSheetAt(0);
			for (int r = 0; r < rows.length; r++) {
				// Row r of the arguments goes to sheet row 2 + r, so rows[0] lands in row index 2.
				HSSFRow row = sheet.createRow(2 + r);
				for (int c = 0; c < rows[r].length; c++) {
					// Column 3, the port, is stored as a number; Integer.parseInt throws on an
					// empty or non-numeric port, so every row must give one.
					if (c == 3) {
						row.createCell(c).setCellValue(Integer.parseInt(rows[r][c]));
					} else if (!rows[r][c].isEmpty()) {
						row.createCell(c).setCellValue(rows[r][c]);
					}
				}
			}
			// Written while both streams are still open in the try block.
			workbook.write(out);
		}
	}

	/**
	 * Fills texts 0, 2 and 3 (name, contact person, phone), leaves text 1 alone, picks the first
	 * item of combo 2 and saves.
	 */
	private static void fillCustomer(Shell dialog, String name, String contactPerson, String phone) {
		List<Text> texts = texts(dialog);
		texts.get(0).setText(name);
		texts.get(2).setText(contactPerson);
		texts.get(3).setText(phone);
		find(dialog, Combo.class, 2).select(0);
		click(button(dialog, "保存"));
	}

	/** name, IP, customer; user name admin (texts: name, ip, port, user, password, super user, super password, model, ...) */
	private static void fillDevice(Shell dialog, String name, String ip, String customer) {
		// Does not save: each caller clicks 保存 itself, sometimes twice to test a refusal first.
		List<Text> texts = texts(dialog);
		texts.get(0).setText(name);
		texts.get(1).setText(ip);
		texts.get(3).setText("admin");
		// The customer is picked by its position in the combo's items.
		Combo customers = find(dialog, Combo.class, 0);
		customers.select(Arrays.asList(customers.getItems()).indexOf(customer));
		// A selection made in code sends no event, so it is sent by hand for the dialog to react
		// to the chosen customer.
		customers.notifyListeners(SWT.Selection, new Event());
	}

	// ----- screens -----

	private static MenuItem menuItem(Control control, String text) {
		// First item of the control's pop-up menu whose text is equal to the given text, or null
		// if there is none.
		return Arrays.stream(control.getMenu().getItems()).filter(i -> i.getText().equals(text)).findFirst()
				.orElse(null);
	}

	/**
	 * Walks the path one level at a time, looking only at the children of the item found at the
	 * previous level.
	 */
	private static TreeItem item(Tree tree, String... path) {
		TreeItem[] items = tree.getItems();
		TreeItem found = null;
		for (String name : path) {
			found = Arrays.stream(items).filter(i -> i.getText().equals(name)).findFirst().orElse(null);
			// The name is the assertion message, so a failure names the step of the path that was
			// not found.
			assertNotNull(name, found);
			items = found.getItems();
		}
		return found;
	}

	/**
	 * Position of the first row whose text in the given column equals the text, or -1 if no row
	 * has it.
	 */
	private static int rowOf(Table table, int column, String text) {
		return Arrays.stream(table.getItems()).map(i -> i.getText(column)).collect(Collectors.toList()).indexOf(text);
	}

	/**
	 * Sorted, so the result does not depend on the order the table shows its rows in.
	 */
	private static List<String> column(Table table, int column) {
		return Arrays.stream(table.getItems()).map(i -> i.getText(column)).sorted().collect(Collectors.toList());
	}

	/**
	 * Sorts file names, whose order from File.list is not fixed.
	 */
	private static List<String> sorted(String[] names) {
		return Arrays.stream(names).sorted().collect(Collectors.toList());
	}
}
