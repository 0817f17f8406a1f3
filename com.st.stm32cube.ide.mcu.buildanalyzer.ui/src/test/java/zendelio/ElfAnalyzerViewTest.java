/*
 * Opens the analyzer view in a Workbench with fixture projects and checks it through its widgets:
 * the region table, the details tree, the path label, the search field, the toolbar and the size
 * format menu. Widgets are found by type and position in the shell, so every index depends on the
 * view's layout. Builds load in background jobs, so checks that follow a selection wait through
 * showing or Fixture.waitFor instead of reading the widgets at once. Each test closes the
 * workbench shell at its end.
 */
package zendelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.internal.core.model.Archive;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import host.Workbench;
import zendelio.datamodel.BuildData;

/** The Build Analyzer view as the stand-in host opens it, driven through its widgets. */
public class ElfAnalyzerViewTest {

	/**
	 * The workbench of the current test, set by open and used by every widget lookup below.
	 */
	private Workbench wb;

	private ElfAnalyzerView open(IProject project) throws Exception {
		wb = new Workbench(Fixture.DISPLAY, project);
		return (ElfAnalyzerView) wb.getView();
	}

	private Table regions() {
		// The first table in the shell is the memory region table.
		return Fixture.find(wb.getShell(), Table.class).get(0);
	}

	private Tree details() {
		return Fixture.find(wb.getShell(), Tree.class).get(0);
	}

	private String path() {
		// The first label holds the shown build's id, its workspace path plus the build time, and
		// is empty when no build is shown.
		return Fixture.find(wb.getShell(), Label.class).get(0).getText();
	}

	/**
	 * Joins columns 0 to 5 of a region row: name, start, end, size, free and used, for example
	 * CCMRAM|0x10000000|0x1000ffff|64 KB|63.88 KB|128 B.
	 */
	private static String row(TableItem item) {
		return String.join("|", item.getText(0), item.getText(1), item.getText(2), item.getText(3), //$NON-NLS-1$
				item.getText(4), item.getText(5));
	}

	private static String row(TreeItem item) {
		return String.join("|", item.getText(0), item.getText(1), item.getText(2), item.getText(3)); //$NON-NLS-1$
	}

	private static TreeItem item(TreeItem[] items, String name) {
		// Throws when no child has that name. setExpanded does not send SWT.Expand, so the event
		// is sent by hand for any listener that fills children on expansion.
		TreeItem found = Arrays.stream(items).filter(i -> i.getText(0).equals(name)).findFirst().orElseThrow();
		found.setExpanded(true);
		found.getParent().notifyListeners(SWT.Expand, event(found));
		return found;
	}

	private static Event event(TreeItem item) {
		Event event = new Event();
		event.item = item;
		return event;
	}

	private void showing(String prefix) {
		// Waits until the path label starts with the build's path and the region table has rows;
		// both are filled only after the background load.
		Fixture.waitFor(() -> path().startsWith(prefix) && regions().getItemCount() > 0);
	}

