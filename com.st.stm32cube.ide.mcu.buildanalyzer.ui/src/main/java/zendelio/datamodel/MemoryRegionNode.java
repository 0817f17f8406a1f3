package zendelio.datamodel;

import java.math.BigInteger;

import org.eclipse.cdt.core.IAddress;

/**
 * Memory region in the tree, keeping the summed size of the sections added to it.
 */
public class MemoryRegionNode extends TreeNode {

	long sectionsMemReq = 0;		// memory space consumed by sections
	
	public MemoryRegionNode(String name, IAddress origin, long size) {
		super(name, origin, size);
	}


	@Override
	public void addChild(TreeNode child) {
		super.addChild(child);
		// Only section children count. The parent is read now, so its usage grows only if this
		// region is already under a MemoryNode.
		if (child instanceof ElfSectionNode) {
			sectionsMemReq += child.getSize();
			TreeNode parent = getParent();
			if (parent instanceof MemoryNode) {
				((MemoryNode)parent).incMemUsage(child.getSize());
			}
				
		}
		
	}

	/**
	 * Attempt to map the sections to the memory regions depending on whether
	 * memory section addresses are located within the boundaries of memory
	 * regions.
	 * Use the section LMA as a candidate for memory address.
	 * @param memNode A hierarchic node acting as a container of sections
	 * @param secNode A section like e.g. the .text section
	 * @return true if the section fits in the memory passed as an argument, false otherwise
	 */
	public static boolean mapsTo(final MemoryRegionNode memNode, final ElfSectionNode secNode) {
	    if (inMem(memNode, secNode.getAddress())) {
            return true;
        }
	    if (secNode.getLMA() != null && inMem(memNode, secNode.getLMA())) {
	        return true;
	    }
		return false;
	}
	
	/**
	 * Half-open test, start <= address < start + size. With origin 0x20000000 and size 0x20000,
	 * 0x2001FFFF is inside and 0x20020000 is not. BigInteger keeps the end from overflowing.
	 */
	public static boolean inMem(final MemoryRegionNode memNode, final IAddress address) {
	    BigInteger addrVal = address.getValue();
	    BigInteger memStart = memNode.getAddress().getValue();
	    BigInteger memEnd = memNode.getAddress().getValue().add(
	            new BigInteger(memNode.getSize()+""));  //$NON-NLS-1$
        if (addrVal.compareTo(memStart) >= 0 && addrVal.compareTo(memEnd) == -1) {
            return true;
        }
        return false;
	}

	public long getSectionsMemReq() {
		return sectionsMemReq;
	}
	
}
