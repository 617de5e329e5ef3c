/*
 * Lets the user choose a plugin by searching the device models it supports. The table is built
 * once from PluginLoader, with one row per pair of plugin and supported device. Typing in the
 * model box, or pressing search, pushes the text into ModelFilter and refreshes the table;
 * selecting a row copies that row's plugin id into an editable id box. The OK button uses
 * CLIENT_ID: it stores the trimmed id in pluginId and sets the return code only when the id is not
 * blank, then closes. Callers then read getPluginId().
 */
package com.prirarix.riip.main.app.ui.windows.plugin;

import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.plugin.domain.Plugin;
import com.prirarix.riip.plugin.domain.SupportedDevice;
import com.prirarix.riip.plugin.tool.service.PluginLoader;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.function.Function;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.GeneralTableViewerSorter;
import org.eclipse.wb.swt.ResourceManager;

/**
 * 选择插件：按设备型号查找插件支持的设备，选中一行即选中该行所属的插件；
 * 确定时返回 IDialogConstants.CLIENT_ID，getPluginId() 为选中的插件编号。
 */
public class PluginPickerDialog extends Dialog {

	private Text txtDeviceModel;
	private Text txtPluginId;
	private TableViewer tblvSupportedDevice;
	/**
	 * Shared by search() and the table; its initial empty text lets every row through.
	 */
	private ModelFilter modelFilter = new ModelFilter();

	/**
	 * Stays null unless OK is pressed with a non-blank id.
	 */
	private String pluginId;

