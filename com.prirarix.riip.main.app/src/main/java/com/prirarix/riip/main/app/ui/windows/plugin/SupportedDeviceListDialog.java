/*
 * Shows every device the loaded plugins support in a sortable table, with columns for model,
 * hardware, software, recommended and lowest versions, and the id and name of the plugin for that
 * model. Typing in the model box, or pressing the search button, passes the text to ModelFilter
 * and refreshes the viewer, which keeps rows whose model contains the text, ignoring case. A row
 * whose model equals the trimmed text exactly gets a highlight colour in the model cell. With the
 * table focused, Ctrl+E exports the selected rows. The dialog has no buttons, so it is closed from
 * its title bar.
 */
package com.prirarix.riip.main.app.ui.windows.plugin;

import com.prirarix.rcp.common.table.ExportTable;
import com.prirarix.rcp.common.utils.TableUtils;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.plugin.domain.Plugin;
import com.prirarix.riip.plugin.domain.SupportedDevice;
import com.prirarix.riip.plugin.tool.service.PluginLoader;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.GeneralTableViewerSorter;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupportedDeviceListDialog extends Dialog {
	private static final Logger LOGGER = LoggerFactory.getLogger(SupportedDeviceListDialog.class);
	
	private Text txtDeviceModel;
	private Shell shell;
	private ModelFilter modelFilter =new ModelFilter();	
	private Table tblSupportedDevice;
	private TableViewer tblvSupportedDevice;
	private Composite composite_4;

	public SupportedDeviceListDialog(Shell parentShell) {
		super(parentShell);
		// Adds maximise, minimise and title to the style, unlike a default JFace dialog, so the
		// wide table can be enlarged.
		setShellStyle(SWT.CLOSE | SWT.MAX | SWT.MIN | SWT.TITLE | SWT.RESIZE);
		this.shell=parentShell;
	}

	/**	 * Create contents of the dialog.	 * @param parent	 */	
	@Override	
	protected Control createDialogArea(Composite parent) {		
		Composite container = (Composite) super.createDialogArea(parent);	
		GridLayout layout = (GridLayout) container.getLayout();
		
		Composite composite = new Composite(container, SWT.NONE);		
		// Four cells in this row: label, text box, search button and an empty spacer label.
		composite.setLayout(new GridLayout(4, false));		
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));				
		Label label = new Label(composite, SWT.NONE);		
		label.setText(Messages.PluginPickerDialog_0);			
		txtDeviceModel = new Text(composite, SWT.BORDER);		
		// Refiltering on every keystroke means the search button only repeats what typing has
		// already done.
		txtDeviceModel.addModifyListener(new ModifyListener() {			
			public void modifyText(ModifyEvent e) {								
				modelFilter.setSearchText(txtDeviceModel.getText());				
				tblvSupportedDevice.refresh();			
			}		
		});		
		txtDeviceModel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));				
		Button btnNewButton = new Button(composite, SWT.NONE);		
		btnNewButton.addSelectionListener(new SelectionAdapter() {			
			public void widgetSelected(SelectionEvent e) {								
				modelFilter.setSearchText(txtDeviceModel.getText());				
				tblvSupportedDevice.refresh();			
			}		
		});		
		btnNewButton.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/zoom.png"));		
		btnNewButton.setText(CommonMessages.Search);		
		new Label(composite, SWT.NONE);				
		// createTable lays out and fills composite_4 through the field, so the field must be
		// assigned before that call.
		composite_4 = new Composite(container, SWT.NONE);		
		composite_4.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1));		
		createTable(composite_4);		
		txtDeviceModel.setFocus();	
		
		TableUtils.checkAll(tblvSupportedDevice.getTable());
		
		return container;	
	}

	/**	 * @param composite	 */
	private void createTable(Composite composite) {
		composite_4.setLayout(new GridLayout(1, false));
		
		Label lblNewLabel_1 = new Label(composite_4, SWT.NONE);
		lblNewLabel_1.setText(Messages.PluginPickerDialog_10);
		
		// The viewer goes on the passed composite, which is the same object as composite_4 here.
		tblvSupportedDevice = new TableViewer(composite, SWT.BORDER | SWT.FULL_SELECTION|SWT.MULTI);
		tblvSupportedDevice.setContentProvider(new ArrayContentProvider());
		// The filter is consulted on every refresh, so updating its search text and calling
		// refresh is enough to change the visible rows.
		tblvSupportedDevice.addFilter(modelFilter);	
		tblSupportedDevice = tblvSupportedDevice.getTable();
		
		tblSupportedDevice.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The stateMask must equal CTRL exactly, so Ctrl+Shift+E does not export. SWT
				// reports letter keys as lowercase characters, hence 'e'.
				if(e.stateMask==SWT.CTRL&&e.keyCode=='e'){
					ExportTable.exportTableBySelect(tblvSupportedDevice);
				}
			}
		});
		GridData gd_tblSupportedDevice = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_tblSupportedDevice.widthHint = 968;
		tblSupportedDevice.setLayoutData(gd_tblSupportedDevice);
		tblSupportedDevice.setLinesVisible(true);
		tblSupportedDevice.setHeaderVisible(true);
		
		TableViewerColumn tblvclmnModel = new TableViewerColumn(tblvSupportedDevice, SWT.NONE);
		TableColumn tblclmnModel = tblvclmnModel.getColumn();
		tblclmnModel.setWidth(230);
		tblclmnModel.setText(CommonMessages.Model);
		tblvclmnModel.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				SupportedDevice supportedDevice = (SupportedDevice) element;
				return supportedDevice.getModel();
			}
			
			@Override
			public Color getBackground(Object element) {
				SupportedDevice supportedDevice = (SupportedDevice) element;
				// The highlight needs an exact, case-sensitive match to the trimmed text, while
				// the filter matches substrings in any case. For example, "S5700" keeps both
				// "S5700" and "S5700-28C", but only "S5700" is coloured. The colour is recomputed
				// on each refresh.
				if(txtDeviceModel.getText().trim().equals(supportedDevice.getModel())){
					return ResourceManager.getColor(238, 130, 90);
				}
				return super.getBackground(element);
			}
			
		});
		
		TableViewerColumn tblvclmnHardware = new TableViewerColumn(tblvSupportedDevice, SWT.NONE);
		TableColumn tblclmnHardware = tblvclmnHardware.getColumn();
		tblclmnHardware.setWidth(100);
		tblclmnHardware.setText(CommonMessages.Hardware);
		tblvclmnHardware.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				SupportedDevice supportedDevice = (SupportedDevice) element;
				return supportedDevice.getHardware();
			}
		});
		
		TableViewerColumn tblvclmnSoftware = new TableViewerColumn(tblvSupportedDevice, SWT.NONE);
		TableColumn tblclmnSoftware = tblvclmnSoftware.getColumn();
		tblclmnSoftware.setWidth(100);
		tblclmnSoftware.setText(CommonMessages.Software);
		tblvclmnSoftware.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				SupportedDevice supportedDevice = (SupportedDevice) element;
				return supportedDevice.getSoftware();
			}
		});

		
		TableViewerColumn tblvclmnRecommendVersion = new TableViewerColumn(tblvSupportedDevice, SWT.NONE);
		TableColumn tblclmnRecommendVersion = tblvclmnRecommendVersion.getColumn();
		tblclmnRecommendVersion.setWidth(120);
		tblclmnRecommendVersion.setText(Messages.PluginPickerDialog_14);
		tblvclmnRecommendVersion.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				SupportedDevice supportedDevice = (SupportedDevice) element;
				return supportedDevice.getRecommendVersion();
			}
		});
		
		TableViewerColumn tblvclmnLowestVersion = new TableViewerColumn(tblvSupportedDevice, SWT.NONE);
		TableColumn tblclmnLowestVersion = tblvclmnLowestVersion.getColumn();
		tblclmnLowestVersion.setWidth(120);
		tblclmnLowestVersion.setText(Messages.PluginPickerDialog_15);
		tblvclmnLowestVersion.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				SupportedDevice supportedDevice = (SupportedDevice) element;
				return supportedDevice.getLowestVersion();
			}
		});
		
		
		TableViewerColumn tblvclmnPluginId = new TableViewerColumn(tblvSupportedDevice, SWT.NONE);
		TableColumn tblclmnPluginId = tblvclmnPluginId.getColumn();
		tblclmnPluginId.setWidth(180);
		tblclmnPluginId.setText("插件编号");
		tblvclmnPluginId.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				SupportedDevice supportedDevice = (SupportedDevice) element;
				
				// The plugin is looked up by model each time a cell is drawn. A model with no
				// plugin shows "-".
				Plugin plugin=PluginLoader.getInstance().getPluginByModel(supportedDevice.getModel());
				if(plugin!=null) {
					return plugin.getId();
				}
				
				return "-";
			}
		});
		
		
		TableViewerColumn tblvclmnPluginName = new TableViewerColumn(tblvSupportedDevice, SWT.NONE);
		TableColumn tblclmnPluginName = tblvclmnPluginName.getColumn();
		tblclmnPluginName.setWidth(200);
		tblclmnPluginName.setText("插件名称");
		tblvclmnPluginName.setLabelProvider(new ColumnLabelProvider(){
			@Override
			public String getText(Object element) {
				SupportedDevice supportedDevice = (SupportedDevice) element;
				
				
				// Same per-cell lookup as the id column. "-" marks models with no plugin.
				Plugin plugin=PluginLoader.getInstance().getPluginByModel(supportedDevice.getModel());
				if(plugin!=null) {
					return plugin.getName();
				}
				
				return "-";
			}
		});
		
		// ArrayContentProvider accepts an array or a Collection, so whatever the loader returns is
		// shown one row per element.
		tblvSupportedDevice.setInput(PluginLoader.getInstance().getSupportDeviceList());
		tblvSupportedDevice.refresh();
		
		// Set after the input, so column-header sorting applies to the rows already loaded.
		GeneralTableViewerSorter.setSorter4TableViewer(tblvSupportedDevice);
		
		
	}

	/**	 * The button bar stays empty.	 * @param parent	 */	
	@Override	
	protected void createButtonsForButtonBar(Composite parent) {	
	}

	/**	 * Return the initial size of the dialog.	 */	
	@Override	
	protected Point getInitialSize() {		
		// The fixed start size fits the column widths (230+100+100+120+120+180+200 = 1050) with
		// room for the borders.
		return new Point(1188, 753);	
	}		
	/**
	 * Rows are kept when their model contains the search text, compared case-insensitively.
	 */
	class ModelFilter extends ViewerFilter {		
		private String searchString;

		public void setSearchText(String searchText) {			
			// Pattern.quote makes the text literal, so characters such as "." or "+" are not
			// treated as regex syntax. For example, "s57" gives "(?i).*\Qs57\E.*", which matches
			// "S5700". Empty text still yields a non-empty pattern that matches every model.
			this.searchString = "(?i).*"+ java.util.regex.Pattern.quote(searchText)+".*";		
		}		

		public boolean select(Viewer viewer, Object parentElement, Object element) {			
			// Before any text has been entered, searchString is null and every row passes.
			if ( searchString == null || searchString.length() == 0) {				
				return true;			
		
		}
			// The cast relies on the viewer input holding only SupportedDevice elements.
			SupportedDevice supportedDevice = (SupportedDevice)element;			
			if (supportedDevice.getModel().matches(searchString)) {
				return true;
			}				
			return false;		
			}	

	}
}
