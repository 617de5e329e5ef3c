/*
 * Edits the name, mobile phone and email of the default user fetched from the user service, then
 * saves them back with an update by primary key. createDialogArea builds the form and loads the
 * user; the button bar then binds the three text fields to that user's properties. This relies on
 * JFace creating the dialog area before the button bar. Edits reach the user object as the text
 * changes, and the OK button writes it out and closes on success.
 */
package com.prirarix.riip.main.app.ui.windows.basic;

import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.User;
import com.prirarix.riip.main.app.service.UserService;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.beans.typed.PojoProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class UserEditDialog extends Dialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserEditDialog.class);

    @Inject
    private UserService userService;

    private Shell shell;

    /**
     * Set only in createDialogArea, and stays null if loading the default user fails.
     */
    private User user;

    private Text txtName;
    private Text txtEmail;
    private Text txtMobilephone;

    private DataBindingContext m_bindingContext;

    @Inject
    public UserEditDialog(@Named("activeShell") Shell parentShell) {
        super(parentShell);
        // Replaces the inherited shell style with close and resize trim.
        setShellStyle(SWT.CLOSE | SWT.RESIZE);
        this.shell = parentShell;
    }

    @PostConstruct
    public void postConstruct() {

    }

    /**
     * Create contents of the dialog.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);

        // Reuses the grid layout set up by the superclass and widens it to two columns, so each
        // label sits to the left of its text field.
        GridLayout gridLayout = (GridLayout) container.getLayout();
        gridLayout.numColumns = 2;

        Label lblNewLabel = new Label(container, SWT.NONE);
        lblNewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblNewLabel.setText(CommonMessages.FullName);

        txtName = new Text(container, SWT.BORDER);
        txtName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label label = new Label(container, SWT.NONE);
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label.setText(CommonMessages.MobilePhone);

        txtMobilephone = new Text(container, SWT.BORDER);
        txtMobilephone.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Label lblNewLabel_1 = new Label(container, SWT.NONE);
        lblNewLabel_1.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblNewLabel_1.setText(CommonMessages.Email);

        txtEmail = new Text(container, SWT.BORDER);
        txtEmail.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));


        try {
            // Loaded after the widgets exist but before the button bar binds them, so the fields
            // show the fetched values.
            user = userService.getDefaultUser();
        } catch (Exception e) {
            // The dialog still opens after this error, with user left null.
            MessageDialog.openError(shell, CommonMessages.Error, Messages.UserEditDialog_4);
        }
        return container;
    }

    /**
     * Create contents of the button bar.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // CLIENT_ID bypasses the inherited OK handling, so this listener alone saves and closes.
        Button button = createButton(parent, IDialogConstants.CLIENT_ID, IDialogConstants.OK_LABEL, true);
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                try {

                    // No validation runs here. The user object already holds the field texts
                    // through the bindings, and a false result keeps the dialog open.
                    boolean flag = userService.updateByPrimaryKey(user);
                    if (flag) {
                        MessageDialog.openInformation(shell, CommonMessages.Info, CommonMessages.Succeed2Save);
                        // A successful save is the only path that sets CLIENT_ID as the return
                        // code.
                        setReturnCode(IDialogConstants.CLIENT_ID);
                        close();
                    } else {
                        MessageDialog.openError(shell, CommonMessages.Error, CommonMessages.Fail2Save);
                    }
                } catch (Exception e1) {
                    MessageDialog.openError(shell, CommonMessages.Error, CommonMessages.Fail2Save);
                }

            }
        });
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

        m_bindingContext = initDataBindings();
    }

    /**
     * Return the initial size of the dialog.
     */
    @Override
    protected Point getInitialSize() {
        // Fixed starting size, which the resize style lets the user change.
        return new Point(636, 310);
    }

    protected DataBindingContext initDataBindings() {
        DataBindingContext bindingContext = new DataBindingContext();
        // Null strategies mean defaults: on creation the field is filled from the user's property,
        // and each Modify event copies the text back.
        IObservableValue observeTextTxtNameObserveWidget = WidgetProperties.text(SWT.Modify).observe(txtName);
        IObservableValue idUserObserveValue = PojoProperties.value("name").observe(user);
        bindingContext.bindValue(observeTextTxtNameObserveWidget, idUserObserveValue, null, null);

        IObservableValue observeTextTxtMobilephoneObserveWidget = WidgetProperties.text(SWT.Modify).observe(txtMobilephone);
        IObservableValue mobilephoneUserObserveValue = PojoProperties.value("mobilephone").observe(user);
        bindingContext.bindValue(observeTextTxtMobilephoneObserveWidget, mobilephoneUserObserveValue, null, null);
        IObservableValue observeTextTxtEmailObserveWidget = WidgetProperties.text(SWT.Modify).observe(txtEmail);
        IObservableValue emailUserObserveValue = PojoProperties.value("email").observe(user);
        bindingContext.bindValue(observeTextTxtEmailObserveWidget, emailUserObserveValue, null, null);

        return bindingContext;
    }
}
