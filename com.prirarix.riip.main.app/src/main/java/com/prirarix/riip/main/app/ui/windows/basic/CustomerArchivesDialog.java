/*
 * Provides a type-ahead customer search. Every edit of the input field starts a background request
 * to the findCustomer endpoint and fills a list, which stays hidden until the first edit, with the
 * returned customer names. The user can move into the list with a key and pick an entry by
 * double-click or another key, which copies the name into the field. The confirm button looks up
 * the customer whose name equals the field text in customerInfoDtoList and posts it on the event
 * broker before closing.
 */
package com.prirarix.riip.main.app.ui.windows.basic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.prirarix.riip.main.app.dto.RpcResult;
import com.prirarix.riip.main.app.dto.csos.CustomerInfoDto;
import com.prirarix.riip.main.app.utils.PropertiesUtil;
import com.prirarix.riip.plugin.tool.utils.MultipartRequest;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**  
* <p>Title: CustomerArchivesDialog.java</p>  
* <p>Description: 客户即时查询对话框</p>  
*/
public class CustomerArchivesDialog extends Dialog {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerEditDialog.class);
    
	private Text customerText;
	@Inject
    private IEventBroker broker;
	private org.eclipse.swt.widgets.List customerWidgetList;
	/**
	 * Result of whichever query thread last parsed successfully; it is replaced as a whole and
	 * starts empty, so confirming before any reply posts nothing.
	 */
	private java.util.List<CustomerInfoDto> customerInfoDtoList = new ArrayList<>();
	
    @Inject
    public CustomerArchivesDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
        super(parentShell);
    }

    @PostConstruct
    public void postConstruct() {
        
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        // The empty labels pad the four-column grid: the first row is blank, and the filler cells
        // place the list in the third column directly under the text field.
        container.setLayout(new GridLayout(4, false));
        
        Label label = new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        
        Label label_1 = new Label(container, SWT.NONE);
        label_1.setText(" ");
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        
        Label customerLbl = new Label(container, SWT.NONE);
        customerLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        customerLbl.setText("请输入客户名称");
        
        customerText = new Text(container, SWT.BORDER);
        customerText.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Key code 16777218 moves focus into the suggestion list and selects its first
				// entry.
				if (e.keyCode == 16777218) {
					customerWidgetList.setFocus();
					customerWidgetList.setSelection(0);
				}
			}
		});
        customerText.addVerifyListener(new VerifyListener() {
			
			@Override
			public void verifyText(VerifyEvent e) {
				findCustomer();
				customerWidgetList.setVisible(true);
			}
		});
        customerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        
        Label label_3 = new Label(container, SWT.NONE);
        GridData gd_label = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
        gd_label.widthHint = 37;
        label_3.setLayoutData(gd_label);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        
        ListViewer listViewer = new ListViewer(container, SWT.BORDER | SWT.V_SCROLL);
        customerWidgetList = listViewer.getList();
        customerWidgetList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				selectCustomerItem();
			}
		});
        // The list stays hidden until the first edit of the text field.
        customerWidgetList.setVisible(false);
        customerWidgetList.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Key code 13 in the list commits the selection the same way a double-click does.
				if (e.keyCode == 13) {
					selectCustomerItem();
				}
			}
		});
        customerWidgetList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        new Label(container, SWT.NONE);
        return container;
    }
    
    
    private void selectCustomerItem() {
        // With nothing selected, this is a no-op.
        if (customerWidgetList.getSelectionCount() == 0) {
        	return;
        }
        String selectText = customerWidgetList.getSelection()[0];
        // The trailing "其它..." entry is only a marker added when more than ten names come back,
        // not a customer, so choosing it is refused with a warning.
        if (selectText.equals("其它...")) {
        	MessageDialog.openWarning(null, "警告", "前选择正确的客户！");
        	return;
        }
        // The confirm button later matches against this text, so copying the name here is what
        // makes the selection count.
        customerText.setText(selectText);
        customerWidgetList.setVisible(false);
    }
    
    
    private void findCustomer() {
    	new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					MultipartRequest multipart = new MultipartRequest(PropertiesUtil.DOWNLOAD_BASE_URL + "/csos/findCustomer", "utf-8");
					Display.getDefault().syncExec(()->{
						// The field is read on the UI thread, so the request carries whatever text
						// the field holds when this runnable runs.
						multipart.addFormField("customerName", customerText.getText());
					});
					
						String respons = multipart.finish();
						Gson gson = new GsonBuilder().serializeNulls().create();
						RpcResult result = gson.fromJson(respons, RpcResult.class);
						// Only code 200 counts as success; data is turned back into text and
						// parsed leniently as a list of CustomerInfoDto.
						if (result.getCode() == 200) {
	        	    		JsonReader jsonReader = new JsonReader(new StringReader(result.getData().toString()));
	        	    		jsonReader.setLenient(true);
	        	    		try {
	        	    			customerInfoDtoList = gson.fromJson(jsonReader, new TypeToken<java.util.List<CustomerInfoDto>>(){}.getType());
	        	    		} catch (Exception e) {
	        	    			LOGGER.error("Gson解析错误", e); 
	        	    			return;
	        	    		}
	        	    		
							java.util.List<String> customerNameList = customerInfoDtoList.stream()
																				.map(p -> p.getCustomerName())
																				.collect(Collectors.toList());
							// Eleven names get a twelfth "其它..." entry appended, while exactly ten
							// get none; all returned names are still shown.
							if (customerNameList.size() > 10) {
								customerNameList.add("其它...");
							}
							String[] customerNames = customerNameList.toArray(new String[customerNameList.size()]);
							// asyncExec lets the request thread finish without waiting for the
							// list to update.
							Display.getDefault().asyncExec(()->customerWidgetList.setItems(customerNames));
						} else {
							// Any other code shows an error dialog, while an IOException is only
							// logged.
							Display.getDefault().syncExec(()->MessageDialog.openError(null, "错误","查询客户档案列表错误！"));
						}
				} catch (IOException exp) {
					LOGGER.error("查询客户档案列表错误！", exp); 
				}
		
			}
		}).start();
    }
    
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	    Button button = createButton(parent, IDialogConstants.CLIENT_ID, "确定", false);
        button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
            	// Matching is exact on the field text, so a typed name that equals a returned name
            	// works without using the list; with duplicates, the first one wins.
            	CustomerInfoDto customerInfo = customerInfoDtoList.stream()
            			.filter(p -> p.getCustomerName().equals(customerText.getText()))
            			.findFirst()
            			.orElse(null);
            	// With no match nothing is posted, but the dialog still closes.
            	if (customerInfo != null) {
            		// The same topic is used by AgendaDialog, so subscribers may receive either
            		// DTO type on it.
            		broker.post("com/prirarix/riip/main/app/customer/select", customerInfo);
            	}
                close();
            }
        });
        createButton(parent, IDialogConstants.CANCEL_ID, "取消", false);
	}
    
    /**
     * Return the initial size of the dialog.
     */
    @Override
    protected Point getInitialSize() {
        return new Point(500, 450);
    }
}
