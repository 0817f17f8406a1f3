package zendelio;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import host.Workbench;

/**
 * Test helper: boots the platform once through the stand-in host, and copies the test firmware into
 * a folder of its own, which becomes a workspace project.
 */
public class Fixture {

	public static final Display DISPLAY = Display.getDefault();

	static {
		try {
			Workbench.boot(Files.createTempDirectory("workspace").toFile()); //$NON-NLS-1$
			Workbench.startup();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A project named after the firmware's base name, holding copies of the given test files. */
	public static IProject project(String name, String... files) throws Exception {
		Path folder = Files.createTempDirectory("fw"); //$NON-NLS-1$
		for (String file : files) {
			copy(file, folder.resolve(name + file.substring(file.lastIndexOf('.'))));
		}
		IProject project = Workbench.openProject(folder.resolve(name + ".elf").toFile()); //$NON-NLS-1$
		// the POST_BUILD that the workspace sends after the change, even with autobuild off
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		return project;
	}

	public static void copy(String resource, Path target) throws IOException {
		Files.copy(Fixture.class.getResourceAsStream("/firmware/" + resource), target, //$NON-NLS-1$
				StandardCopyOption.REPLACE_EXISTING);
	}

	public static File file(IProject project, String name) {
		return project.getFile(name).getLocation().toFile();
	}

	/** Runs the event loop until the condition holds, failing after 20 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time"); //$NON-NLS-1$
			}
			if (!DISPLAY.readAndDispatch()) {
				DISPLAY.timerExec(20, () -> { });
				DISPLAY.sleep();
			}
		}
	}

	/** Runs pending events for a while. */
	public static void settle() {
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

	/** The newest open shell: a dialog just opened. */
	public static Shell lastShell() {
		Shell[] shells = DISPLAY.getShells();
		return shells[shells.length - 1];
	}
}
