package zendelio.datamodel;

import zendelio.memsetup.MemoryConfiguration;

import java.util.Optional;

import org.eclipse.core.resources.IFile;

/**
 * Abstract interface for providing build data model entities ({@link TreeNode}, {@link MemoryConfiguration})
 * from different sources. The computation of the relative data provider can or
 * cannot depend on the result of another one.
 * The data is fetched for a given file processed by the setFile(final IFile file) method.
 */
public interface IBuildDataProvider {

	/**
	 * Provide an IFile file element. Returns true in case the IFile resolved to
	 * an existing file. Return false gracefully, without throwing an exception,
	 * in case the IFile entity cannot be resolved.
	 */
	public boolean setFile(IFile file);

	/**
	 * Provide a cacheable {@link MemoryConfiguration} object allowing to map MemoryRegions
	 * to a model tree hierarchically containing {@link MemoryRegionNode}.
	 * @return The {@link MemoryConfiguration} entity or an empty object otherwise.
	 * @see zendelio.memsetup.MemoryConfiguration 
	 * @see providesMemConfig()
	 */
	public Optional<MemoryConfiguration> computeMemConfig();

	/**
	 * Provide a cacheable model tree hierarchically containing {@link ElfObjectNode}
	 * and specializations. The implementation should handle a possible input
	 * MemoryConfiguration memConfig parameter.
	 * @param memConfig An optional {@link MemoryConfiguration} object (can be null)
	 * @return The {@link TreeNode} entity or an empty object otherwise.
	 * @see zendelio.datamodel.TreeNode
	 * @see zendelio.memsetup.MemoryConfiguration
	 * @see providesLinkerSymbols()
	 */
	public Optional<TreeNode> computeLinkerSymbols(MemoryConfiguration memConfig);

	/**
	 * Return whether the implementation provides a MemConfig or not.
	 * @return true if interface is implemented and a MemConfig is available
	 */
	public boolean providesMemConfig();

	/**
	 * Return whether the implementation provides a LinkerSymbols hierarchical
	 * model tree
	 * @return true is interface is implemented and a LinkerSymbols is available
	 */
	public boolean providesLinkerSymbols();
	
	/**
	 * Provides here the file name extension used by this particular build data provider
	 * @return the file name extension
	 * 
	 */
	public String getFileExtension();

}
