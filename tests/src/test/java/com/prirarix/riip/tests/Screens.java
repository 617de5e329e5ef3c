package com.prirarix.riip.tests;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/** Drives the program's parts and dialogs in a shell of the test: clicks, waits, answers the dialogs that open. */
final class Screens {

	/**
	 * Made on first use, on the thread that loads this class; every method here must run on that
	 * thread.
	 */
	static final Display display = Display.getDefault();
	/** the texts of the message boxes answered */
	static final List<String> messages = new ArrayList<>();
	/** what to do with the next other dialogs that open */
	static final Deque<Consumer<Shell>> dialogActions = new ArrayDeque<>();
	/**
	 * Each dialog is answered once, though the timer meets it every 100 ms for as long as it stays
	 * open.
	 */
	private static final Set<Shell> handled = new HashSet<>();
	private static boolean answering;

	private Screens() {
	}

	static Shell shell() {
		Shell shell = new Shell(display);
		shell.setSize(1200, 800);
		shell.setLayout(new FillLayout());
		shell.open();
		return shell;
	}

	/** the context a part or dialog is made in: the services, the shell, the composite */
	static IEclipseContext child(IEclipseContext context, Shell shell) {
		IEclipseContext child = context.createChild();
		child.set(IServiceConstants.ACTIVE_SHELL, shell);
		child.set(Shell.class, shell);
		child.set(Composite.class, shell);
		return child;
	}

