package com.prirarix.riip.tests;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Runs RIIP from the runnable folder of ../product in this JVM, as riip.sh does: the bundles of
 * plugins/, the libraries on the class path, a fresh workspace/ in the working directory.
 * The program's classes live in its bundles, so they are reached by reflection.
 */
class RiipApp {

	final Path product = Paths.get(System.getProperty("riip.product.dir")).toAbsolutePath().normalize();
	final Path work = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
	BundleContext context;
	/**
	 * Set on the thread that runs the workbench and read by syncExec on another thread.
	 */
	private volatile Thread uiThread;

	/** Starts the framework on a fresh workspace; the workbench itself starts with {@link #run()}. */
	BundleContext start() throws Exception {
		// Removes what an earlier run left. Reverse order deletes a directory's files before the
		// directory, since File.delete fails on a non-empty directory.
		for (String dir : new String[] { "workspace", "configuration" }) {
			if (Files.exists(work.resolve(dir))) {
				try (Stream<Path> files = Files.walk(work.resolve(dir))) {
					files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				}
			}
		}
		FileUtils.copyDirectory(new File(System.getProperty("riip.workspace.dir")), work.resolve("workspace").toFile());
		FileUtils.copyDirectory(product.resolve("configuration").toFile(), work.resolve("configuration").toFile());
		// Logging is configured from the copy under the working directory.
		System.setProperty("log4j.configuration", work.resolve("configuration/log4j.properties").toUri().toString());
		Map<String, String> props = new HashMap<>();
		props.put("osgi.syspath", product.resolve("plugins").toString());
		props.put("osgi.install.area", product.toUri().toString());
		props.put("osgi.configuration.area", work.resolve("configuration").toUri().toString());
		props.put("osgi.instance.area", work.resolve("workspace").toUri().toString());
		props.put("osgi.compatibility.bootdelegation", "true");
		props.put("eclipse.consoleLog", "true");
		// Drops the bundle state cached in the configuration area on every start.
		props.put("osgi.clean", "true");
		EclipseStarter.setInitialProperties(props);
		// Only the framework starts here; run() starts the workbench application.
		context = EclipseStarter.startup(new String[0], null);
		return context;
	}

	/** Runs the workbench on this thread until it is closed; returns the exit code. */
	Object run() throws Exception {
		// Recorded before run() blocks, so syncExec can find this thread's Display.
		uiThread = Thread.currentThread();
		return EclipseStarter.run(null);
	}

	void shutdown() throws Exception {
		EclipseStarter.shutdown();
	}

	/** A service of any bundle's class space (the framework's own context sees only its own otherwise). */
	Object service(String className) throws InvalidSyntaxException {
		ServiceReference<?>[] refs = context.getAllServiceReferences(className, null);
		// Null when nothing is registered; with several services, the first reference is used.
		return refs == null ? null : context.getService(refs[0]);
	}

	Class<?> loadClass(String bundle, String className) throws ClassNotFoundException {
		for (Bundle b : context.getBundles()) {
			if (bundle.equals(b.getSymbolicName())) {
				// The first bundle with that symbolic name wins.
				return b.loadClass(className);
			}
		}
		throw new ClassNotFoundException(bundle + "/" + className);
	}

	/** Waits until the workbench's window is open, then runs the call on the UI thread. */
	<T> T syncExec(Callable<T> call, long timeoutMillis) throws Exception {
		Class<?> displayClass = loadClass("org.eclipse.swt", "org.eclipse.swt.widgets.Display");
		long end = System.currentTimeMillis() + timeoutMillis;
		Object display = null;
		// Display.findDisplay gives null until the UI thread has made its Display. Only a missing
		// Display fails below; the workbench service is waited for but not required.
		while (System.currentTimeMillis() < end
				&& (display == null || service("org.eclipse.e4.ui.workbench.IWorkbench") == null)) {
			Thread.sleep(200);
			display = uiThread == null ? null
					: displayClass.getMethod("findDisplay", Thread.class).invoke(null, uiThread);
		}
		if (display == null) {
			throw new IllegalStateException("no workbench after " + timeoutMillis + " ms");
		}
		// One-element arrays carry the value and the exception out of the lambda. syncExec returns
		// only after the runnable ran, so both are filled when read.
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		displayClass.getMethod("syncExec", Runnable.class).invoke(display, (Runnable) () -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Closes the workbench (on the UI thread), which ends {@link #run()}. */
	void close() {
		try {
			Object workbench = service("org.eclipse.e4.ui.workbench.IWorkbench");
			// Short timeout: the window is expected to be open already.
			syncExec(() -> call(workbench, "close"), 1000);
		} catch (Exception e) {
			throw new IllegalStateException("the workbench did not close", e);
		}
	}

	String eclipseLog() throws IOException {
		Path log = work.resolve("workspace/.metadata/.log");
		return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
	}

	String riipLog() throws IOException {
		Path log = work.resolve("workspace/logs/riip.log");
		return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
	}

	static Object call(Object target, String method, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods()) {
			// Takes the first public method with this name and argument count. Argument types are
			// not compared, so among overloads of equal count the getMethods order decides.
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(target.getClass().getName() + "." + method);
	}
}
