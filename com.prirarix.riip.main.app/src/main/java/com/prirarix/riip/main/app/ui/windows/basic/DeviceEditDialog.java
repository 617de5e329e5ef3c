/*
 * Dialog that creates or edits a device: the DeviceVo and the purpose string come from the
 * injection context, and purpose decides whether save() inserts or updates. createDialogArea
 * builds three groups of widgets and fills the customer, region, plugin, protocol, encoding and
 * type choices. createButtonsForButtonBar then binds the widgets to DeviceVo properties, decorates
 * four bindings and, for insert, presets protocol, port and encoding. Widget edits are only
 * converted and validated until the bindings are pushed, so cancel leaves deviceVo unchanged. On a
 * successful save the dialog posts a device refresh event and closes with return code CLIENT_ID.
 */
package com.prirarix.riip.main.app.ui.windows.basic;

import com.prirarix.rcp.common.databinding.converter.DeviceTypeToStringConverter;
import com.prirarix.rcp.common.databinding.converter.StringToDeviceTypeConverter;
import com.prirarix.rcp.common.databinding.validator.IPv4Validator;
import com.prirarix.rcp.common.databinding.validator.StringLengthValidator;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.Customer;
import com.prirarix.riip.main.app.domain.DictionaryItem;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.service.CustomerService;
import com.prirarix.riip.main.app.service.DeviceService;
import com.prirarix.riip.main.app.service.DictionaryItemService;
import com.prirarix.riip.main.app.utils.ValidationUtil;
import com.prirarix.riip.plugin.domain.Plugin;
import com.prirarix.riip.plugin.domain.enums.DeviceType;
import com.prirarix.riip.plugin.tool.service.PluginLoader;

import java.util.List;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.beans.typed.PojoProperties;
import org.eclipse.core.databinding.conversion.IConverter;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.databinding.fieldassist.ControlDecorationSupport;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新增、修改设备。从上下文读取要编辑的DeviceVo和purpose（insert/update），
 * 保存成功后返回IDialogConstants.CLIENT_ID(1024)
 */
