/*
 * Plain stand-in for STM32CubeIDE's ToolChainHelper: the toolchain is the local GNU one on the
 * PATH (commands are named without a prefix), integrated for every configuration, with the
 * managed-build stand-in's configuration ids.
 */
package com.st.stm32cube.ide.mcu.toolchain;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;

public class ToolChainHelper {

	private static final String CONFIG_ID = "com.st.stm32cube.ide.mcu.gnu.managedbuild.config."; //$NON-NLS-1$

	private static final IToolChainInfo LOCAL = new IToolChainInfo() {
		@Override
		public String getMcuConfigExeDebugId() {
			return ManagedBuildManager.CONFIG_BASE_ID;
		}

		@Override
		public String getMcuConfigExeReleaseId() {
			return CONFIG_ID + "exe.release"; //$NON-NLS-1$
		}

		@Override
		public String getMcuConfigLibDebugId() {
			return CONFIG_ID + "lib.debug"; //$NON-NLS-1$
		}

		@Override
		public String getMcuConfigLibReleaseId() {
			return CONFIG_ID + "lib.release"; //$NON-NLS-1$
		}

		@Override
		public boolean isLocal() {
			return true;
		}

		@Override
		public String getTypeName() {
			return "GNU"; //$NON-NLS-1$
		}

		@Override
		public String getVersion() {
			return null;
		}
	};

	public static String getPrefixedCommandWithPath(IConfiguration config, String command) {
		return command;
	}

	public static boolean isArmBareToolchainIntegration(IConfiguration config) {
		return true;
	}

	public static IToolChainInfo getToolChainInfo(IConfiguration config) {
		return LOCAL;
	}
}
