/*
 * Shows a form that edits one injected Customer and saves it through CustomerService, as an insert
 * or an update depending on the injected purpose string. createDialogArea builds the widgets.
 * JFace then calls createButtonsForButtonBar, which binds those widgets to the customer's
 * properties, adds validation decorations and runs checkEdit. Each keystroke or combo choice that
 * passes its validator is written straight into the customer. The save button checks every
 * binding, calls the service, closes the dialog, and broadcasts a refresh on the event bus. Two
 * header buttons open further dialogs once "clientid" and "clientkey" are in the shared context,
 * and customer-select events fill in and lock the name and archive fields.
 */
package com.prirarix.riip.main.app.ui.windows.basic;

import com.prirarix.rcp.common.databinding.validator.MobilephoneValidator;
import com.prirarix.rcp.common.databinding.validator.StringLengthValidator;
import com.prirarix.rcp.common.databinding.validator.WindowsFileNameValidator;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.dto.csos.AgendaDto;
import com.prirarix.riip.main.app.dto.csos.CustomerInfoDto;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.ui.parts.help.OAauthDialog;
import com.prirarix.riip.main.app.utils.ValidationUtil;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.beans.typed.PojoProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.databinding.fieldassist.ControlDecorationSupport;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every dependency, including the shell, customer, purpose and services, is injected, so instances
 * need an injection context that supplies all of them.
 */
public class CustomerEditDialog extends Dialog {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(CustomerEditDialog.class);

	@Inject
	private CustomerService customerService;

	/**
	 * Every binding observes this object, and the save listener passes it to the service. Widget
	 * edits are copied into it as they happen, so it is already changed even when the dialog is
	 * cancelled.
	 */
	@Inject
	private Customer customer;

	/**
	 * Chooses the call on save: "update" calls updateByPrimaryKey and "insert" calls insert. Any
	 * other value leaves the result false, and a null value throws inside the try; both end in the
	 * error dialog.
	 */
	@Inject
	@Named(value = "purpose")
	private String purpose;

	private Text txtContactPerson;

	private Text txtName;

	private Shell shell;
	private Text txtArchiveId;
	private Text txtAddress;
	private Text txtContactPhone;
	private Combo cmbType;
	private Combo comboProvince;
	private Combo cmbContactPersonRole;

	/**
	 * Created by initDataBindings during createButtonsForButtonBar, so it is null until the button
	 * bar exists. The save listener validates through it.
	 */
	private DataBindingContext m_bindingContext;

	@Inject
	private IEventBroker eventBroker;

	@Inject
	private EPartService partService;
	/**
	 * Handles kept from initDataBindings so decorate can attach markers to them. The archiveId and
	 * address bindings have no validator and no handle.
	 */
	private Binding nameBinding;
	private Binding typeBinding;
	private Binding contactPersonBinding;
	private Binding contactPersonPhoneBinding;
	private Binding contactPersonRoleBinding;
	private Binding provinceBinding;

	/**
	 * Shared context passed to the child dialogs and read for the "clientid" and "clientkey"
	 * entries before any of them opens.
	 */
	@Inject
	private IEclipseContext context;

	/**
	 * The shell is both the JFace parent and the parent of the error dialogs opened from the save
	 * listener.
	 */
	@Inject
	public CustomerEditDialog(@Named("activeShell") Shell shell) {
		super(shell);
		this.shell = shell;
	}

