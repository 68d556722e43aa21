/*
 * Orders DexFileInfo objects by file name through NameComparator. collectDexFiles sorts with it,
 * and that order fixes the later classes.dex numbering.
 */
package unnamed;

import java.util.Comparator;

public class DexFileComparator implements Comparator
{
    

    NameComparator nameComparator = new NameComparator();

    public DexFileComparator()
    {

    }

    public int compareDexFiles(DexFileInfo dfi1, DexFileInfo dfi2)
    {
        return this.nameComparator.compare(dfi1.getFile().getName(), dfi2.getFile().getName());
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        return this.compareDexFiles((DexFileInfo) o1, (DexFileInfo) o2);
    }

}
