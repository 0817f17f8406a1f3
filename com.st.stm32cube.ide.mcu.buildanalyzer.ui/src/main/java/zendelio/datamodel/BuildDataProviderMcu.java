/*
 * Builds a memory configuration from the memories listed for an Mcu, without using any file.
 * setFile accepts any argument, no file extension is offered, and providesLinkerSymbols reports
 * that no symbol tree is provided.
 */
package zendelio.datamodel;

import com.st.stm32cube.ide.mcu.productdb.core.Mcu;
import com.st.stm32cube.ide.mcu.productdb.core.Memory;

import zendelio.Activator;
import zendelio.memsetup.MemoryConfiguration;
import zendelio.memsetup.MemoryRegion;

import java.util.Optional;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class BuildDataProviderMcu implements IBuildDataProvider {

    private Mcu fMcu;
    private MemoryConfiguration fMemConfig;

    public BuildDataProviderMcu(final Mcu mcu) {
        fMcu = mcu;
    }

    @Override
    public boolean setFile(IFile file) {
        // The file is ignored; this provider needs only the Mcu given to the constructor.
        return true;
    }

    @Override
    public Optional<MemoryConfiguration> computeMemConfig() {
        // Rebuilt on every call. Start address and size strings go through Long.decode, so both
        // 0x-prefixed hex and decimal parse; a memory that fails to parse is logged and skipped,
        // and the others are still added.
        fMemConfig = new MemoryConfiguration();
        for (Memory mcuMemory : fMcu.getMemories()) {
            try {
                String name = mcuMemory.getName();
                IAddress address = new Addr32(Long.decode(mcuMemory.getStartAddress()));
                long size = Long.decode(mcuMemory.getSize());
                MemoryRegion region = new MemoryRegion(name, address, size);
                fMemConfig.addRegion(region);
            } catch (Exception e) {
                Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID,
                        "Failed to read the memory " + mcuMemory.getName(), e)); //$NON-NLS-1$
            }
        }
        return Optional.ofNullable(fMemConfig);
    }

    @Override
    public Optional<TreeNode> computeLinkerSymbols(MemoryConfiguration memConfig) {
        return null;
    }

    @Override
    public boolean providesMemConfig() {
        return true;
    }

    @Override
    public boolean providesLinkerSymbols() {
        return false;
    }

    @Override
    public String getFileExtension() {
        return ""; //$NON-NLS-1$
    }

}
