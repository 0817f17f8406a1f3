/*
 * Mutable record of one device's vendor, name and memory regions, built by DeviceDB when loading
 * and read back when saving.
 */
package landavio.devices;

import zendelio.memsetup.MemoryRegion;

import java.util.ArrayList;

public class DeviceData {

	private String vendor;
	private String name;
	private ArrayList<MemoryRegion> memories = new ArrayList<MemoryRegion>(2);
	
	public DeviceData(String vendor, String name) {
		this.vendor = vendor;
		this.name = name;
	}
	
	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void addRegion(MemoryRegion region) {
		memories.add(region);
	}
	
	public String getVendor() {
		return vendor;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Returns the live list, not a copy, so regions added or removed through it are what
	 * DeviceDB.save writes.
	 */
	public ArrayList<MemoryRegion> getMemories() {
		return memories;
	}
	
}
