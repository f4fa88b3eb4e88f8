package ex;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JTextField;

import static org.junit.Assert.fail;

/**
 * Finds and drives the program's Swing components the way a user would.
 */
public class GuiTestSupport {

	public static <T> T waitFor(String what, Supplier<T> probe) {
		// The default wait is 15 seconds, polled every 50 ms.
		return waitFor(what, 15000, probe);
	}

	public static <T> T waitFor(String what, long millis, Supplier<T> probe) {
		long deadline = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < deadline) {
			// Each probe runs on the event thread, where Swing state is read.
			T value = onEdt(() -> probe.get());
			// A probe is done when it yields neither null nor false, so both Boolean checks and
			// component lookups can be waited on.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			// An interrupt does not end the wait; only the deadline does.
			try { Thread.sleep(50); } catch (InterruptedException e) { }
		}
		fail("timed out waiting for " + what);
		// Not reached, since fail throws.
		return null;
	}

	public static <T> T onEdt(Callable<T> call) {
		FutureTask<T> task = new FutureTask<T>(call);
		try {
			EventQueue.invokeAndWait(task);
			return task.get();
		} catch (Exception e) {
			// Any failure of the call, including an assertion failing inside it, reaches the test
			// as an AssertionError.
			throw new AssertionError(e);
		}
	}

	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component child : root.getComponents()) {
			// A match must also be showing. A hidden match is passed over, but its children are
			// still searched.
			if (type.isInstance(child) && test.test(type.cast(child)) && child.isShowing()) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A showing component of that type anywhere in the program's windows. */
	public static <T extends Component> T findAnywhere(Class<T> type, Predicate<T> test) {
		for (Window window : Window.getWindows()) {
			T found = window.isShowing() ? find(window, type, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Whether a thread other than the event thread, with that frame on its stack, waits in a modal
	 * dialog's loop. A dialog shown off the event thread is showing a moment before its thread waits
	 * there; a click in that moment is lost and the thread never returns.
	 */
	public static boolean waitsInDialog(String frame) {
		// Each thread's stack is one string. The event thread is told apart by its run frame.
		return Thread.getAllStackTraces().values().stream().map(Arrays::toString)
				.anyMatch(s -> s.contains(frame) && s.contains("WaitDispatchSupport.enter") && !s.contains("EventDispatchThread.run"));
	}

	/** The text of the status bar of the panel. */
	public static String status(Container root) {
		JTextField field = find(root, JTextField.class, f -> "Status".equals(f.getName()));
		return field != null ? field.getText() : null;
	}
}
