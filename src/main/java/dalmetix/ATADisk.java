/*
 * Drives one disk on an ATA channel through the Linux SCSI layer. It finds the disk's /dev/sdX
 * letter in sysfs, registers and unregisters the device by running bash commands against sysfs
 * files, and issues SCSI inquiry, capacity, read, verify and write commands on short-lived threads
 * that are watched for abort or power loss. Successful reads release a read-ahead command, planned
 * earlier by PlanReadingInCache, to ReadInCacheThread, which stores its result in __ReadingCache
 * for a later exact-match read. In disk-to-disk copy mode, read buffers are queued in the static
 * __SectorsToWrite table, and WriteSectors hands the queued buffer for the same block to
 * ATADiskWritingThread; confirmed writes collect in __WritingCache until
 * FlushDiskToDiskCopyModeState drains them. Both worker threads sleep on their own monitor and are
 * replaced by RestartThreads on power loss or abort.
 */
package dalmetix;

import dalmetix.Commands.ATADiskCommand;
import dalmetix.Commands.ScsiInquiryCommand;
import dalmetix.Commands.ScsiReadCapacityCommand;
import dalmetix.Commands.ScsiReadSectorsCommand;
import dalmetix.Commands.ScsiVerifySectorsCommand;
import dalmetix.Commands.ScsiWriteSectorsCommand;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.HashType;
import dalmetix.Enums.MediaScanType;
import dalmetix.Enums.SCSIResult;
import dalmetix.GPIO.GPIOMediator;

