/*
 * Lists every plugin that PluginLoader reports, one table row per plugin, in a resizable window
 * with a single OK button. createDialogArea builds the viewer, then adds each column through
 * createColumn, which wraps a function from Plugin to cell text in a label provider. The input and
 * the sorter are set only after all columns exist. A missing device type, source type or date
 * shows as "-".
 */
package com.prirarix.riip.main.app.ui.windows.plugin;

import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.plugin.domain.Plugin;
import com.prirarix.riip.plugin.domain.SupportedDevice;
import com.prirarix.riip.plugin.tool.service.PluginLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.wb.swt.GeneralTableViewerSorter;

/**
 * 插件列表：已加载的巡检插件
 */
public class PluginListDialog extends Dialog {

	/**
	 * Assigned in createDialogArea before any column is added; createColumn needs it to exist.
	 */
	private TableViewer tblvPlugin;

	public PluginListDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.MAX | SWT.MIN | SWT.TITLE | SWT.RESIZE);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.PluginListDialog_0);
	}

	/**	 * Create contents of the dialog.	 * @param parent	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		tblvPlugin = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
		tblvPlugin.setContentProvider(new ArrayContentProvider());
		Table tblPlugin = tblvPlugin.getTable();
		tblPlugin.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tblPlugin.setLinesVisible(true);
		tblPlugin.setHeaderVisible(true);

		// One formatter is shared by both date columns; the label providers call it on the UI
		// thread.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		createColumn(CommonMessages.PluginId, 180, Plugin::getId);
		createColumn(CommonMessages.PluginName, 140, Plugin::getName);
		createColumn(CommonMessages.Version, 50, plugin -> String.valueOf(plugin.getVersion()));
		createColumn(CommonMessages.Vendor, 80, Plugin::getSupportedVendor);
		createColumn(CommonMessages.Type, 70, plugin -> plugin.getSupportedDeviceType() == null ? "-"
				: plugin.getSupportedDeviceType().getText());
		// Joins the models of all supported devices, e.g. models A1 and B2 become "A1, B2". An
		// empty device list gives an empty cell.
		createColumn(Messages.PluginListDialog_3, 160, plugin -> plugin.getSupportedDevices().stream()
				.map(SupportedDevice::getModel).collect(Collectors.joining(", ")));
		createColumn(Messages.PluginListDialog_1, 60, plugin -> plugin.getSourceType() == null ? "-"
				: plugin.getSourceType().getText());
		createColumn(Messages.PluginListDialog_2, 80, Plugin::getPrivider);
		createColumn(CommonMessages.CreatedDate, 140, plugin -> format(dateFormat, plugin.getCreatedDate()));
		createColumn(Messages.PluginListDialog_4, 140, plugin -> format(dateFormat, plugin.getModifiedDate()));
		createColumn(CommonMessages.Description, 300, Plugin::getDescription);

		// The rows are the plugin objects themselves; ArrayContentProvider takes the list as it
		// is.
		tblvPlugin.setInput(PluginLoader.getInstance().getPluginList());
		GeneralTableViewerSorter.setSorter4TableViewer(tblvPlugin);

		return container;
	}

	/**
	 * Adds one column with the given header and pixel width. Each cell's text is value applied to
	 * the row, cast to Plugin because the input holds only plugins.
	 */
	private void createColumn(String text, int width, Function<Plugin, String> value) {
		TableViewerColumn tblvclmn = new TableViewerColumn(tblvPlugin, SWT.NONE);
		tblvclmn.getColumn().setText(text);
		tblvclmn.getColumn().setWidth(width);
		tblvclmn.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return value.apply((Plugin) element);
			}
		});
	}

	/**
	 * A null date shows as "-", so the created and modified columns never print "null".
	 */
	private static String format(SimpleDateFormat dateFormat, Date date) {
		return date == null ? "-" : dateFormat.format(date);
	}

	/**	 * Create contents of the button bar.	 * @param parent	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, CommonMessages.Ok, true);
	}

	/**	 * Return the initial size of the dialog.	 */
	@Override
	protected Point getInitialSize() {
		return new Point(1188, 500);
	}
}
