/*
 * An ElfObjectNode subtype that adds nothing; its constructor forwards every argument unchanged.
 */
package zendelio.datamodel;

import org.eclipse.cdt.core.IAddress;

public class ElfFunctionNode extends ElfObjectNode {

	public ElfFunctionNode(String mangledName, final String name,
	        final IAddress origin, final IAddress originPhys, long size) {
		super(mangledName, name, origin, originPhys, size);
	}

}
