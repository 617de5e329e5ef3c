/*
 * Command handler that asks the JVM to run garbage collection, which the JVM is free to ignore.
 */
package com.prirarix.riip.main.app.ui.handlers;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class GCHandler {

	
	@Execute
	public void execute(Shell shell){
		System.gc();
		
	}
}
