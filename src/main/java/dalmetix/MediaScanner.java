/*
 * Verifies a range of sectors on a background thread, in blocks of up to BLOCK_SIZE sectors
 * through ATADisk.ReadVerify, and caches each result under the block's starting LBA. A consumer
 * thread collects results with TakeOutResult or TakeOutAllResults; each take-out refreshes a
 * timestamp, and if the scanner sees no take-out for TAKEOUT_TIMEOUT, it stops itself. Linear and
 * Backward scans walk the whole range in one direction, while Fast alternates short verified runs
 * with skips proportional to the disk size. Stop sets a volatile flag that the scan loops poll
 * after each verify, and clears the cache.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.MediaScanType;
import dalmetix.Enums.SCSIResult;

import talvodor.Common.Helper;

import java.util.ArrayList;
import java.util.Hashtable;

public class MediaScanner extends Thread
{
    /**
     * Largest block per ReadVerify call, in sectors; the size is cast to short for that call, and
     * 2048 fits.
     */
    private static final int BLOCK_SIZE = 2048;
    /**
     * Fast scans jump SectorCount / 2000 sectors between runs, so a disk of 4,000,000 sectors
     * gives skips of 2000.
     */
    private static final long SKIP_SECTORS_DIVIDER = 2000;

    /**
     * Per-verify timeout in milliseconds; TAKEOUT_TIMEOUT is the longest the scan continues
     * without any take-out call.
     */
    private static final int VERIFY_TIMEOUT = 10 * 1000; //10 sec.
    private static final int TAKEOUT_TIMEOUT = 40 * 1000; //40 sec.

    private final long __StartLBA;
    private final long __EndLBA;
    private final MediaScanType __Type;
    private final ATADisk __Disk;

    /**
     * Shared with the consumer thread: the flag and the take-out time are volatile, and the map is
     * a Hashtable, locked explicitly where several operations must stay together.
     */
    private volatile boolean __Stopped;
    private final Hashtable<Long, ATAResultWithData> __LBAToVerifyResultMap;

    private volatile long __LastTakeOutTime;

    /**
     * endLBA equal to startLBA is accepted; such a scan verifies nothing, because the first block
     * size is 0.
     */
    public MediaScanner(ATADisk disk, long startLBA, long endLBA, MediaScanType type)
    {
        super("MediaScanner");

        if (endLBA < startLBA)
        {
            throw new IllegalArgumentException("MediaScanner: endLBA < startLBA");
        }

        if (type == null)
        {
            throw new IllegalArgumentException("type");
        }

        if (disk == null)
        {
            throw new IllegalArgumentException("disk");
        }

        __Disk = disk;
        __StartLBA = startLBA;
        __EndLBA = endLBA;
        __Type = type;
        __Stopped = false;
        __LBAToVerifyResultMap = new Hashtable<Long, ATAResultWithData>();
    }
    private void PutResultToCache(long currentLBA, ATAResultWithData res)
    {
        synchronized (__LBAToVerifyResultMap)
        {
            __LBAToVerifyResultMap.put(currentLBA, res);
        }
    }
    /**
     * Returns the signed step to the next block: the remaining distance capped at BLOCK_SIZE,
     * negated for Backward. With current 1000 and last 5000 it returns 2048; from 3048 it returns
     * 1952; at 5000 it returns 0, which ends the loops. In a forward walk, last is therefore
     * exclusive.
     */
    private long SetVerifiedBlockChange(long currentLBA, long lastLBA)
    {
        long lbaDifference = Math.abs(currentLBA - lastLBA);

        final long size = (lbaDifference < BLOCK_SIZE) ? lbaDifference : BLOCK_SIZE;
        final long result = (__Type.equals(MediaScanType.Backward)) ?
            -size : size;

        return result;
    }
    private SCSIResultWithData ConvertATAResultToSCSIResult(ATAResultWithData ataResult)
    {
        SCSIResultWithData result;
        
        switch (ataResult.AtaResult())
        {
            case ataOk:
                result = new SCSIResultWithData(SCSIResult.scsiOk, 0);
                break;

            case ataERR:
                result = new SCSIResultWithData(SCSIResult.scsiError, 0);
                break;

            default:
                result = new SCSIResultWithData(SCSIResult.scsiTimeout, 0);
                break;
        }

        result.SetLongResult(ataResult.IntegerResult());
        return result;
    }
    private void ScanLinearOrBackward(ATADeviceLocation location)
    {
        long currentLBA = (__Type.equals(MediaScanType.Backward)) ? __EndLBA : __StartLBA;
        long lastLBA = (__Type.equals(MediaScanType.Backward)) ? __StartLBA : __EndLBA;

        long verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);

        // Backward steps back before verifying and verifies from currentLBA up to the old
        // position. For 1000..5000 it verifies 2952..4999, then 1000..2951, then stops.
        if (__Type.equals(MediaScanType.Backward))
        {
            currentLBA += verifyChange;
        }

        // The take-out clock starts here, so the consumer has TAKEOUT_TIMEOUT from the start of
        // the scan to make its first call.
        __LastTakeOutTime = System.nanoTime();

        while (verifyChange != 0)
        {
            if (__Stopped)
            {
                return;
            }

            long verifySize = Math.abs(verifyChange);
            ATAResultWithData res = __Disk.ReadVerify(location, currentLBA, (short)verifySize,
                VERIFY_TIMEOUT);

            PutResultToCache(currentLBA, res);

            // The flag is checked again, so a Stop during a long verify ends the scan before the
            // next block.
            if (__Stopped)
            {
                return;
            }

            if (__Type.equals(MediaScanType.Backward))
            {
                // The next block ends where the verified one begins.
                verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
                currentLBA += verifyChange;
            }
            else
            {
                currentLBA += verifyChange;
                verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
            }

            // Elapsed milliseconds since the consumer's last take-out; reaching 40 s stops the
            // scan and clears every cached result.
            long currentTakeOutTime = System.nanoTime();
            int time = (int)((currentTakeOutTime - __LastTakeOutTime) / (1000 * 1000));
            if (time >= TAKEOUT_TIMEOUT)
            {
                Stop();
                return;
            }
        }
    }
    /**
     * Repeats until the range ends: verify up to two blocks and cache their results, jump
     * skipChange sectors, verify up to three more blocks, then check the take-out timeout. The
     * scan ends when a jump passes lastLBA or no sectors remain.
     */
    private void ScanFast(ATADeviceLocation location)
    {
        long currentLBA = __StartLBA;
        long lastLBA = __EndLBA;

        long verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);

        __LastTakeOutTime = System.nanoTime();

        long skipChange = (__Type.equals(MediaScanType.Fast)) ? 
            (__Disk.SectorCount() / SKIP_SECTORS_DIVIDER) : 0;

        while (verifyChange != 0)
        {
            if (__Stopped)
            {
                return;
            }

            for (int i = 0; i < 2; i++)
            {
                long verifySize = Math.abs(verifyChange);
                ATAResultWithData res = __Disk.ReadVerify(location, currentLBA, (short)verifySize,
                    VERIFY_TIMEOUT);

                PutResultToCache(currentLBA, res);

                if (__Stopped)
                {
                    return;
                }

                currentLBA += verifyChange;
                verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
                if (verifyChange == 0)
                {
                    break;
                }
            }

            currentLBA += skipChange;
            // Landing exactly on lastLBA is caught by the zero step just below.
            if (currentLBA > lastLBA)
            {
                return;
            }

            verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
            if (verifyChange == 0)
            {
                return;
            }

            // These verifies store no results, so TakeOutResult never sees their LBAs.
            for (int i = 0; i < 3; i++)
            {
                long verifySize = Math.abs(verifyChange);
                __Disk.ReadVerify(location, currentLBA, (short)verifySize,
                    VERIFY_TIMEOUT);

                if (__Stopped)
                {
                    return;
                }

                currentLBA += verifyChange;
                verifyChange = SetVerifiedBlockChange(currentLBA, lastLBA);
                if (verifyChange == 0)
                {
                    break;
                }
            }

            long currentTakeOutTime = System.nanoTime();
            int time = (int)((currentTakeOutTime - __LastTakeOutTime) / (1000 * 1000));
            if (time >= TAKEOUT_TIMEOUT)
            {
                Stop();
                return;
            }
        }
    }
    @Override
    public void run()
    {
        ATADeviceLocation location = __Disk.Location();

        // Any type other than Fast, Backward included, takes the linear-or-backward path.
        if (__Type.equals(MediaScanType.Fast))
        {
            ScanFast(location);
        }
        else
        {
            ScanLinearOrBackward(location);
        }
    }
    /**
     * Can be called from any thread, and by the scanner itself on take-out timeout; pending
     * results are discarded.
     */
    public void Stop()
    {
        __Stopped = true;
        __LBAToVerifyResultMap.clear();
    }
    /**
     * Looks up the exact starting LBA of a verified block and removes the entry; returns null when
     * no result for that LBA is cached yet. Every call, hit or miss, resets the take-out timer.
     */
    public ATAResultWithData TakeOutResult(long LBA)
    {
        __LastTakeOutTime = System.nanoTime();
        ATAResultWithData result = __LBAToVerifyResultMap.get(LBA);

        if (result != null)
        {
            __LBAToVerifyResultMap.remove(LBA);
        }

        return result;
    }

    /**
     * Drains the cache in one locked step, writing each entry's LBA into its long result so the
     * caller can place results that come back in the Hashtable's unspecified order.
     */
    public ATAResultWithData[] TakeOutAllResults()
    {
        __LastTakeOutTime = System.nanoTime();
        ArrayList<ATAResultWithData> result;

        synchronized (__LBAToVerifyResultMap)
        {
            result = new ArrayList<ATAResultWithData>(__LBAToVerifyResultMap.size());

            for (Long LBA : __LBAToVerifyResultMap.keySet())
            {
                ATAResultWithData ataRes = __LBAToVerifyResultMap.get(LBA);
                ataRes.SetLongResult(LBA);
                result.add(ataRes);
            }

            __LBAToVerifyResultMap.clear();
        }

        return Helper.ConvertToArray(result, ATAResultWithData.class);
    }
}
