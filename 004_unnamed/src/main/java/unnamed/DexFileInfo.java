/*
 * Holds the method and string ID counts read from one DEX file's table of contents at
 * construction. It marks the file named classes.dex, in any letter case, as primary and registers
 * it as the owner's primaryDex.
 */
package unnamed;

import com.android.dex.Dex;
import com.android.dex.TableOfContents;

import java.io.File;
import java.util.logging.Level;

public class DexFileInfo
{
    final MultiDexPreprocessor owner;

    int methodCount;
    int stringCount;
    
    boolean primary;

    File dexFile;

    public DexFileInfo(MultiDexPreprocessor owner, File dexFile)
    {
        this.owner = owner;
        this.dexFile = dexFile;

        // If the DEX can't be read, the error is logged and both counts stay 0.
        readCounts();

        if (dexFile.getName().toLowerCase().equals("classes.dex"))
        {
            this.primary = true;
            // preprocess requires this field to be set on the owner. If several files match, the
            // last one constructed wins.
            owner.primaryDex = this;
        } else
        {
            this.primary = false;
        }
    }

    private void readCounts()
    {
        try
        {
            Dex dex = new Dex(dexFile);
            TableOfContents toc = dex.getTableOfContents();
            this.methodCount = toc.methodIds.size;
            this.stringCount = toc.stringIds.size;

        } catch (Exception e)
        {

            MultiDexPreprocessor.log.log(Level.SEVERE, "Failed to get method/string count", e);
        }
    }
    
    public int getStringCount ()
    {
    	return this.stringCount;
    }
    
    public File getFile()
    {
        return this.dexFile;
    }

    public int getMethodCount()
    {
        return methodCount;
    }

    public boolean isPrimary()
    {
        return primary;
    }

    @Override
    public String toString()
    {
        return String.format("dexfile='%s', methodCount=%d, stringCount=%d", dexFile.getName(), methodCount, stringCount);
    }
}
