/*
 * Tests the device database, the device selection dialog and the device field by driving their
 * widgets through Fixture helpers. The first dialog run adds a device through the trailing
 * placeholder row, fills in and removes memory regions, filters with the search text and saves
 * with OK. The database is then checked for the new device. A second run removes a device while
 * the list is filtered. The field test checks that its button is enabled only once a build is set,
 * and that OK in the dialog copies the chosen device into the field.
 */
package landavio.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import zendelio.Fixture;
import zendelio.datamodel.BuildData;

/** The device database, its dialog and the device field. */
public class DeviceSelectionTest {

	/**
	 * Serialises a device as "vendor:name" followed by ";name:address:size" for each memory,
	 * writing null for a missing address, so a whole device can be compared as one string.
	 */
	private static String device(DeviceData device) {
		return device.getVendor() + ":" + device.getName() + device.getMemories().stream() //$NON-NLS-1$
				.map(r -> ";" + r.getName() + ":" + (r.getAddress() == null ? null : r.getAddress().toHexAddressString()) //$NON-NLS-1$ //$NON-NLS-2$
						+ ":" + r.getSize()) //$NON-NLS-1$
				.collect(Collectors.joining());
	}

	@Test
	public void dialogAddsSearchesAndSavesDevices() {
		// The expected first shipped device ends with ";:null:-1", an entry with an empty name, no
		// address and size -1 that follows the real regions.
		assertEquals("STMicroelectronics:STM32F407VG;FLASH:0x08000000:1048576;RAM:0x20000000:131072" //$NON-NLS-1$
				+ ";CCMRAM:0x10000000:65536;:null:-1", device(DeviceDB.getDevices().get(0))); //$NON-NLS-1$ the shipped database
		Shell parent = new Shell(Fixture.DISPLAY);
		Fixture.dialog(() -> new DeviceSelectionDialog(parent).open(null), shell -> {
			Table devices = Fixture.find(shell, Table.class).get(0);
			Table regions = Fixture.find(shell, Table.class).get(1);
			// The last device row is the placeholder; editing its cells creates the new device.
			int added = devices.getItemCount() - 1;
			Fixture.editCell(devices, added, 0, "ACME"); //$NON-NLS-1$
			Fixture.editCell(devices, added, 1, "Chip1"); //$NON-NLS-1$
			// After the edits a new placeholder row appears last. The regex keeps only the text
			// after the final comma, which is that last row.
			assertEquals("<new vendor>|<new device>", Fixture.rows(devices, 2).replaceAll(".*,", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			Fixture.selectRow(devices, added);
			Fixture.editCell(regions, 0, 0, "ROM"); //$NON-NLS-1$
			Fixture.editCell(regions, 0, 1, "0x0010000G"); //$NON-NLS-1$ not hexadecimal: ignored
			Fixture.editCell(regions, 0, 1, "0x00100000"); //$NON-NLS-1$
			Fixture.editCell(regions, 0, 2, "4096"); //$NON-NLS-1$
			Fixture.editCell(regions, 1, 0, "TEMP"); //$NON-NLS-1$
			Fixture.editCell(regions, 1, 1, "0x00200000"); //$NON-NLS-1$
			Fixture.editCell(regions, 1, 2, "16"); //$NON-NLS-1$
			// Removing the selected second region leaves ROM and the placeholder row, as the
			// assertion below shows.
			regions.setSelection(1);
			Fixture.contextMenu(regions, "Remove memory region"); //$NON-NLS-1$
			assertEquals("ROM|0x00100000|4096,<new region>|0x...|bytes...", Fixture.rows(regions, 3)); //$NON-NLS-1$

			Text search = Fixture.find(shell, Text.class).get(0);
			search.setText("f103"); //$NON-NLS-1$
			// The search reacts to KeyUp, which setText does not send, so the test sends that
			// event itself.
			search.notifyListeners(SWT.KeyUp, new Event());
			assertEquals("STMicroelectronics|STM32F103C8", Fixture.rows(devices, 2)); //$NON-NLS-1$
			// As a regular expression '(' would open an unbalanced group; here it only yields an
			// empty table and raises no exception.
			search.setText("f103("); //$NON-NLS-1$ searched as typed
			search.notifyListeners(SWT.KeyUp, new Event());
			assertEquals("", Fixture.rows(devices, 2)); //$NON-NLS-1$
			Fixture.press(shell, "OK"); //$NON-NLS-1$
		});
		// OK must persist the new device with its remaining ROM region, followed by the same unset
		// trailing entry that the shipped devices carry.
		assertTrue(DeviceDB.getDevices().stream().map(DeviceSelectionTest::device)
				.anyMatch("ACME:Chip1;ROM:0x00100000:4096;:null:-1"::equals)); //$NON-NLS-1$

		// removing a device while the search hides the first one: the regions are the shown device's
		Fixture.dialog(() -> new DeviceSelectionDialog(parent).open(null), shell -> {
			Table devices = Fixture.find(shell, Table.class).get(0);
			Text search = Fixture.find(shell, Text.class).get(0);
			// With the first device filtered out, row 0 of the table is not the first device of
			// the database. After the removal, the next shown device must be selected and the
			// region table must show that device's regions.
			search.setText("1"); //$NON-NLS-1$
			search.notifyListeners(SWT.KeyUp, new Event());
			Fixture.selectRow(devices, 0);
			Fixture.contextMenu(devices, "Remove device"); //$NON-NLS-1$
			assertEquals("STM32G071RB", devices.getSelection()[0].getText(1)); //$NON-NLS-1$
			assertEquals("FLASH|0x08000000|131072,RAM|0x20000000|36864,<new region>|0x...|bytes...", //$NON-NLS-1$
					Fixture.rows(Fixture.find(shell, Table.class).get(1), 3));
			shell.close();
		});
		parent.dispose();
	}

	@Test
	public void fieldShowsTheDeviceChosenInTheDialog() throws Exception {
		IProject project = Fixture.project("device", "blink.elf"); //$NON-NLS-1$ //$NON-NLS-2$
		Shell shell = new Shell(Fixture.DISPLAY);
		shell.setLayout(new FillLayout());
		DeviceSelectionComposite field = new DeviceSelectionComposite(shell, SWT.NONE);
		shell.open();
		Button button = Fixture.find(field, Button.class).get(0);
		// The button stays disabled until setInput gives the field a build.
		assertFalse(button.isEnabled());
		field.setInput(new BuildData(project.getFile("device.elf"))); //$NON-NLS-1$
		assertTrue(button.isEnabled());
		Fixture.dialog(() -> button.notifyListeners(SWT.Selection, new Event()), dialog -> {
			// Picks row 1 of the dialog's device table; the expected text below shows which device
			// that row holds.
			Fixture.selectRow(Fixture.find(dialog, Table.class).get(0), 1);
			Fixture.press(dialog, "OK"); //$NON-NLS-1$
		});
		// The field shows the choice as vendor:name.
		assertEquals("STMicroelectronics:STM32F103C8", Fixture.find(field, Text.class).get(0).getText()); //$NON-NLS-1$
		shell.dispose();
	}
}
