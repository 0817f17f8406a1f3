/*
 * Builds the properties table rows for a BuildData input. It opens the .elf beside the build's
 * file and maps each ARM attribute tag to a display name. Any other input, a missing .elf or an
 * unreadable one yields no rows.
 */
package zendelio.properties;

import landavio.parser.ArmElf;
import zendelio.datamodel.BuildData;
import zendelio.datamodel.ElfProperty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * One {@link ElfProperty} row per ARM attribute read from the build's .elf file.
 */
public class PropertiesTableContentProvider implements IStructuredContentProvider {

	/**
	 * Ordered by tag number: entry i names tag Tag_CPU_raw_name + i, so the order must follow the
	 * tag numbers.
	 */
	private static final String[] ATTRIBUTE_NAMES = { "CPU raw name", "CPU name", "CPU architecture", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"CPU architecture profile", "ARM ISA use", "Thumb ISA use", "FP architecture" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	@Override
	public Object[] getElements(Object inputElement) {
		List<ElfProperty> properties = new ArrayList<ElfProperty>();
		// Files without a local location are skipped, because the .elf path below is built from
		// that location.
		if (inputElement instanceof BuildData && ((BuildData) inputElement).getFile().getLocation() != null) {
			IPath elfPath = ((BuildData) inputElement).getFile().getLocation().removeFileExtension()
					.addFileExtension("elf"); //$NON-NLS-1$
			if (new File(elfPath.toOSString()).exists()) {
				try (ArmElf elf = new ArmElf(elfPath.toOSString())) {
					Map<Integer, String> attributes = elf.getArmAttributes();
					if (attributes != null) {
						for (Map.Entry<Integer, String> attribute : attributes.entrySet()) {
							// Subtracting the first tag turns the attribute key into an index into
							// ATTRIBUTE_NAMES. For example, the key Tag_CPU_raw_name + 2 reads
							// "CPU architecture".
							properties.add(new ElfProperty(ATTRIBUTE_NAMES[attribute.getKey() - ArmElf.Tag_CPU_raw_name],
									attribute.getValue()));
						}
					}
				} catch (IOException e) {
					// not a readable elf file: no properties
				}
			}
		}
		return properties.toArray();
	}
}
