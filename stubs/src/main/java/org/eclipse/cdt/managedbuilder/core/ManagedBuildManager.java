/*
 * Stand-in for CDT managed build (not served by any registry). Every open project has one
 * configuration, an executable debug build whose artifact is <project location>/<project name>.elf:
 * ${PWD} is the project location, ${BuildArtifactFilePrefix} is empty and
 * ${BuildArtifactFileName} is <project name>.elf.
 */
package org.eclipse.cdt.managedbuilder.core;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ManagedBuildManager {

	public static final String CONFIG_BASE_ID = "com.st.stm32cube.ide.mcu.gnu.managedbuild.config.exe.debug"; //$NON-NLS-1$

	private static final Pattern MACRO = Pattern.compile("\\$\\{(\\w+)\\}"); //$NON-NLS-1$

	private static class Configuration implements IConfiguration {
		private final IProject project;

		Configuration(IProject project) {
			this.project = project;
		}

		@Override
		public String getBaseId() {
			return CONFIG_BASE_ID;
		}
	}

	/**
	 * Only contextData is used here: contextType and listDelimiter are ignored, while CDT's
	 * provider uses the context type to decide what contextData is.
	 */
	private static final IBuildMacroProvider MACRO_PROVIDER = (value, nonexistentMacrosValue, listDelimiter,
			contextType, contextData) -> {
		if (!(contextData instanceof Configuration)) {
			throw new BuildMacroException(new Status(IStatus.ERROR, "org.eclipse.cdt.managedbuilder.core", //$NON-NLS-1$
					"No configuration to resolve " + value)); //$NON-NLS-1$
		}
		IProject project = ((Configuration) contextData).project;
		Map<String, String> macros = Map.of("PWD", project.getLocation().toOSString(), //$NON-NLS-1$
				"BuildArtifactFilePrefix", "", //$NON-NLS-1$ //$NON-NLS-2$
				"BuildArtifactFileName", project.getName() + ".elf"); //$NON-NLS-1$ //$NON-NLS-2$
		Matcher matcher = MACRO.matcher(value);
		StringBuilder resolved = new StringBuilder();
		while (matcher.find()) {
			matcher.appendReplacement(resolved,
					Matcher.quoteReplacement(macros.getOrDefault(matcher.group(1), nonexistentMacrosValue)));
		}
		return matcher.appendTail(resolved).toString();
	};

	public static IManagedBuildInfo getBuildInfo(IResource resource) {
		IProject project = resource.getProject();
		// Any open project gets build info here, while CDT returns null for a project that has no
		// managed build setup.
		if (project == null || !project.isOpen()) {
			return null;
		}
		IConfiguration config = new Configuration(project);
		return new IManagedBuildInfo() {
			@Override
			public IConfiguration getDefaultConfiguration() {
				return config;
			}

			@Override
			public IManagedProject getManagedProject() {
				return () -> new IConfiguration[] { config };
			}
		};
	}

	public static IBuildMacroProvider getBuildMacroProvider() {
		return MACRO_PROVIDER;
	}
}