	@Test
	public void showsRegionsAndDetailsOfTheSelectedBuild() throws Exception {
		IProject project = Fixture.project("tabs", "blink.elf", "blink.map"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		open(project);
		wb.select(project.getFile("tabs.elf")); //$NON-NLS-1$
		showing("/tabs/tabs.elf - "); //$NON-NLS-1$
		// Free is size minus used: 65536 - 128 = 65408 B, and 65408 / 1024 = 63.875, shown as
		// 63.88 KB.
		assertEquals("CCMRAM|0x10000000|0x1000ffff|64 KB|63.88 KB|128 B", row(regions().getItem(0))); //$NON-NLS-1$
		assertEquals("RAM|0x20000000|0x2001ffff|128 KB|127.74 KB|264 B", row(regions().getItem(1))); //$NON-NLS-1$
		assertEquals("FLASH|0x08000000|0x080fffff|1024 KB|1023.78 KB|230 B", row(regions().getItem(2))); //$NON-NLS-1$

		// the usage bar is its share of the Usage column, whatever the width of the Used column
		regions().getColumn(5).setWidth(20);
		// 264 / 131072 of 5000 px is about 10.07, so the bar must be 10 green pixels; the 20 px
		// Used column must not change that.
		regions().getColumn(6).setWidth(5000); // RAM: 264 B of 128 KB, 10 px
		Fixture.settle();
		Rectangle cell = regions().getItem(1).getBounds(6);
		Image shot = new Image(Fixture.DISPLAY, 40, cell.height);
		GC gc = new GC(regions());
		gc.copyArea(shot, cell.x - 6, cell.y); // the bar starts left of the cell's text
		gc.dispose();
		ImageData pixels = shot.getImageData();
		// Counts pure green pixels along row y = 1 of the 40 px capture, which covers the start of
		// the bar.
		assertEquals(10, IntStream.range(0, 40)
				.filter(x -> pixels.palette.getRGB(pixels.getPixel(x, 1)).equals(new RGB(0, 255, 0))).count());
		shot.dispose();

		TreeItem flash = item(details().getItems(), "FLASH"); //$NON-NLS-1$
		TreeItem data = item(flash.getItems(), ".data"); //$NON-NLS-1$
		// .data is listed under FLASH although it runs in RAM. The details columns are name, run
		// address, load address and size.
		assertEquals(".data|0x20000000|0x0800005e|8 B", row(data)); //$NON-NLS-1$
		TreeItem text = item(flash.getItems(), ".text"); //$NON-NLS-1$
		// Reset_Handler at 0x08000008 comes before add(int, int) at 0x08000054, and the second
		// name is shown demangled.
		assertEquals("Reset_Handler,add(int, int)", Arrays.stream(text.getItems()).map(i -> i.getText(0)) //$NON-NLS-1$
				.collect(Collectors.joining(","))); //$NON-NLS-1$ sorted by run address
		assertEquals("Reset_Handler|0x08000008|0x08000008|76 B", row(text.getItem(0))); //$NON-NLS-1$

		// the selection's size, and Edit > Copy of the selected rows
		details().setSelection(new TreeItem[] { text.getItem(0), text.getItem(1) });
		// Setting the selection in code sends no event, so SWT.Selection is sent to make the view
		// update its size label.
		details().notifyListeners(SWT.Selection, event(text.getItem(0)));
		Label size = Fixture.find(wb.getShell(), Label.class).get(1);
		// 76 B + 4 B for the two selected functions.
		assertEquals("Size of selection: 80 B", size.getText()); //$NON-NLS-1$
		// The copy holds one line per selected row, with tab-separated columns and the platform
		// line separator after each line.
		wb.copy();
		String copied = (String) new Clipboard(Fixture.DISPLAY).getContents(TextTransfer.getInstance());
		assertEquals("Reset_Handler\t0x08000008\t0x08000008\t76 B" + System.lineSeparator() //$NON-NLS-1$
				+ "add(int, int)\t0x08000054\t0x08000054\t4 B" + System.lineSeparator(), copied); //$NON-NLS-1$

		// sort by size: the largest first
		details().getColumn(3).notifyListeners(SWT.Selection, new Event());
		assertEquals(".ccmram", item(details().getItems(), "FLASH").getItem(0).getText(0)); //$NON-NLS-1$ //$NON-NLS-2$

		// search by name, then by address
		Text search = Fixture.find(wb.getShell(), Text.class).get(0);
		search.setText("count"); //$NON-NLS-1$
		search.notifyListeners(SWT.KeyUp, new Event());
		// Only regions holding a match stay: "count" finds the counter variable, which shows under
		// both FLASH and RAM.
		assertEquals("FLASH,RAM", Arrays.stream(details().getItems()).map(i -> i.getText(0)).collect(Collectors.joining(","))); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("counter", item(item(details().getItems(), "RAM").getItems(), ".data").getItem(0).getText(0)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		search.setText("0x10000000"); //$NON-NLS-1$
		search.notifyListeners(SWT.KeyUp, new Event());
		// Searching the CCMRAM start address keeps FLASH and CCMRAM, the two regions that hold a
		// match.
		assertEquals("FLASH,CCMRAM", Arrays.stream(details().getItems()).map(i -> i.getText(0)).collect(Collectors.joining(","))); //$NON-NLS-1$ //$NON-NLS-2$

		// double-click on a symbol: no C/C++ index here, so the symbol is not found
		TreeItem ccm = item(item(details().getItems(), "CCMRAM").getItems(), ".ccmram").getItem(0); //$NON-NLS-1$ //$NON-NLS-2$
		String[] message = new String[1];
		// Queued before the double-click because the message box it opens blocks until closed. The
		// runnable runs inside that box's event loop, records its title and closes it so the test
		// can go on.
		Fixture.DISPLAY.asyncExec(() -> {
			message[0] = Fixture.lastShell().getText();
			Fixture.lastShell().close();
		});
		details().setSelection(ccm);
		// DefaultSelection is the event SWT sends for a double-click or Enter.
		details().notifyListeners(SWT.DefaultSelection, event(ccm));
		assertEquals("Unable to find symbol", message[0]); //$NON-NLS-1$
		wb.getShell().close();
	}

	@Test
	public void followsProjectExplorerSelections() throws Exception {
		IProject project = Fixture.project("first", "blink.elf", "blink.map"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IProject other = Fixture.project("second", "blink.map"); //$NON-NLS-1$ //$NON-NLS-2$
		IProject none = Fixture.project("nobuild", "blink.c"); //$NON-NLS-1$ //$NON-NLS-2$
		ElfAnalyzerView view = open(project);
		// Suspending the job manager holds back the background load, so the test can see that the
		// selection alone does not fill the view.
		Job.getJobManager().suspend();
		wb.select(project);
		Fixture.settle();
		assertNull(view.getBuildData()); // read in a background job, not in the UI thread
		Job.getJobManager().resume();
		showing("/first/first.elf - "); //$NON-NLS-1$ the project's artifact
		Job.getJobManager().suspend();
		wb.select(project.getFile("first.map")); //$NON-NLS-1$
		Fixture.settle();
		// While jobs are suspended the previous build stays shown; the .map appears only after
		// resume.
		assertTrue(path().startsWith("/first/first.elf - ")); //$NON-NLS-1$
		Job.getJobManager().resume();
		showing("/first/first.map - "); //$NON-NLS-1$
		// an (empty) archive of the project's C model: the view reads that file
		IFile archive = project.getFile("first.a"); //$NON-NLS-1$
		// "!<arch>\n" is the ar archive header with no members, which gives an empty archive.
		archive.create(new ByteArrayInputStream("!<arch>\n".getBytes()), true, null); //$NON-NLS-1$
		ICProject cProject = CoreModel.getDefault().getCModel().getCProject("first"); //$NON-NLS-1$
		// Calls selectionChanged directly with a C model archive element, to check that the view
		// resolves such an element to its file.
		view.selectionChanged(null, new TreeSelection(new TreePath(new Object[] { new Archive(cProject, archive, null) })));
		showing("/first/first.a - "); //$NON-NLS-1$
		// A project that holds only a .map shows that .map.
		wb.select(other.getFile("second.map")); //$NON-NLS-1$
		showing("/second/second.map - "); //$NON-NLS-1$
		wb.select(none);
		// A project with no build file clears the path, the region table and the build data.
		Fixture.waitFor(() -> path().isEmpty() && regions().getItemCount() == 0 && view.getBuildData() == null);

		// pinned: selections no longer change the view
		wb.select(project.getFile("first.elf")); //$NON-NLS-1$
		showing("/first/first.elf - "); //$NON-NLS-1$
		// Toolbar item 0 is the pin check box; item 1 is the refresh button.
		ToolItem pin = wb.getToolBar().getControl().getItem(0);
		pin.setSelection(true);
		// ToolItem.setSelection alone does not run the action, so the Selection event is sent to
		// toggle its checked state.
		pin.notifyListeners(SWT.Selection, new Event());
		assertTrue(((ActionContributionItem) pin.getData()).getAction().isChecked());
		wb.select(other.getFile("second.map")); //$NON-NLS-1$
		Fixture.settle();
		// While pinned, the view keeps the first build despite the new selection.
		assertTrue(path().startsWith("/first/first.elf - ")); //$NON-NLS-1$
		pin.setSelection(false);
		pin.notifyListeners(SWT.Selection, new Event());
		// After unpinning, the next selection is followed again.
		wb.select(other.getFile("second.map")); //$NON-NLS-1$
		showing("/second/second.map - "); //$NON-NLS-1$
		wb.getShell().close();
	}

	@Test
	public void manualRefreshWaitsForTheRefreshButton() throws Exception {
		IProject project = Fixture.project("manual", "blink.elf"); //$NON-NLS-1$ //$NON-NLS-2$
		// Set before open, because the refresh button's enabled state checked below depends on the
		// value when the view opens.
		InstanceScope.INSTANCE.getNode("com.st.stm32cube.common.preferences") //$NON-NLS-1$
				.put("com.st.stm32cube.common.preferences.refresh_manual", "1"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			open(project);
			ToolItem refresh = wb.getToolBar().getControl().getItem(1);
			assertTrue(refresh.isEnabled());
			wb.select(project.getFile("manual.elf")); //$NON-NLS-1$
			Fixture.settle();
			// In manual mode a selection alone shows nothing; only the refresh button loads the
			// build.
			assertEquals("", path()); //$NON-NLS-1$
			refresh.notifyListeners(SWT.Selection, new Event());
			showing("/manual/manual.elf - "); //$NON-NLS-1$
		} finally {
			// Removed in finally so the preference does not leak into other tests, even when an
			// assertion fails.
			InstanceScope.INSTANCE.getNode("com.st.stm32cube.common.preferences") //$NON-NLS-1$
					.remove("com.st.stm32cube.common.preferences.refresh_manual"); //$NON-NLS-1$
			wb.getShell().close();
		}
		open(project);
		// Without the preference, a newly opened view has its refresh button disabled.
		assertFalse(wb.getToolBar().getControl().getItem(1).isEnabled());
		wb.getShell().close();
	}

	@Test
	public void showsTheNewBuildAfterARebuild() throws Exception {
		IProject project = Fixture.project("rebuilt", "blink.elf", "blink.map"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ElfAnalyzerView view = open(project);
		wb.select(project);
		showing("/rebuilt/rebuilt.elf - "); //$NON-NLS-1$
		BuildData before = view.getBuildData();
		wb.build();
		Fixture.settle();
		// A build that leaves the .elf untouched keeps the very same BuildData object.
		assertSame(before, view.getBuildData());
		File elf = Fixture.file(project, "rebuilt.elf"); //$NON-NLS-1$
		// Gives the file new content and a new timestamp, so the next build must make the view
		// load a new BuildData.
		Fixture.copy("blink.elf", elf.toPath()); //$NON-NLS-1$
		elf.setLastModified(946684800000L); // 2000-01-01
		wb.build();
		// The path label carries the formatted build time from getFullBuildId, so the new
		// timestamp shows there.
		Fixture.waitFor(() -> view.getBuildData() != before && path().contains("2000")); //$NON-NLS-1$
		assertNotSame(before, view.getBuildData());
		wb.getShell().close();
	}

	@Test
	public void sizeFormatMenuChangesEverySize() throws Exception {
		IProject project = Fixture.project("sizes", "blink.elf", "blink.map"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		open(project);
		wb.select(project.getFile("sizes.elf")); //$NON-NLS-1$
		showing("/sizes/sizes.elf - "); //$NON-NLS-1$
		// Items of the first menu in the menu bar: the size formats, in the order the expected
		// array follows.
		MenuItem[] formats = wb.getShell().getMenuBar().getItem(0).getMenu().getItems();
		// Format 0 uses units, 1 uses hexadecimal bytes and 2 uses decimal bytes: 1048576 =
		// 0x100000 = 1024 KB, 230 = 0xe6, and 80 = 0x50.
		String[] expected = { "1024 KB|230 B|80 B", "0x100000|0xe6|0x50", "1048576|230|80" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The order 1, 2, 0 makes every step switch away from a different format and ends on
		// format 0.
		for (int i : new int[] { 1, 2, 0 }) {
			for (MenuItem format : formats) {
				// Clears the other items by hand, as clicking a radio group would, since
				// setSelection sends no event.
				format.setSelection(format == formats[i]);
			}
			formats[i].notifyListeners(SWT.Selection, new Event());
			TreeItem text = item(item(details().getItems(), "FLASH").getItems(), ".text"); //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(expected[i], String.join("|", regions().getItem(2).getText(3), regions().getItem(2).getText(5), //$NON-NLS-1$
					text.getText(3)));
		}
		wb.getShell().close();
	}
}
