package com.st.stm32cube.ide.mcu.buildanalyzer;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.projectcreation.core.ProjectLanguageEnum;
import com.st.stm32cube.common.projectcreation.core.ProjectUtilities;
import com.st.stm32cube.common.utils.files.FileUtils;
import com.st.stm32cube.common.utils.metadata.ProjectMetadataUtils;
import com.st.stm32cube.ide.mcu.analytics.MCUAnalyticsPlugin;
import com.st.stm32cube.ide.mcu.analytics.core.MCUAnalytics;
import com.st.stm32cube.ide.mcu.analytics.core.MCUAnalyticsUtils;
import com.st.stm32cube.ide.mcu.build.setup.BuildSetupUtilities;
import com.st.stm32cube.ide.mcu.linker.core.engine.IMxULinkScriptAnalyzer;
import com.st.stm32cube.ide.mcu.linker.core.engine.MCULinkScriptAnalyzerFactory;
import com.st.stm32cube.ide.mcu.productdb.core.Board;
import com.st.stm32cube.ide.mcu.productdb.core.Core;
import com.st.stm32cube.ide.mcu.productdb.core.ITargetObject;
import com.st.stm32cube.ide.mcu.productdb.core.Mcu;
import com.st.stm32cube.ide.mcu.productdb.core.MemoryTypeEnum;
import com.st.stm32cube.ide.mcu.toolchain.IToolChainInfo;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;
import com.st.stm32cube.ide.mcu.toolchain.registry.WorkspaceConfiguredToolChainInfo;

import zendelio.datamodel.BuildData;
import zendelio.datamodel.BuildDataProviderElf;
import zendelio.datamodel.BuildDataProviderMcu;
import zendelio.datamodel.MemoryRegionNode;
import zendelio.datamodel.TreeNode;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IArchive;
import org.eclipse.cdt.core.model.IArchiveContainer;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.IBinaryContainer;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IStartup;

/**
 * Singleton responsible to gather Build Analytics.<br>
 * <ul>
 * <li>Used when executed as an extension point, at Eclipse startup;</li>
 * <li>Do not use extension point if you don't want it to be executed at
 * startup;</li>
 * <li>See general comments into "org.eclipse.ui.startup" for when the class
 * is instantiated.</li>
 * </ul>
 *
 * @see org.eclipse.ui.IStartup
 */
public class BuildAnalytics implements IStartup {

	// Note: Do not delete this, since persistence may depend on it.
	private static final String PROJECT_METADATA_KEY__BUILD_ANALYZED_LINKERSCRIPT_CHECKSUM = "Analytics.LinkerScript.AnalyzedOnBuild.Checksum";

	/**
	 * Creating the singleton is what registers the pre- and post-build listeners, so nothing else
	 * has to run at startup.
	 */
	@Override
	public void earlyStartup() {
		// Just instantiate the singleton to register the listeners
		getInstance();
	}

	/** Current instance. */
	private static BuildAnalytics instance;

	/** Time when build was started. */
	private long buildStartTime;

	/** Collection of projects and their binary files. */
	private Map<IProject, Set<BinaryFile>> binaryMap;

	/** Listens to resource changed - before */
	private IResourceChangeListener preBuildListener = new IResourceChangeListener() {
		// Each PRE_BUILD event overwrites the start time, so the duration reported after a build
		// is measured from the most recent pre-build event.
		@Override
		public void resourceChanged(IResourceChangeEvent event) {
			// Store start time - this is the latest time present
			buildStartTime = (new Date()).getTime();
		}
	};

