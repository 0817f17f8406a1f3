/*
 * Holds the ordered list of memory regions; getRegions returns the live list that callers edit in
 * place.
 */
package zendelio.memsetup;

import java.util.ArrayList;

public class MemoryConfiguration {
	private ArrayList<MemoryRegion> regions = new ArrayList<MemoryRegion>(2);

	public void addRegion(MemoryRegion region) {
		regions.add(region);
	}

	public ArrayList<MemoryRegion> getRegions() {
		return regions;
	}
}
