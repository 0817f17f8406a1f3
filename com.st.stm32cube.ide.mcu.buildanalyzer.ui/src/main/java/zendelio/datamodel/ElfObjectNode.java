package zendelio.datamodel;

import org.eclipse.cdt.core.IAddress;

/**
 * Generic data item for holding Elf data of the {@link TreeNode} kind.
 * This item can be extended to describe functions, data structures, sections...
 */

public abstract class ElfObjectNode extends TreeNode {

	private final IAddress fLma;
	private final String fMangledName;
	
	/**
	 * The mangled name is the same as the display name.
	 */
	public ElfObjectNode(final String name, final IAddress vma, final IAddress lma, long size) {
		this(name, name, vma, lma, size);
	}
	
	public ElfObjectNode(final String mangledName, final String name, final IAddress vma, final IAddress lma, long size) {
		super(name, vma, size);
		fLma = lma;
		fMangledName = mangledName;
	}
    
    public IAddress getLMA() {
        return fLma;
    }
    
    /**
     * True only when an LMA exists and differs from the VMA, e.g. VMA 0x20000000 loaded from
     * 0x08004000.
     */
    public boolean showPhys() {
        return fLma != null && !getAddress().equals(fLma);
    }

    public String getMangledName() {
        return fMangledName;
    }

}
