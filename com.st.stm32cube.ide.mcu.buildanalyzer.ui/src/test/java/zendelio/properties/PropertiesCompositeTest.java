/*
 * Checks that the build properties table lists the ARM attributes of the .elf beside the build's
 * .map, and that it empties for a build with no .elf. One table widget is found once and reused
 * for both inputs, so the second input must replace the first one's rows.
 */
package zendelio.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

import zendelio.Fixture;
import zendelio.datamodel.BuildData;

/** The build properties table: the ARM attributes of the build's .elf. */
public class PropertiesCompositeTest {

	@Test
	public void showsTheArmAttributesOfTheElf() throws Exception {
		// props holds both the .elf and the .map; propsmap holds only the .map.
		IProject project = Fixture.project("props", "blink.elf", "blink.map"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IProject mapOnly = Fixture.project("propsmap", "blink.map"); //$NON-NLS-1$ //$NON-NLS-2$
		Shell shell = new Shell(Fixture.DISPLAY);
		shell.setLayout(new FillLayout());
		PropertiesComposite properties = new PropertiesComposite(shell, SWT.NONE);
		Table table = Fixture.find(properties, Table.class).get(0);
		// The BuildData is given the .map and is not computed here; the attributes come from
		// props.elf.
		properties.setInput(new BuildData(project.getFile("props.map"))); //$NON-NLS-1$
		// Each row reads "name|value" and rows are comma-joined; contains is used because other
		// rows may be present too.
		String rows = Fixture.rows(table, 2);
		assertTrue(rows.contains("CPU name|7E-M"), rows); //$NON-NLS-1$
		assertTrue(rows.contains("CPU architecture|ARM V7E_M"), rows); //$NON-NLS-1$
		assertTrue(rows.contains("FP architecture|VFPv4-D16"), rows); //$NON-NLS-1$
		properties.setInput(new BuildData(mapOnly.getFile("propsmap.map"))); //$NON-NLS-1$
		// The rows from the first input are gone, so setInput clears the table before filling it.
		assertEquals(0, table.getItemCount());
		shell.dispose();
	}
}
