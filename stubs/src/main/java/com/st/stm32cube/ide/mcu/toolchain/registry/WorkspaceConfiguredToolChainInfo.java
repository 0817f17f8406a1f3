/* Stand-in for STM32CubeIDE's workspace toolchain: a toolchain wrapping another. */
package com.st.stm32cube.ide.mcu.toolchain.registry;

import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;

public interface WorkspaceConfiguredToolChainInfo extends IToolChainInfo {

	IToolChainInfo getWrappedInfo();
}
