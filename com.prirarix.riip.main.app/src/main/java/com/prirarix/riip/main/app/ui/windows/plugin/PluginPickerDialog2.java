/*
 * Lets the user find which plugin fits a device at the dialog's URI by probing it, or type a
 * plugin id by hand. The search button filters the loaded drivers by the chosen device type and
 * vendor, then a background thread tries each driver in turn: it logs in, reads the device's model
 * and versions, and asks the plugin loader for a matching plugin. The first match is written into
 * the plugin id field on the UI thread. The OK button copies that field into pluginId, which
 * callers read through getPluginId along with the last probed DeviceInfo.
 */
package com.prirarix.riip.main.app.ui.windows.plugin;

import com.prirarix.riip.core.misc.DeviceInfo;
import com.prirarix.riip.core.service.CollectService;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.ui.viewercomponents.PluginFilter;
import com.prirarix.riip.plugin.domain.Driver;
import com.prirarix.riip.plugin.domain.enums.DeviceType;
import com.prirarix.riip.plugin.tool.service.PluginLoader;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginPickerDialog2 extends Dialog {

	private static final Logger LOGGER = LoggerFactory.getLogger(PluginPickerDialog2.class);
	private Shell shell;
	private PluginFilter pluginFilter = new PluginFilter();
	
	private Text txtVendor;
	private Text txtPluginId;
	private URI uri;
	
	private String pluginId;
	
	private DeviceInfo deviceInfo = new DeviceInfo();
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public PluginPickerDialog2(Shell parentShell,URI uri) {
		
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.RESIZE);
		// Kept as the parent for the message dialogs the probe thread opens.
		this.shell=parentShell;
		// Every CollectService the probe creates connects to this URI.
		this.uri=uri;
		
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = (GridLayout) container.getLayout();
		// Each row fills three cells, so the empty labels act as spacers that keep the label and
		// field pairs in the second and third columns.
		gridLayout.numColumns = 3;
		new Label(container, SWT.NONE);
		
		Label label_1 = new Label(container, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_1.setText(CommonMessages.Vendor);
		
		txtVendor = new Text(container, SWT.BORDER);
		txtVendor.setText("prirarix");
		txtVendor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		new Label(container, SWT.NONE);
		
		Label lblNewLabel = new Label(container, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel.setText(Messages.PluginPickerDialog2_2);
		
		Combo cmbDeviceType = new Combo(container, SWT.READ_ONLY);
		
		
		// Builds one combo entry per DeviceType in enum order, so DeviceType.get can map the
		// selected text back to a constant.
		String[] texts=Arrays.asList(DeviceType.values()).stream().map(type->type.getText()).collect(Collectors.toList()).toArray(new String[DeviceType.values().length]);
		cmbDeviceType.setItems(texts);
		cmbDeviceType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The combo starts on UNKNOWN, so only drivers declared for UNKNOWN match until the user
		// picks a type.
		cmbDeviceType.setText(DeviceType.UNKNOWN.getText());
		
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		Button btnNewButton = new Button(container, SWT.NONE);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				List<Driver> temp=PluginLoader.getInstance().getDriverList();
				
				// The widgets are read here, on the UI thread, before the worker starts, because
				// the worker may not touch them. sorted() uses the natural ordering of Driver.
				List<Driver> drivers=temp.stream().filter(driver->driver.getSupportedDeviceType()==DeviceType.get(cmbDeviceType.getText())&&driver.getSupportedVendor().equals(txtVendor.getText())).distinct().sorted().collect(Collectors.toList());
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Drivers are tried in sorted order, and the first one that both logs in
						// and maps to a plugin ends the search. If the list is empty, the loop is
						// skipped and the warning is posted.
						for(Driver driver:drivers) {
							String pluginId=PluginLoader.getInstance().getPluginByDriver(driver.getId());
							
							String collectHeaderScript=PluginLoader.getInstance().getCollectHeaderScript(pluginId);
							String driverScript=driver.getScript();
							
							try {
								CollectService collectService=new CollectService(uri);
								collectService.loadHeaderScript(collectHeaderScript);
								// A failed login skips to the next driver. No device info is read
								// for it.
								boolean isLogined=collectService.login(driverScript);
								if(!isLogined) {
									continue;
								}
								// Overwrites the shared field for every driver that logs in, even
								// when no plugin is found later. getDeviceInfo therefore returns
								// the last device read.
								deviceInfo=collectService.getDeviceInfo(driverScript);
								collectService.logout();
								
								String deviceModel=deviceInfo.getModel();
								String hardware=deviceInfo.getHardwareVersion();
								String software=deviceInfo.getSoftwareVersion();
								
								final String foundPluginId=PluginLoader.getInstance().findPlugin(deviceModel, hardware, software);
								if(foundPluginId==null) {
									continue;
								}
								
								// Widget updates must run on the display thread, so the result is
								// posted with asyncExec.
								Display.getDefault().asyncExec(new Runnable() {
									@Override
									public void run() {
										txtPluginId.setText(foundPluginId);
										MessageDialog.openInformation(shell, CommonMessages.Info, Messages.PluginPickerDialog2_12);
									}
								});
								
								// Returning here skips the not-found warning at the end of the
								// loop.
								return;
							} catch (Exception e) {
								// Any failure with one driver is logged and the loop moves on to
								// the next.
								LOGGER.error("",e);
							}
							
						}
						
						Display.getDefault().asyncExec(new Runnable() {
							@Override
							public void run() {
								MessageDialog.openWarning(shell, CommonMessages.Info,Messages.PluginPickerDialog2_14);
							}
						});
						
					}
				}).start();
				
			}
		});
		btnNewButton.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/zoom.png"));
		btnNewButton.setText(Messages.PluginPickerDialog2_17);
		new Label(container, SWT.NONE);
		
		
		
		Label lblNewLabel_1 = new Label(container, SWT.NONE);
		lblNewLabel_1.setText(Messages.PluginPickerDialog2_18);
		
		txtPluginId = new Text(container, SWT.BORDER);
		txtPluginId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		return container;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
		// Uses CLIENT_ID rather than the standard OK id, so callers must check for CLIENT_ID to
		// know a plugin id was accepted.
		Button button = createButton(parent, IDialogConstants.CLIENT_ID, CommonMessages.Ok, true);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A blank field closes the dialog without setting pluginId or the CLIENT_ID return
				// code.
				if(txtPluginId.getText().trim().length()>0) {
					pluginId=txtPluginId.getText().trim();
					setReturnCode(IDialogConstants.CLIENT_ID);
				}
				close();
			}
		});
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**	 * Return the initial size of the dialog.	 */
	@Override
	protected Point getInitialSize() {
		return new Point(671, 411);
	}

	public String getPluginId() {
		// Null unless the dialog was closed through OK with a non-blank plugin id.
		return pluginId;
	}

	public DeviceInfo getDeviceInfo() {
		// An empty DeviceInfo until a probe logs in to a device.
		return deviceInfo;
	}
}