	/** Answers the dialogs that open: message boxes with Yes or their first button (the text is kept), others with the next action. */
	static void answerDialogs() {
		// Keeps a single timer chain, however often this is called.
		if (answering) {
			return;
		}
		answering = true;
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				// Re-armed before the work, so the chain keeps running even if an answer throws.
				display.timerExec(100, this);
				for (Shell shell : display.getShells()) {
					// JFace windows keep themselves as their shell's data. The test's own shells
					// have none and are passed over.
					if (!shell.isVisible() || !(shell.getData() instanceof Window) || !handled.add(shell)) {
						continue;
					}
					if (shell.getData() instanceof MessageDialog) {
						messages.add(labels(shell));
						// Without a Yes button, the first button in widget order is clicked.
						Button yes = button(shell, IDialogConstants.YES_LABEL);
						click(yes != null ? yes : find(shell, Button.class, 0));
					} else if (!dialogActions.isEmpty()) {
						// With no action queued the dialog stays open, and being in handled it is
						// not looked at again.
						dialogActions.poll().accept(shell);
					}
				}
			}
		});
	}

	/**
	 * Types the path into the next native file dialog once it is on the screen, from a process of its own
	 * (java.awt.Robot in this process would share the X display with SWT).
	 */
	static void answerFileDialog(File file) {
		// Lets pending drawing finish, so the typer's first picture is of the settled screen.
		spinIdle();
		try {
			Process typer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					System.getProperty("java.class.path"), FileDialogTyper.class.getName(), file.getAbsolutePath())
					.redirectErrorStream(true).start();
			// the typer has taken the picture of the screen before the dialog
			BufferedReader out = new BufferedReader(new InputStreamReader(typer.getInputStream()));
			// Blocks until the typer has its picture; the caller opens the dialog only after this
			// returns. A null line means the typer ended first.
			for (String line = out.readLine(); !"ready".equals(line); line = out.readLine()) {
				assertNotNull("the file dialog typer stopped", line);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits until the screen changes (the file dialog is drawn), then types the path into its location field and Enter. */
	public static class FileDialogTyper {
		public static void main(String[] args) throws Exception {
			Robot robot = new Robot();
			robot.setAutoDelay(20);
			java.awt.Rectangle screen = new java.awt.Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
			BufferedImage before = robot.createScreenCapture(screen);
			System.out.println("ready");
			System.out.flush();
			// Every second pixel in each direction is compared. On a 1920×1080 screen that is
			// 960×540 = 518,400 samples, of which 2000 must differ. After 30 s it types anyway.
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end && changedPixels(before, robot.createScreenCapture(screen)) < 2000) {
				Thread.sleep(200);
			}
			// Gives the dialog time to finish drawing and take the focus.
			Thread.sleep(1000);
			// pasted whole: typed letters would meet the location field's completion
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(args[0]), null);
			// Ctrl+L opens the location field, Ctrl+A selects what it holds, Ctrl+V replaces it.
			for (int key : new int[] { KeyEvent.VK_L, KeyEvent.VK_A, KeyEvent.VK_V }) {
				robot.keyPress(KeyEvent.VK_CONTROL);
				robot.keyPress(key);
				robot.keyRelease(key);
				robot.keyRelease(KeyEvent.VK_CONTROL);
				Thread.sleep(500);
			}
			robot.keyPress(KeyEvent.VK_ENTER);
			robot.keyRelease(KeyEvent.VK_ENTER);
			// On X the clipboard is served by its owner, so this process stays until the paste and
			// Enter have been taken.
			Thread.sleep(2000);
			System.exit(0);
		}

		private static int changedPixels(BufferedImage a, BufferedImage b) {
			int changed = 0;
			// Both captures are of the same rectangle, so their sizes match.
			for (int x = 0; x < a.getWidth(); x += 2) {
				for (int y = 0; y < a.getHeight(); y += 2) {
					if (a.getRGB(x, y) != b.getRGB(x, y)) {
						changed++;
					}
				}
			}
			return changed;
		}
	}

	static void spinIdle() {
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end) {
			// The deadline is checked only between events; sleep returns on the next event, such
			// as the answering timer.
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/** runs the event loop until the condition holds (the parts load their tables in the background) */
	static void waitFor(BooleanSupplier condition) {
		// 20 s in all; the condition is checked before each dispatched event.
		spinIdle();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out, messages: " + messages, System.currentTimeMillis() < end);
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	static void click(Widget widget) {
		assertNotNull(widget);
		// Listeners run directly. No mouse is involved, and the widget's own state, such as a
		// check box's selection, is not changed.
		widget.notifyListeners(SWT.Selection, new Event());
		spinIdle();
	}

	static void select(Table table, int index) {
		// setSelection fires nothing, so the event is sent by hand with item set, since table
		// listeners read it.
		table.setSelection(index);
		Event event = new Event();
		event.item = table.getItem(index);
		table.notifyListeners(SWT.Selection, event);
		spinIdle();
	}

	static <T extends Control> T find(Composite parent, Class<T> type, int index) {
		List<T> found = new ArrayList<>();
		collect(parent, type, found);
		// Depth-first, parent before children. Throws IndexOutOfBoundsException when there are
		// fewer than index + 1 matches.
		return found.get(index);
	}

	static List<Text> texts(Composite parent) {
		List<Text> found = new ArrayList<>();
		collect(parent, Text.class, found);
		return found;
	}

	static <T extends Control> void collect(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, type, found);
			}
		}
	}

	static Button button(Composite parent, String text) {
		List<Button> buttons = new ArrayList<>();
		collect(parent, Button.class, buttons);
		// Exact text, including any & mnemonic; null when no button matches.
		return buttons.stream().filter(b -> b.getText().equals(text)).findFirst().orElse(null);
	}

	static ToolItem toolItem(Composite parent, String text) {
		List<ToolBar> toolBars = new ArrayList<>();
		collect(parent, ToolBar.class, toolBars);
		return toolBars.stream().flatMap(t -> Arrays.stream(t.getItems())).filter(i -> i.getText().equals(text))
				.findFirst().orElse(null);
	}

	static String labels(Shell shell) {
		List<Label> labels = new ArrayList<>();
		collect(shell, Label.class, labels);
		// Drops empty labels and joins the rest without a separator.
		return labels.stream().map(Label::getText).filter(t -> !t.isEmpty()).collect(Collectors.joining());
	}

	/** the event broker and the workbench services the parts are given: what is sent or posted goes to sent (topic, data) */
	static void workbench(IEclipseContext context, BiConsumer<String, Object> sent) {
		context.set(IEventBroker.class, (IEventBroker) Proxy.newProxyInstance(Screens.class.getClassLoader(),
				new Class<?>[] { IEventBroker.class }, (proxy, method, args) -> {
					if (method.getName().equals("send") || method.getName().equals("post")) {
						// args[0] is the topic and args[1] the data; true is what send and post
						// report.
						sent.accept((String) args[0], args[1]);
						return true;
					}
					// Every other broker call does nothing and returns a zero value or null.
					return nothing(method.getReturnType());
				}));
		for (Class<?> workbenchService : new Class<?>[] { EPartService.class, EModelService.class, MWindow.class }) {
			context.set(workbenchService.getName(), nothingProxy(workbenchService));
		}
	}

	/** a stand-in for a workbench service the screens are given but these jobs do not use */
	static Object nothingProxy(Class<?> type) {
		return Proxy.newProxyInstance(Screens.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getReturnType().getName().startsWith("org.eclipse.e4")
						? nothingProxy(method.getReturnType())
						: nothing(method.getReturnType()));
	}

	static Object nothing(Class<?> type) {
		// A one-element array of a primitive type holds its zero value (0, false, '\0'). Objects
		// and void get null.
		return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
	}
}
