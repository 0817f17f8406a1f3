/* Stand-in for STM32CubeIDE's product database memory: name, start address and size as text. */
package com.st.stm32cube.ide.mcu.productdb.core;

public class Memory {

	private final String name;
	private final String startAddress;
	private final String size;

	public Memory(String name, String startAddress, String size) {
		this.name = name;
		this.startAddress = startAddress;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public String getStartAddress() {
		return startAddress;
	}

	public String getSize() {
		return size;
	}
}
