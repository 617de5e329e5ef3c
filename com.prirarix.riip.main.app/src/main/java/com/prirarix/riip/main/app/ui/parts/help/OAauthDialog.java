/*
 * Login dialog that shows an external sign-in page in a browser and watches where it navigates.
 * Each location change is copied into a hidden text field. That field's modify listener parses the
 * query string once the URL matches the expected redirect. The parsed values go into the injected
 * Eclipse context, a schedule event is posted, and the dialog closes with a custom return code.
 */
package com.prirarix.riip.main.app.ui.parts.help;

import com.prirarix.riip.main.app.commons.AppSchedule;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class OAauthDialog extends Dialog {
    private Browser browser;

    /**
     * Receives the four parsed login values under the keys set in the modify listener.
     */
    @Inject
    private IEclipseContext context;
    private Shell shell;


    @Inject
    private IEventBroker broker;

    @Inject
    private AppSchedule appSchedule;

    @Inject
    public OAauthDialog(@Named(IServiceConstants.ACTIVE_SHELL) Shell parentShell) {
        super(parentShell);
        shell = parentShell;
    }

    @PostConstruct
    public void postConstruct() {

    }

    @Override
    protected Control createDialogArea(Composite parent) {
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        parent.setLayout(gridLayout);
        // Hidden relay: the location listener writes each new URL here, and setText fires the
        // modify listener below.
        final Text location = new Text(parent, SWT.BORDER);
        location.setVisible(false);
        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessHorizontalSpace = true;
        location.setLayoutData(data);
        Button go = new Button(parent, SWT.PUSH);
        go.setText("Go");
        go.setVisible(false);

        // the login redirect carries the credentials as query parameters
        location.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Only the redirect target named in the login URL is parsed; other pages pass
                // through unchanged.
                if (location.getText().startsWith("http://portal.example:8181/log/tt")) {
                    System.out.println(location.getText().split("[?]")[0]);
                    String params = location.getText().split("[?]")[1];


                    // Values are taken by position, with a fixed count of leading characters
                    // dropped from each, so the redirect must carry at least four parameters in
                    // this order.
                    String clientid = params.split("&")[0].substring(9);
                    String clientkey = params.split("&")[1].substring(10);
                    String username = params.split("&")[2].substring(9);
                    String pwd = params.split("&")[3].substring(4);

                    System.out.println(clientid + "!" + username);

                    if (username != null && clientid != null && clientkey != null && pwd != null) {
                        context.set("clientid", clientid);
                        context.set("clientkey", clientkey);
                        context.set("userId", username);
                        context.set("pwd", pwd);
                        // A custom return code lets the opener tell a completed login from any
                        // other close.
                        setReturnCode(IDialogConstants.CLIENT_ID);
                        // post is asynchronous, so topic handlers may run after close() and read
                        // the values just stored in the context.
                        broker.post("com/prirarix/riip/main/app/commons/schedule", "");
                        close();
                    }


                }

            }
        });
        Browser browser = new Browser(parent, SWT.NONE);
        data = new GridData();
        data.verticalAlignment = GridData.FILL;
        data.horizontalAlignment = GridData.FILL;
        data.grabExcessVerticalSpace = true;
        data.grabExcessHorizontalSpace = true;
        data.horizontalSpan = 2;
        browser.setLayoutData(data);

        // The redirect address passed here must stay identical to the prefix the modify listener
        // checks.
        browser.setUrl("https://auth.corp.example/login?url=http://portal.example:8181/log/tt&sysid=mis");

        browser.addLocationListener(new LocationAdapter() {
            public void changed(LocationEvent event) {
                // Runs after each location change, feeding the URL to the hidden field.
                location.setText(event.location);
            }
        });

        Listener navigateListener = event -> browser.setUrl(location.getText());

        go.addListener(SWT.Selection, navigateListener);
        location.addListener(SWT.DefaultSelection, navigateListener);

        return parent;
    }

    /**
     * Left empty so no OK or Cancel buttons appear; the dialog ends via the redirect or the
     * window's close control.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
    }

    @Override
    protected Point getInitialSize() {
        return new Point(1000, 700);
    }
}
