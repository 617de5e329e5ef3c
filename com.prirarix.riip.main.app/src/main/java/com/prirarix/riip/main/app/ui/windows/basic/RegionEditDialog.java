/*
 * Edits the value of one injected dictionary item in a form with a single text field. It saves the
 * item through the dictionary service as an insert or an update, chosen by the injected purpose
 * string. The dialog area is built first; the button bar then binds the text field to the item's
 * value property and attaches validation decorations, so the field must exist before binding
 * starts. The OK button validates, saves and closes with the client return code, while Cancel uses
 * the standard handling.
 */
package com.prirarix.riip.main.app.ui.windows.basic;

import com.prirarix.rcp.common.databinding.validator.WindowsFileNameValidator;
import com.prirarix.riip.main.app.CommonMessages;
import com.prirarix.riip.main.app.domain.DictionaryItem;
import com.prirarix.riip.main.app.service.DictionaryItemService;
import com.prirarix.riip.main.app.utils.ValidationUtil;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.UpdateValueStrategy;
import org.eclipse.core.databinding.beans.typed.PojoProperties;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.jface.databinding.fieldassist.ControlDecorationSupport;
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

public class RegionEditDialog extends Dialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegionEditDialog.class);

    /**
     * Kept so the validation decoration can be attached to this binding after it is created.
     */
    private Binding regionNameBinding;
    private Binding textValue;

    @Inject
    private DictionaryItem dictionary;

    /**
     * Expected to be "update" or "insert". Any other value leaves the save flag false, so saving
     * reports failure and the dialog stays open.
     */
    @Inject
    @Named("purpose")
    private String purpose;

    @Inject
    private DictionaryItemService dictionaryItemService;

    private Text txtValue;
    private Shell shell;
    private DataBindingContext m_bindingContext;

    @Inject
    public RegionEditDialog(@Named("activeShell") Shell shell) {
        super(shell);
        this.shell = shell;
    }

    @PostConstruct
    public void postConstruct() {

    }

    /**
     * Shows the binding's validation status as an icon at the top left of the text field. Must run
     * after initDataBindings has set regionNameBinding.
     */
    private void decorate() {
        ControlDecorationSupport.create(regionNameBinding, SWT.TOP | SWT.LEFT);
    }

    /**
     * Create contents of the dialog.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);

        // Four columns with blank labels as spacers. Row one holds blank, heading, blank, blank;
        // row two holds blank, name label, text field, blank; row three holds four blanks.
        GridLayout gl_container = new GridLayout(4, false);
        gl_container.horizontalSpacing = 20;
        container.setLayout(gl_container);
        new Label(container, SWT.NONE);

        Label lblNewLabel = new Label(container, SWT.NONE);
        lblNewLabel.setText(CommonMessages.RegionEditDialog_lblNewLabel_text);

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);

        Label lblNewLabel_1 = new Label(container, SWT.NONE);
        lblNewLabel_1.setText(CommonMessages.RegionName);

        txtValue = new Text(container, SWT.BORDER);
        GridData gd_txtValue = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_txtValue.widthHint = 196;
        txtValue.setLayoutData(gd_txtValue);

        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);
        new Label(container, SWT.NONE);


        createButtonEventHandler();

        return container;
    }



    private void createButtonEventHandler() {


    }

    /**
     * Create contents of the button bar.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // CLIENT_ID rather than OK_ID keeps the inherited button handling from closing the dialog,
        // so only the listener below decides when it closes.
        Button button = createButton(parent, IDialogConstants.CLIENT_ID, IDialogConstants.OK_LABEL, true);
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {

                try {
                    if (!ValidationUtil.validateAll(m_bindingContext)) {

                        MessageDialog.openError(shell, CommonMessages.Error,
                                com.prirarix.riip.main.app.ui.parts.basic.Messages.UserPart_8);
                        return;
                    }
                    // Through the binding, the dictionary item already holds the last text that
                    // passed the validator, so the service calls below save that value.
                    boolean flag = false;
                    // A null purpose throws here, and the catch below turns that into the generic
                    // save-failure message.
                    if (purpose.equals("update")) {
                        flag = dictionaryItemService.updateByPrimaryKey(dictionary);
                    } else if (purpose.equals("insert")) {
                        flag = dictionaryItemService.insert(dictionary);
                    }
                    if (flag) {
                        MessageDialog.openInformation(shell, CommonMessages.Info, CommonMessages.Succeed2Save);
                        // open() returns CLIENT_ID only after a successful save.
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

        // Binding happens here because JFace builds the button bar after the dialog area, so
        // txtValue already exists. decorate then needs the binding just made.
        m_bindingContext = initDataBindings();
        decorate();
    }

    /**
     * Return the initial size of the dialog.
     */
    @Override
    protected Point getInitialSize() {
        return new Point(396, 193);
    }

    protected DataBindingContext initDataBindings() {
        DataBindingContext bindingContext = new DataBindingContext();
        // Observing on Modify sends every keystroke toward the model, subject to the validator.
        IObservableValue observeTextTxtNameObserveWidget = WidgetProperties.text(SWT.Modify).observe(txtValue);
        IObservableValue nameCustomerObserveValue = PojoProperties.value("value").observe(dictionary);
        UpdateValueStrategy strategy = new UpdateValueStrategy();
        // The validator checks the raw text before conversion. When it fails, the item's value is
        // not updated and the binding reports an error status.
        strategy.setAfterGetValidator(new WindowsFileNameValidator());
        // No model-to-target strategy is given, so the default one copies the item's current value
        // into the field when the binding is created.
        regionNameBinding =
                bindingContext.bindValue(observeTextTxtNameObserveWidget, nameCustomerObserveValue, strategy, null);


        return bindingContext;
    }
}