import talvodor.Common.CommonConstants;
import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ATADisk extends ATADevice implements ISCSI
{
    /**
     * Milliseconds UnregisterInOS sleeps after the delete command has returned.
     */
    private static final int DEVICE_REGISTRATION_DELAY = 1500;
    /**
     * %d takes __OSDeviceId and %s the master or slave suffix, so OS id 2 as master gives
     * /sys/class/scsi_device/2:0:0:0/device/delete; writing 1 there makes the kernel remove that
     * SCSI device.
     */
    private static final String UNREGISTER_COMMAND_TEMPLATE = "echo 1 > /sys/class/scsi_device/%d%s/device/delete";
    /**
     * Writing "- - -" to a host's scan file asks the kernel to rescan every channel, target and
     * LUN on that host.
     */
    private static final String REGISTER_COMMAND_TEMPLATE = "echo - - - > /sys/class/scsi_host/host%d/scan";
    /**
     * The templates use shell redirection, which Runtime.exec does not interpret, so each command
     * is passed to bash -c.
     */
    private static final String BASH_COMMAND = "/bin/bash";
    private static final String BASH_COMMAND_OPTION = "-c";
    private static final String SCSI_DEVICE_DIRECTORY_PREFIX = "/sys/class/scsi_device/";
    /**
     * Sysfs names are host:channel:target:lun, so a master disk is target 0 and a slave disk
     * target 1.
     */
    private static final String SCSI_DEVICE_DIRECTORY_SUFFIX = ":0:0:0";
    private static final String SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX = ":0:1:0";
    private static final String SCSI_DEVICE_FILE_PREFIX = "/dev/sd";
    private static final String SCSI_DEVICE_FILE_SHORT_PREFIX = "sd";
    private static final String SCSI_DEVICE_SUBDIRECTORY = "/device";
    private static final String SCSI_DEVICE_BLOCK_SUBDIRECTORY = "/device/block";
    /**
     * In the fallback sysfs layout the entries under .../device are named like "block:sdb", with
     * the letter right after this prefix.
     */
    private static final String SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS = "block:sd";
    /**
     * Marks that no letter is known yet; lookups run again whenever the letter equals this value.
     */
    private static final char NO_DEVICE_LETTER = '-';
    /**
     * Milliseconds, used for the worker threads, for ReadSectors, and as the base of the
     * media-scan wait.
     */
    private static final int DEFAULT_TIMEOUT = 20000;
    /**
     * A read-ahead block whose stored access time is older than this many milliseconds is dropped
     * by the eviction timer.
     */
    private static final int READING_CACHE_TIMEOUT = 30000;
    /**
     * The eviction timer runs every five minutes, so an unused block can stay cached for up to
     * about five and a half minutes.
     */
    private static final int READING_CACHE_TIMER_PERIOD = 300000;

    /**
     * Native SCSI entry points. The public OpenDevice wrapper treats a negative handle from
     * OpenDevice as failure.
     */
    public native void CloseDevice(int handle);

    public native void Test(int handle);

    public native int OpenDevice(char deviceLetter, boolean readMode, boolean writeMode);

    public native ByteBuffer ScsiInquiry(int deviceHandle, byte LUN, byte pageCode, short allocationLength,
            byte control);

    public native int ScsiRead(ByteBuffer readBuffer, int timeOut, boolean use10, byte LUN, long LBA, int LBCount, byte control, int bytesPerLB);

    public native byte[] ScsiRead10(int deviceHandle, boolean use10, byte LUN, long LBA, int LBCount,
            byte control, int bytesPerLB);

    public native ByteBuffer ScsiReadCapacity(int deviceHandle, byte LUN, byte control, long LBA);

    public native double ScsiVerify(int deviceHandle, boolean use10, byte LUN, long LBA, int LBCount,
            byte control);

    public native int ScsiWrite(int deviceHandle, boolean use10, ByteBuffer byteData, byte LUN, long LBA,
            int LBCount, byte control, int bytesPerLB);

    public native int ScsiWrite10(int deviceHandle, boolean use10, byte[] byteData, byte LUN, long LBA,
            int LBCount, byte control, int bytesPerLB);

    /**
     * Runs the planned read-ahead command off the caller's thread. It blocks until
     * PerformReadingInCache sets __IsReadingAllowed and notifies, runs __PlannedCacheReadCommand
     * once if it is new, stores the result in __ReadingCache, then marks the command old and
     * clears the flag. The flag is also the busy signal: IsReadingNow returns it, and WaitReading
     * spins on it.
     */
    private class ReadInCacheThread extends Thread
    {

        private int __TimeOut;
        /**
         * Volatile because caller threads write these flags while this thread reads them without a
         * lock.
         */
        private volatile boolean __Stopped;
        private volatile boolean __IsReadingAllowed;

        private ReadInCacheThread(int timeOut)
        {
            // The name uses the letter current at creation; the constructor runs this while the
            // letter is still '-', which gives "ReadInCache - -".
            super("ReadInCache - " + __DeviceLetter);
            __TimeOut = timeOut;
            __Stopped = false;
            __IsReadingAllowed = false;
        }

        /**
         * Also sets the reading flag so the wait loop can exit. The caller still has to notify
         * __ReadInCacheMonitor, as RestartThreads and Stop do.
         */
        public void Stop()
        {
            __Stopped = true;
            __IsReadingAllowed = true;
        }

        public void SetTimeOut(int timeOut)
        {
            __TimeOut = timeOut;
        }

        public void SetReadingAllowed()
        {
            __IsReadingAllowed = true;
        }

        /**
         * True from SetReadingAllowed until the finally block of the run loop clears it, that is
         * while a read-ahead is pending or running.
         */
        public boolean IsReadingNow()
        {
            return __IsReadingAllowed;
        }

        /**
         * Locks the cache because the eviction timer and TryGetSectorsFromCache change the same
         * table under this lock.
         */
        private void PutBlockToReadCache(BlockOfSectors blockOfSectors, CopyBuffer result)
        {
            synchronized (__ReadingCache)
            {
                __ReadingCache.put(blockOfSectors, result);
            }
        }

        private void WaitReadInCacheMonitor() throws InterruptedException
        {
            synchronized (__ReadInCacheMonitor)
            {
                // The flag is checked before waiting, and PerformReadingInCache sets it before
                // notifying. A wakeup sent while this thread is still busy is therefore not lost.
                while (!__IsReadingAllowed)
                {
                    __ReadInCacheMonitor.wait();
                }
            }
        }
        
        @Override
        public void run()
        {
            while (!__Stopped)
            {
                try
                {
                    WaitReadInCacheMonitor();
                } catch (InterruptedException ex)
                {

                    // RestartThreads interrupts a thread that is still alive 200 ms after Stop,
                    // and the interrupt ends the thread here.
                    break;
                }

                try
                {
                    // With no new command there is nothing to read. The continue still runs the
                    // finally block, which clears the flag, so the loop goes back to waiting.
                    if (__PlannedCacheReadCommand == null || !__PlannedCacheReadCommand.IsNew())
                    {
                    	continue;
                    }
                    CopyBuffer result = null;

    				// Runs synchronously on this thread, so IsReadingNow stays true for the whole
    				// device read.
    				__PlannedCacheReadCommand.run();

    				// If Stop came during the read, the result is not cached.
    				if (__Stopped)
                    {
                        break;
                    }
                    // Checked again because InitializeFields, reached from RegisterIfNotAvailable,
                    // can null the field while the read runs.
                    if (__PlannedCacheReadCommand == null)
                    {
                    	continue;
                    }
                    if (result == null)
                    {
                    	result = (CopyBuffer)__PlannedCacheReadCommand.Result();
                    }
                    // The block is stamped with the current time, which the eviction timer
                    // compares against READING_CACHE_TIMEOUT.
                    BlockOfSectors blockOfSectors = new BlockOfSectors(__PlannedCacheReadCommand.LBA(),
                            __PlannedCacheReadCommand.LBCount(), (new Date()).getTime());
                    PutBlockToReadCache(blockOfSectors, result);
                } finally
                {
                    // MakeOld keeps the same planned command from being run again on the next
                    // wakeup. Clearing the flag releases threads spinning in WaitReading and sends
                    // this loop back to waiting.
                    if (__PlannedCacheReadCommand != null)
                    {
                        __PlannedCacheReadCommand.MakeOld();
                    }
                    __IsReadingAllowed = false;
                }
            }
        }
    }

    /**
     * Static, so it is shared by every ATADisk. It maps a block (LBA, count) to the buffer read
     * for it in copy mode until WriteSectors takes it, and any disk's StartWritingThread or
     * ClearAllCaches empties it for all disks.
     */
    private static final Hashtable<BlockOfSectors, CopyBuffer> __SectorsToWrite = new Hashtable<BlockOfSectors, CopyBuffer>();
    /**
     * Static buffer pool shared by all disks; FreeAll from any disk releases every buffer.
     */
    private static final CopyBufferManager __CopyBufferManager = new CopyBufferManager();
    /**
     * Static; the buffer last handed back outside copy mode. It is freed when a newer one replaces
     * it.
     */
    private static CopyBuffer __ReadBufferToBeSent;

    /**
     * Makes the power check and the check-and-clear of the abort flag in InterruptThreadIfAborted
     * atomic for this disk.
     */
    private final Object __LockObject = new Object();

    /**
     * Read-ahead results keyed by block. The worker, the eviction timer and TryGetSectorsFromCache
     * synchronize on this table.
     */
    private final Hashtable<BlockOfSectors, CopyBuffer> __ReadingCache;
    /**
     * Results of confirmed copy-mode writes, guarded by synchronizing on the list until
     * FlushDiskToDiskCopyModeState drains it.
     */
    private final ArrayList<SCSIResultWithData> __WritingCache;

    private final Timer __ReadingCacheTimer;

    /**
     * One reusable read-ahead command. SetReadingCommand rewrites it in place, and the worker runs
     * it only while IsNew is true.
     */
    private ScsiReadSectorsCommand __PlannedCacheReadCommand;
    private ReadInCacheThread __ReadInCacheThread;
    private ATADiskWritingThread __WritingThread;

    private final Object __ReadInCacheMonitor;
    private final Object __WritingMonitor;

    private String __DeviceBlockFolder;
    private char __DeviceLetter;

    /**
     * Fills the data of blocks whose copy-mode read failed; "0" until InitializeDiskToDiskCopying
     * sets it.
     */
    private String __UnreadableSectorsPattern;
    private boolean __DiskToDiskCopyMode;

    /**
     * The buffer most recently handed to the writer but not yet confirmed by
     * AddWrittenSectorToCache. Its LBA lets WriteSectors retry a block whose table entry is
     * already gone; -1 means none.
     */
    private CopyBuffer __LastNotWrittenData;
    private long __LastNotWrittenLBA;

    /**
     * One reusable write command, rewritten by SetWritingCommand for each copy-mode write.
     */
    private ScsiWriteSectorsCommand __WritingCommand;

    private int __DeviceId;

    private MediaScanner __MediaScanner;

    /**
     * The order matters. GetDirectorySuffix runs first, so a location other than master or slave
     * throws here. Each monitor is created before the thread that waits on it. StartWritingThread
     * clears the static tables and pool, so building a new disk discards copy-mode data other
     * disks have queued.
     */
    public ATADisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData)
    {
        super(channel, location, deviceId, identifyData);

        SetFedoraDeviceBlockFolder();
        __DeviceLetter = NO_DEVICE_LETTER;

        __ReadingCache = new Hashtable<BlockOfSectors, CopyBuffer>();
        // A daemon timer, so that it never keeps the program from exiting.
        __ReadingCacheTimer = new Timer("ReadingCacheTimer. Disk - " + deviceId, true);
        InitializeReadingCacheTimer();

        __ReadInCacheMonitor = new Object();
        StartReadInCacheThread();

        __WritingCache = new ArrayList<SCSIResultWithData>();

        __WritingMonitor = new Object();
        StartWritingThread();

        __UnreadableSectorsPattern = "0";
        __DeviceId = deviceId;
    }

    /**
     * True when the confirmed write is the pending one: the LBA matches and the bytes processed
     * equal the buffer's data size. For example, 8192 bytes written at LBA 100 match a pending
     * 8192-byte buffer at LBA 100.
     */
    private boolean IsLastNotWrittenBlockWasWritten(long LBA, SCSIResultWithData result)
    {
        return __LastNotWrittenData != null && __LastNotWrittenLBA == LBA
                && result.BytesProcessed() == __LastNotWrittenData.DataSize();
    }

    /**
     * Drops this disk's cached blocks and the static reference to the last returned buffer before
     * starting a fresh worker one priority step below the command threads, which RunInThread
     * starts at MAX_PRIORITY.
     */
    private void StartReadInCacheThread()
    {
        __ReadingCache.clear();
        __ReadBufferToBeSent = null;
        __ReadInCacheThread = new ReadInCacheThread(DEFAULT_TIMEOUT);
        __ReadInCacheThread.setPriority(Thread.MAX_PRIORITY - 1);
        __ReadInCacheThread.start();
    }

    /**
     * Reuses one command object instead of allocating one for each write.
     */
    private void SetWritingCommand(CopyBuffer copyBuffer, byte LUN, long LBA, int LBCount, byte control, int bytesPerLB)
    {
        if (__WritingCommand == null)
        {
            __WritingCommand = new ScsiWriteSectorsCommand(this, copyBuffer, LUN, LBA, LBCount, control, bytesPerLB);
        } else
        {
            __WritingCommand.Set(copyBuffer, LUN, LBA, LBCount, control, bytesPerLB);
        }
    }

    /**
     * Clearing the static table and freeing the pool affects every disk, not just this one.
     */
    private void StartWritingThread()
    {
        __SectorsToWrite.clear();
        __CopyBufferManager.FreeAll();
        __WritingThread = new ATADiskWritingThread(this, __WritingMonitor, DEFAULT_TIMEOUT);
        __WritingThread.start();
        __WritingThread.setPriority(Thread.MAX_PRIORITY - 1);
    }

    /**
     * OS id 3 as slave gives /sys/class/scsi_device/3:0:1:0/device/block.
     */
    private void SetFedoraDeviceBlockFolder()
    {
        __DeviceBlockFolder = SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + GetDirectorySuffix()
                + SCSI_DEVICE_BLOCK_SUBDIRECTORY;
    }

    /**
     * The pool is static, so FreeAll also releases buffers that other disks still reference.
     */
    private void ClearAllCaches()
    {
        __SectorsToWrite.clear();
        __ReadingCache.clear();
        __ReadBufferToBeSent = null;
        __WritingCache.clear();
        __WritingThread.Clear();
        __CopyBufferManager.FreeAll();
    }

    /**
     * Drops the planned read-ahead and the pending write, so neither is replayed after
     * re-registration.
     */
    private void InitializeFields()
    {
        __PlannedCacheReadCommand = null;
        __LastNotWrittenData = null;
    }

    /**
     * For each worker: set its stop flag, remove its buffers, notify its monitor so a waiting
     * thread wakes and sees the flag, allow 200 ms, then interrupt it if it is still alive. New
     * workers are started even if a sleep is interrupted, and the old thread objects are simply
     * replaced.
     */
    private void RestartThreads()
    {
        //Stopping reading thread
        __ReadInCacheThread.Stop();
        ATADiskCommand.RemoveBuffers(__ReadInCacheThread);

        try
        {
            synchronized (__ReadInCacheMonitor)
            {
                __ReadInCacheMonitor.notify();
            }
            Thread.sleep(200);

            if (__ReadInCacheThread.isAlive())
                __ReadInCacheThread.interrupt();

            //Stopping writing thread
            __WritingThread.Stop();
            ATADiskCommand.RemoveBuffers(__WritingThread);

            synchronized (__WritingMonitor)
            {
                __WritingMonitor.notify();
            }
            Thread.sleep(200);

            if (__WritingThread.isAlive())
                __WritingThread.interrupt();

        } catch (InterruptedException e)
        {
            TalvodorLogger.WriteError(e);
        }

        StartReadInCacheThread();
        StartWritingThread();
    }

    /**
     * Master maps to ":0:0:0" and slave to ":0:1:0"; any other location throws
     * UnsupportedOperationException.
     */
    private String GetDirectorySuffix()
    {
        String directorySuffix;
        if (__Location.equals(ATADeviceLocation.dlMaster))
        {
            directorySuffix = SCSI_DEVICE_DIRECTORY_SUFFIX;
        } else if (__Location.equals(ATADeviceLocation.dlSlave))
        {
            directorySuffix = SCSI_SLAVE_DEVICE_DIRECTORY_SUFFIX;
        } else
        {
            throw new UnsupportedOperationException(__Location.toString());
        }
        return directorySuffix;
    }

    /**
     * The task first runs at once and then every READING_CACHE_TIMER_PERIOD. It removes through
     * the key-set iterator, which deletes the entries from the table, while holding the cache
     * lock. For example, a block stored at t=0 is kept by a run at t=20 s and removed by the run
     * at t=300 s.
     */
    private void InitializeReadingCacheTimer()
    {
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                synchronized (__ReadingCache)
                {
                    Set<BlockOfSectors> cachedBlocks = __ReadingCache.keySet();
                    long currentTime = (new Date()).getTime();
                    int removedCacheBlocks = 0;

                    for (Iterator<BlockOfSectors> blocks = cachedBlocks.iterator(); blocks.hasNext();)
                    {
                        BlockOfSectors blockOfSectors = blocks.next();
                        if (currentTime - blockOfSectors.AccessTime() > READING_CACHE_TIMEOUT)
                        {
                        	blocks.remove();
                            ++removedCacheBlocks;
                        }
                    }
                    TalvodorLogger.WriteInfo("READING_CACHE clearing has been performed: " + removedCacheBlocks
                            + " cache blocks were removed.");
                }
            }
        };

        __ReadingCacheTimer.schedule(timerTask, 0, READING_CACHE_TIMER_PERIOD);
    }

    /**
     * Fallback path .../device, whose entries are named like "block:sdb" instead of sitting in a
     * block subfolder.
     */
    private String GetCentOsDeviceBlockPath()
    {
        String directorySuffix = GetDirectorySuffix();
        return SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + directorySuffix + SCSI_DEVICE_SUBDIRECTORY;
    }

    /**
     * First looks for an "sd" entry in .../device/block; an entry "sdb" gives 'b', the character
     * right after the prefix. If that folder is missing, it searches .../device for "block:sd"
     * entries. If neither folder exists, it throws only when throwException is set. When nothing
     * matches, the letter is left unchanged and __DeviceBlockFolder keeps the last path tried.
     */
    private void InitializeDeviceLetter(boolean throwException) throws UnsupportedOperationException
    {
        SetFedoraDeviceBlockFolder();
        File deviceBlockFile = new File(__DeviceBlockFolder);

        if (!deviceBlockFile.exists())
        {
            TalvodorLogger.WriteInfo("'" + __DeviceBlockFolder + "' doesn't exist");
            __DeviceBlockFolder = GetCentOsDeviceBlockPath();
            TalvodorLogger.WriteInfo("Trying '" + __DeviceBlockFolder + "'");
            deviceBlockFile = new File(__DeviceBlockFolder);

            if (deviceBlockFile.exists())
            {
                String[] deviceFiles = deviceBlockFile.list();

                for (String deviceFile : deviceFiles)
                {
                	if (deviceFile.startsWith(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS))
                    {
                        __DeviceLetter = deviceFile.charAt(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS.length());
                        TalvodorLogger.WriteInfo("Drive letter was set to '" + __DeviceLetter + "'");
                        break;
                    }
                }

            } 
            else if (throwException)
            {
                throw new UnsupportedOperationException("Disk is not detected as SCSI-device: '" + __DeviceBlockFolder
                        + "' doesn't exist");
            }
        } else
        {
            String[] deviceFiles = deviceBlockFile.list();

            for (String deviceFile : deviceFiles)
            {
                // Both naming forms are accepted here, and the first matching entry wins.
                if (deviceFile.startsWith(SCSI_DEVICE_FILE_SHORT_PREFIX))
                {
                    __DeviceLetter = deviceFile.charAt(SCSI_DEVICE_FILE_SHORT_PREFIX.length());
                    TalvodorLogger.WriteInfo("Drive letter was set to '" + __DeviceLetter + "'");
                    break;
                }
                else if (deviceFile.startsWith(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS))
                {
                    __DeviceLetter = deviceFile.charAt(SCSI_DEVICE_FILE_SHORT_PREFIX_CENT_OS.length());
                    TalvodorLogger.WriteInfo("Drive letter was set to '" + __DeviceLetter + "'");
                    break;
                }
            }
        }
    }
    
    /**
     * Busy-waits without sleeping while a read-ahead is pending, checking channel power on every
     * pass. On power loss it restarts both workers and returns false; it returns true at once if
     * the worker is idle.
     */
    private boolean WaitReading()
    {
        boolean result = true;
        while (__ReadInCacheThread.IsReadingNow())
        {
            if (!CheckPowerOnChannel())
            {
                RestartThreads();
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Copies the read block's bytes into each other queued block that includes it, at byte offset
     * (read LBA − cached LBA) × bytesPerLB. A cached block at LBA 100 and a read block at LBA 116
     * with 512-byte sectors give offset 8192. Throws if the read block is not queued, and the read
     * block is removed from the table after it is merged.
     */
    private void MergeReadBlockWithSectorsToWrite(BlockOfSectors readBlock, int bytesPerLB) throws ATADeviceException
    {
        Enumeration e = __SectorsToWrite.keys();

        if (!__SectorsToWrite.containsKey(readBlock))
        {
            throw new ATADeviceException("Caching error: !__SectorsToWrite.containsKey(readBlock)");
        }

        CopyBuffer readBuffer = __SectorsToWrite.get(readBlock);
        
        while (e.hasMoreElements())
        {
            BlockOfSectors cachedBlock = (BlockOfSectors) e.nextElement();

            if (cachedBlock.equals(readBlock))
            {
            	continue;
            }

            if (!cachedBlock.Includes(readBlock))
            {
            	continue;
            }

            CopyBuffer cachedBuffer = __SectorsToWrite.get(cachedBlock);

            byte[] newData = cachedBuffer.ByteData();
            
            long startingMergeByteNumber = (readBlock.LBA() - cachedBlock.LBA()) * bytesPerLB;

            // The copy length is the byte count the read reported, not the block's full size.
            System.arraycopy(readBuffer.ByteData(), 0, newData, (int) startingMergeByteNumber, readBuffer
                    .SCSIResultWithData().BytesProcessed());

            __SectorsToWrite.remove(readBlock);
        }
    }

    private void AddSectorsToWrite(CopyBuffer copyBuffer, long LBA, int LBCount, int sectorSize)
    {
        // A buffer already returned to the pool is not queued.
        if (copyBuffer.IsFree())
        {
            return;
        }

        // The stored result keeps the status, byte count and long result but carries an empty byte
        // array; the sector data itself stays in the CopyBuffer.
        SCSIResultWithData scsiResultWithData = new SCSIResultWithData(copyBuffer.SCSIResultWithData().SCSIResult(),
                new byte[0], copyBuffer.SCSIResultWithData().BytesProcessed(), copyBuffer.SCSIResultWithData()
                        .LongResult());

        copyBuffer.Fill(scsiResultWithData, copyBuffer.SCSIResultWithData().BytesProcessed());

        // A failed read has its data area overwritten with the unreadable-sector pattern for
        // LBCount sectors of sectorSize, so the writer writes the pattern instead of leftover
        // bytes.
        if (!copyBuffer.SCSIResultWithData().SCSIResult().equals(SCSIResult.scsiOk))
        {
            if (copyBuffer.IsByteBuffer())
            {
                Helper.FillByteDataWithPattern(copyBuffer.ByteBuffer(), __UnreadableSectorsPattern, LBCount, sectorSize);
            }
            else
            {
                Helper.FillByteDataWithPattern(copyBuffer.ByteData(), __UnreadableSectorsPattern, LBCount, sectorSize);
            }
        }

        // Access time 0 is used because copy-mode entries are not subject to the read-cache
        // eviction timer.
        BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0);

        __SectorsToWrite.put(blockOfSectors, copyBuffer);
    }

    /**
     * Runs the command on its own non-daemon thread and busy-waits until it finishes. Every pass
     * checks power and the channel's abort flag. Once InterruptThreadIfAborted interrupts the
     * thread, IsThreadRunning reports false while the flag stays set, which ends the wait.
     */
    private void RunInThread(ATADiskCommand command)
    {
        Thread thread = new Thread(command, ATADiskCommand.THREAD_THAT_USES_COMMON_BUFFERS);
        
        thread.setDaemon(false);
        
        thread.setPriority(Thread.MAX_PRIORITY);
        
        thread.start();

        while (IsThreadRunning(thread))
        {
            InterruptThreadIfAborted(thread);
        }
    }

    /**
     * In copy mode the result is queued for writing. Otherwise the previously returned buffer is
     * freed and this one takes its place, so outside copy mode one returned buffer is held at a
     * time.
     */
    private CopyBuffer ProcessReadingResult(ScsiReadSectorsCommand command, long LBA, int LBCount, int sectorSize)
    {
        CopyBuffer result = (CopyBuffer) command.Result();

        if (__DiskToDiskCopyMode)
        {
            AddSectorsToWrite(result, LBA, LBCount, sectorSize);
        }
        else
        {
            if (__ReadBufferToBeSent != null)
            {
                __CopyBufferManager.Free(__ReadBufferToBeSent);
            }
            __ReadBufferToBeSent = result;
        }
        
        return result;
    }

    /**
     * Only a cached block with the same LBA and count is a hit. A hit is removed from the cache so
     * each read-ahead serves one read, and it is routed exactly as ProcessReadingResult routes a
     * direct read.
     */
    private CopyBuffer TryGetSectorsFromCache(long LBA, int LBCount, int sectorSize)
    {
        CopyBuffer result = null;

        synchronized (__ReadingCache)
        {
            if (__ReadingCache.size() == 0)
            {
                return null;
            }
            BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0);
            result = __ReadingCache.get(blockOfSectors);

            if (result != null)
            {
            	__ReadingCache.remove(blockOfSectors);

                if (__DiskToDiskCopyMode)
                {
                    AddSectorsToWrite(result, LBA, LBCount, sectorSize);
                }
                else
                {
                    if (__ReadBufferToBeSent != null)
                    {
                        __CopyBufferManager.Free(__ReadBufferToBeSent);
                    }
                    __ReadBufferToBeSent = result;
                }
            }
            return result;
        }
    }

    /**
     * Does nothing unless a new planned command exists. The timeout and flag are set before
     * notify, so the worker sees them on waking.
     */
    private void PerformReadingInCache(int timeOut)
    {
        if (__PlannedCacheReadCommand == null || !__PlannedCacheReadCommand.IsNew())
        {
            return;
        }
        __ReadInCacheThread.SetTimeOut(timeOut);
        __ReadInCacheThread.SetReadingAllowed();
        synchronized (__ReadInCacheMonitor)
        {
            __ReadInCacheMonitor.notify();
        }
    }

    private void SetReadingCommand(byte LUN, long LBA, int LBCount, byte control, int bytesPerLB)
    {
        if (__PlannedCacheReadCommand == null)
        {
            __PlannedCacheReadCommand = new ScsiReadSectorsCommand(this, LUN, LBA, LBCount, control, bytesPerLB);
        }
        else
        {
            __PlannedCacheReadCommand.Set(LUN, LBA, LBCount, control, bytesPerLB);
        }
    }
 
    public static CopyBufferManager CopyBufferManager()
    {
        return __CopyBufferManager;
    }

    /**
     * Power loss is turned into the channel's abort flag. The flag is consumed here, cleared once
     * and then acted on by interrupting the command thread.
     */
    void InterruptThreadIfAborted(Thread thread)
    {
        synchronized (__LockObject)
        {
            if (!CheckPowerOnChannel())
            {
                Channel().__Aborted = true;
            }

            if (Channel().__Aborted)
            {
                Channel().ClearAborted();
                thread.interrupt();
            }
        }
    }

    boolean IsThreadRunning(Thread thread)
    {
        return thread.isAlive() && !thread.isInterrupted();
    }

    /**
     * Registered means that both the sysfs scsi_device folder and /dev/sdX exist. An unknown
     * letter is looked up first without throwing; if it stays '-', the device path checked is
     * /dev/sd-.
     */
    @Override
    boolean IsRegisteredInOS()
    {
        String directorySuffix = GetDirectorySuffix();
        File classFile = new File(SCSI_DEVICE_DIRECTORY_PREFIX + __OSDeviceId + directorySuffix);

        if (DeviceLetter() == NO_DEVICE_LETTER)
        {
            InitializeDeviceLetter(false);
        }

        File deviceFile = new File(SCSI_DEVICE_FILE_PREFIX + DeviceLetter());
        boolean result = classFile.exists() && deviceFile.exists();
        
        return result;
    }

    public int DeviceId()
    {
        return __DeviceId;
    }

    /**
     * Clears the shared write table and this disk's read cache before deleting the device. The
     * letter is reset in the finally block, so it is cleared even if the wait is interrupted, and
     * a pause of DEVICE_REGISTRATION_DELAY follows.
     */
    void UnregisterInOS() throws IOException
    {
        __SectorsToWrite.clear();
        __ReadingCache.clear();
        String directorySuffix = GetDirectorySuffix();

        String command = String.format(UNREGISTER_COMMAND_TEMPLATE, __OSDeviceId, directorySuffix);
        
        Process p = Runtime.getRuntime().exec(new String[] { BASH_COMMAND, BASH_COMMAND_OPTION, command });

        try
        {
            p.waitFor();
        }
        catch (InterruptedException ex)
        {
            TalvodorLogger.WriteError("ATADisk.UnregisterInOS: " + ex.toString());
        }
        finally
        {
        	__DeviceLetter = NO_DEVICE_LETTER;
        	CloseStreams(p);
        } 

        try
        {
            Thread.sleep(DEVICE_REGISTRATION_DELAY);
        }
        catch (InterruptedException ex)
        {
        	TalvodorLogger.WriteError("ATADisk.RegisterInOS: " + ex.toString());
        }
    }

    /**
     * Rescans the whole host. The letter is not reset here; RegisterIfNotAvailable clears it
     * before calling this and looks it up again afterwards.
     */
    void RegisterInOS() throws IOException
    {
        String command = String.format(REGISTER_COMMAND_TEMPLATE, __OSDeviceId);
        
        Process p = Runtime.getRuntime().exec(new String[] { BASH_COMMAND, BASH_COMMAND_OPTION, command });
        try
        {
            p.waitFor();
        }
        catch (InterruptedException ex)
        {
        	TalvodorLogger.WriteError("ATADisk.RegisterInOS: " + ex.toString());
        }
        finally
        {
            CloseStreams(p);
        }
    }

    /**
     * Closes the child process's stdin, stdout and stderr pipes so their descriptors are released.
     */
    private static void CloseStreams(Process p) throws IOException
    {
        p.getOutputStream().close();
        p.getInputStream().close();
        p.getErrorStream().close();
    }

    /**
     * Waits for any running read-ahead so the shared command is not rewritten while the worker
     * executes it, then plans the next read without starting it. The next successful read starts
     * it through PerformReadingInCache. The command is planned even when the wait returns false
     * after a power loss.
     */
    boolean PlanReadingInCache(byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB)
    {
        boolean result = true;
        result = WaitReading();
        
        SetReadingCommand(LUN, LBA, LBCount, control, bytesPerLB);
        
        return result;
    }

    /**
     * The pattern and mode are set before the caches are cleared. The writer's hash calculator is
     * created only when calculateHash is set.
     */
    @Override
    void InitializeDiskToDiskCopying(String unreadableSectorsPattern, boolean calculateHash, HashType hashType)
    {
        if (unreadableSectorsPattern == null)
        {
            throw new IllegalArgumentException("unreadableSectorsPattern");
        }

        if (hashType == null)
        {
            throw new IllegalArgumentException("hashType");
        }

        __UnreadableSectorsPattern = unreadableSectorsPattern;
        __DiskToDiskCopyMode = true;
        ClearAllCaches();

        if (calculateHash)
        {
            __WritingThread.CreateCalculator(hashType);
        }
    }

    /**
     * Frees the queued buffer back to the pool; an unknown block is a no-op.
     */
    void RemoveBlockFromSectorsToWrite(long LBA, int LBCount)
    {
        BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0);
        CopyBuffer copyBuffer = __SectorsToWrite.get(blockOfSectors);
        __SectorsToWrite.remove(blockOfSectors);

        if (copyBuffer != null)
        {
            __CopyBufferManager.Free(copyBuffer);
        }
    }

    boolean IsChecksumBeingCalculated()
    {
        return __WritingThread.IsChecksumBeingCalculated();
    }

    @Override
    void UpdateChecksumCalculationState(byte[] checksumState)
    {
        if (checksumState == null)
        {
            throw new IllegalArgumentException("checksumState");
        }
        
        __WritingThread.UpdateChecksumCalculationState(checksumState);
    }
    
    @Override
    byte[] GetChecksumCalculationState()
    {
        return __WritingThread.GetChecksum();
    }

    /**
     * The checksum is read before the calculator is stopped, and copy mode is turned off before
     * the caches and pool are cleared.
     */
    @Override
    byte[] StopDiskToDiskCopying()
    {
        byte[] result = __WritingThread.GetChecksum();
        __WritingThread.StopChecksumCalculator();
        __DiskToDiskCopyMode = false;
        ClearAllCaches();
        return result;
    }

    /**
     * Cancelling a java.util.Timer is final, so this disk's read cache is no longer evicted
     * afterwards.
     */
    @Override
    void Uninstall()
    {
        __ReadInCacheThread.Stop();
        __ReadingCacheTimer.cancel();
        ClearAllCaches();
    }

    /**
     * If this result confirms the pending block, the pending marker is cleared, so WriteSectors
     * can no longer retry that buffer.
     */
    void AddWrittenSectorToCache(SCSIResultWithData result, long LBA)
    {
        if (result == null)
        {
            throw new IllegalArgumentException("result");
        }

        synchronized (__WritingCache)
        {
            if (IsLastNotWrittenBlockWasWritten(LBA, result))
            {
            	__LastNotWrittenLBA = -1;
            	__LastNotWrittenData = null;
            }

            __WritingCache.add(result);
        }
    }

    /**
     * Takes a snapshot and clears the list under one lock, so each write result is returned once,
     * together with whether the writer is still busy.
     */
    @Override
    SCSIWritingResultSet FlushDiskToDiskCopyModeState()
    {
        SCSIWritingResultSet result = null;

        synchronized (__WritingCache)
        {
            SCSIResultWithData[] resultsWithData = Helper
                    .ConvertToArray(__WritingCache, SCSIResultWithData.class);
            result = new SCSIWritingResultSet(resultsWithData, __WritingThread.IsWritingNow());
            __WritingCache.clear();
        }
        return result;
    }

    /**
     * IO errors from the unregister command are logged, not thrown.
     */
    @Override
    public void UnregisterIfAvailalble()
    {
        super.UnregisterIfAvailalble();
        try
        {
            if (IsRegisteredInOS())
            {
                UnregisterInOS();
            }
        } catch (IOException ex)
        {
            TalvodorLogger.WriteError("ATADisk.Unregister: " + ex.toString());
        }
    }

    /**
     * The letter is looked up before and again after a rescan, since a rescan can bring the disk
     * back under a different letter. InitializeFields then drops the stale planned read and
     * pending write. IO errors are logged.
     */
    @Override
    public void RegisterIfNotAvailable()
    {
        super.RegisterIfNotAvailable();

        try
        {
            synchronized (__ReadingCache)
            {
                __ReadingCache.clear();
            }

            if (__DeviceLetter == NO_DEVICE_LETTER)
            {
                InitializeDeviceLetter(false);
            }

            if (!IsRegisteredInOS())
            {
            	__DeviceLetter = NO_DEVICE_LETTER;
                RegisterInOS();
            }

            if (__DeviceLetter == NO_DEVICE_LETTER)
            {
                InitializeDeviceLetter(false);
            }

            InitializeFields();
        } catch (IOException ex)
        {
            TalvodorLogger.WriteError("ATADisk.Register: " + ex.toString());
        }
    }

    /**
     * When the native open fails, the message tells apart a missing /dev/sdX file from a failure
     * on an existing one.
     */
    public int OpenDevice(boolean readMode, boolean writeMode)
    {
        if (__DeviceLetter == NO_DEVICE_LETTER)
        {
            InitializeDeviceLetter(false);
        }

        if (__DeviceLetter == NO_DEVICE_LETTER)
        {
            throw new UnsupportedOperationException(
                    "Drive letter is not initialized. Disk must be registered by one of InsightHelper methods.");
        }

        int deviceId = OpenDevice(__DeviceLetter, readMode, writeMode);

        if (deviceId < 0)
        {
            File deviceFile = new File(SCSI_DEVICE_FILE_PREFIX + __DeviceLetter);

            if (deviceFile.exists())
            {
                throw new UnsupportedOperationException(
                        "Unable to open device: deviceId < 0 after OpenDevice()");
            }
            throw new UnsupportedOperationException("Unable to open device. Device file '"
                    + SCSI_DEVICE_FILE_SHORT_PREFIX + __DeviceLetter + "' doesn't exist!");
        }

        return deviceId;
    }

    public char DeviceLetter()
    {
        return __DeviceLetter;
    }

    /**
     * The command runs on its own thread; an exception captured in its result is rethrown as
     * ATADeviceException.
     */
    @Override
    public byte[] Inquiry(byte LUN, ATADeviceLocation location, byte pageCode, short allocationLength, byte control)
            throws ATADeviceException
    {
        ScsiInquiryCommand command = new ScsiInquiryCommand(this, LUN, pageCode, allocationLength, control);
        RunInThread(command);
        SCSIResultWithData result = (SCSIResultWithData) command.Result();

        if (result.Exception() != null)
        {
            throw new ATADeviceException(result.Exception());
        }
        
        return result.ByteData();
    }
    
    @Override
    public SCSIResultWithData ReadCapacity(byte LUN, ATADeviceLocation location, byte control, long LBA)
            throws ATADeviceException
    {
        ScsiReadCapacityCommand command = new ScsiReadCapacityCommand(this, LUN, control, LBA);
        RunInThread(command);
        SCSIResultWithData result = (SCSIResultWithData) command.Result();

        if (result.Exception() != null)
        {
            throw new ATADeviceException(result.Exception());
        }
        return result;
    }
    
    @Override
    public SCSIResultWithData ReadSectors(byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control,
            int bytesPerLB) throws ATADeviceException
    {
        return ReadSectorsTimeout(LUN, location, LBA, LBCount, control, bytesPerLB, DEFAULT_TIMEOUT);
    }
    
    /**
     * Elapsed wall time around the command, converted from nanoseconds with NANOSECS_IN_MICROSEC,
     * replaces the result's long value, so callers get the verify duration.
     */
    @Override
    public SCSIResultWithData VerifySectors(byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control)
    throws ATADeviceException
    {
		ScsiVerifySectorsCommand command = new ScsiVerifySectorsCommand(this, LUN, LBA, LBCount, control);
		long start = System.nanoTime();
		RunInThread(command);
		SCSIResultWithData result = (SCSIResultWithData) command.Result();
		long end = System.nanoTime();
		int time = (int) ((end - start) / CommonConstants.NANOSECS_IN_MICROSEC);
		result.SetLongResult(time);
		
		if (result.Exception() != null)
		{
		    throw new ATADeviceException(result.Exception());
		}
		
		return result;
    }

    /**
     * In copy mode the caller's byteData is only null-checked. The buffer queued for the same LBA
     * and count is written instead, asynchronously, and the returned scsiOk with LBCount ×
     * BytesPerLB bytes (16 × 512 = 8192, for example) comes before the write happens. The real
     * outcome arrives later through FlushDiskToDiskCopyModeState. Outside copy mode the write runs
     * synchronously.
     */
    @Override
    public SCSIResultWithData WriteSectors(byte[] byteData, byte LUN, ATADeviceLocation location, long LBA,
            int LBCount, byte control, int bytesPerLB) throws ATADeviceException
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }

        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }

        SCSIResultWithData result;

        if (__DiskToDiskCopyMode)
        {
            BlockOfSectors blockOfSectors = new BlockOfSectors(LBA, LBCount, 0);
            CopyBuffer readingBuffer = __SectorsToWrite.get(blockOfSectors);
            
            __SectorsToWrite.remove(blockOfSectors);

            // With no queued block, the block that was pending but not confirmed at this LBA is
            // retried. If there is none, a timeout result tells the caller the read never arrived.
            if (readingBuffer == null)
            {
                if (__LastNotWrittenData == null || __LastNotWrittenLBA != LBA)
                {
                    TalvodorLogger.WriteInfo("Block of sectors was not read: LBA - " + LBA + ", LBCount = " + LBCount);
                    return new SCSIResultWithData(SCSIResult.scsiTimeout, 0);
                }
                readingBuffer = __LastNotWrittenData;
                __LastNotWrittenData = null;
                __LastNotWrittenLBA = -1;
            }
            else
            {
                // The taken buffer becomes the pending one until AddWrittenSectorToCache confirms
                // it.
                __LastNotWrittenData = readingBuffer;
                __LastNotWrittenLBA = LBA;
            }

            // The writer holds one command at a time, so this busy-waits until it is idle, giving
            // up with scsiError and restarted workers if power is lost.
            while (__WritingThread.IsWritingNow())
            {
                if (!CheckPowerOnChannel())
                {
                    RestartThreads();
                    return new SCSIResultWithData(SCSIResult.scsiError, 0);
                }

            }

            SetWritingCommand(readingBuffer, LUN, LBA, LBCount, control, bytesPerLB);
            __WritingThread.SetCommand(__WritingCommand);
            __WritingThread.SetWritingAllowed();

            // The flag is set before notify, so the writer does not miss this wakeup.
            synchronized (__WritingMonitor)
            {
                __WritingMonitor.notify();
            }

            result = new SCSIResultWithData(SCSIResult.scsiOk, __WritingCommand.LBCount()
                    * __WritingCommand.BytesPerLB());

        } else
        {
            ScsiWriteSectorsCommand command = new ScsiWriteSectorsCommand(this, byteData, LUN, LBA, LBCount, control,
                    bytesPerLB);
            RunInThread(command);
            result = (SCSIResultWithData) command.Result();
        }

        if (result.Exception() != null)
        {
            throw new ATADeviceException(result.Exception());
        }

        return result;
    }

    SCSIResultWithData ReReadSectorsTimeout(byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control,
            int bytesPerLB, int timeOut) throws ATADeviceException
    {
        SCSIResultWithData readingResult = ReadSectorsTimeout(LUN, location, LBA, LBCount, control, bytesPerLB, timeOut);
        
        if (__DiskToDiskCopyMode)
        {
            new BlockOfSectors(LBA, LBCount, readingResult.IntegerSubresult());
        }
        return readingResult;
    }

    /**
     * Serves an exact cache hit first, otherwise reads synchronously. Either way a free buffer
     * gives scsiOk with 0 bytes, and a captured exception is rethrown. The planned read-ahead
     * starts only after a successful read, so failing reads do not trigger more background reads.
     */
    @Override
    public SCSIResultWithData ReadSectorsTimeout(byte LUN, ATADeviceLocation location, long LBA, int LBCount,
            byte control, int bytesPerLB, int timeOut) throws ATADeviceException
    {
        CopyBuffer copyBuffer = TryGetSectorsFromCache(LBA, LBCount, bytesPerLB);
        
        if (copyBuffer != null)
        {
            if (copyBuffer.IsFree())
            {
                return new SCSIResultWithData(SCSIResult.scsiOk, 0);
            }

            if (copyBuffer.SCSIResultWithData().Exception() != null)
            {
                throw new ATADeviceException(copyBuffer.SCSIResultWithData().Exception());
            }

            if (SCSIResult.scsiOk.equals(copyBuffer.SCSIResultWithData().SCSIResult()))
            {
                PerformReadingInCache(timeOut);
            }
            
            return copyBuffer.SCSIResultWithData();
        }

        ScsiReadSectorsCommand command = new ScsiReadSectorsCommand(this, LUN, LBA, LBCount, control, bytesPerLB,
                timeOut);
        RunInThread(command);

        copyBuffer = ProcessReadingResult(command, LBA, LBCount, bytesPerLB);

        if (copyBuffer.IsFree())
        {
            return new SCSIResultWithData(SCSIResult.scsiOk, 0);
        }

        if (copyBuffer.SCSIResultWithData().Exception() != null)
        {
            throw new ATADeviceException(copyBuffer.SCSIResultWithData().Exception());
        }

        if (SCSIResult.scsiOk.equals(copyBuffer.SCSIResultWithData().SCSIResult()))
        {
            PerformReadingInCache(timeOut);
        }

        return copyBuffer.SCSIResultWithData();
    }

    /**
     * Any running scanner is stopped first, so each disk has at most one.
     */
    void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType)
    {
        MediaScanEnd();
        __MediaScanner = new MediaScanner(this, startLBA, endLBA, mediaScanType);
        __MediaScanner.start();
    }

    void MediaScanEnd()
    {
        if (__MediaScanner != null)
        {
            __MediaScanner.Stop();
            __MediaScanner = null;
        }
    }

    /**
     * Needs a scanner started by MediaScanStart. It polls every 5 ms until a result for this LBA
     * appears or 30000 ms (DEFAULT_TIMEOUT × 3 / 2) of sleep is counted, then reports
     * ataRDYTimeout. Only sleep time is counted and an interrupted sleep adds nothing, so the real
     * wait can run longer.
     */
    ATAResultWithData MediaScanRead(Long LBA)
    {
        ATAResultWithData result = null;
        final int TIMEOUT = DEFAULT_TIMEOUT * 3 / 2;
        int timePassed = 0;
        while (result == null && timePassed < TIMEOUT)
        {
            result = __MediaScanner.TakeOutResult(LBA);

            try
            {
                Thread.sleep(5);
              
                timePassed += 5;
            }
            catch (InterruptedException ex)
            {
            	TalvodorLogger.WriteError(ex);
            }
        }

        if (result == null)
        {
            result = new ATAResultWithData(ATAResult.ataRDYTimeout, 0);
        }

        return result;
    }

    /**
     * Needs a scanner started by MediaScanStart.
     */
    ATAResultWithData[] MediaScanFlushResults()
    {
        ATAResultWithData[] result = __MediaScanner.TakeOutAllResults();
        return result;
    }

    /**
     * Sets both workers' stop flags and then notifies their monitors so a waiting thread wakes and
     * exits; unlike RestartThreads, no new workers are started.
     */
    @Override
    void Stop()
    {
        MediaScanEnd();
        __ReadInCacheThread.Stop();
        __WritingThread.Stop();

        synchronized (__ReadInCacheMonitor)
        {
            __ReadInCacheMonitor.notify();
        }

        synchronized (__WritingMonitor)
        {
            __WritingMonitor.notify();
        }   
    }

    @Override
    public boolean IsInDiskToDiskCopyMode()
    {
        return __DiskToDiskCopyMode;
    }

    /**
     * Restarting the workers after the base abort discards any read-ahead or write they were
     * waiting on or running.
     */
    @Override
    public void AbortCurrentOperation()
    {
        super.AbortCurrentOperation();

        RestartThreads();
    }

    /**
     * Reads the target or source power line depending on the channel and reads again after a false
     * value, so one false reading alone does not count as power loss.
     */
    public boolean CheckPowerOnChannel()
    {
        boolean result = false;

        if (__Channel.IsTarget())
        {
            result = GPIOMediator.Instance().TargetDevicePower();
            if (!result)
            {
                result = GPIOMediator.Instance().TargetDevicePower();
            }
        }
        else
        {
            result = GPIOMediator.Instance().SourceDevicePower();
            if (!result)
            {
                result = GPIOMediator.Instance().SourceDevicePower();
            }
        }

        return result;
    }
}
