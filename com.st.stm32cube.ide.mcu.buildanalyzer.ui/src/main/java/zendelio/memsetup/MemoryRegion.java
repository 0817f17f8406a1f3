/*
 * A mutable named memory range: a start address and a size in bytes. PrefsHelper treats an empty
 * name, a null address or size -1 as unset.
 */
package zendelio.memsetup;

import org.eclipse.cdt.core.IAddress;

public class MemoryRegion {
	private String name;
	private IAddress address;
	private long size;

	public MemoryRegion(String name, IAddress address, long size) {
		this.name = name;
		this.address = address;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public IAddress getAddress() {
		return address;
	}

	public void setAddress(IAddress address) {
		this.address = address;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
