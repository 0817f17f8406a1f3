/*
 * Stores and restores one memory configuration per project and build id as a single string in the
 * plug-in's project-scoped preferences node. Saving joins the complete regions into that string
 * and flushes the node at once. Loading splits the string back into regions, or returns null when
 * nothing was ever stored for the build id.
 */
package zendelio;

import zendelio.memsetup.MemoryConfiguration;
import zendelio.memsetup.MemoryRegion;

import org.eclipse.cdt.utils.Addr32;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Keeps a {@link MemoryConfiguration} per project and build id in the project's preferences of the
 * plug-in, as "NAME:0xADDRESS:SIZE;..." (size in bytes).
 */
public class PrefsHelper {

	private static final String REGION_SEPARATOR = ";"; //$NON-NLS-1$
	private static final String FIELD_SEPARATOR = ":"; //$NON-NLS-1$

	private static IEclipsePreferences getNode(final IProject project) {
		return new ProjectScope(project).getNode(Activator.PLUGIN_ID);
	}

	public static MemoryConfiguration loadMemoryConfiguration(final IProject project, final String buildId) {
		// The null default tells a build id that was never saved apart from a saved empty value;
		// an empty value loads as a configuration with no regions.
		final String value = getNode(project).get(buildId, null);
		if (value == null) {
			return null;
		}
		final MemoryConfiguration memCfg = new MemoryConfiguration();
		for (String region : value.split(REGION_SEPARATOR)) {
			final String[] fields = region.split(FIELD_SEPARATOR);
			// Segments that do not split into exactly three fields are skipped instead of failing
			// the load. For example "RAM:0x20000000:131072" gives name RAM, address 0x20000000 and
			// size 131072.
			if (fields.length == 3) {
				memCfg.addRegion(new MemoryRegion(fields[0], new Addr32(fields[1]), Long.parseLong(fields[2])));
			}
		}
		return memCfg;
	}

	/**
	 * Saves the regions that have a name, an address and a size.
	 */
	public static void saveMemoryConfiguration(final IProject project, final String buildId,
			final MemoryConfiguration memCfg) {
		final StringBuilder value = new StringBuilder();
		for (MemoryRegion region : memCfg.getRegions()) {
			// A size of -1 marks a size that is not set; such regions are not written.
			if (!region.getName().isEmpty() && region.getAddress() != null && region.getSize() != -1) {
				// The separator goes before every segment except the first, so two regions give
				// "A:addr:n;B:addr:m" with no trailing ';'.
				value.append(value.length() > 0 ? REGION_SEPARATOR : "") //$NON-NLS-1$
						.append(region.getName()).append(FIELD_SEPARATOR)
						.append(region.getAddress().toHexAddressString()).append(FIELD_SEPARATOR)
						.append(region.getSize());
			}
		}
		final IEclipsePreferences node = getNode(project);
		node.put(buildId, value.toString());
		try {
			// Flushing writes the node to the project's settings store at once. A failure is only
			// logged, and the method still returns normally.
			node.flush();
		} catch (BackingStoreException e) {
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Failed to save the memory configuration", e)); //$NON-NLS-1$
		}
	}
}
