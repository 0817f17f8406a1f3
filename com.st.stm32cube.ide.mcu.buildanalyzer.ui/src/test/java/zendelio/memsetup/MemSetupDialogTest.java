package zendelio.memsetup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

import zendelio.Fixture;
import zendelio.PrefsHelper;

/** The memory setup dialog saves the regions of a build in the project's preferences. */
public class MemSetupDialogTest {

	@Test
	public void savesTheCompleteRegionsOnOk() throws Exception {
		IProject project = Fixture.project("memsetup", "blink.c"); //$NON-NLS-1$ //$NON-NLS-2$
		Shell parent = new Shell(Fixture.DISPLAY);
		Fixture.dialog(() -> new MemSetupDialog(parent).open(project, "Debug"), shell -> { //$NON-NLS-1$
			Table table = Fixture.find(shell, Table.class).get(0);
			// A new configuration shows only the placeholder row.
			assertEquals("<new region>|0x...|KB...", Fixture.rows(table, 3)); //$NON-NLS-1$
			for (String[] region : new String[][] { { "RAM", "0x20000000", "128" }, { "CCMRAM", "0x10000000", "64" } }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				for (int column = 0; column < 3; column++) {
					// Each region is typed into the last row, the placeholder; filling it appends
					// a new placeholder, as the next assertion shows.
					Fixture.editCell(table, table.getItemCount() - 1, column, region[column]);
				}
			}
			assertEquals("RAM|0x20000000|128,CCMRAM|0x10000000|64,<new region>|0x...|KB...", Fixture.rows(table, 3)); //$NON-NLS-1$
			table.setSelection(0);
			// Removes RAM; CCMRAM becomes row 0 and the placeholder row 1.
			Fixture.contextMenu(table, "Remove memory region"); //$NON-NLS-1$
			Fixture.editCell(table, 1, 0, "NOADDR"); //$NON-NLS-1$ no address: not saved
			Fixture.editCell(table, 1, 1, "0x2000000G"); //$NON-NLS-1$ not hexadecimal: ignored
			Fixture.editCell(table, 1, 2, "4"); //$NON-NLS-1$
			// NOADDR keeps no valid address, so only CCMRAM is expected in the preferences.
			Fixture.press(shell, "OK"); //$NON-NLS-1$
		});
		assertEquals(1, PrefsHelper.loadMemoryConfiguration(project, "Debug").getRegions().size()); //$NON-NLS-1$
		Fixture.dialog(() -> new MemSetupDialog(parent).open(project, "Debug"), shell -> { //$NON-NLS-1$
			assertEquals("CCMRAM|0x10000000|64,<new region>|0x...|KB...", //$NON-NLS-1$
					Fixture.rows(Fixture.find(shell, Table.class).get(0), 3));
			// Nothing to edit here; closing the shell lets open() return.
			shell.close();
		});
		parent.dispose();
	}
}
