/*
 * An ElfObjectNode subtype whose constructor uses the section name as both display name and
 * mangled name.
 */
package zendelio.datamodel;

import org.eclipse.cdt.core.IAddress;

public class ElfSectionNode extends ElfObjectNode {

	public ElfSectionNode(final String name, final IAddress origin, final IAddress originPhys, long size) {
		super(name, origin, originPhys, size);
	}
}
