/* Stand-in for STM32CubeIDE's product database target (board or MCU). */
package com.st.stm32cube.ide.mcu.productdb.core;

public interface ITargetObject {

	String getName();

	Serie getSerie();

	Mcu getMcu();
}