	public PluginPickerDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.RESIZE);
	}

	/**	 * Create contents of the dialog.	 * @param parent	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = (GridLayout) container.getLayout();
		// Three grid columns: label, model box and search button. The rows below span columns as
		// their GridData sets.
		gridLayout.numColumns = 3;

		Label lblDeviceModel = new Label(container, SWT.NONE);
		lblDeviceModel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblDeviceModel.setText(Messages.PluginPickerDialog_0);

		txtDeviceModel = new Text(container, SWT.BORDER);
		txtDeviceModel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Filters on every keystroke, so the search button only re-applies the current text.
		txtDeviceModel.addModifyListener(e -> search());

		Button btnSearch = new Button(container, SWT.NONE);
		btnSearch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				search();
			}
		});
		btnSearch.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/zoom.png"));
		btnSearch.setText(CommonMessages.Search);

		Label lblSupportedDevice = new Label(container, SWT.NONE);
		lblSupportedDevice.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		lblSupportedDevice.setText(Messages.PluginPickerDialog_10);

		tblvSupportedDevice = new TableViewer(container, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
		tblvSupportedDevice.setContentProvider(new ArrayContentProvider());
		// The filter is added before the input is set, so filtering applies from the first
		// display.
		tblvSupportedDevice.addFilter(modelFilter);
		Table tblSupportedDevice = tblvSupportedDevice.getTable();
		tblSupportedDevice.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		tblSupportedDevice.setLinesVisible(true);
		tblSupportedDevice.setHeaderVisible(true);

		createColumn(CommonMessages.Model, 150, row -> row.getValue().getModel());
		createColumn(CommonMessages.Hardware, 60, row -> row.getValue().getHardware());
		createColumn(CommonMessages.Software, 60, row -> row.getValue().getSoftware());
		createColumn(Messages.PluginPickerDialog_14, 150, row -> row.getValue().getRecommendVersion());
		createColumn(Messages.PluginPickerDialog_15, 150, row -> row.getValue().getLowestVersion());
		createColumn(CommonMessages.PluginId, 180, row -> row.getKey().getId());
		createColumn(CommonMessages.PluginName, 120, row -> row.getKey().getName());

		// 每个插件的每个支持设备一行，行中记下所属的插件
		List<Entry<Plugin, SupportedDevice>> rows = new ArrayList<>();
		// Example: a plugin that supports two devices gives two rows, and selecting either row
		// picks that same plugin. A plugin with no supported devices gives no row and cannot be
		// picked from the table.
		for (Plugin plugin : PluginLoader.getInstance().getPluginList()) {
			for (SupportedDevice supportedDevice : plugin.getSupportedDevices()) {
				rows.add(new SimpleEntry<>(plugin, supportedDevice));
			}
		}
		tblvSupportedDevice.setInput(rows);
		GeneralTableViewerSorter.setSorter4TableViewer(tblvSupportedDevice);

		// txtPluginId is assigned further down in this method; the listener only runs on later
		// selection changes, by which time it exists.
		tblvSupportedDevice.addSelectionChangedListener(event -> {
			IStructuredSelection selection = (IStructuredSelection) event.getSelection();
			// An empty selection leaves the id box unchanged, so a typed or previously picked id
			// survives deselection.
			if (!selection.isEmpty()) {
				@SuppressWarnings("unchecked")
				Entry<Plugin, SupportedDevice> row = (Entry<Plugin, SupportedDevice>) selection.getFirstElement();
				txtPluginId.setText(row.getKey().getId());
			}
		});

		Label lblPluginId = new Label(container, SWT.NONE);
		lblPluginId.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPluginId.setText(CommonMessages.PluginId);

		// Editable, so an id can also be typed in without choosing a row.
		txtPluginId = new Text(container, SWT.BORDER);
		txtPluginId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		txtDeviceModel.setFocus();
		return container;
	}

	/**
	 * Wraps a function from the row entry to cell text in a label provider. The entry's key is the
	 * plugin and its value is the supported device.
	 */
	private void createColumn(String text, int width, Function<Entry<Plugin, SupportedDevice>, String> value) {
		TableViewerColumn tblvclmn = new TableViewerColumn(tblvSupportedDevice, SWT.NONE);
		tblvclmn.getColumn().setText(text);
		tblvclmn.getColumn().setWidth(width);
		tblvclmn.setLabelProvider(new ColumnLabelProvider() {
			@SuppressWarnings("unchecked")
			@Override
			public String getText(Object element) {
				return value.apply((Entry<Plugin, SupportedDevice>) element);
			}
		});
	}

	/**
	 * Pushes the current model text into the filter; refresh then re-runs select() over every row.
	 */
	private void search() {
		modelFilter.setSearchText(txtDeviceModel.getText());
		tblvSupportedDevice.refresh();
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The base dialog's press handling covers only OK_ID and CANCEL_ID, so this listener sets
		// the result and closes the dialog itself.
		Button button = createButton(parent, IDialogConstants.CLIENT_ID, CommonMessages.Ok, true);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A blank or whitespace-only id leaves pluginId null and the return code
				// unchanged, but the dialog still closes.
				if (txtPluginId.getText().trim().length() > 0) {
					pluginId = txtPluginId.getText().trim();
					setReturnCode(IDialogConstants.CLIENT_ID);
				}
				close();
			}
		});
		// Handled by the base dialog; pluginId stays null.
		createButton(parent, IDialogConstants.CANCEL_ID, CommonMessages.Cancel, false);
	}

	/**	 * Return the initial size of the dialog.	 */
	@Override
	protected Point getInitialSize() {
		return new Point(900, 560);
	}

	public String getPluginId() {
		return pluginId;
	}

	/**
	 * 按设备型号筛选（不区分大小写的包含）
	 */
	class ModelFilter extends ViewerFilter {
		private String searchText = "";

		public void setSearchText(String searchText) {
			// Trimmed and lower-cased once here, e.g. " AR2 " becomes "ar2", so select() only has
			// to lower-case each model.
			this.searchText = searchText.trim().toLowerCase();
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			@SuppressWarnings("unchecked")
			Entry<Plugin, SupportedDevice> row = (Entry<Plugin, SupportedDevice>) element;
			// Case-insensitive substring match: "ar2" keeps the model "AR2200".
			return row.getValue().getModel().toLowerCase().contains(searchText);
		}
	}
}
