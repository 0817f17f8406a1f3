/* Stand-in for STM32CubeIDE's project language. */
package com.st.stm32cube.common.projectcreation.core;

public enum ProjectLanguageEnum {
	C, CPP
}
