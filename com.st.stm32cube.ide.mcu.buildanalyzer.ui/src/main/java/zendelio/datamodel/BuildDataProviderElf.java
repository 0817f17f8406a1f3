/*
 * Reads a build's .elf file into the data model tree: the root holds one node per memory region,
 * each region holds the allocated sections that map to it, and each section holds the function and
 * object symbols whose section index points at it. Symbol names are demangled through the
 * toolchain's c++filt. setFile must be called first; it resolves the .elf next to the given file
 * and drops the cached tree. computeLinkerSymbols then builds the tree once and returns the same
 * tree on later calls. The provider offers linker symbols but no memory configuration of its own.
 */
package zendelio.datamodel;

import com.st.stm32cube.ide.mcu.externaltools.oss.exposed.CxxFilt;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import landavio.parser.ArmElf;
import zendelio.Activator;
import zendelio.memsetup.MemoryConfiguration;
import zendelio.memsetup.MemoryRegion;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.cdt.utils.elf.Elf.Section;
import org.eclipse.cdt.utils.elf.Elf.Symbol;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Implementation of the {@link IBuildDataProvider} interface for .elf files: the allocated sections
 * under the memory regions they map to, with their functions and objects.
 */
public class BuildDataProviderElf implements IBuildDataProvider {

	/**
	 * Size given to the fallback region that starts at address 0 when no memory configuration is
	 * passed.
	 */
	private static final long MAX_32BIT_ADDRESS = 0xFFFFFFFFL;

	private IFile fFile = null;
	private TreeNode fRoot = null;

	@Override
	public String getFileExtension() {
		return "elf"; //$NON-NLS-1$
	}

	/*
	 * Sets the .elf file adjacent to the passed file.
	 *
	 * @see zendelio.datamodel.IBuildDataProvider#setFile(org.eclipse.core.resources.IFile)
	 */
	@Override
	public boolean setFile(IFile file) {
		fFile = null;
		fRoot = null;
		if (file == null) {
			return false;
		}
		// Swaps the extension of the given file, so a selected /p/app.map resolves to /p/app.elf
		// in the same folder.
		IFile elfFile = file.getWorkspace().getRoot()
				.getFile(file.getFullPath().removeFileExtension().addFileExtension(getFileExtension()));
		// The file must exist and have a local file-system location, because the parser opens it
		// by OS path.
		if (!elfFile.exists() || elfFile.getLocation() == null) {
			return false;
		}
		fFile = elfFile;
		return true;
	}

	@Override
	public Optional<MemoryConfiguration> computeMemConfig() {
		return Optional.empty();
	}

	/*
	 * Computes or returns the cached TreeNode model. Without a memory configuration, the sections go
	 * under one region covering the whole address space.
	 *
	 * @see zendelio.datamodel.IBuildDataProvider#computeLinkerSymbols(zendelio.memsetup.MemoryConfiguration)
	 */
	@Override
	public Optional<TreeNode> computeLinkerSymbols(final MemoryConfiguration memConfig) {
		// Repeat calls return the cached tree even when a different memConfig is passed. The
		// result is empty when setFile found no .elf.
		if (fRoot != null || fFile == null) {
			return Optional.ofNullable(fRoot);
		}
		List<MemoryRegion> regions = memConfig != null ? memConfig.getRegions()
				: List.of(new MemoryRegion("*default*", new Addr32(0), MAX_32BIT_ADDRESS)); //$NON-NLS-1$
		String toolPath = ToolChainHelper.getPrefixedCommandWithPath(null, "c++filt").toString(); //$NON-NLS-1$
		try (ArmElf elf = new ArmElf(fFile.getLocation().toOSString()); CxxFilt cxxFilt = new CxxFilt(toolPath)) {
			Section[] sections = elf.getSections();
			elf.loadSymbols();
			// Indexed like the section table, so a symbol's section index selects its node
			// directly. Slots of sections that are not allocated or have size 0 stay null.
			ElfSectionNode[] sectionNodes = new ElfSectionNode[sections.length];
			for (int i = 0; i < sections.length; i++) {
				Section section = sections[i];
				if ((section.sh_flags & Section.SHF_ALLOC) != 0 && section.sh_size > 0) {
					sectionNodes[i] = new ElfSectionNode(section.toString(), section.sh_addr,
							elf.getLMAForSection(section), section.sh_size);
				}
			}
			TreeNode root = new TreeNode();
			for (MemoryRegion memReg : regions) {
				MemoryRegionNode memRegNode = new MemoryRegionNode(memReg.getName(), memReg.getAddress(),
						memReg.getSize());
				for (ElfSectionNode secNode : sectionNodes) {
					// The same section node is added under every region for which mapsTo holds.
					if (secNode != null && MemoryRegionNode.mapsTo(memRegNode, secNode)) {
						memRegNode.addChild(secNode);
					}
				}
				root.addChild(memRegNode);
			}
			// Functions and objects are attached only after the sections are placed. A symbol
			// whose section index has no node is dropped.
			for (Symbol symbol : elf.getFunctions()) {
				ElfSectionNode secNode = getSectionNode(sectionNodes, symbol);
				if (secNode != null) {
					// clear the Thumb bit of the function address
					IAddress vma = new Addr32(symbol.st_value.getValue().longValue() & ~1L);
					// For example, a function symbol at 0x08000009 is stored with run address
					// 0x08000008. Its load address is then derived from that cleared address
					// within its section.
					secNode.addChild(new ElfFunctionNode(symbol.toString(), demangle(cxxFilt, symbol), vma,
							elf.getLMAForSymbol(vma, secNode), symbol.st_size));
				}
			}
			for (Symbol symbol : elf.getObjects()) {
				ElfSectionNode secNode = getSectionNode(sectionNodes, symbol);
				if (secNode != null) {
					secNode.addChild(new ElfDataNode(symbol.toString(), demangle(cxxFilt, symbol), symbol.st_value,
							elf.getLMAForSymbol(symbol.st_value, secNode), symbol.st_size));
				}
			}
			// The tree is cached only after a complete read. After an IOException fRoot stays
			// null, so a later call reads the file again.
			fRoot = root;
		} catch (IOException e) {
			// The failure is logged at INFO level, and the method returns an empty Optional.
			Activator.getDefault().getLog().log(new Status(IStatus.INFO, Activator.PLUGIN_ID,
					"Failed to read elf file", e)); //$NON-NLS-1$
		}
		return Optional.ofNullable(fRoot);
	}

	private static ElfSectionNode getSectionNode(final ElfSectionNode[] sectionNodes, final Symbol symbol) {
		int idx = symbol.st_shndx;
		// A negative or out-of-range index returns null, the same as a slot for a section that was
		// not kept.
		return idx >= 0 && idx < sectionNodes.length ? sectionNodes[idx] : null;
	}

	private static String demangle(final CxxFilt cxxFilt, final Symbol symbol) {
		try {
			// If c++filt fails with an I/O error, the raw symbol name is kept, so one failure does
			// not stop the tree from being built.
			return cxxFilt.demangle(symbol.toString());
		} catch (IOException e) {
			return symbol.toString();
		}
	}

	@Override
	public boolean providesMemConfig() {
		return false;
	}

	@Override
	public boolean providesLinkerSymbols() {
		return true;
	}
}
