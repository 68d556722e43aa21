package unnamed;

import java.util.Comparator;

/**
 * Orders DexFileInfo objects by file name through NameComparator. Any other element type throws
 * ClassCastException.
 */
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
    public int compare(Object arg0, Object arg1)
    {
        return this.compareDexFiles((DexFileInfo) arg0, (DexFileInfo) arg1);
    }

}