	@PostConstruct
	public void postConstruct() {

	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The superclass returns a composite with a GridLayout, which is why the cast holds. Six
		// columns means every row below must add up to exactly six cells.
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.marginHeight = 10;
		gridLayout.verticalSpacing = 8;
		gridLayout.numColumns = 6;

		// Unnamed empty labels only fill grid cells so that widgets land in the intended columns.
		// For example, the name row uses label, text, label, text and then two empty labels to
		// reach six cells. Adding or removing any widget shifts every later cell.
		Label label_7 = new Label(container, SWT.NONE);

		Label lblNewLabel = new Label(container, SWT.NONE);
		lblNewLabel
				.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
						false, 4, 1));
		lblNewLabel.setText(Messages.CustomerEditDialog_lblNewLabel_text);

		Label label_5 = new Label(container, SWT.NONE);
		label_5.setText(Messages.CustomerEditDialog_label_5_text);

		Label label_4 = new Label(container, SWT.NONE);
		label_4.setText(Messages.CustomerEditDialog_label_4_text);

		// Header strip spanning the four middle columns. It has its own FormLayout and holds two
		// labels and the two buttons that open the archive and agenda dialogs.
		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new FormLayout());
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, false,
				false, 4, 1);
		gd_composite.heightHint = 70;
		composite.setLayoutData(gd_composite);

		Label label = new Label(composite, SWT.NONE);
		FormData fd_label = new FormData();
		fd_label.left = new FormAttachment(0, 27);
		fd_label.bottom = new FormAttachment(100, -29);
		label.setLayoutData(fd_label);
		label.setText(Messages.CustomerEditDialog_label_text);

		Label label_3 = new Label(composite, SWT.NONE);
		// An attachment may refer to a control created later, because FormLayout resolves
		// attachments at layout time. fd_label is the same object already set on the label, so
		// editing it here still takes effect.
		fd_label.top = new FormAttachment(label_3, 0, SWT.TOP);
		FormData fd_label_3 = new FormData();
		fd_label_3.bottom = new FormAttachment(100, -29);
		fd_label_3.top = new FormAttachment(0, 21);
		label_3.setLayoutData(fd_label_3);
		label_3.setText(Messages.CustomerEditDialog_label_3_text);

		Button btnNewButton = new Button(composite, SWT.NONE);
		fd_label_3.left = new FormAttachment(btnNewButton, 67);

		// A fixed pixel offset from the composite's right edge, so changing the dialog width moves
		// this edge.
		fd_label.right = new FormAttachment(100, -809);
		btnNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// checkAuth opens the authorization dialog only when both keys are missing. The
				// keys are read again afterwards, so the archive dialog opens only if both are
				// present at that point.
				checkAuth();
				if (context.get("clientid") == null
						|| context.get("clientkey") == null)
					return;
				// Built from the same context, so it receives the same injected services and keys.
				CustomerArchivesDialog dialog = ContextInjectionFactory.make(
						CustomerArchivesDialog.class, context);
				dialog.open();
			}
		});
		FormData fd_btnNewButton = new FormData();
		fd_btnNewButton.top = new FormAttachment(label, -5, SWT.TOP);
		fd_btnNewButton.left = new FormAttachment(label, 6);
		btnNewButton.setLayoutData(fd_btnNewButton);
		btnNewButton.setText(Messages.CustomerEditDialog_btnNewButton_text);

		Button button = new Button(composite, SWT.NONE);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same guard as the archive button; only then is the agenda dialog created from
				// the shared context.
				checkAuth();
				if (context.get("clientid") == null
						|| context.get("clientkey") == null)
					return;
				AgendaDialog dialog = ContextInjectionFactory.make(
						AgendaDialog.class, context);
				dialog.open();
			}
		});
		fd_label_3.right = new FormAttachment(button, -20);
		FormData fd_button = new FormData();
		fd_button.left = new FormAttachment(0, 350);
		fd_button.top = new FormAttachment(0, 16);
		button.setLayoutData(fd_button);
		button.setText(Messages.CustomerEditDialog_button_text);

		Label label_6 = new Label(container, SWT.NONE);

		Label lblNewLabel_1 = new Label(container, SWT.NONE);
		lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblNewLabel_1.setText(Messages.CustomerEditDialog_CustomerName);

		txtName = new Text(container, SWT.BORDER);
		txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1));

		Label label_2 = new Label(container, SWT.NONE);
		label_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,
				1, 1));
		label_2.setText(Messages.CustomerEditDialog_ArchiveId);

		txtArchiveId = new Text(container, SWT.BORDER);
		txtArchiveId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		// Hint text that shows only while the field is empty. It is not bound and never reaches
		// the customer.
		txtArchiveId
				.setMessage("“档案编号”=“客户代码”+“CRM客户编码”");

		Label label_17 = new Label(container, SWT.NONE);

		Label label_16 = new Label(container, SWT.NONE);

		Label lblNewLabel_3 = new Label(container, SWT.NONE);
		lblNewLabel_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblNewLabel_3.setText(Messages.CustomerEditDialog_CustomerType);

		cmbType = new Combo(container, SWT.READ_ONLY);
		cmbType.setItems(new String[] { Messages.CustomerEditDialog_CustomerH,
				Messages.CustomerEditDialog_CustomerNotH });
		cmbType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1,
				1));
		// This preset can be replaced, because initDataBindings later binds with default
		// strategies, which copy the customer's value into the widget when each binding is
		// created.
		cmbType.setText(Messages.CustomerEditDialog_CustomerH);

		Label label_15 = new Label(container, SWT.NONE);

		Label label_14 = new Label(container, SWT.NONE);

		Label label_10 = new Label(container, SWT.NONE);

		Label label_9 = new Label(container, SWT.NONE);

		Label label_1 = new Label(container, SWT.NONE);
		label_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false,
				1, 1));
		label_1.setText(Messages.CustomerEditDialog_ContactPerson);

		txtContactPerson = new Text(container, SWT.BORDER);
		txtContactPerson.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		Label lblNewLabel_5 = new Label(container, SWT.NONE);
		lblNewLabel_5.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblNewLabel_5.setText(Messages.CustomerEditDialog_Phone);

		txtContactPhone = new Text(container, SWT.BORDER);
		txtContactPhone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));

		Label label_13 = new Label(container, SWT.NONE);

		Label label_12 = new Label(container, SWT.NONE);

		Label lblNewLabel_6 = new Label(container, SWT.NONE);
		lblNewLabel_6.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblNewLabel_6.setText(Messages.CustomerEditDialog_Role);

		cmbContactPersonRole = new Combo(container, SWT.READ_ONLY);
		cmbContactPersonRole.setItems(new String[] {
				Messages.CustomerEditDialog_0,
				Messages.CustomerEditDialog_11 });
		cmbContactPersonRole.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
				true, false, 1, 1));
		cmbContactPersonRole.setText(Messages.CustomerEditDialog_11);

		Label label_11 = new Label(container, SWT.NONE);

		Label label_29 = new Label(container, SWT.NONE);

		Label label_28 = new Label(container, SWT.NONE);

		Label label_27 = new Label(container, SWT.NONE);

		Label label_26 = new Label(container, SWT.NONE);

		Label label_25 = new Label(container, SWT.NONE);

		Label label_24 = new Label(container, SWT.NONE);

		Label label_23 = new Label(container, SWT.NONE);

		Label label_22 = new Label(container, SWT.NONE);

		Label label_21 = new Label(container, SWT.NONE);

		Label lblNewLabel_7 = new Label(container, SWT.NONE);
		lblNewLabel_7.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblNewLabel_7.setText(Messages.CustomerEditDialog_Province);

		comboProvince = new Combo(container, SWT.READ_ONLY);
		// The items are fixed in code. The bound province property receives the text of whichever
		// item is selected.
		comboProvince.setItems(new String[] { "福建", "辽宁", "江苏", "北京", "广东",
				"山西", "山东", "浙江", "湖北", "四川", "黑龙江", "上海", "苏州", "宁夏",
				"河南", "内蒙古", "贵州", "甘肃", "广西", "河北", "云南", "陕西", "新疆",
				"江西", "湖南", "大连", "安徽", "重庆", "天津", "吉林", "海南", "西藏",
				"青海", "深港澳" });
		comboProvince.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false, 1, 1));
		comboProvince.setText("福州");

		Label label_19 = new Label(container, SWT.NONE);

		Label label_18 = new Label(container, SWT.NONE);

		Label label_20 = new Label(container, SWT.NONE);

		Label label_8 = new Label(container, SWT.NONE);

		Label lblNewLabel_11 = new Label(container, SWT.NONE);
		lblNewLabel_11.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false, 1, 1));
		lblNewLabel_11.setText("地址");

		// Multi-line field spanning three columns, bound without a validator.
		txtAddress = new Text(container, SWT.BORDER | SWT.MULTI);
		GridData gd_txtAddress = new GridData(SWT.FILL, SWT.CENTER, true,
				false, 3, 1);
		gd_txtAddress.heightHint = 128;
		txtAddress.setLayoutData(gd_txtAddress);

		Label label_261 = new Label(container, SWT.NONE);

		Label label_281 = new Label(container, SWT.NONE);

		Label label_271 = new Label(container, SWT.NONE);

		Label label_251 = new Label(container, SWT.NONE);

		Label label_241 = new Label(container, SWT.NONE);

		Label label_231 = new Label(container, SWT.NONE);

		Label label_221 = new Label(container, SWT.NONE);

		Label label_211 = new Label(container, SWT.NONE);

		Label label_111 = new Label(container, SWT.NONE);

		Label label_81 = new Label(container, SWT.NONE);

		Label label_30 = new Label(container, SWT.NONE);

		createButtonEventHandler();
		return container;
	}

	/**
	 * Opens the authorization dialog only when both "clientid" and "clientkey" are absent. If just
	 * one is missing, nothing opens here and the caller's own check stops it.
	 */
	private void checkAuth() {
		if (context.get("clientid") == null
				&& context.get("clientkey") == null) {
			OAauthDialog dialog = ContextInjectionFactory.make(
					OAauthDialog.class, context);
			dialog.open();
		}
	}

	private void createButtonEventHandler() {

	}

	/**
	 * Create contents of the button bar.
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Uses CLIENT_ID instead of OK_ID, so Dialog.buttonPressed does not run okPressed for it.
		// The dialog closes only through the close() call in this listener after a successful
		// save.
		Button button = createButton(parent, IDialogConstants.CLIENT_ID,
				IDialogConstants.OK_LABEL, true);
		button.setText(Messages.CustomerEditDialog_button_text_1);
		button.setImage(ResourceManager.getPluginImage(
				"com.prirarix.riip.main.app", "icons/floppy-24.png"));

		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Any binding whose validator reports an error stops the save before the service
				// is called. The decorations added by decorate show which field failed.
				if (!ValidationUtil.validateAll(m_bindingContext)) {
					MessageDialog.openError(shell,
							CommonMessages.Error,
							Messages.CustomerEditDialog_52);
					return;
				}
				try {
					boolean flag = false;
					if (purpose.equals("update")) {
						flag = customerService.updateByPrimaryKey(customer);

					} else if (purpose.equals("insert")) {
						flag = customerService.insert(customer);
					}

					// A true result sets the return code to CLIENT_ID, so the caller can tell a
					// save from a cancel. The dialog then closes before the part is created and
					// the refresh event is sent.
					if (flag) {
						setReturnCode(IDialogConstants.CLIENT_ID);
						close();
						partService
								.createPart("com.prirarix.riip.main.app.informationcollect.part.informationcollect");
						// send delivers synchronously to subscribers of the refresh topic, with an
						// empty string as the payload.
						eventBroker.send(
								"com/prirarix/riip/main/app/informationCollect/CustomerTree/refresh",
								"");
					} else {
						MessageDialog.openError(shell,
								CommonMessages.Error,
								Messages.CustomerEditDialog_56);
					}
				} catch (Exception e1) {
					// Any exception from the service is reported with the same message as a false
					// result.
					MessageDialog.openError(shell,
							CommonMessages.Error,
							Messages.CustomerEditDialog_56);
				}

			}
		});
		Button button_1 = createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		button_1.setText(Messages.CustomerEditDialog_button_1_text);

		// Bindings are created here because JFace builds the dialog area before the button bar, so
		// the widgets already exist. decorate needs the handles that initDataBindings sets, and
		// checkEdit comes last.
		m_bindingContext = initDataBindings();
		decorate();
		
		checkEdit();
	}

	/**
	 * Adds a decoration at the top-left of each validated control that shows its binding's
	 * validation status. It uses all six handles, so it must run after initDataBindings.
	 */
	private void decorate() {
		ControlDecorationSupport.create(nameBinding, SWT.TOP | SWT.LEFT);
		ControlDecorationSupport.create(typeBinding, SWT.TOP | SWT.LEFT);
		ControlDecorationSupport.create(contactPersonBinding, SWT.TOP
				| SWT.LEFT);
		ControlDecorationSupport.create(contactPersonPhoneBinding, SWT.TOP
				| SWT.LEFT);
		ControlDecorationSupport.create(contactPersonRoleBinding, SWT.TOP
				| SWT.LEFT);
		ControlDecorationSupport.create(provinceBinding, SWT.TOP | SWT.LEFT);

	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {

		// Fixed size in pixels; the layout's computed preferred size is not used.
		return new Point(944, 594);
	}

	public Customer getCustomer() {
		return customer;
	}

	/**
	 * Replaces the held customer. Bindings created earlier keep observing the previous object, so
	 * the new one reaches the widgets only if this runs before the button bar is created.
	 */
	public void setDevice(Customer customer) {
		this.customer = customer;
	}

	/**
	 * Binds each widget's text to the customer property of the same name. In bindValue, the third
	 * argument is the widget-to-customer strategy and the fourth the customer-to-widget strategy;
	 * null means the default strategy with no validator. Text widgets are observed on SWT.Modify,
	 * so each keystroke that passes its after-get validator is pushed to the customer.
	 */
	protected DataBindingContext initDataBindings() {
		DataBindingContext bindingContext = new DataBindingContext();
		IObservableValue observeTextTxtNameObserveWidget = WidgetProperties
				.text(SWT.Modify).observe(txtName);
		IObservableValue nameCustomerObserveValue = PojoProperties.value(
				"name").observe(customer);
		UpdateValueStrategy strategy = new UpdateValueStrategy();
		strategy.setAfterGetValidator(new WindowsFileNameValidator());
		UpdateValueStrategy strategy_6 = new UpdateValueStrategy();
		strategy_6.setAfterGetValidator(new WindowsFileNameValidator());
		// The name is checked in both directions with WindowsFileNameValidator, so a stored name
		// that fails it also gives an error status when copied into the widget.
		nameBinding = bindingContext.bindValue(
				observeTextTxtNameObserveWidget, nameCustomerObserveValue,
				strategy, strategy_6);
		IObservableValue observeTextTxtArchiveIdObserveWidget = WidgetProperties
				.text(SWT.Modify).observe(txtArchiveId);
		IObservableValue archiveIdCustomerObserveValue = PojoProperties.value(
				"archiveId").observe(customer);
		bindingContext.bindValue(observeTextTxtArchiveIdObserveWidget,
				archiveIdCustomerObserveValue, null, null);
		// Combos are observed through their plain text property, which changes when a different
		// item is selected.
		IObservableValue observeTextCmbTypeObserveWidget = WidgetProperties
				.text().observe(cmbType);
		IObservableValue typeCustomerObserveValue = PojoProperties.value("type")
				.observe(customer);
		UpdateValueStrategy strategy_1 = new UpdateValueStrategy();
		strategy_1.setAfterGetValidator(new StringLengthValidator());
		typeBinding = bindingContext.bindValue(
				observeTextCmbTypeObserveWidget, typeCustomerObserveValue,
				strategy_1, null);
		IObservableValue observeTextTxtContactPersonObserveWidget = WidgetProperties
				.text(SWT.Modify).observe(txtContactPerson);
		IObservableValue contactPersonCustomerObserveValue = PojoProperties
				.value("contactPerson").observe(customer);
		UpdateValueStrategy strategy_2 = new UpdateValueStrategy();
		strategy_2.setAfterGetValidator(new StringLengthValidator());
		contactPersonBinding = bindingContext.bindValue(
				observeTextTxtContactPersonObserveWidget,
				contactPersonCustomerObserveValue, strategy_2, null);
		IObservableValue observeTextTxtContactPhoneObserveWidget = WidgetProperties
				.text(SWT.Modify).observe(txtContactPhone);
		IObservableValue contactPersonPhoneCustomerObserveValue = PojoProperties
				.value("contactPersonPhone").observe(customer);
		UpdateValueStrategy strategy_3 = new UpdateValueStrategy();
		// Only the phone field uses MobilephoneValidator. Contact person, role, type and province
		// use StringLengthValidator.
		strategy_3.setAfterGetValidator(new MobilephoneValidator());
		contactPersonPhoneBinding = bindingContext.bindValue(
				observeTextTxtContactPhoneObserveWidget,
				contactPersonPhoneCustomerObserveValue, strategy_3, null);
		IObservableValue observeTextCmbContactPersonRoleObserveWidget = WidgetProperties
				.text().observe(cmbContactPersonRole);
		IObservableValue contactPersonRoleCustomerObserveValue = PojoProperties
				.value("contactPersonRole").observe(customer);
		UpdateValueStrategy strategy_4 = new UpdateValueStrategy();
		strategy_4.setAfterGetValidator(new StringLengthValidator());
		contactPersonRoleBinding = bindingContext.bindValue(
				observeTextCmbContactPersonRoleObserveWidget,
				contactPersonRoleCustomerObserveValue, strategy_4, null);
		IObservableValue observeTextComboProvinceObserveWidget = WidgetProperties
				.text().observe(comboProvince);
		IObservableValue provinceCustomerObserveValue = PojoProperties.value(
				"province").observe(customer);
		UpdateValueStrategy strategy_5 = new UpdateValueStrategy();
		strategy_5.setAfterGetValidator(new StringLengthValidator());
		provinceBinding = bindingContext.bindValue(
				observeTextComboProvinceObserveWidget,
				provinceCustomerObserveValue, strategy_5, null);
		IObservableValue observeTextTxtAddressObserveWidget = WidgetProperties
				.text(SWT.Modify).observe(txtAddress);
		IObservableValue addressCustomerObserveValue = PojoProperties.value(
				"address").observe(customer);
		bindingContext.bindValue(observeTextTxtAddressObserveWidget,
				addressCustomerObserveValue, null, null);
		return bindingContext;
	}
	
	@Inject
	@Optional
	public void onSelectCustomer(@UIEventTopic("com/prirarix/riip/main/app/customer/select")CustomerInfoDto customerInfo) {
		txtName.setText(customerInfo.getCustomerName());
		txtName.setEnabled(false);
		if(customerInfo.getCustomerCode() != null) {
			txtArchiveId.setText(customerInfo.getCustomerCode());
			txtArchiveId.setEnabled(false);
			customer.setRelevanceCsos(1);
		}
	}
	
	/**
	 * Same topic as the other overload, but this one takes an AgendaDto payload. A missing
	 * customer name leaves every field unchanged and shows an information box with no parent
	 * shell.
	 */
	@Inject
	@Optional
	public void onSelectCustomer(@UIEventTopic("com/prirarix/riip/main/app/customer/select")AgendaDto agendaDto) {
		if(agendaDto.getCustomerName() != null) {
			txtName.setText(agendaDto.getCustomerName());
			txtName.setEnabled(false);
			if(agendaDto.getCustomerCode() != null) {
				txtArchiveId.setText(agendaDto.getCustomerCode());
				txtArchiveId.setEnabled(false);
				customer.setRelevanceCsos(1);
			}
		} else {
			MessageDialog.openInformation(null, "提示", "待办没有对应的客户！");
		}
	}
	
	/**
	 * Locks the name and archive ID for a customer whose relevanceCsos is 1, the same value the
	 * event handlers set when they fill in a customer code.
	 */
	public void checkEdit() {
		if(customer.getRelevanceCsos() == 1) {
			txtName.setEnabled(false);
			txtArchiveId.setEnabled(false);
		}
	}
}
