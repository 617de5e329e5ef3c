/*
 * Shows the default user's name, company, mobile phone and email in a form and saves the edited
 * User through UserService. postConstruct lays out the widgets, loads the user and only then binds
 * each text field to its User property with a validator. If loading fails or returns null, it
 * shows an error, disables the save button and creates no bindings. With the default update
 * policy, each accepted keystroke is copied into the user object, so save() only checks every
 * binding and then writes the whole object with updateByPrimaryKey.
 */
package com.prirarix.riip.main.app.ui.parts.basic;

import com.prirarix.rcp.common.databinding.validator.EmailValidator;
import com.prirarix.rcp.common.databinding.validator.MobilephoneValidator;
import com.prirarix.rcp.common.databinding.validator.StringLengthValidator;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.User;
import com.prirarix.riip.main.app.service.UserService;
import com.prirarix.riip.main.app.utils.ValidationUtil;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.beans.typed.PojoProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.jface.databinding.fieldassist.ControlDecorationSupport;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 个人资料：显示和保存默认用户（account为admin）的姓名、单位和联系方式
 */
public class UserPart {

	private static final Logger LOGGER = LoggerFactory.getLogger(UserPart.class);

	@Inject
	private UserService userService;

	@Inject
	private Shell shell;

	/**
	 * Loaded once in postConstruct and edited in place by the bindings; it is the object save()
	 * writes back.
	 */
	private User user;

	private Text txtName;
	private Text txtCompany;
	private Text txtMobilephone;
	private Text txtEmail;

	/**
	 * Stays null when no user was loaded; save() is reached only from the save button, which is
	 * disabled in that case.
	 */
	private DataBindingContext m_bindingContext;

	@Inject
	public UserPart() {
	}

	/**
	 * Create contents of the part.
	 */
	@PostConstruct
	public void postConstruct(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.marginTop = 20;
		gl_composite.marginLeft = 20;
		gl_composite.verticalSpacing = 12;
		gl_composite.horizontalSpacing = 12;
		composite.setLayout(gl_composite);

		Label lblName = new Label(composite, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText(CommonMessages.FullName);

		txtName = new Text(composite, SWT.BORDER);
		txtName.setToolTipText(CommonMessages.UserPart_lblNewLabel_toolTipText);
		txtName.setLayoutData(createTextLayoutData());

		Label lblCompany = new Label(composite, SWT.NONE);
		lblCompany.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCompany.setText("单位");

		txtCompany = new Text(composite, SWT.BORDER);
		txtCompany.setToolTipText(CommonMessages.UserPart_txtCompany_toolTipText);
		txtCompany.setLayoutData(createTextLayoutData());

		Label lblMobilephone = new Label(composite, SWT.NONE);
		lblMobilephone.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblMobilephone.setText(CommonMessages.MobilePhone);

		txtMobilephone = new Text(composite, SWT.BORDER);
		txtMobilephone.setLayoutData(createTextLayoutData());

		Label lblEmail = new Label(composite, SWT.NONE);
		lblEmail.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblEmail.setText(CommonMessages.Email);

		txtEmail = new Text(composite, SWT.BORDER);
		txtEmail.setLayoutData(createTextLayoutData());

		// An empty label fills the first column of the two-column grid so the save button lines up
		// under the text fields.
		new Label(composite, SWT.NONE);

		Button btnSave = new Button(composite, SWT.NONE);
		btnSave.setText(CommonMessages.Save);
		btnSave.setImage(ResourceManager.getPluginImage("com.prirarix.riip.main.app", "icons/floppy-24.png"));
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				save();
			}
		});

		// A thrown exception is logged and then handled by the null check below, so a failed load
		// and a null result end the same way.
		try {
			user = userService.getDefaultUser();
		} catch (Exception exp) {
			LOGGER.error(com.prirarix.riip.main.app.ui.windows.basic.Messages.UserEditDialog_4, exp);
		}
		if (user == null) {
			MessageDialog.openError(shell, CommonMessages.Error,
					com.prirarix.riip.main.app.ui.windows.basic.Messages.UserEditDialog_4);
			// Returning before initDataBindings leaves the fields empty and unbound.
			btnSave.setEnabled(false);
			return;
		}
		// Bindings need the loaded user because each one observes it; at bind time the user's
		// current values are copied into the fields.
		m_bindingContext = initDataBindings();
	}

	private GridData createTextLayoutData() {
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// 260 is a preferred width in pixels; FILL with horizontal grab still lets the field widen
		// with the part.
		gridData.widthHint = 260;
		return gridData;
	}

	private void save() {
		// Checks the binding context through ValidationUtil; when that reports a failure, nothing
		// is sent to the service.
		if (!ValidationUtil.validateAll(m_bindingContext)) {
			MessageDialog.openError(shell, CommonMessages.Error, Messages.UserPart_8);
			return;
		}
		try {
			// A false result and a thrown exception both show the same failure message; only the
			// exception is logged.
			if (userService.updateByPrimaryKey(user)) {
				MessageDialog.openInformation(shell, CommonMessages.Info, CommonMessages.Succeed2Save);
			} else {
				MessageDialog.openError(shell, CommonMessages.Error, CommonMessages.Fail2Save);
			}
		} catch (Exception exp) {
			LOGGER.error(CommonMessages.Fail2Save, exp);
			MessageDialog.openError(shell, CommonMessages.Error, CommonMessages.Fail2Save);
		}
	}

	private void bindText(DataBindingContext bindingContext, Text text, String property, IValidator validator) {
		// SWT.Modify makes the observable fire on every keystroke rather than on focus loss.
		IObservableValue observeTextWidget = WidgetProperties.text(SWT.Modify).observe(text);
		IObservableValue userObserveValue = PojoProperties.value(property).observe(user);
		UpdateValueStrategy strategy = new UpdateValueStrategy();
		// The after-get validator sees the raw widget string; an error status keeps that value out
		// of the user object and is shown by the decoration at the field's top left.
		strategy.setAfterGetValidator(validator);
		Binding binding = bindingContext.bindValue(observeTextWidget, userObserveValue, strategy, null);
		ControlDecorationSupport.create(binding, SWT.TOP | SWT.LEFT);
	}

	protected DataBindingContext initDataBindings() {
		DataBindingContext bindingContext = new DataBindingContext();
		// Property names must match accessor pairs on User for PojoProperties to read and write
		// them.
		bindText(bindingContext, txtName, "name", new StringLengthValidator());
		bindText(bindingContext, txtCompany, "company", new StringLengthValidator());
		bindText(bindingContext, txtMobilephone, "mobilephone", new MobilephoneValidator());
		bindText(bindingContext, txtEmail, "email", new EmailValidator());
		return bindingContext;
	}
}
