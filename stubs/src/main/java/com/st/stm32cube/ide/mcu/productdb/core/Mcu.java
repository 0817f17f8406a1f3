/*
 * Plain stand-in for STM32CubeIDE's product database MCU. The database knows one device,
 * STM32F407VG: FLASH 0x08000000 1 MB, RAM 0x20000000 128 KB, CCMRAM 0x10000000 64 KB.
 */
package com.st.stm32cube.ide.mcu.productdb.core;

import java.util.List;

public class Mcu implements ITargetObject {

	public static final Mcu STM32F407VG = new Mcu("STM32F407VGTx", new Serie("STM32F4"), List.of( //$NON-NLS-1$ //$NON-NLS-2$
			new Memory("FLASH", "0x08000000", "0x100000"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			new Memory("RAM", "0x20000000", "0x20000"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			new Memory("CCMRAM", "0x10000000", "0x10000"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	private final String name;
	private final Serie serie;
	private final List<Memory> memories;

	public Mcu(String name, Serie serie, List<Memory> memories) {
		this.name = name;
		this.serie = serie;
		this.memories = memories;
	}

	public List<Memory> getMemories() {
		return memories;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Serie getSerie() {
		return serie;
	}

	@Override
	public Mcu getMcu() {
		return this;
	}
}
