/*
 * Plain stand-in for STM32CubeIDE's linker script analyzer factory: the analyzer compares with
 * no CubeMX-generated script, so every answer is unknown (null).
 */
package com.st.stm32cube.ide.mcu.linker.core.engine;

import com.st.stm32cube.ide.mcu.productdb.core.Board;
import com.st.stm32cube.ide.mcu.productdb.core.Core;

import org.eclipse.core.resources.IProject;

public class MCULinkScriptAnalyzerFactory {

	public static IMxULinkScriptAnalyzer createLinkScriptAnalyzer(IProject project, Board board) {
		return new IMxULinkScriptAnalyzer() {
			@Override
			public Boolean isCustomLinkerScriptContentUsage(String linkScriptFile, Core core) {
				return null;
			}

			@Override
			public Boolean isAllInRamLinkerScriptUsage(String linkScriptFile, Core core) {
				return null;
			}

			@Override
			public Boolean isCustomLinkerScriptFileUsage(String linkScriptFile, Core core) {
				return null;
			}
		};
	}
}
