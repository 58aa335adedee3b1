/*
 * Describes a run of LBCount sectors starting at LBA, together with an access time; equality and
 * hashing use only LBA and count.
 */
package dalmetix;

public class BlockOfSectors
{
    private final long __LBA;
    private final int __LBCount;
    private final long __AccessTime;

    public BlockOfSectors(long LBA, int LBCount, long accessTime)
    {
        __LBA = LBA;
        __LBCount = LBCount;
        __AccessTime = accessTime;
    }

    /**
     * True when readBlock lies wholly inside this block. A block at 100 with 50 sectors covers
     * 100-149, so a block at 120 with 30 sectors (ending at 150) fits, but one at 120 with 31 does
     * not.
     */
    boolean Includes(BlockOfSectors readBlock)
    {
        if (readBlock == null) throw new IllegalArgumentException("readBlock");
        
        boolean result = ((__LBA <= readBlock.LBA()) && (readBlock.LBA() + readBlock.LBCount() <= __LBA + __LBCount));

        return result;
    }

    public long LBA()
    {
        return __LBA;
    }

    public int LBCount()
    {
        return __LBCount;
    }

    public long AccessTime()
    {
        return __AccessTime;
    }

    /**
     * Access time is ignored, so the same range recorded at two times counts as equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final BlockOfSectors other = (BlockOfSectors) obj;
        if (this.__LBA != other.__LBA)
        {
            return false;
        }
        if (this.__LBCount != other.__LBCount)
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = (int)(47 * hash + this.__LBA);
        hash = 47 * hash + this.__LBCount;
        return hash;
    }
    
    
}
