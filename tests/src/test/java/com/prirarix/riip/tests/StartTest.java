/*
 * Starts the whole RIIP product through RiipApp and checks a first start. All bundles resolve, and
 * the DataSource service has the schema tables, the app version row and the admin user. The
 * workbench window then appears with its menus. The window checks run on a second thread, inside
 * syncExec on the UI thread, while app.run() holds this one; that thread closes the app when it
 * finishes, which lets run() return. The logs are read last, for the database update message and
 * for error entries.
 */
package com.prirarix.riip.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.Test;
import org.osgi.framework.Bundle;

/** The start: RIIP opens its window on a fresh workspace, with its data source, schema and a clean log. */
public class StartTest {

	@Test
	public void opensTheWorkbenchOnAFreshWorkspace() throws Exception {
		assumeTrue("needs a display: run under xvfb-run", System.getenv("DISPLAY") != null);
		RiipApp app = new RiipApp();
		try {
			app.start();
			// A bundle still INSTALLED did not resolve; the list is compared with an empty one so
			// the failing names show.
			List<String> unresolved = Arrays.stream(app.context.getBundles())
					.filter(b -> b.getState() == Bundle.INSTALLED).map(Bundle::getSymbolicName)
					.collect(Collectors.toList());
			assertEquals("unresolved bundles", new ArrayList<String>(), unresolved);

			DataSource dataSource = (DataSource) app.service("javax.sql.DataSource");
			assertNotNull("the data source service", dataSource);
			try (Connection conn = dataSource.getConnection()) {
				// Tables the schema creates; getTables with a name pattern returns a row only when
				// the table exists.
				for (String table : new String[] { "CUSTOMER", "DB_VERSION", "STATE_CONTRAST", "CONFIG_HISTORY",
						"DEVICE", "TASK_PACKAGE_HISTORY", "USER", "DICTIONARY_ITEM" }) {
					try (ResultSet rs = conn.getMetaData().getTables(null, null, table, null)) {
						assertTrue("table " + table, rs.next());
					}
				}
				try (ResultSet rs = conn.createStatement()
						.executeQuery("select version_id from db_version where module_id='app'")) {
					assertTrue("db_version row app", rs.next());
				}
				try (ResultSet rs = conn.createStatement().executeQuery("select id from user where account='admin'")) {
					assertTrue("user admin", rs.next());
				}
			}

			// The second thread waits up to 60000 ms for the UI; its finally calls close(), which
			// ends app.run() even when the lookup fails.
			CompletableFuture<String[]> window = CompletableFuture.supplyAsync(() -> {
				try {
					String[] seen = app.syncExec(() -> {
						Object display = app.loadClass("org.eclipse.swt", "org.eclipse.swt.widgets.Display")
								.getMethod("getCurrent").invoke(null);
						// Reflection is used because the SWT classes come from the framework's
						// bundle class loader, not from the test's.
						for (Object shell : (Object[]) RiipApp.call(display, "getShells")) {
							Object menuBar = RiipApp.call(shell, "getMenuBar");
							// The first shell with a menu bar is taken as the workbench window.
							if (menuBar != null) {
								return new String[] { (String) RiipApp.call(shell, "getText"),
										String.valueOf(RiipApp.call(menuBar, "getItemCount")), basicPerspectiveFromMenu(app, menuBar) };
							}
						}
						return null;
					}, 60000);
					return seen;
				} catch (Exception e) {
					throw new IllegalStateException(e);
				} finally {
					app.close();
				}
			});
			// run() blocks this thread until the other thread closes the app; 0 is the expected
			// exit code.
			assertEquals(0, app.run());
			String[] seen = window.join();
			assertNotNull("a window with a menu bar", seen);
			assertEquals("RIIP", seen[0]);
			// At least nine top-level menus.
			assertTrue("menus: " + seen[1], Integer.parseInt(seen[1]) >= 9);
			assertEquals("设备巡检 > 基础模块 switches to", "crrma.basic.perspective", seen[2]);

			assertTrue("the lifecycle got the data source and updated the database",
					app.riipLog().contains("数据库不需要升级") || app.riipLog().contains("没有需要更新的sql脚本"));
			// Severity 4 in an !ENTRY line is an error in the Eclipse log format; the !MESSAGE
			// line after it is shown on failure.
			Matcher error = Pattern.compile("!ENTRY \\S+ 4 .*\\R!MESSAGE (.*)").matcher(app.eclipseLog());
			boolean found = error.find();
			assertFalse("error in the startup log: " + (found ? error.group(1) : ""), found);
		} finally {
			app.shutdown();
		}
	}

	/** chooses 设备巡检 > 基础模块 as a user does; returns the perspective then shown in the window */
	private static String basicPerspectiveFromMenu(RiipApp app, Object menuBar) throws Exception {
		// The menu first gets a Show event so its items are filled before the search; Selection on
		// the item then runs its handler as a click does.
		Class<?> swt = app.loadClass("org.eclipse.swt", "org.eclipse.swt.SWT");
		Class<?> event = app.loadClass("org.eclipse.swt", "org.eclipse.swt.widgets.Event");
		for (Object menu : (Object[]) RiipApp.call(menuBar, "getItems")) {
			Object items = RiipApp.call(menu, "getMenu");
			if ("设备巡检".equals(RiipApp.call(menu, "getText"))) {
				RiipApp.call(items, "notifyListeners", swt.getField("Show").getInt(null), event.newInstance());
				for (Object item : (Object[]) RiipApp.call(items, "getItems")) {
					if ("基础模块".equals(RiipApp.call(item, "getText"))) {
						RiipApp.call(item, "notifyListeners", swt.getField("Selection").getInt(null), event.newInstance());
					}
				}
			}
		}
		// Walks the model: the application's first child is taken as the window, the window's
		// first child as the perspective stack, and the stack's selected element id is returned.
		Object application = RiipApp.call(app.service("org.eclipse.e4.ui.workbench.IWorkbench"), "getApplication");
		Object window = ((List<?>) RiipApp.call(application, "getChildren")).get(0);
		Object perspectives = ((List<?>) RiipApp.call(window, "getChildren")).get(0);
		return (String) RiipApp.call(RiipApp.call(perspectives, "getSelectedElement"), "getElementId");
	}
}