public class DeviceEditDialog extends Dialog {

	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceEditDialog.class);

	@Inject
	private DeviceService deviceService;

	@Inject
	private CustomerService customerService;

	@Inject
	private DictionaryItemService dictionaryItemService;

	@Inject
	private IEventBroker eventBroker;

	/**
	 * The device being edited. Bindings read it when they are created, save() writes it through
	 * the service, and its id tells the device's own IP record apart from a conflicting one.
	 */
	@Inject
	private DeviceVo deviceVo;

	/**
	 * Compared with "insert" and "update"; any other value makes save() call neither service
	 * method and report failure.
	 */
	@Inject
	@Named("purpose")
	private String purpose;

	/**
	 * The active shell at construction time, used as the parent of this dialog and of its message
	 * boxes.
	 */
	private Shell shell;

	private Text txtName;
	private ComboViewer cmbvCustomer;
	private Combo cmbRegion;
	private Combo cmbPlugin;
	private Combo cmbProtocol;
	private Text txtIp;
	private Text txtPort;
	private Combo cmbEncoding;
	private Text txtUsername;
	private Text txtPassword;
	private Text txtSuperUsername;
	private Text txtSuperPassword;
	private Combo cmbType;
	private Text txtModel;
	private Text txtSerialNumber;
	private Text txtVendorId;
	private Text txtHardwareVersion;
	private Text txtSoftwareVersion;

	private DataBindingContext m_bindingContext;
	/**
	 * These four bindings are kept so decorate() can show their validation state; the other
	 * bindings get no decoration.
	 */
	private Binding nameBinding;
	private Binding protocolBinding;
	private Binding ipBinding;
	private Binding portBinding;

	@Inject
	public DeviceEditDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell shell) {
		super(shell);
		this.shell = shell;
	}

	@PostConstruct
	public void postConstruct() {

	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(CommonMessages.Device);
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Dialog's default dialog area uses a GridLayout, which makes this cast hold; only the
		// spacing between the groups is changed.
		GridLayout gridLayout = (GridLayout) container.getLayout();
		gridLayout.verticalSpacing = 10;

		// 基本信息
		Group grpBasicInfo = createGroup(container, Messages.DeviceEditDialog_BasicInfo);

		createLabel(grpBasicInfo, CommonMessages.DeviceName);
		txtName = createText(grpBasicInfo, SWT.BORDER);

		createLabel(grpBasicInfo, Messages.DeviceEditDialog_Customer);
		cmbvCustomer = new ComboViewer(grpBasicInfo, SWT.READ_ONLY);
		cmbvCustomer.getCombo().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		cmbvCustomer.setContentProvider(new ArrayContentProvider());
		cmbvCustomer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				Customer customer = (Customer) element;
				return customer.getName();
			}
		});
		// Selects the customer whose id equals the device's customerId; Objects.equals also
		// matches two null ids. When nothing matches, the combo stays empty and save() refuses to
		// continue.
		List<Customer> customerList = customerService.selectAll();
		cmbvCustomer.setInput(customerList);
		for (Customer customer : customerList) {
			if (Objects.equals(customer.getId(), deviceVo.getCustomerId())) {
				cmbvCustomer.setSelection(new StructuredSelection(customer));
			}
		}

		createLabel(grpBasicInfo, Messages.DeviceEditDialog_Region);
		// The region and plugin combos are editable, so a value outside the listed items can be
		// typed and is bound as text.
		cmbRegion = new Combo(grpBasicInfo, SWT.NONE);
		cmbRegion.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		for (DictionaryItem dictionaryItem : dictionaryItemService.selectByType("region")) {
			cmbRegion.add(dictionaryItem.getValue());
		}

		createLabel(grpBasicInfo, Messages.DeviceEditDialog_Plugin);
		cmbPlugin = new Combo(grpBasicInfo, SWT.NONE);
		cmbPlugin.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Plugin ids from the loaded plugins, in natural string order.
		PluginLoader.getInstance().getPluginList().stream().map(Plugin::getId).sorted()
				.forEach(pluginId -> cmbPlugin.add(pluginId));

		// 连接信息
		Group grpConnectionInfo = createGroup(container, Messages.DeviceEditDialog_ConnectionInfo);

		createLabel(grpConnectionInfo, CommonMessages.Protocol);
		// On a read-only combo, setting the text only takes effect for one of the listed items, so
		// a stored protocol other than telnet, ssh or serial is shown as blank.
		cmbProtocol = new Combo(grpConnectionInfo, SWT.READ_ONLY);
		cmbProtocol.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		cmbProtocol.setItems(new String[] { "telnet", "ssh", "serial" });

		createLabel(grpConnectionInfo, "IP");
		txtIp = createText(grpConnectionInfo, SWT.BORDER);

		createLabel(grpConnectionInfo, CommonMessages.Port);
		txtPort = createText(grpConnectionInfo, SWT.BORDER);

		createLabel(grpConnectionInfo, Messages.DeviceEditDialog_lblNewLabel_15_text);
		cmbEncoding = new Combo(grpConnectionInfo, SWT.READ_ONLY);
		cmbEncoding.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The same read-only rule applies to encoding: only gbk, utf-8 and gb2312 can be shown or
		// chosen.
		cmbEncoding.setItems(new String[] { "gbk", "utf-8", "gb2312" });

		createLabel(grpConnectionInfo, Messages.DeviceEditDialog_label_4_text_1);
		txtUsername = createText(grpConnectionInfo, SWT.BORDER);

		createLabel(grpConnectionInfo, Messages.DeviceEditDialog_label_5_text_1);
		// SWT.PASSWORD masks the typed characters; the value is still bound as plain text to the
		// password property.
		txtPassword = createText(grpConnectionInfo, SWT.BORDER | SWT.PASSWORD);

		createLabel(grpConnectionInfo, Messages.DeviceEditDialog_label_4_text);
		txtSuperUsername = createText(grpConnectionInfo, SWT.BORDER);

		createLabel(grpConnectionInfo, Messages.DeviceEditDialog_label_5_text);
		txtSuperPassword = createText(grpConnectionInfo, SWT.BORDER | SWT.PASSWORD);

		// 设备信息
		Group grpDeviceInfo = createGroup(container, Messages.DeviceEditDialog_DeviceInfo);

		createLabel(grpDeviceInfo, CommonMessages.Type);
		cmbType = new Combo(grpDeviceInfo, SWT.READ_ONLY);
		cmbType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Items are the DeviceType constants' display texts in declaration order; the type binding
		// converts between this text and the enum.
		for (DeviceType deviceType : DeviceType.values()) {
			cmbType.add(deviceType.getText());
		}

		createLabel(grpDeviceInfo, CommonMessages.Model);
		txtModel = createText(grpDeviceInfo, SWT.BORDER);

		createLabel(grpDeviceInfo, CommonMessages.SerialNumber);
		txtSerialNumber = createText(grpDeviceInfo, SWT.BORDER);

		createLabel(grpDeviceInfo, CommonMessages.Vendor);
		txtVendorId = createText(grpDeviceInfo, SWT.BORDER);

		createLabel(grpDeviceInfo, CommonMessages.HardwareVersion);
		txtHardwareVersion = createText(grpDeviceInfo, SWT.BORDER);

		createLabel(grpDeviceInfo, CommonMessages.SoftwareVersion);
		txtSoftwareVersion = createText(grpDeviceInfo, SWT.BORDER);

		return container;
	}

	private Group createGroup(Composite parent, String text) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(text);
		// Four columns hold two label-and-field pairs per row.
		group.setLayout(new GridLayout(4, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		return group;
	}

	private Label createLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setText(text);
		return label;
	}

	private Text createText(Composite parent, int style) {
		Text text = new Text(parent, style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		return text;
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Dialog's default button handling closes only for OK and Cancel, so this CLIENT_ID save
		// button leaves the dialog open unless save() succeeds and closes it; as the default
		// button, it is also triggered by Enter.
		Button button = createButton(parent, IDialogConstants.CLIENT_ID, Messages.DeviceEditDialog_91, true);
		button.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/floppy-24.png"));
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				save();
			}
		});
		// Cancel closes through Dialog's own handling; deviceVo is untouched because edits were
		// never pushed to it.
		createButton(parent, IDialogConstants.CANCEL_ID, Messages.DeviceEditDialog_112, false);

		// Bindings are made here because Dialog creates the button bar after the dialog area, so
		// every widget already exists.
		m_bindingContext = initDataBindings();
		decorate();

		// Presets run after binding because the initial sync copies deviceVo's values into the
		// widgets and would overwrite them; with the convert policy, they still reach deviceVo
		// only when the bindings are pushed.
		if (purpose.equals("insert")) {
			cmbProtocol.setText("telnet");
			txtPort.setText(Messages.DeviceEditDialog_text_1_text);
			cmbEncoding.setText(Messages.DeviceEditDialog_combo_encodingByCache_text);
		}
	}

	private void save() {
		// Null when no customer is selected.
		Customer customer = (Customer) cmbvCustomer.getStructuredSelection().getFirstElement();
		if (customer == null) {
			MessageDialog.openError(shell, CommonMessages.Error, Messages.DeviceEditDialog_104);
			return;
		}
		try {
			// 同一IP只能有一台设备
			DeviceVo existed = deviceService.selectByColumnValue("URI", "@" + txtIp.getText() + ":");
			// A found record counts as a conflict only when its id differs from the edited
			// device's, so updating a device without changing its IP passes.
			if (existed != null && !existed.getId().equals(deviceVo.getId())) {
				MessageDialog.openError(shell, CommonMessages.Error, Messages.DeviceEditDialog_96);
				return;
			}
			// 校验通过时界面上的值写入deviceVo
			if (!ValidationUtil.validateAll(m_bindingContext)) {
				MessageDialog.openError(shell, CommonMessages.Error, Messages.DeviceEditDialog_94);
				return;
			}
			// Customer id and name are set directly because the customer combo has no binding.
			deviceVo.setCustomerId(customer.getId());
			deviceVo.setCustomerName(customer.getName());

			boolean flag = false;
			if (purpose.equals("update")) {
				flag = deviceService.updateByPrimaryKey(deviceVo);
			} else if (purpose.equals("insert")) {
				flag = deviceService.insert(deviceVo);
			}

			if (flag) {
				MessageDialog.openInformation(shell, CommonMessages.Info, Messages.DeviceEditDialog_98);
				// IEventBroker.send delivers synchronously to subscribers of this topic before the
				// dialog closes.
				eventBroker.send("com/prirarix/riip/main/app/device/refresh", "无");
				// The return code must be set before close() so that the caller's open() returns
				// CLIENT_ID.
				setReturnCode(IDialogConstants.CLIENT_ID);
				close();
			} else {
				MessageDialog.openError(shell, CommonMessages.Error, Messages.DeviceEditDialog_99);
			}
		} catch (Exception exp) {
			LOGGER.error(Messages.DeviceEditDialog_99, exp);
			MessageDialog.openError(shell, CommonMessages.Error, Messages.DeviceEditDialog_101 + exp.getMessage());
		}
	}

	private void decorate() {
		ControlDecorationSupport.create(nameBinding, SWT.TOP | SWT.LEFT);
		ControlDecorationSupport.create(protocolBinding, SWT.TOP | SWT.LEFT);
		ControlDecorationSupport.create(ipBinding, SWT.TOP | SWT.LEFT);
		ControlDecorationSupport.create(portBinding, SWT.TOP | SWT.LEFT);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Initial size of 760 by 560 pixels.
		return new Point(760, 560);
	}

	/**
	 * 界面的修改只做校验，点击保存时才写入deviceVo（取消时设备不变）
	 */
	private UpdateValueStrategy targetToModel(IValidator validator) {
		// POLICY_CONVERT converts and validates each widget change but writes to the model only
		// when the binding is explicitly pushed; a null validator leaves only the conversion.
		UpdateValueStrategy strategy = new UpdateValueStrategy(UpdateValueStrategy.POLICY_CONVERT);
		if (validator != null) {
			strategy.setAfterGetValidator(validator);
		}
		return strategy;
	}

	private Binding bindText(DataBindingContext bindingContext, Control control, String property,
			IValidator validator) {
		// Combos are observed through text() without an event type; text fields use SWT.Modify so
		// validation runs on each keystroke.
		IObservableValue observeTextWidget = control instanceof Combo
				? WidgetProperties.text().observe(control)
				: WidgetProperties.text(SWT.Modify).observe(control);
		// The property must match an accessor pair on DeviceVo.
		IObservableValue deviceVoObserveValue = PojoProperties.value(property).observe(deviceVo);
		return bindingContext.bindValue(observeTextWidget, deviceVoObserveValue, targetToModel(validator), null);
	}

	protected DataBindingContext initDataBindings() {
		DataBindingContext bindingContext = new DataBindingContext();

		// Fields bound with a null validator accept any text.
		nameBinding = bindText(bindingContext, txtName, "name", new StringLengthValidator());
		bindText(bindingContext, cmbRegion, "region", null);
		bindText(bindingContext, cmbPlugin, "pluginId", null);
		protocolBinding = bindText(bindingContext, cmbProtocol, "protocol", new StringLengthValidator());
		ipBinding = bindText(bindingContext, txtIp, "ip", new IPv4Validator());
		bindText(bindingContext, cmbEncoding, "encoding", null);
		bindText(bindingContext, txtUsername, "username", null);
		bindText(bindingContext, txtPassword, "password", null);
		bindText(bindingContext, txtSuperUsername, "superUsername", null);
		bindText(bindingContext, txtSuperPassword, "superPassword", null);
		bindText(bindingContext, txtModel, "model", null);
		bindText(bindingContext, txtSerialNumber, "serialNumber", null);
		bindText(bindingContext, txtVendorId, "vendorId", null);
		bindText(bindingContext, txtHardwareVersion, "hardwareVersion", null);
		bindText(bindingContext, txtSoftwareVersion, "softwareVersion", null);

		// 端口：界面是文字，设备中是数字
		IObservableValue observeTextTxtPortObserveWidget = WidgetProperties.text(SWT.Modify).observe(txtPort);
		IObservableValue portDeviceVoObserveValue = PojoProperties.value("port").observe(deviceVo);
		// The validator runs before the converter, so Integer.valueOf only sees one to five
		// digits: "8080" passes and converts to 8080, while "" or "80a" fail with
		// DeviceEditDialog_108 and never reach the port property.
		UpdateValueStrategy strategy = targetToModel(value -> ((String) value).matches("^\\d{1,5}$")
				? ValidationStatus.ok()
				: ValidationStatus.error(Messages.DeviceEditDialog_108));
		strategy.setConverter(IConverter.create(String.class, Integer.TYPE, value -> Integer.valueOf((String) value)));
		UpdateValueStrategy strategy_1 = new UpdateValueStrategy();
		// Model-to-target uses the default policy, so the port number is copied into the field as
		// a string when the binding is created.
		strategy_1.setConverter(IConverter.create(Integer.TYPE, String.class, value -> String.valueOf(value)));
		portBinding = bindingContext.bindValue(observeTextTxtPortObserveWidget, portDeviceVoObserveValue, strategy,
				strategy_1);

		// 类型：界面是类型的名称
		IObservableValue observeTextCmbTypeObserveWidget = WidgetProperties.text().observe(cmbType);
		IObservableValue typeDeviceVoObserveValue = PojoProperties.value("type").observe(deviceVo);
		// Type has no validator and no decoration; the converters map between a DeviceType
		// constant and the text shown in the combo.
		UpdateValueStrategy strategy_2 = targetToModel(null);
		strategy_2.setConverter(new StringToDeviceTypeConverter());
		UpdateValueStrategy strategy_3 = new UpdateValueStrategy();
		strategy_3.setConverter(new DeviceTypeToStringConverter());
		bindingContext.bindValue(observeTextCmbTypeObserveWidget, typeDeviceVoObserveValue, strategy_2, strategy_3);

		return bindingContext;
	}
}
