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
import org.eclipse.core.runtime.Status;

public class BuildDataProviderMap implements IBuildDataProvider
{
 
	private IFile fFile = null;
	/**
	 * the root node
	 */
	private TreeNode fRoot = null;

	/**
	 * the memory configuration (by default null)
	 */
	private MemoryConfiguration fMemConfig = null;

	@Override
	public String getFileExtension()
	{
		return "map";
	}
	
	private static String readFile(String file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String         line = null;
        StringBuilder  stringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");

        try {
            while((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(ls);
            }
            return stringBuilder.toString();
        } finally {
            reader.close();
        }
    }

	@Override
	public boolean setFile(IFile file)
	{
		fFile = null;
		if (file == null)
			return false;
		IPath path = file.getLocation();
		if(path == null) {
			return false;
		}
		path = path.removeFileExtension().addFileExtension("map");

		URI uri = URIUtil.toURI(path.makeAbsolute());
		IFile[] files = ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(uri);
		
		if(files != null && files.length > 0)
		{
			if (files[0] != null && files[0].exists() && files[0].isAccessible())
			{
				fFile = files[0];
				return true;	
			}
			else
			{
				return false;	
			}
		}
		return false;
	}

	/**
	 *    Memory Configuration
	 *	Name             Origin             Length             Attributes
	 *	FLASH            0x08000000         0x00080000         xr
	 *	RAM              0x20000000         0x00014000         xrw
	 *	CCMRAM           0x10000000         0x00002000         xrw
	 *	*default*        0x00000000         0xffffffff
	 */
	private final Pattern patternMemConfigItem = Pattern.compile("^(\\w+)\\s+(0x\\w+)\\s+(0x\\w+)", Pattern.MULTILINE);

	private List<MemoryRegion> parseMemConfigs(String text) {
		List<MemoryRegion> regions = new ArrayList<MemoryRegion>();
		Matcher matcher = patternMemConfigItem.matcher(text);
		while(matcher.find()) {
			String name = matcher.group(1);
			String origin = matcher.group(2);
			String length = matcher.group(3);
			MemoryRegion reg = new MemoryRegion(name,new Addr32(origin), Long.decode(length));
			regions.add(reg);
		}
		if(regions.isEmpty()) {
			//			the default catch all memory region
			long MAX_32BIT_ADDRESS = (long)Math.pow(2, 32) - 1;
			regions.add(new MemoryRegion("*default*",new Addr32(0L), MAX_32BIT_ADDRESS));
		}
		fMemConfig = new MemoryConfiguration();
		fMemConfig.getRegions().addAll(regions);
		return regions;

	}
	
	/**
	 * Matches the address lines inside a section, e.g.
	 *
	 * .text           0x0000000008000000    0x25648
	 *                 0x0000000008000000                The address of Vector Table
	 */
	private final Pattern patternSectionElement = Pattern.compile("^\\s+(0x\\w+)\\s+(.*)$", Pattern.MULTILINE);
    private final Pattern patternNextAddr = Pattern.compile("^\\s+(0x\\w+)\\s+(.*)$", Pattern.MULTILINE);

	private int parseSymbols (CxxFilt cxxFilt, ElfSectionNode sectionNode, Addr32 subAddr, Long subLength, String text) {
		Matcher matcher = patternSectionElement.matcher(text);
		int numSymbols = 0;
		long prevLen = 0;
		Map<Long, Long> lookup = new HashMap<>();
		while (matcher.find()) {
			String address = matcher.group(1);
			String symName = matcher.group(2);
			Addr32 symVMA = new Addr32(address);
			Addr32 symLMA = new Addr32(symVMA.getValue().longValue() - sectionNode.getAddress().getValue().longValue() + sectionNode.getLMA().getValue().longValue());
			Long len = 0L;
			String nextText = text.substring(matcher.end());
			if(symVMA.getValue().longValue() >= subAddr.getValue().longValue() && (symVMA.getValue().longValue() >= subAddr.getValue().longValue() + subLength)) {
				break;
			}

			if(lookup.containsKey(symVMA.getValue().longValue())) {
				len = lookup.get(symVMA.getValue().longValue());
			}
			else
			{
				Matcher matcherNextAddr = patternNextAddr.matcher(nextText);
				if(matcherNextAddr.find()) {
					Addr32 nextAddr = new Addr32(matcherNextAddr.group(1));
					len = nextAddr.getValue().longValue() - symVMA.getValue().longValue();
					while(symVMA.equals(nextAddr)) {
//						move to the next line
						if(matcherNextAddr.find()) {
							nextAddr = new Addr32(matcherNextAddr.group(1));
							len = nextAddr.getValue().longValue() - symVMA.getValue().longValue();
						}
						else {
							len = subLength - prevLen;
							prevLen -= len;
							break;
						}
					}
				}
				else
				{
//					we have no next symbol i.e. this is the last one
					len = subLength - prevLen;
				}
				lookup.put(symVMA.getValue().longValue(), len);
			}
//			accumulate the length used so far
			prevLen += len;
		
			
			String demangledSymName;
			try {
				demangledSymName = cxxFilt.demangle(symName);
			} catch (IOException e) {
//				use the mangled name if you failed to demangle it
				demangledSymName = symName;
			}
			ElfObjectNode symbol = new ElfSymbolNode(symName, demangledSymName, symVMA, symLMA, len);
//			add symbol to parent
			sectionNode.addChild(symbol);
//			count the number of symbols
			++numSymbols;
		}
//		return the number of symbols
		return numSymbols;
	}
	
    private final Pattern patternSectionContents = Pattern.compile(
    		"^ ([\\.\\w]+|\\*fill\\*)\\s+(0x\\w+)\\s+(0x\\w+)[^\\S\r\n]+([^\\r\\n]*?)$", Pattern.MULTILINE);

	private void parseSectionContents(CxxFilt cxxFilt, ElfSectionNode section, String text) {
		Matcher matcher = patternSectionContents.matcher(text);

		while (matcher.find()) {
			Matcher matcherNext = patternSectionContents.matcher(text.substring(matcher.end()));
			int end = 0;
			if (matcherNext.find()) {
				end = matcherNext.start();
			} 
			int numSymbols;
			String tag = matcher.group(1);
			String addr = matcher.group(2);
			String length = matcher.group(3);
			String file = matcher.group(4);
			long len=0;
			try {
				len = Long.decode(length);
			} catch (NumberFormatException ex) {
				Activator.getDefault().getLog().log(new Status(Status.ERROR, "com.st.stm32cube.ide.mcu.buildanalyzer.ui", "Failed to convert to long", ex));
				continue;
			}

			if (end > 0) {
//				only parse up to the next entry of this section
				numSymbols = parseSymbols(cxxFilt, section, new Addr32(addr), len, text.substring(matcher.end(), matcher.end() + end));
			}
			else
			{
				numSymbols = parseSymbols(cxxFilt, section, new Addr32(addr), len, text.substring(matcher.end()));
			}

			if (numSymbols == 0 && len > 0) {
//					parse the filename
				String myFile = FilenameUtils.getBaseName(file);
				String myExt = FilenameUtils.getExtension(file);
				if (!myExt.isEmpty())
					myFile += "." + myExt;
				if (myFile.isEmpty())
					myFile = tag;
	
				Addr32 symVMA = new Addr32(addr);
				Addr32 symLMA = new Addr32(symVMA.getValue().longValue() - section.getAddress().getValue().longValue() + section.getLMA().getValue().longValue());
				ElfObjectNode symbol = new ElfSymbolNode(myFile, myFile, symVMA, symLMA, len);
//					add symbol to parent
				section.addChild(symbol);
			}
		}	
	}
	
	private final Pattern patternSections = Pattern.compile("^([\\.\\w]+)\\s+(0x\\w+)\\s+(0x\\w+)", Pattern.MULTILINE);
	private final Pattern patternLA = Pattern.compile("^ load address (0x\\w+)$", Pattern.MULTILINE);

	private void parseLinkerScriptIndexes(CxxFilt cxxFilt, List<MemoryRegion> regions, String text) {	
		List<Integer> startPos = new ArrayList<Integer>();
		List<Integer> endPos = new ArrayList<Integer>();
		Matcher matcher = patternSections.matcher(text);
		// a list of the available sections
	    List<ElfSectionNode> sections = new ArrayList<ElfSectionNode>();
		try {
			while(matcher.find()) {
				String name = matcher.group(1);
				String origin = matcher.group(2);
				String length = matcher.group(3);
				
				String LMA = origin;
				Matcher matcherLA = patternLA.matcher(text.substring(matcher.end()));
				if (matcherLA.find()) {
			        LMA = matcherLA.group(1);
				}
			
				ElfSectionNode section = new ElfSectionNode(name,
						new Addr32(origin),
						new Addr32(LMA),
						Long.decode(length));
				sections.add(section);
				// store the last position in text for each section match (for the next parsing round)
				endPos.add(matcher.end());
//				keep track of the start of this section
				startPos.add(matcher.start());
			} 
			// link memory sections to memory regions
			for(MemoryRegion memReg : regions)
			{
				MemoryRegionNode memRegNode = new MemoryRegionNode(memReg.getName(), memReg.getAddress(), memReg.getSize());
	
				for(ElfSectionNode tmpSecNode : sections)
				{
					// discard zero length and non matching sections
					if(MemoryRegionNode.mapsTo(memRegNode, tmpSecNode) && tmpSecNode.getSize() > 0) {
						memRegNode.addChild(tmpSecNode);
					}
				}
				// add memory region node (with its mapping sections) to the root
				fRoot.addChild(memRegNode);
			}

			// now read the contents of each section (but first discard the empty ones)
			for(int i= 1; i <= startPos.size(); ++i)
			{
				ElfSectionNode sect = sections.get(i - 1);
				if(sect.getSize() > 0)
				{
					//	we have to go all the way till the beginning of the next section
					if(i < startPos.size())
					{
						parseSectionContents(cxxFilt, sect, text.substring(endPos.get(i - 1), startPos.get(i)));	
					}
					else
					{
						parseSectionContents(cxxFilt, sect, text.substring(startPos.get(startPos.size() - 1)));
					}
				}
			}	
		}
		catch (Exception ex) {
			Activator.getDefault().getLog().log(new Status(Status.INFO, "com.st.stm32cube.ide.mcu.buildanalyzer.ui", "Failed to locate linker script indexes", ex));
		}
	}

    private final Pattern patternMeMCfg = Pattern.compile("^Memory Configuration$", Pattern.MULTILINE);
    private final Pattern patternLinkerScript = Pattern.compile("^Linker script and memory map$", Pattern.MULTILINE);

//	for CLANG
    private final Pattern patternMeMCfgCLANG = Pattern.compile("^STMicroelectronics Memory Configuration$", Pattern.MULTILINE);

//	also CLANG
//	Line below:
//				  VMA        LMA     Size Align Out     In      Symbol
	private final Pattern patternLinkerScriptCLANG = Pattern.compile("^     VMA      LMA     Size Align Out     In      Symbol$", Pattern.MULTILINE);

    private final Pattern patternDiscard = Pattern.compile("^/DISCARD/$", Pattern.MULTILINE);
    
	private void compute()
	{
		fMemConfig = null;

		if (fFile == null || fFile.exists() == false || fFile.isAccessible() == false)
			return;

		String toolPath = ToolChainHelper.getPrefixedCommandWithPath(null, "c++filt").toString();
		try(CxxFilt cxxFilt = new CxxFilt(toolPath))
		{
			String text = readFile(fFile.getLocation().toOSString());
			int posMemConfig, posLinkerScript, posDiscard;
			Matcher matcher = patternMeMCfg.matcher(text);
			if(!matcher.find()) {
//				check for CLANG
				matcher = patternMeMCfgCLANG.matcher(text);
				if(!matcher.find()) {
					return;
				}
			}

			posMemConfig = matcher.start();

			matcher = patternLinkerScript.matcher(text.substring(posMemConfig));
			if(!matcher.find()) {

//				CLANG
				matcher = patternLinkerScriptCLANG.matcher(text.substring(posMemConfig));
				if(!matcher.find()) {
					return;
				}
				else
				{
					posLinkerScript = posMemConfig + matcher.start();
				}
			}
			else
			{
				posLinkerScript = posMemConfig + matcher.start();
			}
			
			matcher = patternDiscard.matcher(text.substring(posLinkerScript));
			if(matcher.find())
			{
				posDiscard = posLinkerScript + matcher.start();
			}
			else
			{
				// no discarded sections, parse till the end
				posDiscard = text.length();
			}
			// create the memory configurations
			List<MemoryRegion> regions = parseMemConfigs(text.substring(posMemConfig, posLinkerScript));
//			create the root
			fRoot = new TreeNode();
//			add all sections/ symbols in linker script below root
			parseLinkerScriptIndexes(cxxFilt, regions, text.substring(posLinkerScript, posDiscard));
			} catch (Exception ex) {
			Activator.getDefault().getLog().log(new Status(Status.INFO, "com.st.stm32cube.ide.mcu.buildanalyzer.ui", "Failed to parse map file", ex));
		}
}
	
	@Override
	public Optional<MemoryConfiguration> computeMemConfig() {
//		it has already been computed...
		if (fMemConfig == null) {
			if (fRoot == null) {
				compute();
			}
		}
		return Optional.ofNullable(fMemConfig);
	}

	@Override
	public Optional<TreeNode> computeLinkerSymbols(MemoryConfiguration memConfig) {
//		it has already been computed...
		if (fMemConfig == null) {
			if (fRoot == null) {
				compute();
			}
		}
		return Optional.ofNullable(fRoot);
	}

	@Override
	public boolean providesMemConfig() {
		return true;
	}

	@Override
	public boolean providesLinkerSymbols() {
		return true;
	}
}
