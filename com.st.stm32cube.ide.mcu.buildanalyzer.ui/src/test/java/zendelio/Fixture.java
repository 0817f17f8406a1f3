package zendelio;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

import host.Workbench;

/**
 * Test helper: boots the platform once through the stand-in host, and copies the test firmware into
 * a folder of its own, which becomes a workspace project.
 */
public class Fixture {

	/**
	 * Created when the class loads, so the thread that first touches Fixture becomes the SWT
	 * user-interface thread; every widget call below must come from that thread.
	 */
	public static final Display DISPLAY = Display.getDefault();

	static {
		// Runs once per JVM. If it throws, the class fails to initialize, and every later use of
		// Fixture fails in every test of the run.
		try {
			Workbench.boot(Files.createTempDirectory("workspace").toFile()); //$NON-NLS-1$
			Workbench.startup();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A project named after the firmware's base name, holding copies of the given test files. */
	public static IProject project(String name, String... files) throws Exception {
		// Each call gets a fresh folder. Each file is renamed to the given name and keeps its
		// extension from the last dot: ("mapped", "blink.map") gives mapped.map. A file name
		// without a dot throws StringIndexOutOfBoundsException.
		Path folder = Files.createTempDirectory("fw"); //$NON-NLS-1$
		for (String file : files) {
			copy(file, folder.resolve(name + file.substring(file.lastIndexOf('.'))));
		}
		// Opened on name.elf even when no .elf was copied, as with blink.c alone.
		IProject project = Workbench.openProject(folder.resolve(name + ".elf").toFile()); //$NON-NLS-1$
		// the POST_BUILD that the workspace sends after the change, even with autobuild off
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		return project;
	}

	public static void copy(String resource, Path target) throws IOException {
		// A missing resource gives a null stream, which Files.copy rejects with
		// NullPointerException.
		Files.copy(Fixture.class.getResourceAsStream("/firmware/" + resource), target, //$NON-NLS-1$
				StandardCopyOption.REPLACE_EXISTING);
	}

	public static File file(IProject project, String name) {
		// The file handle need not exist; this is where the file is, or would be, on disk.
		return project.getFile(name).getLocation().toFile();
	}

	/** Runs the event loop until the condition holds, failing after 20 s. */
	public static void waitFor(BooleanSupplier condition) {
		// The condition is tested before the deadline, so one that already holds returns without
		// dispatching any event.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time"); //$NON-NLS-1$
			}
			if (!DISPLAY.readAndDispatch()) {
				// The 20 ms timer wakes sleep(), so conditions that no event changes, such as
				// elapsed time, are still polled about every 20 ms.
				DISPLAY.timerExec(20, () -> { });
				DISPLAY.sleep();
			}
		}
	}

	/** Runs pending events for a while. */
	public static void settle() {
		// 400 ms is well under the 20 s limit of waitFor, so this never fails.
		long end = System.currentTimeMillis() + 400;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add((T) child);
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	/**
	 * Opens a modal dialog and acts on its shell from its own event loop; what fails there closes it
	 * and is thrown here.
	 */
	public static void dialog(Runnable open, Consumer<Shell> actions) {
		// Holder the posted runnable can write to. The runnable runs only when an event loop
		// dispatches it, that is inside the dialog's own loop while open.run() blocks, so
		// lastShell() then gives the dialog.
		Throwable[] failure = new Throwable[1];
		DISPLAY.asyncExec(() -> {
			Shell shell = lastShell();
			try {
				actions.accept(shell);
			} catch (Throwable e) {
				failure[0] = e;
				// Closing ends the dialog's loop, so open.run() returns and the failure is
				// rethrown below.
				shell.close();
			}
		});
		open.run();
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	/** Clicks a cell of the selected row, types the value into its cell editor and presses Enter. */
	public static void editCell(Table table, int row, int column, String value) {
		table.setSelection(row);
		Rectangle cell = table.getItem(row).getBounds(column);
		Event click = new Event();
		// Two pixels inside the cell's left edge, at half its height: a cell at y 40, 18 high, is
		// clicked at y 49.
		click.x = cell.x + 2;
		click.y = cell.y + cell.height / 2;
		click.button = 1;
		click.count = 1;
		// notifyListeners reaches only the listeners and changes no native selection, hence
		// setSelection first.
		table.notifyListeners(SWT.MouseDown, click);
		// The cell editor's Text is a child of the table. If the click opened none, this throws
		// NoSuchElementException.
		Text editor = find(table, Text.class).stream().filter(Text::isVisible).findFirst().orElseThrow();
		editor.setText(value);
		// DefaultSelection is what Enter sends to a Text; it applies the typed value.
		editor.notifyListeners(SWT.DefaultSelection, new Event());
	}

	/** Selects a table row as a click does. */
	public static void selectRow(Table table, int row) {
		table.setSelection(row);
		Event event = new Event();
		// notifyListeners sends no item of its own, so the row is set as a real click would set
		// it.
		event.item = table.getItem(row);
		table.notifyListeners(SWT.Selection, event);
	}

	/** Runs the context menu item of the table's selection. */
	public static void contextMenu(Table table, String text) {
		// Show first, so menu listeners can build or enable the items for the current selection
		// before the lookup.
		table.getMenu().notifyListeners(SWT.Show, new Event());
		// The text must match exactly; no match throws NoSuchElementException.
		Arrays.stream(table.getMenu().getItems()).filter(i -> i.getText().equals(text)).findFirst().orElseThrow()
				.notifyListeners(SWT.Selection, new Event());
	}

	public static void press(Shell shell, String button) {
		find(shell, Button.class).stream().filter(b -> b.getText().equals(button)).findFirst().orElseThrow()
				.notifyListeners(SWT.Selection, new Event());
	}

	public static String rows(Table table, int columns) {
		// Cells joined by "|", rows by ",": "RAM|0x20000000|128,CCMRAM|0x10000000|64". An empty
		// table gives "".
		return Arrays.stream(table.getItems()).map(item -> IntStream.range(0, columns).mapToObj(item::getText)
				.collect(Collectors.joining("|"))).collect(Collectors.joining(",")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The newest open shell: a dialog just opened. */
	public static Shell lastShell() {
		Shell[] shells = DISPLAY.getShells();
		// With no shell open, this throws ArrayIndexOutOfBoundsException.
		return shells[shells.length - 1];
	}
}
