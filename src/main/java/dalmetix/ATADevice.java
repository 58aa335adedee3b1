/*
 * Represents one drive on an ATA channel and keeps its location, OS device id and IDENTIFY DEVICE
 * data. Capacity and LBA48 support are read from that data. ReadVerify picks a 28-bit or 48-bit
 * READ VERIFY command and sends register sets through the channel's ProcessATACommand. The elapsed
 * microseconds become the integer result. Status reads, ready waits and aborts pass on to the
 * channel with this device's location.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IDERegister;

import talvodor.Common.CommonConstants;
import talvodor.Common.Helper;

public abstract class ATADevice 
{
	/**
	 * Largest count one 28-bit READ VERIFY can cover; 256 goes out as a sector count byte of 0,
	 * which ATA reads as 256.
	 */
	private static final short MAX_VERIFY_28_SECTOR_COUNT = 256;
	
    protected ATAChannel __Channel;
    protected ATADeviceLocation __Location;
    protected int __OSDeviceId;
    /**
     * Raw IDENTIFY DEVICE response; the byte offsets used below are twice the ATA word number, low
     * byte first.
     */
    protected byte[] __IdentifyData;

    public ATADevice(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData)
    {
        if (identifyData == null) throw new IllegalArgumentException("identifyData");
        if (location == null) throw new IllegalArgumentException("location");
        if (channel == null) throw new IllegalArgumentException("channel");

        __Channel = channel;
        __Location = location;
        __OSDeviceId = deviceId;
        __IdentifyData = identifyData;
    }

    // READ VERIFY SECTOR(S) EXT; the result holds the elapsed time in microseconds
    private ATAResultWithData ReadVerifyLBA48(
            /*[In]*/ ATADeviceLocation Location,
            /*[In]*/ long LBA,
            /*[In]*/ short SectorCount,
            /*[In]*/ int Timeout)
    {
        // 48-bit registers are two deep, so the first pass writes the high-order bytes and the
        // second the low-order ones with the command. For LBA 0x010203040506 the first pass writes
        // 0x03, 0x02, 0x01 and the second 0x06, 0x05, 0x04.
        ATARegisters Regs = new ATARegisters();

        Regs.Set(IDERegister.ir2, (byte)(SectorCount >> 8)); // Sector Count Hi

        Regs.Set(IDERegister.ir3, (byte)((LBA >> 24) & 0xFF)); // LBA low Hi
        Regs.Set(IDERegister.ir4, (byte)((LBA >> 32) & 0xFF)); // LBA mid Hi
        Regs.Set(IDERegister.ir5, (byte)((LBA >> 40) & 0xFF)); // LBA hi Hi

        //bits 7-5 (111) - (constants)
        //bit 4 - drive: 1 - slave 0 - master
        byte ir6Value = (byte)((Location.ordinal() << 4) | 0xE0);
        Regs.Set(IDERegister.ir6, ir6Value);

        // write the high-order register values first
        ATAResultWithData R = __Channel.ProcessATACommand(Regs, new byte[0], DataDirection.ddNone, Timeout, 0);

        Regs.Set(IDERegister.ir2, (byte)(SectorCount & 0xFF)); // Sector Count Lo

        Regs.Set(IDERegister.ir3, (byte)(LBA & 0xFF)); // LBA low Lo
        Regs.Set(IDERegister.ir4, (byte)((LBA >> 8) & 0xFF)); // LBA mid Lo
        Regs.Set(IDERegister.ir5, (byte)((LBA >> 16) & 0xFF)); // LBA hi Lo

        ir6Value = (byte)((Location.ordinal() << 4) | 0xE0);
        Regs.Set(IDERegister.ir6, ir6Value);

        // READ VERIFY SECTOR(S) EXT
        Regs.Set(IDERegister.ir7, (byte)0x42);
        // Only the second call, which carries the command byte, is timed.
        long start = System.nanoTime();
        R = __Channel.ProcessATACommand(Regs, new byte[0], DataDirection.ddNone, Timeout, 0);
        long end = System.nanoTime();
        
        // An int of microseconds holds about 35 minutes of elapsed time.
        int time = (int)((end - start) / CommonConstants.NANOSECS_IN_MICROSEC);
        R.SetIntergerResult(time);
        return R;
    }

    private ATAResultWithData ReadVerifyLBA28(
            /*[In]*/ ATADeviceLocation Location,
            /*[In]*/ long LBA,
            /*[In]*/ short SectorCount,
            /*[In]*/ int Timeout)
    {
        ATARegisters Regs = new ATARegisters();

        Regs.Set(IDERegister.ir2, (byte)(SectorCount & 0xFF)); // Sector Count Lo
        Regs.Set(IDERegister.ir3, (byte)(LBA & 0xFF)); // LBA low Lo
        Regs.Set(IDERegister.ir4, (byte)((LBA >> 8) & 0xFF)); // LBA mid Lo
        Regs.Set(IDERegister.ir5, (byte)((LBA >> 16) & 0xFF)); // LBA hi Lo

        //bits 7-5 (111) - (constants)
        //bit 4 - drive: 1 - slave 0 - master
        //bit 3-0 - LBA bits 27-24
        byte ir6Value = (byte)((Location.ordinal() << 4) | 0xE0 | ((LBA >> 24) & 0xF));
        Regs.Set(IDERegister.ir6, ir6Value);
        
        // READ VERIFY SECTOR(S)
        Regs.Set(IDERegister.ir7, (byte)0x40);
        
        long start = System.nanoTime();
        ATAResultWithData R = __Channel.ProcessATACommand(Regs, new byte[0], DataDirection.ddNone, Timeout, 0);
        long end = System.nanoTime();
        int time = (int)((end - start) / CommonConstants.NANOSECS_IN_MICROSEC);
        R.SetIntergerResult(time);
        return R;
    }

    abstract boolean IsRegisteredInOS();

    abstract void Uninstall();

    abstract void Stop();

    abstract boolean IsInDiskToDiskCopyMode();

    abstract void InitializeDiskToDiskCopying(String fileName, boolean useHash, HashType hashType); 

    abstract byte[] StopDiskToDiskCopying();

    abstract void UpdateChecksumCalculationState(byte[] checksumState);

    abstract byte[] GetChecksumCalculationState(); 

    abstract SCSIWritingResultSet FlushDiskToDiskCopyModeState();

    void UpdateIdentifyData(byte[] identifyData)
    {
        if (identifyData == null) throw new IllegalArgumentException("identifyData");

        __IdentifyData = identifyData;
    }

    public ATADeviceLocation Location()
    {
        return __Location;
    }

    public ATAChannel Channel()
    {
        return __Channel;
    }

    public byte[] IdentifyData()
    {
        return __IdentifyData;
    }

    public int OSDeviceId()
    {
        return __OSDeviceId;
    }

    public void UnregisterIfAvailalble()
    {
    }

    public void RegisterIfNotAvailable()
    {
    }

    public ATAStatus ReadStatusImmediate()
    {
        return __Channel.ReadStatusImmediate(__Location);
    }

    public ATAStatus ReadStatus()
    {
        return __Channel.ReadStatus(__Location);
    }

    public ATAResult WaitRDY(int millis)
    {
        return __Channel.WaitRDY(__Location, millis);
    }

    public void AbortCurrentOperation()
    {
        __Channel.AbortCurrentOperation();
    }

    public void CancelAbortCurrentOperation()
    {
        __Channel.CancelAbortCurrentOperation(__Location);
    }


    /**
     * The OS device id as decimal text; ATAChannel joins two of these for its channel hash.
     */
    public String getHashCode()
    {
        return String.format("%s", __OSDeviceId);
    }

    /**
     * Byte 167 is the high byte of word 83, and its bit 2 is word bit 10, the 48-bit address
     * feature flag. Too short identify data throws rather than giving an answer.
     */
    public boolean LBA48Supported()
    {
        final int byteNumber = 167;

        if (__IdentifyData.length <= byteNumber)
        {
            throw new UnsupportedOperationException("LBA48Supported() check: Disk was not identified");
        }

        boolean result = (__IdentifyData[byteNumber] & 4) == 4;

        return result;
    }

    /**
     * Reads the little-endian capacity at bytes 200-207 (words 100-103) for LBA48 drives, or at
     * bytes 120-123 (words 60-61) otherwise. It walks from the top byte down and shifts left after
     * each byte but the last. For example, byte 201 = 0x10 with every other byte 0 yields 0x1000,
     * which is 4096 sectors.
     */
    public long SectorCount()
    {
        long result = 0L;

        if (LBA48Supported())
        {
            for (int i = 207; i >= 200; i--)
            {
                if (this.__IdentifyData.length <= i)
                    throw new UnsupportedOperationException("SectorCount() check: Disk was not identified");

                result += Helper.ToUByte(this.__IdentifyData[i]);

                if (i > 200) result <<= 8;
            }
        }
        else
        {
            for (int i = 123; i >= 120; i--)
            {
                if (this.__IdentifyData.length <= i)
                    throw new UnsupportedOperationException("SectorCount() check: Disk was not identified");

                result += Helper.ToUByte(this.__IdentifyData[i]);

                if (i > 120) result <<= 8;
            }
        }
        
        return result;
    }

    /**
     * For 28-bit drives the range is split into chunks of at most 256. For example, 600 sectors
     * from LBA 1000 become 256 at 1000, 256 at 1256 and 88 at 1512, and the chunk times are
     * summed. The first failing chunk's result is returned as is, with only that chunk's time. A
     * count of 0 or less sends nothing and returns ataOk with 0. The 48-bit path sends the whole
     * count in one command.
     */
    public ATAResultWithData ReadVerify(ATADeviceLocation location, long LBA, short sectorCount, int timeout)
    {
        if (location == null) throw new IllegalArgumentException("location");

        ATAResultWithData R;

        if (!this.LBA48Supported())
        {
            R = new ATAResultWithData(ATAResult.ataOk, 0);

            int sectorVerified = 0;

            for (short sectorsLeft = sectorCount; sectorsLeft > 0; sectorsLeft -= sectorVerified)
            {
                short sectorsToVerify = (sectorsLeft > MAX_VERIFY_28_SECTOR_COUNT) ? MAX_VERIFY_28_SECTOR_COUNT : sectorsLeft;
                ATAResultWithData res28 = this.ReadVerifyLBA28(location, LBA, sectorsToVerify, timeout);

                if (!res28.AtaResult().equals(ATAResult.ataOk))
                {
                    R = res28;
                    return R;
                }

                R.SetIntergerResult(R.IntegerResult() + res28.IntegerResult());

                sectorVerified = sectorsToVerify;
                LBA += sectorsToVerify;
            }
        }
        else
        {
            R = this.ReadVerifyLBA48(location, LBA, sectorCount, timeout);
        }
        return R;
    }
    
    
}