	/** Listens to resource changed - after */
	private IResourceChangeListener postBuildListener = new IResourceChangeListener() {

		// Builds a record like "[R1:40;R2:100]", with one entry per memory region that has a
		// nonzero requirement and a nonzero size. It yields "[]" when no data model could be
		// computed.
		private String encodeMemUsage(IFile elf, Mcu mcu) {
			String usageRecord = "["; //$NON-NLS-1$
			TreeNode[] memSections = calcMemUsage(elf, mcu);
			if (memSections != null) {
				for (int idx = 0; idx < memSections.length; idx++) {
					if (memSections[idx] instanceof MemoryRegionNode) {
						MemoryRegionNode memRegNode = (MemoryRegionNode) memSections[idx];
						
						
						// The size check keeps the division below finite, and the requirement
						// check leaves unused regions out of the record.
						if ((memRegNode.getSectionsMemReq() > 0) && memRegNode.getSize() > 0) {
							
							// The cast to float avoids integer division, which would truncate. For
							// example, 3000 bytes required of 10000 gives 30.0.
							float usage = (float)memRegNode.getSectionsMemReq() / memRegNode.getSize() * 100.0f;

							// Bucket bounds are inclusive upper limits: 20.0 maps to "20" and 20.1
							// maps to "40". Anything above 80, including over 100%, maps to "100".
							String range = usage <= 20 ? "20" : usage <= 40 ? "40" : usage <= 60 ? "60" : usage <= 80 ? "80" : "100"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
							
							// A length of 1 means only "[" has been written so far, so the ";"
							// separator goes in only from the second entry on.
							usageRecord += ((usageRecord.length() > 1) ? ";" : "") + memRegNode.getName() + ":" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									range;
						}
					}
				}
			}
			usageRecord += "]"; //$NON-NLS-1$
			return usageRecord;
		}

		// Returns the top-level children of the computed model, or null. Any exception is logged
		// and swallowed, so a failed computation only leaves the usage record empty.
		private TreeNode[] calcMemUsage(IFile elf, Mcu mcu) {
			try {
				BuildData buildData = new BuildData(elf);
				buildData.addProvider(new BuildDataProviderElf());
				buildData.addProvider(new BuildDataProviderMcu(mcu));
				buildData.compute();
				TreeNode buildDataRoot = buildData.getDataModel();

				if (buildDataRoot == null) {
					return null;
				}
				return buildDataRoot.getChildren();
			} catch (Exception e) {
				MCULoggerPlugin.logException(MCUAnalyticsPlugin.getUniqueIdentifier(), e);
				return null;
			}
		}

		@Override
		public void resourceChanged(IResourceChangeEvent event) {
			IResourceDelta delta = event.getDelta();

			// Inspite documentation avoid a NullPointerException
			if (delta == null) {
				return;
			}

			// Determine list of projects to analyze
			for (IProject project: findProject(delta)) {

				// Project valid?
				if (project == null) {
					continue;
				}

				// Get list of previous binaries
				Set<BinaryFile> previousProjectBinaries = new HashSet<>();
				if (instance.binaryMap.containsKey(project)) {
					previousProjectBinaries.addAll(instance.binaryMap.get(project));
				}

				// Get list of available binaries for project
				Set<BinaryFile> currentProjectBinaries = new HashSet<>();
				// looksForBinaries always puts an entry for a non-null project, so get(project)
				// returns a set here, possibly an empty one.
				currentProjectBinaries.addAll(looksForBinaries(project).get(project));

				// Keep all new Binaries
				Set<BinaryFile> updatedProjectBinaries = new HashSet<>();
				if (currentProjectBinaries != null) {
					updatedProjectBinaries.addAll(currentProjectBinaries);
				}
				// BinaryFile equality is file plus modification stamp. An output that was neither
				// rebuilt nor touched compares equal and is dropped, so only new or changed
				// binaries get analysed.
				updatedProjectBinaries.removeAll(previousProjectBinaries);

				// Update project hash map
				if (!instance.binaryMap.containsKey(project)) {
					instance.binaryMap.put(project, new HashSet<>());
				}
				// The baseline is replaced before any analysis runs, so a binary whose analysis
				// throws is not retried on the next build unless its stamp changes.
				instance.binaryMap.get(project).clear();

				if (currentProjectBinaries != null) {
					instance.binaryMap.get(project).addAll(currentProjectBinaries);
				}

				// Analyze binaries
				for (BinaryFile updatedBinaryFile : updatedProjectBinaries) {
					// This skips outputs deleted since the scan and entries whose element had no
					// file resource.
					if (updatedBinaryFile.getFile() == null || !updatedBinaryFile.getFile().exists()) {
						continue;
					}

					try {
						IConfiguration config = updatedBinaryFile.getConfig();
						// Binaries found only through the C model containers carry a null config,
						// so they are never analysed or reported.
						if (config != null && ToolChainHelper.isArmBareToolchainIntegration(config)) {
							IToolChainInfo toolChain = ToolChainHelper.getToolChainInfo(config);

							// Determine build type
							boolean isExecutable = toolChain.getMcuConfigExeDebugId().equals(config.getBaseId())
									|| toolChain.getMcuConfigExeReleaseId().equals(config.getBaseId());
							boolean isStatic = toolChain.getMcuConfigLibDebugId().equals(config.getBaseId())
									|| toolChain.getMcuConfigLibReleaseId().equals(config.getBaseId());
							// Exactly one of the two kinds must match the base id. When both or
							// neither match, the value is null and the field is not sent.
							BuildSetupUtilities.BuildType buildType = (isExecutable == isStatic) ? null
									: (isExecutable ? BuildSetupUtilities.BuildType.Executable : BuildSetupUtilities.BuildType.StaticLibrary);

							// Determine release type
							boolean isDebug = toolChain.getMcuConfigExeDebugId().equals(config.getBaseId())
									|| toolChain.getMcuConfigLibDebugId().equals(config.getBaseId());
							boolean isRelease = toolChain.getMcuConfigExeReleaseId().equals(config.getBaseId())
									|| toolChain.getMcuConfigLibReleaseId().equals(config.getBaseId());
							// Null when the base id matches both or neither of the debug and
							// release ids. In that case no build config field is sent.
							Boolean buildDebugRelease = (isDebug == isRelease) ? null : isDebug;

							// Extract project language
							ProjectLanguageEnum language = ProjectUtilities.getProjectLanguage(project);

							// Retrieve target (board or mcu)
							Board board = BuildSetupUtilities.getBoard(updatedBinaryFile.getConfig());
							// A generic board says nothing specific about the target, so the MCU
							// from the configuration is used instead.
							ITargetObject targetObject = board;
							if (board == null || board.isGeneric()) {
								targetObject = BuildSetupUtilities.getMcu(updatedBinaryFile.getConfig());
							}

							// Memory Usage
							String memUsageEncoded = encodeMemUsage(updatedBinaryFile.getFile(),
									targetObject.getMcu());
							
							// Optimization
							String optimization = BuildSetupUtilities.getOptimization(updatedBinaryFile.getConfig());

							// Build Duration
							long buildDuration = TimeUnit.MILLISECONDS.toSeconds((new Date()).getTime() - buildStartTime);

							// Language dialect
							String dialect = BuildSetupUtilities.getDialect(updatedBinaryFile.getConfig());

							Boolean linkerScriptRamUsage = null;
							Boolean linkerScriptCubeUsage = null;
							Boolean linkerScriptContentCubeUsage = null;
							boolean checkLinkerScriptForAnalytics = false;
							// Linker-script analysis only applies to projects with the Cube
							// project nature.
							if (ProjectUtilities.hasProjectNature(project, "com.st.stm32cube.ide.mcu.MCUCubeProjectNature")) { //$NON-NLS-1$
								String linkScriptFile = BuildSetupUtilities.getLinkScript(updatedBinaryFile.getConfig());
								// Is there really a linker script file?
								checkLinkerScriptForAnalytics = (new File(linkScriptFile)).exists() && isLinkerScriptAnalysisRequired(project, linkScriptFile);
								// Analysis runs only when the script file exists and its MD5
								// matches none of the stored checksums. Each script content is
								// therefore analysed once per project, not on every build.
								if (checkLinkerScriptForAnalytics) {
									Core core = BuildSetupUtilities.getCore(updatedBinaryFile.getConfig());

									// The analyzer needs a Board, so a bare MCU target is wrapped
									// in one. When board is null, targetObject came from getMcu,
									// which is what makes the cast hold.
									IMxULinkScriptAnalyzer linkScriptAnalyzer = MCULinkScriptAnalyzerFactory.createLinkScriptAnalyzer(project, (board == null) ? new Board((Mcu) targetObject) : board);
									
									linkerScriptContentCubeUsage = linkScriptAnalyzer.isCustomLinkerScriptContentUsage(linkScriptFile, core);
									linkerScriptRamUsage = linkScriptAnalyzer.isAllInRamLinkerScriptUsage(linkScriptFile, core);
									linkerScriptCubeUsage = linkScriptAnalyzer.isCustomLinkerScriptFileUsage(linkScriptFile, core);

									// The checksum is stored under a key chosen by the RAM result.
									// That is why isLinkerScriptAnalysisRequired has to check the
									// Ram, Flash and unsuffixed keys.
									updateLinkScriptProjectMetadata(project, linkScriptFile, linkerScriptRamUsage);
								}
							}

							// Send analytics data
							Map<String, String> dataCollectionMap = new HashMap<String, String>();
							// Duration is the wall time since the last PRE_BUILD, truncated to
							// whole seconds before bucketing. For example, 95400 ms becomes 95 s.
							dataCollectionMap.put("CubeIDE_build_duration_range", MCUAnalyticsUtils.getDurationRangeValue(buildDuration, TimeUnit.SECONDS, TimeUnit.MINUTES, MCUAnalyticsUtils.TimeRangeEnum.BuildRuntime)); //$NON-NLS-1$
							if (buildDebugRelease != null) {
								dataCollectionMap.put("CubeIDE_build_config", MCUAnalyticsUtils.format(buildDebugRelease ? "Debug" : "Release")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
							if (optimization != null) {
								// The greedy pattern strips everything up to the last dot of the
								// leading non-blank run, so "x.y.level" becomes "level".
								dataCollectionMap.put("CubeIDE_build_optimizationLevel", MCUAnalyticsUtils.format(optimization.replaceFirst("\\S+\\.", ""))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
							if (buildType != null) {
								dataCollectionMap.put("CubeIDE_build_artifactType", MCUAnalyticsUtils.format(buildType.toString())); //$NON-NLS-1$
							}
							if (toolChain != null) {
								// The workspace wrapper is unwrapped so the local flag, type name
								// and version come from the underlying toolchain.
								if (toolChain instanceof WorkspaceConfiguredToolChainInfo) {
									toolChain = ((WorkspaceConfiguredToolChainInfo)toolChain).getWrappedInfo();
								}
								if (toolChain.isLocal()) {
									dataCollectionMap.put("CubeIDE_build_toolchainVersion", "Local / NotApplicable"); //$NON-NLS-1$ //$NON-NLS-2$
								} else {
									dataCollectionMap.put("CubeIDE_build_toolchainVersion", toolChain.getTypeName() + " / " + toolChain.getVersion()); //$NON-NLS-1$ //$NON-NLS-2$
								}
							}
							if (language != null) {
								dataCollectionMap.put("CubeIDE_build_language", MCUAnalyticsUtils.format(language.toString())); //$NON-NLS-1$
							}
							if (dialect != null) {
								dataCollectionMap.put("CubeIDE_buildDialect", MCUAnalyticsUtils.format(dialect.replaceFirst("\\S+\\.", ""))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
							if (BuildSetupUtilities.isParallelBuildEnabled(updatedBinaryFile.getConfig())) {
								// Only the presence of this key carries information; its value is
								// null.
								dataCollectionMap.put("CubeIDE_buildParallelEnabled", null); //$NON-NLS-1$
							}
							if (targetObject != null) {
								dataCollectionMap.put("CubeIDE_targetDevice", targetObject.getName()); //$NON-NLS-1$
								dataCollectionMap.put("CubeIDE_targetSerie", targetObject.getSerie().getName().toUpperCase()); //$NON-NLS-1$
							}
							// Only relevant if linker script analysed
							if (checkLinkerScriptForAnalytics) {
								// The three linker-script keys are sent only on builds where the
								// analysis actually ran. Builds with an unchanged script add none
								// of them.
								if (linkerScriptRamUsage != null) {
									dataCollectionMap.put("CubeIDE_linkerScriptTargetMemory", MCUAnalyticsUtils.format((linkerScriptRamUsage ? MemoryTypeEnum.RAM : MemoryTypeEnum.FLASH).toString())); //$NON-NLS-1$
								} else {
									dataCollectionMap.put("CubeIDE_linkerScriptTargetMemory", MCUAnalyticsUtils.format("Unkown")); //$NON-NLS-1$ //$NON-NLS-2$
								}
								if (linkerScriptContentCubeUsage != null) {
									dataCollectionMap.put("CubeIDE_linkerScriptContentUsage", MCUAnalyticsUtils.format(linkerScriptContentCubeUsage ? "Custom" : "Cube")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								} else {
									dataCollectionMap.put("CubeIDE_linkerScriptContentUsage", MCUAnalyticsUtils.format("Unkown")); //$NON-NLS-1$ //$NON-NLS-2$
								}
								if (linkerScriptCubeUsage != null) {
									dataCollectionMap.put("CubeIDE_linkerScriptFileUsage", MCUAnalyticsUtils.format(linkerScriptCubeUsage ? "Custom" : "Cube")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								} else {
									dataCollectionMap.put("CubeIDE_linkerScriptFileUsage", MCUAnalyticsUtils.format("Unkown")); //$NON-NLS-1$ //$NON-NLS-2$
								}
							}
							// Memory usage is sent on every analysed binary, as "[]" when nothing
							// could be computed.
							dataCollectionMap.put("CubeIDE_build_memoryUsage", memUsageEncoded); //$NON-NLS-1$

							// Send to analytics handler
							MCUAnalytics.sendAnalyticsData(project, dataCollectionMap);
						}
					} catch (Exception e) {
						// Log exception
						MCULoggerPlugin.logException(MCUAnalyticsPlugin.getUniqueIdentifier(), e);
					}
				}
			}
			return;
		}
	};

	/**
	 * Returns true when no MD5 could be computed, so analysis is still attempted. Comparison is
	 * case-insensitive against the checksum stored under each of the three keys.
	 */
	private static boolean isLinkerScriptAnalysisRequired(IProject project, String linkScriptFile) {
		String linkScriptFileMd5 = FileUtils.getFileMd5(linkScriptFile);
		if (linkScriptFileMd5 != null) {
			if (linkScriptFileMd5.equalsIgnoreCase(getAnalyzedOnBuildLinkScriptProjectMetadata(project, false))) {
				return false;
			}
			if (linkScriptFileMd5.equalsIgnoreCase(getAnalyzedOnBuildLinkScriptProjectMetadata(project, null))) {
				return false;
			}
			if (linkScriptFileMd5.equalsIgnoreCase(getAnalyzedOnBuildLinkScriptProjectMetadata(project, true))) {
				return false;
			}
		}
		return true;
	}
	
	private static String getAnalyzedOnBuildLinkScriptProjectMetadataKey(Boolean allInRam) {
		// Produces a key such as "Analytics.LinkerScript.AnalyzedOnBuild.Checksum.Ram" or
		// ".Flash", or one ending in a bare "." for a null result. Stored metadata depends on this
		// exact format.
		return PROJECT_METADATA_KEY__BUILD_ANALYZED_LINKERSCRIPT_CHECKSUM + "." + ((allInRam == null) ? "" : (allInRam ? "Ram" : "Flash")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static String getAnalyzedOnBuildLinkScriptProjectMetadata(IProject project, Boolean allInRam) {
		return ProjectMetadataUtils.getProjectMetaData(project, true, getAnalyzedOnBuildLinkScriptProjectMetadataKey(allInRam));
	}

	/**
	 * Records the script's checksum so later builds with identical script content skip the
	 * analysis.
	 */
	private static String updateLinkScriptProjectMetadata(IProject project, String linkScriptFile, Boolean allInRam) {
		String linkScriptMd5 = FileUtils.getFileMd5(linkScriptFile);
		ProjectMetadataUtils.setProjectMetaData(project, true, getAnalyzedOnBuildLinkScriptProjectMetadataKey(allInRam), linkScriptMd5);
		return linkScriptMd5;
	}

	/** Singleton accessor. */
	public static BuildAnalytics getInstance() {
		if (instance == null) {
			instance = new BuildAnalytics();
			instance.binaryMap = new HashMap<>();

			// The first call snapshots every workspace project's binaries as the baseline. Outputs
			// that already exist at startup are therefore not reported by the first build.
			instance.binaryMap.putAll(instance.looksForBinaries(null));
		}
		return instance;
	}

	/**
	 * Parse all projects for binaries.
	 *
	 * @param project [in]
	 *            optional target project; null for all projects in workspace
	 *
	 * @return a hash map of projects and their binary files
	 */
	private Map<IProject, Set<BinaryFile>> looksForBinaries(IProject project) {
		// Read data
		Map<IProject, Set<BinaryFile>> projectBinaries = new HashMap<>();

		// A null project means every workspace project, and each one gets an entry even when it
		// has no binaries.
		if (project == null) {
			// Look into every projects
			for (IProject workspaceProject : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (!projectBinaries.containsKey(workspaceProject)) {
					projectBinaries.put(workspaceProject, new HashSet<>());
				}
				projectBinaries.get(workspaceProject).addAll(getBinaryFiles(workspaceProject));
			}
		} else {
			// Look into the provided project only
			if (!projectBinaries.containsKey(project)) {
				projectBinaries.put(project, new HashSet<>());
			}
			projectBinaries.get(project).addAll(getBinaryFiles(project));
		}
		return projectBinaries;
	}

	/**
	 * Constructor.
	 */
	public BuildAnalytics() {
		// Every constructed instance registers its own listener pair, so each extra instance would
		// produce duplicate analytics per build.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(preBuildListener, IResourceChangeEvent.PRE_BUILD);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(postBuildListener, IResourceChangeEvent.POST_BUILD);

	}

	/**
	 * Extract the different projects impacted.
	 *
	 * @param delta [in]
	 *            information
	 */
	private static Set<IProject> findProject(final IResourceDelta delta) {
		// Read instance
		Set<IProject> projects = new HashSet<>();

		// Check delta
		if (delta == null) {
			return projects;
		}

		// Read resource
		IResource res = delta.getResource();
		if (res != null) {
			// The workspace root resource has no project, so the null check skips it while its
			// children are still visited.
			IProject proj = res.getProject();
			if (proj != null) {
				projects.add(proj);
			}
		}

		// Read more delta in children
		IResourceDelta[] children = delta.getAffectedChildren();
		if (children != null) {
			for (IResourceDelta childDelta : children) {
				projects.addAll(findProject(childDelta));
			}
			return projects;
		}

		return projects;
	}

	/**
	 * Get all binary files from the project.
	 *
	 * @param project [in]
	 *            targeted project
	 *
	 * @return set of files if they exist, empty set if none
	 */
	private Set<BinaryFile> getBinaryFiles(final IProject project) {

		Set<BinaryFile> binaryFiles = new HashSet<>();
		// Check
		if (project == null) {
			return binaryFiles;
		}
		// Read information
		IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo != null) {

			// Read all configurations for the project
			for (IConfiguration config : buildInfo.getManagedProject().getConfigurations()) {
				try {
					// This resolves the configured artifact path. A configuration whose macros
					// fail to resolve is skipped silently.
					final String realFileName = ManagedBuildManager.getBuildMacroProvider().resolveValue("${PWD}/${BuildArtifactFilePrefix}${BuildArtifactFileName}", "", " ", IBuildMacroProvider.CONTEXT_CONFIGURATION, config); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

					// Get related files
					IWorkspace workspace = ResourcesPlugin.getWorkspace();
					IPath location = Path.fromOSString(realFileName); // PWD is
																		// Linux
																		// command
					IFile file = workspace.getRoot().getFileForLocation(location);

					// Doublecheck file
					if (file != null && file.exists()) {
						// Configured entries are added before the container entries below. Because
						// equality ignores the config, a file found both ways keeps its
						// configuration.
						binaryFiles.add(new BinaryFile(file, config));
					}
				} catch (BuildMacroException e) {
				}
			}

			// Parse detected ICproject for binaries
			ICProject cProject = CoreModel.getDefault().getCModel().getCProject(project.getName());
			if (cProject != null) {
				try {
					// Each container is read under its own try, so a failure in the binaries
					// container does not prevent reading the archives container.
					binaryFiles.addAll(getFiles(cProject.getBinaryContainer()));
				} catch (CModelException e) {
				}
				try {
					binaryFiles.addAll(getFiles(cProject.getArchiveContainer()));
				} catch (CModelException e) {
				}
				return binaryFiles;
			}
		}
		return binaryFiles;
	}

	/**
	 * Retrieve binary files tied to BinContainer.
	 *
	 * @param container
	 *            [in] container
	 * @return set of files if they exist, empty set if none
	 */
	private Set<BinaryFile> getFiles(final IBinaryContainer container) {
		Set<BinaryFile> binaryFiles = new HashSet<>();
		try {
			// Read all binaries
			IBinary[] binaries = container.getBinaries();
			if (binaries != null) {
				// Store all binary files
				for (IBinary binary : binaries) {
					binaryFiles.add(new BinaryFile(getFile(binary)));
				}
				return binaryFiles;
			}
		} catch (CModelException e) {
		}
		return binaryFiles;
	}

	/**
	 * Retrieve binary files tied to Archive.
	 *
	 * @param container
	 *            [in] container
	 * @return set of files if they exist, empty set if none
	 */
	private Set<BinaryFile> getFiles(final IArchiveContainer container) {
		Set<BinaryFile> binaryFiles = new HashSet<>();
		try {
			// Read all archives
			IArchive[] binaries = container.getArchives();
			if (binaries != null) {
				// Store all binary files
				for (IArchive binary : binaries) {
					binaryFiles.add(new BinaryFile(getFile(binary)));
				}
				return binaryFiles;
			}
		} catch (CModelException e) {
		}
		return binaryFiles;
	}

	/**
	 * Get the file from the ICElement
	 *
	 * @param element
	 *            [in] element
	 * @return IFile
	 */
	private IFile getFile(final ICElement element) {
		// Get resource out of element
		IResource res = element.getResource();
		// Read resource?
		if (res instanceof IFile) {
			return (IFile) res;
		}
		return null;
	}

	/**
	 * Local class to identify the binary based on file reference and time stamp.
	 */
	private class BinaryFile {

		/** IFile reference. */
		private IFile file;

		/** Configuration related. */
		private IConfiguration config;

		/** Time Stamp of the binary. */
		private long timeStamp;

		/**
		 * Constructor - limited access.
		 */
		private BinaryFile() {
		}

		/**
		 * Constructor.
		 *
		 * @param file
		 *            [in] file
		 */
		public BinaryFile(IFile file) {
			this.file = file;
			this.config = null;
			// The stamp is captured at construction, so equality reflects the file's state when it
			// was scanned, not when it is compared.
			this.timeStamp = file.getModificationStamp();
		}

		/**
		 * Constructor.
		 *
		 * @param file
		 *            [in] file
		 *
		 * @param config
		 *            [in] configuration related
		 */
		public BinaryFile(IFile file, IConfiguration config) {
			this.file = file;
			this.config = config;
			this.timeStamp = file.getModificationStamp();
		}

		/** Getter. */
		public IFile getFile() {
			return file;
		}

		/** Getter. */
		public IConfiguration getConfig() {
			return config;
		}

		/**
		 * hashCode overwrite. Can generate false positive (2 different elements same
		 * hashcode) but not false negative (equal elements, different hashcode).
		 */
		@Override
		public int hashCode() {
			// Hash and equality both use the file and its modification stamp, never the config. A
			// rebuild changes the stamp, so the new entry differs from the stored one.
			final int prime = 31;
			int result = 1;

			// Generate unique as possible value - limit to file path and time
			// expect no sync issue.
			result = prime * result + ((file != null && file.getLocation() != null) ? file.getLocation().toFile().hashCode() : 0);
			// Folds the 64-bit stamp into an int by XOR of its high and low halves, the same way
			// Long.hashCode does.
			result = prime * result + (int) (timeStamp ^ (timeStamp >>> 32));
			return result;
		}

		/**
		 * Equals overwrite. Compares on file and time.
		 */
		@Override
		public boolean equals(Object obj) {
			// Is it the same reference?
			if (this == obj) {
				return true;
			}

			// Null reference?
			if (obj == null) {
				return false;
			}

			// Ensure the correct class
			if (getClass() != obj.getClass()) {
				// Exact class comparison keeps equals symmetric with any subclass.
				return false;
			}

			// Cast now to get right type
			BinaryFile other = (BinaryFile) obj;

			// Compare files
			if (file == null) {
				if (other.file != null) {
					return false;
				}
			} else if (!file.equals(other.file)) {
				return false;
			}

			// Compare time
			if (timeStamp != other.timeStamp) {
				return false;
			}

			return true;
		}
	}
}
