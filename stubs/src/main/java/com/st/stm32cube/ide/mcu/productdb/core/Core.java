/* Stand-in for STM32CubeIDE's product database core. */
package com.st.stm32cube.ide.mcu.productdb.core;

public class Core {
}
