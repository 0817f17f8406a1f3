/* Stand-in for STM32CubeIDE's product database memory types. */
package com.st.stm32cube.ide.mcu.productdb.core;

public enum MemoryTypeEnum {
	FLASH, RAM
}
