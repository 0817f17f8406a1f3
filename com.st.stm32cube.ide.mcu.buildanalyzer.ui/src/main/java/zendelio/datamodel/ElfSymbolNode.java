/*
 * The node type the map parser uses for symbols; it forwards the mangled name, demangled name,
 * VMA, LMA and size.
 */
package zendelio.datamodel;

import org.eclipse.cdt.core.IAddress;

public class ElfSymbolNode extends ElfObjectNode {

	public ElfSymbolNode(String mangledName, final String name,
	        final IAddress origin, final IAddress originPhys, long size) {
		super(mangledName, name, origin, originPhys, size);
	}

}
