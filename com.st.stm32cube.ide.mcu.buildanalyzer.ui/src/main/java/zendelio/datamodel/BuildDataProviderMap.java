/*
 * Builds a memory configuration and a tree of memory regions, output sections and symbols by
 * parsing a GNU-style or CLANG-style linker .map file that sits next to the file passed to
 * setFile. compute reads the whole map file as text and cuts it into two blocks: the memory
 * configuration block, and the linker script block, which ends at /DISCARD/ when that is present.
 * parseMemConfigs turns the first block into fMemConfig. parseLinkerScriptIndexes hangs region
 * nodes under fRoot and calls parseSectionContents and parseSymbols for each section. Symbol names
 * are demangled through a c++filt process, and both results are cached in fields and built lazily
 * by the two compute methods.
 */
package zendelio.datamodel;

import com.st.stm32cube.ide.mcu.externaltools.oss.exposed.CxxFilt;
import com.st.stm32cube.ide.mcu.toolchain.ToolChainHelper;

import zendelio.Activator;
import zendelio.memsetup.MemoryConfiguration;
import zendelio.memsetup.MemoryRegion;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Implementation of the {@link IBuildDataProvider} interface for Tool-Linker .map files.
 */
public class BuildDataProviderMap implements IBuildDataProvider {

	/**
	 * Used as the size of the fallback region, so that region covers addresses 0 through
	 * 0xFFFFFFFE under the half-open check in MemoryRegionNode.inMem.
	 */
	private static final long MAX_32BIT_ADDRESS = 0xFFFFFFFFL;

