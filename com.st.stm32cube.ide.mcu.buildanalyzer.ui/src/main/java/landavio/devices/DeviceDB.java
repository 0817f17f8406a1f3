/*
 * Keeps a per-workspace device list in a plain-text file under the plug-in's state location,
 * seeded from the copy bundled with the plug-in. getDevices rebuilds the shared static list on
 * every call: it copies the bundled file on first use, then parses each line into a DeviceData
 * with its memory regions. save writes that same static list back, so edits made through the
 * returned DeviceData objects are what gets stored. Empty placeholder devices and regions are
 * added on load and skipped on save.
 */
package landavio.devices;

import zendelio.Activator;
import zendelio.memsetup.MemoryRegion;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class DeviceDB {
	/**
	 * Shared by getDevices, loadDeviceDB and save; null until getDevices first runs.
	 */
	private static ArrayList<DeviceData> devices = null; 
	private static final String DEVICE_DB_FILE = "devices.dat";
	
	
	public static ArrayList<DeviceData> getDevices() {
		
		// The list handed out by the previous call is this same object, so clearing it also
		// empties any list a caller kept from an earlier call.
		if(null != devices) {
			devices.clear();
		}
		devices = new ArrayList<DeviceData>(100);
		try {
			IPath metadataDir = Activator.getDefault().getStateLocation();
			File deviceDb = new File(metadataDir.toPortableString() + "/" + DEVICE_DB_FILE);
			// Only the first call copies the bundled file; later calls read the local copy,
			// including whatever save last wrote.
			if(!deviceDb.exists()) {
				createDeviceDB(deviceDb);
			}
			loadDeviceDB(deviceDb);
			
		} catch (Exception e) {
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Failed to load the device database", e));
		}
		return devices;
	}
	
	
	private static void createDeviceDB(File deviceDb) {
		BufferedWriter writer = null;
		BufferedReader reader = null;
		try {
			deviceDb.createNewFile();
			writer = new BufferedWriter(new FileWriter(deviceDb));
			
			// The source is the file of the same name at the bundle root; each line is rewritten
			// with the platform line separator.
			reader = new BufferedReader(new InputStreamReader(
					FileLocator.openStream(Activator.getDefault().getBundle(),
										   new Path(DEVICE_DB_FILE), false))); 
			
			String line = "";
			while((line = reader.readLine()) != null) {
				writer.write(line + System.getProperty("line.separator"));
			}
			writer.close();
			reader.close();

		}catch (Exception e) {
			if(null != writer) {
				try {
					writer.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if(null != reader) {
				try {
					reader.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
			
		}
		
	}
	
	private static void loadDeviceDB(File deviceDb) {
		try (BufferedReader br = new BufferedReader(new FileReader(deviceDb))) {

			
			// Record schema
			/*
			 * VENDOR:DEVICE;REG1:ADDRESS:SIZE;REG2:ADDRESS:SIZE;...
			 * 
			 * */
			String record="";
			while( (record = br.readLine()) != null) {
				String[] records = record.split(";");
				if(records.length > 0) {
					String[] idRecord = records[0].split(":");
					// A line whose first field is not exactly vendor:device is skipped whole; for
					// example, a saved line with an empty vendor starts with ";", so its first
					// field is empty and the line is dropped.
					if( 2 == idRecord.length) {
						String vendor = idRecord[0];
						String device = idRecord[1];
						DeviceData devData = new DeviceData(vendor, device);
						int regions = records.length;
						// Example: "vendorA:chip1;RAM:536870912:65536;BAD" yields one device with
						// region RAM of size 65536 if Addr32 accepts its address, and drops BAD,
						// which has one part instead of three.
						for(int i=1; i<regions; i++) {
							String[] regionRecord = records[i].split(":");
							if(3 == regionRecord.length) {
								try {
									String regName = regionRecord[0];
									IAddress regAddress = new Addr32(regionRecord[1]);
									long regSize = Long.parseLong(regionRecord[2]);
									
									devData.addRegion(new MemoryRegion(regName, regAddress, regSize));
								}catch (Exception e) {
								}
							}
							
						}
						// Each loaded device ends with one empty region (name "", null address,
						// size -1), which save's filter skips.
						addDummyRegion(devData);
						devices.add(devData);						
					}
				}
				
			}
			// Added after all file devices once the read completes, even when the file is empty.
			addDummyDevice();
			
			
		}catch(Exception e) {
			e.printStackTrace();
		}
			
	}


	/**
	 * Rewrites the whole local file from the static list, one line per device, in the schema
	 * loadDeviceDB reads but ended with "\n". If getDevices has not run, the file is still opened
	 * and truncated to empty.
	 */
	public static void save() {
		try {
			IPath metadataDir = Activator.getDefault().getStateLocation();
			File deviceDb = new File(metadataDir.toPortableString() + "/" + DEVICE_DB_FILE);
			if(!deviceDb.exists()) {
				deviceDb.createNewFile();
			}
			
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(deviceDb));
				if(null != devices) {
					Iterator<DeviceData> it = devices.iterator();
					while(it.hasNext()) {
						DeviceData devData = it.next();
						String vendor = devData.getVendor();
						String name = devData.getName();
						
						// Saves only data that are not empty
						String outString = "";
						// Example: the placeholder device has an empty vendor and name and only
						// the placeholder region, so outString stays empty and no line is written
						// for it.
						if(!vendor.isEmpty() && !name.isEmpty()) {
							outString = outString + vendor + ":" + name;
						}
						
						Iterator<MemoryRegion> regIt = devData.getMemories().iterator();
						
						while(regIt.hasNext()) {
							MemoryRegion memReg = regIt.next();
							String regName = memReg.getName();
							IAddress regAddress = memReg.getAddress();
							long regSize = memReg.getSize();
							// The placeholder region fails all three checks; a real region is
							// written with its address as a hex string.
							if((!regName.isEmpty()) && (null != regAddress) && (-1 != regSize)) {
								outString = outString + ";" + regName + ":" + 
													regAddress.toHexAddressString() + ":" +
													regSize;
							}
						}
						if(!outString.isEmpty()) {
							writer.write(outString + "\n");
						}
					}
				}
				writer.close();
			}
			catch (Exception e) {
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Failed to save the device database", e));
				if(null != writer) {
					writer.close();
				}
			}
		}catch (Exception e) {
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Failed to save the device database", e));
		}
	}


	private static void addDummyDevice() {
		if(null != devices) {
			DeviceData dummyDev = new DeviceData("", "");
			addDummyRegion(dummyDev);
			devices.add(dummyDev);
		}
		
	}
	
	private static void addDummyRegion(DeviceData dummy) {
		if(null != dummy) {
			dummy.addRegion(new MemoryRegion("", null, -1));
		}
		
	}

}
