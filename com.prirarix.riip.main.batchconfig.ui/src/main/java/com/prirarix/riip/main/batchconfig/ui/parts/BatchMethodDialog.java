/*
 * Dialog where the user picks how to push configuration to the devices stored in the Eclipse
 * context: typed commands, one per line, or a script file chosen from disk. The run button turns
 * the chosen input into a command list and builds a ConfigTaskPackage with one ConfigTask per
 * device, each writing under its own numbered workspace folder. It then registers the package with
 * the shared BatchconfigTaskManager and opens the manager dialog. The services and context are
 * field-injected, so they stay null unless the dialog is created through Eclipse injection.
 */
package com.prirarix.riip.main.batchconfig.ui.parts;

import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.batchconfig.ui.domain.BatchconfigTaskManager;
import com.prirarix.riip.main.batchconfig.ui.domain.ConfigTask;
import com.prirarix.riip.main.batchconfig.ui.domain.ConfigTaskPackage;
import com.prirarix.riip.main.batchconfig.ui.service.ConfigHistoryService;
import com.prirarix.riip.taskdispatcher.utils.IdGenerator;
import com.prirarix.riip.taskdispatcher.utils.PathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchMethodDialog extends Dialog {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(BatchMethodDialog.class);

	@Inject private EPartService      partService; 
	@Inject private IEclipseContext context;	
	@Inject private ConfigHistoryService configHistoryService;
	@Inject private UserService userService;
	
	private Shell shell;
	private Button queryConfigBtn;
	private Text text;
	private Text configPath;
	private Button btnRadio1;
	
	private Button btnRadio2;
	private Button activeButton;
	private Button cancelButton;
	private File file;
	private Timer timer = new Timer(); 
	
	/**
	 * Takes the active shell from the context as its parent; the close-and-resize style leaves out
	 * minimize and maximize, and the shell is kept as the parent for the file chooser.
	 */
	@Inject
	public BatchMethodDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.CLOSE | SWT.RESIZE);
		shell = parentShell;
	}

	@PostConstruct
	public void postConstruct() {
		
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		// Each radio button sits in its own composite, and SWT makes radio buttons exclusive only
		// within one parent, so the listeners in eventHandler clear the other button by hand.
		Composite composite1 = new Composite(container, SWT.NONE);
		composite1.setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnRadio1 = new Button(composite1, SWT.RADIO);
		// The composites get no layout, so these absolute bounds place the controls.
		btnRadio1.setBounds(120,10,218,46);
		btnRadio1.setText("方式一：批量命令下发");
		text = new Text(composite1, SWT.MULTI 
				| SWT.BORDER);
		text.setMessage("点对点");
		text.setBounds(120,74,612,309);
		
		Composite composite2 = new Composite(container, SWT.NONE);
		composite2.setLayoutData(
				new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		btnRadio2= new Button(composite2, SWT.RADIO);
		btnRadio2.setText("方式二：选择配置脚本下发");
		btnRadio2.setBounds(119, 10, 264, 41);
		queryConfigBtn = new Button(composite2, SWT.NONE);
		queryConfigBtn.setBounds(119,57,106,27);
		queryConfigBtn.setText("选择配置文件");
		configPath = new Text(composite2, SWT.BORDER);
		configPath.setEditable(false);
		configPath.setBounds(231,59,506,27);
		eventHandler();
		return parent;
	}
	
	//创建并监听按钮功能
	protected void createButtonsForButtonBar(Composite parent) {
		// Both buttons use CLIENT_ID, so Dialog's default OK and cancel handling does not run for
		// them; their listeners do all the work.
		Button activeButton = createButton(parent, IDialogConstants.CLIENT_ID,
				 "执行", true);
		activeButton.addSelectionListener(new ActiveButtonSelectionAdapter());
		Button cancelButton = createButton(parent, IDialogConstants.CLIENT_ID,
				 "取消", true);
		cancelButton.addSelectionListener(new CancelButtonSelectionAdapter());
	}
	
	/**
	 * 事件处理者
	 */
	private void eventHandler() {
		queryConfigBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
			    FileDialog dialog = new FileDialog(shell,SWT.OPEN);
			    	if (dialog.open() != null) {
			    		// The path is joined from the chooser's folder and file name with a
			    		// forward slash, and the run button reads it back from this read-only
			    		// field.
			    		configPath.setText(dialog.getFilterPath()+"/"+dialog.getFileName());
						setReturnCode(OK);
					}
				}
			});
		
		btnRadio1.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				btnRadio2.setSelection(false);
			}
		});
		btnRadio2.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				btnRadio1.setSelection(false);
			}
		});
	}
	
	//query the config from the local.
	class QueryConfigSelectionAdapter extends SelectionAdapter{

		@SuppressWarnings({ "unchecked", "null" })
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {			
				
				if (btnRadio1.getSelection()) {
					String[] commands = text.getText().split("\r\n");		
					List<String> commandList = new ArrayList<String>();
					commandList = Arrays.asList(commands);
					List<DeviceVo> deviceList = (List<DeviceVo>)context.get("batchconfigDevice");
					for (DeviceVo deviceVo : deviceList) {
					
					}
				} else {
				  	FileDialog dialog = new FileDialog(shell,SWT.OPEN);
				    	if (dialog.open() != null) {
				    		configPath.setText(dialog.getFilterPath()+"/"+dialog.getFileName());
				    	}
				}
			} catch (Exception exp) {
				LOGGER.error("配置操作失败",exp);
			}
		}
	}	
	
	//Builds a task package for the selected devices from the commands, then opens the manager dialog.
	class ActiveButtonSelectionAdapter extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			try {		
				List<String> commandList = new ArrayList<String>();
			// Typed commands are split on a newline with an optional carriage return, so "a\r\nb"
			// and "a\nb" both give [a, b]; Arrays.asList yields a fixed-size list.
			if (btnRadio1.getSelection()) {
				String[] commands = text.getText().split("\r?\n");				
				commandList = Arrays.asList(commands);		
				
			} else {
				//读入命令文件到一行行的List中
    			commandList = readFileToList(configPath.getText());	
    		
    		
			}

			// If "batchconfigDevice" is absent from the context, the loop below throws; the catch
			// logs it and this dialog stays open, because close has not run yet.
			List<DeviceVo> deviceList = (List<DeviceVo>)context.get("batchconfigDevice");
			int index = 1;
			//the current configtaskpackage to finish total configtask.
			ConfigTaskPackage configTaskPackage = new ConfigTaskPackage(IdGenerator.getId1(), "测试");	
			// mkdir creates only the last folder of a path, so the batchconfig root, then the
			// package folder, then each device folder must be made in this order.
			if(!new File(PathUtil.getWorkspaceDir()+"/batchconfig").exists()) {
				new File(PathUtil.getWorkspaceDir()+"/batchconfig").mkdir();
			}
			new File(PathUtil.getWorkspaceDir()+"/batchconfig/"+configTaskPackage.getTaskPackageId()).mkdir();
			for (DeviceVo deviceVo : deviceList) {
				//This is a task for a device and put in the package				
				//For each mission, the result is displayed in a different directory				
				new File(PathUtil.getWorkspaceDir()+"/batchconfig/"+configTaskPackage.getTaskPackageId()+"/"+index).mkdir();		
				// Device tasks are numbered from 1, and each gets its own result folder, e.g.
				// batchconfig/<package id>/2 for the second device; the raw text goes along with
				// the parsed command list.
				ConfigTask configtask = new ConfigTask(configHistoryService, Integer.toString(index),deviceVo, text.getText(), commandList,PathUtil.getWorkspaceDir()+"/batchconfig/"+configTaskPackage.getTaskPackageId()+"/"+index);			
				configTaskPackage.addTask(configtask);
				index++;
				}
			
			// Closes this dialog first, then hands the package to the shared manager and opens the
			// manager dialog, which is built by injection from the same context.
			close();
			
			BatchconfigTaskManager.getInstance().addConfigTaskPackage(configTaskPackage);
			
			BatchconfigManagerDialog dialog = ContextInjectionFactory.make(BatchconfigManagerDialog.class, context);
			dialog.open();		
			} catch (Exception exp) {
				LOGGER.error("配置操作失败",exp);
			}
		}
	}
	//读入文件到一行行的List中
	public List<String> readFileToList(String filePath) {
    	// Reads the file as UTF-8 into one entry per line, without line endings. On any read error
    	// it logs and returns the lines read so far, which is an empty list when the path is blank
    	// or missing. The reader is closed in finally either way.
    	BufferedReader reader = null;
    	List<String> stringList = new ArrayList<String>();
        try {
        	InputStreamReader isr = new InputStreamReader(new FileInputStream(filePath),"UTF-8");
            reader = new BufferedReader(isr);
            String temp = null;
            while ((temp = reader.readLine()) != null) {
            	stringList.add(temp);
            }
         
        } catch (Exception exp) {
        	LOGGER.error("",exp);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception exp) {
                	LOGGER.error("",exp);
                }
            }
        }
		return stringList;      
    }
	class CancelButtonSelectionAdapter extends SelectionAdapter{
		@Override
		public void widgetSelected(SelectionEvent e) {
			// The return code is set to OK before closing, so open() reports OK for cancel as
			// well.
			setReturnCode(OK);
			close();
		}
	}
	
	//the config page size
	@Override
	protected Point getInitialSize() {
		// Sets the first size to 960 by 780 pixels, wide enough for the absolute bounds above,
		// which reach 737 pixels across (231 + 506 for the path field).
		return new Point(960, 780);
	}

}
