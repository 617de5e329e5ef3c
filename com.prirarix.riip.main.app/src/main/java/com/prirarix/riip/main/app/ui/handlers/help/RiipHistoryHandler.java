/*
 * Command handler that passes the help perspective id, the history part descriptor id and the
 * execution context to PartUtils.openPart.
 */
package com.prirarix.riip.main.app.ui.handlers.help;

import com.prirarix.rcp.common.utils.PartUtils;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;

/**
 * RIIP历史
 */
public class RiipHistoryHandler {
    
    @Execute
    public void execute(IEclipseContext context) {
        PartUtils.openPart(context, "crrma.help.perspective",
                "com.prirarix.riip.main.app.partdescriptor.history");
    }
}
