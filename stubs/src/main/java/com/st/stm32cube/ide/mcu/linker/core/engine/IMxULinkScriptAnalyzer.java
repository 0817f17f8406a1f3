/* Stand-in for STM32CubeIDE's linker script analyzer: the members this plug-in calls. */
package com.st.stm32cube.ide.mcu.linker.core.engine;

import com.st.stm32cube.ide.mcu.productdb.core.Core;

public interface IMxULinkScriptAnalyzer {

	Boolean isCustomLinkerScriptContentUsage(String linkScriptFile, Core core);

	Boolean isAllInRamLinkerScriptUsage(String linkScriptFile, Core core);

	Boolean isCustomLinkerScriptFileUsage(String linkScriptFile, Core core);
}
