package zendelio.datamodel;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.IAddress;

/**
 * A node of the build data model tree: a name, an address and a size, with its parent and children.
 */
public class TreeNode {

	private final String fName;
	private final IAddress fAddress;
	private final long fSize;
	private TreeNode fParent;
	private final List<TreeNode> fChildren = new ArrayList<TreeNode>();

	/** The root of a tree. */
	public TreeNode() {
		this(null, null, 0);
	}

	public TreeNode(final String name, final IAddress address, long size) {
		fName = name;
		fAddress = address;
		fSize = size;
	}

	public String getName() {
		return fName;
	}

	public IAddress getAddress() {
		return fAddress;
	}

	public long getSize() {
		return fSize;
	}

	/** The last address of the node: address + size - 1. */
	public IAddress getEndAddress() {
		// Address 0x1000 with size 0x10 gives 0x100F, and size 0 gives the address before the
		// start. A node without an address, like the root, cannot use this.
		return fAddress.add(BigInteger.valueOf(fSize - 1));
	}

	public TreeNode getParent() {
		return fParent;
	}

	public TreeNode[] getChildren() {
		// Returns a new array, so changing it leaves the children unchanged.
		return fChildren.toArray(new TreeNode[fChildren.size()]);
	}

	public boolean hasChildren() {
		return !fChildren.isEmpty();
	}

	public void addChild(TreeNode child) {
		// Sets the parent without removing the child from any earlier parent's list.
		child.fParent = this;
		fChildren.add(child);
	}
}
