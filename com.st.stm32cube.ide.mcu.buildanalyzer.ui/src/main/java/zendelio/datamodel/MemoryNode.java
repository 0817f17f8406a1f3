/*
 * A TreeNode that accumulates usage; MemoryRegionNode.addChild adds each child section's size to
 * its MemoryNode parent.
 */
package zendelio.datamodel;

import org.eclipse.cdt.core.IAddress;

public class MemoryNode extends TreeNode {
	
	long memUsage = 0;

	public MemoryNode(String name, IAddress address, long size) {
		super(name, address, size);
	}
	
	public void incMemUsage(long memUsage) {
		this.memUsage += memUsage;
	}

	public long getMemUsage() {
		return memUsage;
	}	
}
