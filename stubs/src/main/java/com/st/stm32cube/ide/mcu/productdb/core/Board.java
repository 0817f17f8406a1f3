/* Plain stand-in for STM32CubeIDE's product database board: a generic board around an MCU. */
package com.st.stm32cube.ide.mcu.productdb.core;

public class Board implements ITargetObject {

	private final Mcu mcu;

	public Board(Mcu mcu) {
		this.mcu = mcu;
	}

	public boolean isGeneric() {
		return true;
	}

	@Override
	public String getName() {
		return mcu.getName();
	}

	@Override
	public Serie getSerie() {
		return mcu.getSerie();
	}

	@Override
	public Mcu getMcu() {
		return mcu;
	}
}
