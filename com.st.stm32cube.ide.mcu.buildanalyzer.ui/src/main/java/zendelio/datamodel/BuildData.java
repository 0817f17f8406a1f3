package zendelio.datamodel;

import zendelio.memsetup.MemoryConfiguration;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.resources.IFile;

/**
 * The build data of one build file (.elf or .map), computed by its {@link IBuildDataProvider}s.
 */
public class BuildData {

	private final IFile fFile;
	private final long fModificationStamp;
	private final List<IBuildDataProvider> fProviders = new ArrayList<IBuildDataProvider>();
	private TreeNode fDataModel = null;

	public BuildData(final IFile file) {
		fFile = file;
		// The stamp is taken at construction and isEqual compares against it, so a rebuilt file
		// leads to a new BuildData.
		fModificationStamp = file.getModificationStamp();
	}

	public void addProvider(final IBuildDataProvider provider) {
		fProviders.add(provider);
	}

	/**
	 * Each provider gets the file. The memory configuration is the first one a provider gives; the
	 * data model is the first tree a linker-symbol provider gives for that configuration, in the
	 * order the providers were added.
	 */
	public void compute() {
		List<IBuildDataProvider> providers = new ArrayList<IBuildDataProvider>();
		for (IBuildDataProvider provider : fProviders) {
			// Providers whose setFile returns false take no part in the computation.
			if (provider.setFile(fFile)) {
				providers.add(provider);
			}
		}
		MemoryConfiguration memConfig = null;
		for (IBuildDataProvider provider : providers) {
			if (memConfig == null && provider.providesMemConfig()) {
				// Only the first memory-config provider is used. A null result lets the symbol
				// provider fall back to its own default.
				memConfig = provider.computeMemConfig().orElse(null);
			}
		}
		// Reset so that an empty result leaves no model from an earlier compute.
		fDataModel = null;
		for (IBuildDataProvider provider : providers) {
			if (fDataModel == null && provider.providesLinkerSymbols()) {
				Optional<TreeNode> root = provider.computeLinkerSymbols(memConfig);
				fDataModel = root.orElse(null);
			}
		}
	}

	public TreeNode getDataModel() {
		return fDataModel;
	}

	public IFile getFile() {
		return fFile;
	}

	/**
	 * @return true if the given file is this build's file and has not changed since
	 */
	public boolean isEqual(final IFile file) {
		return fFile.equals(file) && fModificationStamp == file.getModificationStamp();
	}

	/**
	 * @return the file's workspace path and when it was built
	 */
	public String getFullBuildId() {
		// The time is the file's local timestamp, formatted in the default locale.
		return fFile.getFullPath().toString() + " - " //$NON-NLS-1$
				+ DateFormat.getDateTimeInstance().format(new Date(fFile.getLocalTimeStamp()));
	}
}
