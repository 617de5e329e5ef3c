/*
 * Shows a dialog where the user picks a to-do type in one read-only combo. Each pick starts a
 * background thread that sends the user id and the type's index as a multipart form to the
 * findAgenda endpoint, parses the reply into agendaDtoList and fills the second combo with the
 * item names. The confirm button looks up the entry whose name equals the second combo's text and
 * posts it on the event broker before closing. agendaDtoList is the state shared between the
 * request thread and that button.
 */
package com.prirarix.riip.main.app.ui.windows.basic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.prirarix.riip.main.app.dto.RpcResult;
import com.prirarix.riip.main.app.dto.csos.AgendaDto;
import com.prirarix.riip.main.app.utils.PropertiesUtil;
import com.prirarix.riip.plugin.tool.utils.MultipartRequest;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ComboViewer;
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
import org.eclipse.wb.swt.GeneralDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**  
* <p>Title: AgendaDialog.java</p>  
* <p>Description: 客户向CSOS查询待办</p>  
*/
public class AgendaDialog extends GeneralDialog{
  
    final static Logger LOGGER = LoggerFactory.getLogger(AgendaDialog.class);
    @Inject
    IEclipseContext context;
    @Inject
    private IEventBroker broker;
    private Shell shell;
    /**
     * Second combo, holding the fetched item names; it is assigned in createDialogArea, which must
     * run before the type selection or the confirm button can use it.
     */
    Combo chooseAgendaCombo;
    /**
     * Last parsed query result, replaced as a whole by each successful query and searched by name
     * on confirm; it starts empty, so confirming before any query posts nothing.
     */
    List<AgendaDto> agendaDtoList = new ArrayList<>();
    
    @Inject
    public AgendaDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
        super(parentShell);
        this.shell = parentShell;
    }

    @PostConstruct
    public void postConstruct() {
        
    }

    @Override
    protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		
		GridLayout gridLayout = (GridLayout) container.getLayout();
		// The empty label fills the second cell of the first row, so both combos share the next
		// row.
		gridLayout.numColumns = 2;
		
		Label chooseAgendaLabel = new Label(container, SWT.NONE);
		chooseAgendaLabel.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, true, 1, 1));
		chooseAgendaLabel.setText("选择待办事项：");
		
		Label label = new Label(container, SWT.NONE);
		
	    ComboViewer agendaTypeComboViewer = new ComboViewer(container, SWT.READ_ONLY);
	    Combo agendaTypeCombo = agendaTypeComboViewer.getCombo();
	    
	    agendaTypeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The request runs off the UI thread, and widget reads and writes go back through
				// syncExec because SWT widgets may only be touched from the display thread.
				new Thread(() -> {
					try {
						MultipartRequest multipart = new MultipartRequest(PropertiesUtil.DOWNLOAD_BASE_URL + "/csos/findAgenda", "utf-8");
						Display.getDefault().syncExec(()->{
							multipart.addFormField("userId", context.get("userId").toString());
							// caseType is the selection index: picking 故障待办 sends "2", and picking
							// the placeholder at index 0 sends "0".
							multipart.addFormField("caseType", String.valueOf(agendaTypeComboViewer.getCombo().getSelectionIndex()));
						});
							String respons = multipart.finish();
							Gson gson = new GsonBuilder().serializeNulls().create();
							RpcResult result = gson.fromJson(respons, RpcResult.class);
							// Only code 200 counts as success; data is turned back into text and
							// parsed leniently as a list of AgendaDto.
							if (result.getCode() == 200) {
		        	    		JsonReader jsonReader = new JsonReader(new StringReader(result.getData().toString()));
		        	    		jsonReader.setLenient(true);
		        	    		try {
		        	    			agendaDtoList = gson.fromJson(jsonReader, new TypeToken<List<AgendaDto>>(){}.getType());
		        	    		} catch (Exception exp) {
		        	    			LOGGER.error("Gson解析错误", exp); 
		        	    			return;
		        	    		}
								List<String> agendaNameList = agendaDtoList.stream()
										.map(p -> p.getAgendaName())
										.collect(Collectors.toList());
								String[] agendaNames = agendaNameList.stream().toArray(String[]::new);
								Display.getDefault().syncExec(()->{
									// An empty result shows the notice and still clears the combo,
									// since setItems gets an empty array.
									if (agendaNames.length == 0) {
										MessageDialog.openInformation(null, "提示","待办为空！");
									}
									chooseAgendaCombo.setItems(agendaNames);
								});
							} else {
								// Any other code shows an error dialog, while an IOException is
								// only logged.
								Display.getDefault().syncExec(()->MessageDialog.openError(null, "错误","查询待办列表错误！"));
							}
					} catch (IOException e1) {
						LOGGER.error("查询客户待办列表错误！", e1); 
					}
				}).start();
			}
		});
	    
	    agendaTypeCombo.setItems(new String[] { "选择待办类型", "case待办", "故障待办", "工程待办", "售前测试待办" });
	    GridData gd_combo = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
	    agendaTypeCombo.setLayoutData(gd_combo);
	    // select() does not fire widgetSelected, so no query runs until the user picks a type.
	    agendaTypeCombo.select(0);
	    
	    ComboViewer agendaComboViewer = new ComboViewer(container, SWT.READ_ONLY);
	    chooseAgendaCombo = agendaComboViewer.getCombo();
	    chooseAgendaCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only prints the source widget; the chosen name is read from the combo text when
				// confirming.
				System.out.println("选中="+e.getSource());
			}
		});
	    GridData gd_combo_1 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
	    chooseAgendaCombo.setLayoutData(gd_combo_1);
		return container;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(600, 300);
    }

    private void findAgenda() {
        String s = (String) context.get("username");
        MessageDialog.openInformation(null, "", "发现待办");
    }
    
    @Override
	protected void createButtonsForButtonBar(Composite parent) {
	    Button button = createButton(parent, IDialogConstants.CLIENT_ID, "确定", false);
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	// Matching is by exact name, so with duplicate names the first in list order wins.
            	AgendaDto agendaDto = agendaDtoList.stream()
            			.filter(p -> p.getAgendaName().equals(chooseAgendaCombo.getText()))
            			.findFirst()
            			.orElse(null);
            	// With no match nothing is posted, but the dialog still closes.
            	if (agendaDto != null) {
                	// The same topic is used by CustomerArchivesDialog, so subscribers may receive
                	// either an AgendaDto or a CustomerInfoDto here.
                	broker.post("com/prirarix/riip/main/app/customer/select", agendaDto);
            	}
                close();
            }
        });
        createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
	}

}