	/**
	 * Returns the whole file with each line ended by the platform line separator, so the MULTILINE
	 * patterns below see one line per map line; the reader is closed even when reading fails.
	 */
	private static String readFile(final String file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		String ls = System.getProperty("line.separator"); //$NON-NLS-1$
		try {
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
				stringBuilder.append(ls);
			}
			return stringBuilder.toString();
		} finally {
			reader.close();
		}
	}

	/**
	 * The resolved .map file; it stays null until setFile succeeds, and compute does nothing while
	 * it is null.
	 */
	private IFile fFile = null;
	/**
	 * The cached symbol tree; compute creates it just before the linker script block is parsed.
	 */
	private TreeNode fRoot = null;
	/**
	 * The cached region list; parseMemConfigs sets it and compute clears it first.
	 */
	private MemoryConfiguration fMemConfig = null;

	@Override
	public String getFileExtension() {
		return "map"; //$NON-NLS-1$
	}

	/*
	 * Set the symbol table file. Resets the current file and sets the .map
	 * file adjacent to the passed file. Gracefully exit when IFile cannot be resolved.
	 * 
	 * @see zendelio.datamodel.IBuildDataProvider#setFile(org.eclipse.core.resources.IFile)
	 */
	@Override
	public boolean setFile(IFile file) {
		// Cleared first so a failed lookup leaves no earlier file in place; fRoot and fMemConfig
		// are not cleared here, so models already built stay cached.
		fFile = null;
		if (file == null) {
			return false;
		}
		IPath path = file.getLocation();
		if (path == null) {
			return false;
		}
		// Example: a location /ws/proj/Debug/app.elf becomes /ws/proj/Debug/app.map.
		path = path.removeFileExtension().addFileExtension("map"); //$NON-NLS-1$
		URI uri = URIUtil.toURI(path.makeAbsolute());
		// The map file must be a workspace resource at that location; only the first match is
		// checked, and it must exist and be accessible.
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot()
				.findFilesForLocationURI(uri);
		if (files != null && files.length > 0) {
			if (files[0] != null && files[0].exists() && files[0].isAccessible()) {
				fFile = files[0];
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
    }

    /**
     * Matches memory configuration rows that begin at column start: name, origin and length. The
     * header row does not match because its second column does not begin with 0x.
     */
    private final Pattern patternMemConfigItem = Pattern.compile("^(\\w+)\\s+(0x\\w+)\\s+(0x\\w+)", //$NON-NLS-1$
            Pattern.MULTILINE);

    /**
     * Example: the row FLASH 0x08000000 0x00080000 xr gives a region FLASH at 0x08000000 with
     * length 524288, because Long.decode reads the 0x prefix as hex; the trailing attribute column
     * is ignored.
     */
    private List<MemoryRegion> parseMemConfigs(final String text) {
        List<MemoryRegion> regions = new ArrayList<MemoryRegion>();
        Matcher matcher = patternMemConfigItem.matcher(text);
        while (matcher.find()) {
            String name = matcher.group(1);
            String origin = matcher.group(2);
            String length = matcher.group(3);
            MemoryRegion reg = new MemoryRegion(name, new Addr32(origin), Long.decode(length));
            regions.add(reg);
        }
        if (regions.isEmpty()) {
            // if no Memory Configuration is available (no memory configuration has been specified)
            // we create a default memory region that allow access to the entire adress space
            regions.add(new MemoryRegion("*default*", new Addr32(0), MAX_32BIT_ADDRESS)); //$NON-NLS-1$
        }
        // Replaces any earlier configuration; the returned list holds the same regions, which the
        // caller uses to build region nodes.
        fMemConfig = new MemoryConfiguration();
        fMemConfig.getRegions().addAll(regions);
        return regions;
    }

	/**
	 * Matches indented address lines inside one input section entry: an address, then the rest of
	 * the line as the symbol name.
	 */
	private final Pattern patternSectionElement = Pattern
			.compile("^\\s+(0x\\w+)\\s+(.*)$", Pattern.MULTILINE); //$NON-NLS-1$
	private final Pattern patternNextAddr = Pattern
			.compile("^\\s+(0x\\w+)\\s+(.*)$", Pattern.MULTILINE); //$NON-NLS-1$

	/**
	 * Adds an ElfSymbolNode to sectionNode for each address line in text that lies below subAddr +
	 * subLength, and returns how many it added. A symbol's length is the distance to the next line
	 * with a different address; when no such line follows, it is the entry length minus the
	 * lengths already counted. Lengths are remembered per address, so a repeated address gets the
	 * same length.
	 */
	private int parseSymbols(final CxxFilt cxxFilt, final ElfSectionNode sectionNode,
	        final Addr32 subAddr, final Long subLength,
			final String text) {
		Matcher matcher = patternSectionElement.matcher(text);
		long prevLen = 0;
		int numSymbols = 0;
		// map for previously parsed <Address;Size>
		Map<Long, Long> lookup = new HashMap<Long, Long>();
		while (matcher.find()) {
			String address = matcher.group(1);
			String symName = matcher.group(2);
			Addr32 symVMA = new Addr32(address);
			// The LMA keeps the symbol's offset within the section. Example: section VMA
			// 0x20000000, section LMA 0x08004000 and symbol 0x20000010 give an LMA of 0x08004010.
			Addr32 symLMA = new Addr32(symVMA.getValue().longValue() - sectionNode.getAddress().getValue().longValue()
			        + sectionNode.getLMA().getValue().longValue());
			Long len = 0L;

			// The next address is searched for in the remainder after this line.
			String rest = text.substring(matcher.end());
			// For a non-negative subLength this holds exactly when the address is below subAddr +
			// subLength; the first address at or past that end stops the scan.
			if (symVMA.getValue().longValue() < subAddr.getValue().longValue()
			        || symVMA.getValue().longValue() < subAddr.getValue().longValue() + subLength) {
				if (lookup.containsKey(symVMA.getValue().longValue())) {
					len = lookup.get(symVMA.getValue().longValue());
				} else {                // take the length from the next address

					Matcher matcherNextAddr = patternNextAddr.matcher(rest);
					if (matcherNextAddr.find()) {
						// Example: a symbol at 0x08000100 followed by a line at 0x08000120 gets
						// length 0x20.
						Addr32 nextAddr = new Addr32(matcherNextAddr.group(1));
						len = nextAddr.getValue().longValue() - symVMA.getValue().longValue();

						// in some case one address can define several symbols
						// in this case the length is taken from the next different address
						while (symVMA.equals(nextAddr)) {
							if (matcherNextAddr.find()) {
								nextAddr = new Addr32(matcherNextAddr.group(1));
								len = nextAddr.getValue().longValue() - symVMA.getValue().longValue();

							} else {

								len = subLength - prevLen;
								prevLen -= len;
								break;
							}
						}
					} else {
						// The last symbol of the entry takes whatever is left of it. Example: an
						// entry length of 0x40 with 0x30 already counted gives 0x10.
						len = subLength - prevLen;
					}
					// Recorded so that a later line with the same address reuses this length
					// instead of searching again.
					lookup.put(symVMA.getValue().longValue(), len);
				}
				prevLen += len;
				String demangledSymName;
				// Demangling goes through the c++filt process; if it fails with IOException, the
				// raw name is shown instead.
				try {
				    demangledSymName = cxxFilt.demangle(symName);
				} catch (IOException e) {
				    demangledSymName = symName;
				}
                ElfObjectNode symbol = new ElfSymbolNode(symName, demangledSymName, symVMA,
                        symLMA, len);
				sectionNode.addChild(symbol);
				numSymbols += 1;
			} else {
				// the subLength is smaller than the symbols selected
				// we have reached the next subcategory
				return numSymbols;
			}
		}
		return numSymbols;
	}

	/**
	 * Matches an input section entry line that starts with one space: a tag such as .text.main or
	 * *fill*, an address, a length, then the rest of the line as the input file.
	 */
	private final Pattern patternSectionContents = Pattern
			.compile("^ ([\\.\\w]+|\\*fill\\*)\\s+(0x\\w+)\\s+(0x\\w+)[^\\S\r\n]+([^\\r\\n]*?)$", Pattern.MULTILINE); //$NON-NLS-1$

	private void parseSectionContents(final CxxFilt cxxFilt, final ElfSectionNode section,
			final String text) {
		Matcher matcher = patternSectionContents.matcher(text);
		int numSymbols = 0;
		while (matcher.find()) {
			// Finds where the next entry starts, measured from the end of this one, so that
			// parseSymbols sees only this entry's symbol lines; when there is no next entry, the
			// rest of the text is used.
			Matcher matcherNext = patternSectionContents.matcher(text.substring(matcher.end()));
			int end = 0;
			if (matcherNext.find()) {
				end = matcherNext.start();
			}

			String tag = matcher.group(1);
			String addr = matcher.group(2);
			String length = matcher.group(3);
			String file = matcher.group(4);

			long len = 0;
			// A length that cannot be parsed is logged and the entry is skipped.
			try {
				len = Long.decode(length);
			} catch (NumberFormatException e) {
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR,
						"com.st.stm32cube.ide.mcu.buildanalyzer.ui", //$NON-NLS-1$
						"Failed to convert to long", e)); //$NON-NLS-1$
				continue;
			}
			if (end > 0) {
				numSymbols = parseSymbols(cxxFilt, section, new Addr32(addr),len,
						text.substring(matcher.end(), matcher.end() + end));
			} else {
				numSymbols = parseSymbols(cxxFilt, section,new Addr32(addr),len, text.substring(matcher.end()));
			}

			// In case no symbols have been identified then we add one artificial
			// symbol with the library file

			if (numSymbols == 0) {

				// An entry with no symbol lines, such as a library object or fill, still gets one
				// node so its bytes show in the section; zero-length entries are dropped.
				if (len > 0) {

					// Example: the file build/main.o gives the name main.o; when the file field is
					// empty, the tag (such as *fill*) is used instead.
					String myFile = FilenameUtils.getBaseName(file);

					String myExt = FilenameUtils.getExtension(file);
					if (!myExt.isEmpty()) {
						myFile = myFile + "." + myExt; //$NON-NLS-1$
					}
					if (myFile.isEmpty()) {
						myFile = tag;
					}
					Addr32 symVMA = new Addr32(addr);
					Addr32 symLMA = new Addr32(symVMA.getValue().longValue() - section.getAddress().getValue().longValue()
					        + section.getLMA().getValue().longValue());
					ElfObjectNode symbol = new ElfSymbolNode(myFile, myFile, symVMA, symLMA,
					        len);
					section.addChild(symbol);
				}
			}
		}
	}

	/**
	 * Matches output section headers that begin at column start: name, VMA and size. Because \s+
	 * also spans line breaks, a name printed alone on its line still pairs with the address and
	 * size on the next line.
	 */
	private final Pattern patternSections = Pattern
			.compile("^([\\.\\w]+)\\s+(0x\\w+)\\s+(0x\\w+)", Pattern.MULTILINE); //$NON-NLS-1$
	/**
	 * A load address must follow the size directly; when it is absent, the LMA equals the VMA.
	 */
	private final Pattern patternLA = Pattern.compile("^ load address (0x\\w+)$", //$NON-NLS-1$
	        Pattern.MULTILINE);

	/**
	 * Builds one section node per output section header. It then hangs each region's node under
	 * fRoot, together with the nonzero-size sections whose VMA or LMA falls in that region, and
	 * finally parses the contents of each nonzero section. A section whose VMA and LMA fall in
	 * different regions is added under both. Any exception is logged at INFO and stops the parse,
	 * but nodes already added are kept. fRoot must be set before this is called.
	 */
	private void parseLinkerScriptIndexes(final CxxFilt cxxFilt, final List<MemoryRegion> regions,
			final String text) {
		// SECTIONS
		List<Integer> startPos = new ArrayList<Integer>();
		List<Integer> endPos = new ArrayList<Integer>();
		Matcher matcher = patternSections.matcher(text);
		List<ElfSectionNode> sections = new ArrayList<ElfSectionNode>();
		try {
			while (matcher.find()) {
				String name = matcher.group(1);
				String origin = matcher.group(2);
				String length = matcher.group(3);
				String LMA = origin;
				Matcher matcherLA = patternLA.matcher(text.substring(matcher.end()));
				// lookingAt anchors at the text right after the size, so only a load address on
				// the same header line counts.
				if (matcherLA.lookingAt()) {
					LMA = matcherLA.group(1);
				}
				ElfSectionNode section = new ElfSectionNode(name, new Addr32(origin),
				        new Addr32 (LMA), Long.decode(length));
				sections.add(section);
				// The end of a header marks where that section's contents begin; its start marks
				// where the previous section's contents end.
				endPos.add(matcher.end());
				startPos.add(matcher.start());
			}
			for (MemoryRegion memReg : regions) {
				MemoryRegionNode memRegNode = new MemoryRegionNode(
						memReg.getName(), memReg.getAddress(), memReg.getSize());
				for (ElfSectionNode tmpSecNode : sections) {
					if (MemoryRegionNode.mapsTo(memRegNode, tmpSecNode)) {
						if (tmpSecNode.getSize() > 0) {
							memRegNode.addChild(tmpSecNode);
						}
					}
				}
				fRoot.addChild(memRegNode);
			}
			// i is one-based: the contents of section i-1 run from the end of its header to the
			// start of section i's header.
			for (int i = 1; i <= startPos.size(); i++) {
				ElfSectionNode sect = sections.get(i - 1);
				if (sect.getSize() > 0) {
					if (i < startPos.size()) {
						parseSectionContents(cxxFilt, sect,
								text.substring(endPos.get(i - 1),startPos.get(i)));
					} else {
						// The last section takes everything from its own header to the end of the
						// text, header line included.
						parseSectionContents(cxxFilt, sect,
								text.substring(startPos.get(startPos.size() - 1)));
					}
				}
			}
		} catch (Exception e) {
			Activator.getDefault().getLog().log(new Status(IStatus.INFO,
					"com.st.stm32cube.ide.mcu.buildanalyzer.ui", //$NON-NLS-1$
					"Failed to locate linker script indexes", e)); //$NON-NLS-1$
		}
	}

	private final Pattern patternMemCfg = Pattern
			.compile("^Memory Configuration$", Pattern.MULTILINE); //$NON-NLS-1$
	private final Pattern patternLinkerScript = Pattern
			.compile("^Linker script and memory map$", Pattern.MULTILINE); //$NON-NLS-1$
	/**
	 * Contents from /DISCARD/ onward are not parsed.
	 */
	private final Pattern patternDiscard = Pattern
			.compile("^/DISCARD/$", Pattern.MULTILINE); //$NON-NLS-1$
	// CLANG map format
	private final Pattern patternMemCfgCLANG = Pattern
			.compile("^STMicroelectronics Memory Configuration$", Pattern.MULTILINE); //$NON-NLS-1$
	private final Pattern patternLinkerScriptCLANG = Pattern
			.compile("^     VMA      LMA     Size Align Out     In      Symbol$", Pattern.MULTILINE); //$NON-NLS-1$

    /**
     * Looks for the memory configuration heading, then the linker script heading after it, then
     * /DISCARD/ after that. If either heading is missing, the caches stay unset and nothing is
     * logged. fMemConfig is set as soon as the configuration block parses, even if the linker
     * script parse fails later.
     */
    private void compute() {
        fMemConfig = null;
        if (fFile == null || !fFile.exists() || !fFile.isAccessible()) {
            return;
        }
        // c++filt is looked up with the toolchain prefix, and try-with-resources closes the
        // CxxFilt after parsing.
        String toolPath = ToolChainHelper.getPrefixedCommandWithPath(null, "c++filt").toString(); //$NON-NLS-1$
        try (CxxFilt cxxFilt = new CxxFilt(toolPath)) {
            String text = readFile(fFile.getLocation().toOSString());
            Matcher matcher = patternMemCfg.matcher(text);
            if (!matcher.find()) {
                matcher = patternMemCfgCLANG.matcher(text);
                if (!matcher.find()) {
                    return;
                }
            }
            int posMemConfig = matcher.start();
            matcher = patternLinkerScript.matcher(text.substring(posMemConfig));
            if (!matcher.find()) {
                matcher = patternLinkerScriptCLANG.matcher(text.substring(posMemConfig));
                if (!matcher.find()) {
                    return;
                }
            }
            // Offsets found in substrings are shifted by the substring's start so that they index
            // into the full text.
            int posLinkerScript = posMemConfig + matcher.start();
            matcher = patternDiscard.matcher(text.substring(posLinkerScript));
            int posDiscard;
            if (matcher.find()) {
                posDiscard = posLinkerScript + matcher.start();
            } else {
                posDiscard = text.length();
            }
            // take the section between memConfig and linkerFile
            List<MemoryRegion> regions = parseMemConfigs(
                    text.substring(posMemConfig, posLinkerScript));
            fRoot = new TreeNode();
            parseLinkerScriptIndexes(cxxFilt, regions, text.substring(posLinkerScript, posDiscard));
        } catch (Exception e) {
            Activator.getDefault().getLog().log(new Status(IStatus.INFO,
                    "com.st.stm32cube.ide.mcu.buildanalyzer.ui", //$NON-NLS-1$
                    "Failed to parse map file", e)); //$NON-NLS-1$
        }
    }

	/*
	 * Computes or returns the cached MemoryConfiguration model. The map file is
	 * read in case the model has not been cached yet. Tool-Linker Map file
	 * is assumed to be lying adjacent to the Elf file being analyzed.(see {@link}BuildDataProviderMap.setFile(final IFile file)).
	 * 
	 * @see zendelio.datamodel.IBuildDataProvider#computeMemConfig()
	 */
	@Override
	public Optional<MemoryConfiguration> computeMemConfig() {
		// Parsing runs only when neither cache is set; a map file with no recognizable headings
		// leaves both null, so every call reads it again.
		if (fMemConfig == null && fRoot == null) {
			compute();
		}
		return Optional.ofNullable(fMemConfig);
	}

	/*
	 * Computes or returns the cached TreeNode model. The map file is read in
	 * case the model has not been cached yet. Tool-Linker Map file is assumed
	 * to be lying adjacent to the Elf file being analyzed.(see {@link}
	 * BuildDataProviderMap.setFile(final IFile file)). Passed parameter memConfig is disregarded.
	 * 
	 * @see zendelio.datamodel.IBuildDataProvider#computeLinkerSymbols(zendelio.memsetup.MemoryConfiguration)
	 */
	@Override
	public Optional<TreeNode> computeLinkerSymbols(final MemoryConfiguration memConfig) {
		// memConfig is ignored; the tree comes from the same compute pass as computeMemConfig.
		if (fMemConfig == null && fRoot == null) {
			compute();
		}
		return Optional.ofNullable(fRoot);
	}

	@Override
	public boolean providesMemConfig() {
		// Returns true without checking the file; the compute methods return empty when parsing
		// yields nothing.
		return true;
	}

	@Override
	public boolean providesLinkerSymbols() {
		return true;
	}
}
