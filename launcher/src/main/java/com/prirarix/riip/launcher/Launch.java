package com.prirarix.riip.launcher;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts RIIP under Equinox. EclipseStarter.main() would force osgi.noShutdown=true and
 * osgi.compatibility.bootdelegation=false: then the JVM never exits after the window closes, and the
 * bundles can't reach the libraries of lib/ on the class path. This main runs the e4 application and
 * exits with its exit code.
 */
public final class Launch {

	private Launch() {
	}

	public static void main(String[] args) {
		System.setProperty("osgi.compatibility.bootdelegation", "true");
		int exitCode;
		try {
			Object result = EclipseStarter.run(args, null);
			exitCode = result instanceof Integer ? (Integer) result : 0;
		} catch (Throwable t) {
			t.printStackTrace();
			exitCode = 13;
		}
		System.exit(exitCode);
	}
}
