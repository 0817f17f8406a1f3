/* Stand-in for STM32CubeIDE's product database serie. */
package com.st.stm32cube.ide.mcu.productdb.core;

public class Serie {

	private final String name;

	public Serie(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
