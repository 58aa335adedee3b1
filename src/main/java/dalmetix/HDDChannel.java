/*
 * Drives one ATA/IDE channel through direct port I/O in a native library: byte and word registers
 * are read and written at the base port plus the register's ordinal, or at the alternate port for
 * irAlt. ProcessATACommand is the central path: it selects the device, checks status, writes the
 * task registers with the command register last, then moves data one sector at a time through
 * ReadSectorDirect or WriteSectorDirect, checking RDY, ERR and DRQ after each sector.
 * IdentifyDevice is built on it, and ReadStatus falls back to Reset when the device does not
 * become ready. Every status read goes through ReadStatusImmediate, which also fills the cache
 * that GetStatusForMonitor reports from.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAIdentifyStatus;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.PortCommutation;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.ByteArrayList;
import talvodor.Common.Helper;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class HDDChannel extends ATAChannel
{
    /**
     * Count of consecutive ports, starting at the base port, whose access the constructor
     * requests.
     */
    private static final int QUANTITY_OF_REGISTERS = 8;

    /**
     * Name passed to System.loadLibrary; the native methods below are bound from it.
     */
    private static final String C_LIBRARY_NAME = "Ports";

    /**
     * Device-select values for register 6; GetLocationBySelectionCode tells them apart by the one
     * bit where they differ, and IdentifyDevice ORs LBA_MODE_CODE into them.
     */
    private static final byte MASTER_SELECTION_CODE = (byte)0xa0;
    private static final byte SLAVE_SELECTION_CODE = (byte)0xb0;
    private static final byte LBA_MODE_CODE = (byte)0x40;

    /**
     * Used when IdentifyDevice gets a timeout of zero or less, and as each RDY wait in ReadStatus.
     */
    private static final int IDENTIFY_DEVICE_TIMEOUT = 20 * 1000; // 20 sec.

    /**
     * GetStatusForMonitor reads the hardware again only when the cached status is older than this
     * many milliseconds.
     */
    private static final int STATUS_MONITOR_REREAD_INTERVAL = 30; // 30 msec.

    /**
     * Runs once, when the class loads. The working directory is added to the native library search
     * path first. A failure there is only logged, so loadLibrary is still attempted. If
     * loadLibrary cannot find the library, it throws UnsatisfiedLinkError and the class fails to
     * initialize.
     */
    static
    {
        String currDir = new File(".").getAbsolutePath();
        try
        {
            Helper.AddLibraryDirectory(currDir);
        }
        catch(IOException ex)
        {
            TalvodorLogger.WriteError("IDEChannel static code: " + ex.toString());
        }
        System.loadLibrary(C_LIBRARY_NAME);
    }

    /**
     * Fixed at construction; every register except irAlt is addressed as __BasePort plus the
     * register's ordinal.
     */
    private int __BasePort;
    private int __AltPort;
    /**
     * Native port I/O entry points; each takes an absolute port number computed by the register
     * methods below.
     */
    private native int AskPermissions(int port, int count);
    private native byte ReadRegister(int port);
    private native short ReadWordRegister(int port);
    private native void WriteRegister(byte value, int port);
    private native void WriteWordRegister(short value, int port);
    /**
     * Any location other than dlMaster, dlSlave included, yields the slave code; a null location
     * throws NullPointerException from equals.
     */
    private byte GetDeviceSelectionCode(ATADeviceLocation location)
    {
        if (location.equals(ATADeviceLocation.dlMaster))
        {
            return MASTER_SELECTION_CODE;
        }

        return SLAVE_SELECTION_CODE;
    }
    /**
     * The byte is sign-extended to int on both sides of the comparison, so the masked value still
     * matches. Slave with LBA and head 3 is 0xf3, which masks to 0xb0 and gives dlSlave. Master
     * with LBA is 0xe0, which masks to 0xa0 and falls through to dlMaster. Any value that is not
     * the slave pattern counts as master.
     */
    public ATADeviceLocation GetLocationBySelectionCode(byte regValue6)
    {
        // mask out the LBA mode bit and the head number bits
        if ((regValue6 & ~0x4f) == SLAVE_SELECTION_CODE)
        {
            return ATADeviceLocation.dlSlave;
        }

        return ATADeviceLocation.dlMaster;
    }
    /**
     * The emulation masks are one-shot: ReadStatusImmediate ORs them into the next hardware read
     * and then clears them through these two methods.
     */
    private void ClearErrorEmulation()
    {
        __ErrorEmulationMask = 0;
    }
    private void ClearStatusEmulation()
    {
        __StatusEmulationMask = 0;
    }
    /**
     * Post-command check, run once before any data moves and again after each sector. It waits up
     * to rdyTimeout for RDY and returns ataRDYTimeout if that wait times out; any other wait
     * result is ignored. It then reads status once: ERR set gives ataERR, and when
     * dataRequestCheckNeeded is true, a clear DRQ also gives ataERR.
     */
    private ATAResult RunAfterCommandChecks(ATADeviceLocation location, int rdyTimeout, 
        boolean dataRequestCheckNeeded)
    {
        ATAResult ataResult = ATAResult.ataOk;

        ATAResult waitResult = WaitRDY(location, rdyTimeout);
        if (waitResult.equals(ATAResult.ataRDYTimeout))
        {
            return ATAResult.ataRDYTimeout;
        }

        ATAStatus afterCommandStatus = ReadStatusImmediate(location);

        if (afterCommandStatus.error)
        {
            ataResult = ATAResult.ataERR;
        }
        else if (dataRequestCheckNeeded && !afterCommandStatus.dreq)
        {
            ataResult = ATAResult.ataERR;
        }
        
        return ataResult;
    }
    /**
     * Bit n of the mask, counted from the least significant bit, stands for the register whose
     * ordinal is n; for example, ordinal 6 with mask 0x0040 returns true.
     */
    private boolean BitIsOn(short regMask, IDERegister register)
    {
        return (((regMask >> register.ordinal()) & 1) == 1);
    }
    /**
     * The register is written only when its bit is on in regMask; registers whose bit is off keep
     * whatever the device already holds.
     */
    private void WriteByteIfNecessary(short regMask, ATARegisters regs, IDERegister register)
    {
        if (BitIsOn(regMask, register))
        {
            WriteB(register, regs.Get(register));
        }
    }
    public int BasePort()
    {
        return __BasePort;
    }
    public int AltPort()
    {
        return __AltPort;
    }
    /**
     * Requests access to the QUANTITY_OF_REGISTERS ports starting at basePort and to the single
     * alternate port before any register I/O; __Port is an inherited field.
     */
    public HDDChannel(ATAController controller, int basePort, int altPort,
        PortCommutation port)
    {
        super(controller);
        __BasePort = basePort;
        __AltPort = altPort;
        __Port = port;

        AskPermissions(basePort, QUANTITY_OF_REGISTERS);

        AskPermissions(altPort, 1);
    }
    /**
     * Null is rejected here before the base class stores the device; SetSlaveDevice applies the
     * same rule.
     */
    public @Override void SetMasterDevice(ATADevice device)
    {
        if (device == null)
        {
            throw new IllegalArgumentException("device");
        }

        super.SetMasterDevice(device);
    }
    public @Override void SetSlaveDevice(ATADevice device)
    {
        if (device == null)
        {
            throw new IllegalArgumentException("device");
        }

        super.SetSlaveDevice(device);
    }
    /**
     * A write to the command register ir7 is preceded by writing 0x02 to the alternate port, so
     * every command issue re-sends that value first. irAlt goes to the alternate port, and every
     * other register goes to the base port plus its ordinal.
     */
    public @Override void WriteB(IDERegister reg, byte value)
    {
        if (reg.equals(IDERegister.ir7))
        {
            WriteRegister((byte)0x02, __AltPort);
        }

        if (!reg.equals(IDERegister.irAlt))
        {
            WriteRegister(value, __BasePort + reg.ordinal());
        }
        else
        {
            WriteRegister(value, __AltPort);
        }
    }
    /**
     * Uses the same port mapping as WriteB, but without the extra alternate-port write before ir7.
     */
    public @Override void WriteW(IDERegister reg, short value)
    {
        if (!reg.equals(IDERegister.irAlt))
        {
            WriteWordRegister(value, __BasePort + reg.ordinal());
        }
        else
        {
            WriteWordRegister(value, __AltPort);
        }
    }
    public @Override byte ReadB(IDERegister reg)
    {
        byte result;
        
        if (!reg.equals(IDERegister.irAlt))
        {
            result = ReadRegister(__BasePort + reg.ordinal());
        }
        else
        {
            result = ReadRegister(__AltPort);
        }
        
        return result;
    }
    /**
     * The location argument is unused; the port depends only on the register.
     */
    public @Override short ReadW(IDERegister reg, ATADeviceLocation location)
    {
        short result;

        if (!reg.equals(IDERegister.irAlt))
        {
            result = ReadWordRegister(__BasePort + reg.ordinal());
        }
        else
        {
            result = ReadWordRegister(__AltPort);
        }

        return result;
    }
    /**
     * Only ataERR maps to idsNotDetected, and only ataRDYTimeout or ataUserAborted map to
     * idsTimeoutOrAbort; any other command result leaves idsDiskDetected. The returned data is
     * whatever ProcessATACommand produced, even when the status reports failure.
     */
    public @Override ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, 
        int timeout)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }

        if (timeout <= 0)
        {
            timeout = IDENTIFY_DEVICE_TIMEOUT;
        }

        ATAIdentifyStatus status = ATAIdentifyStatus.idsDiskDetected;

        ATARegisters regs = new ATARegisters();
        // The selection code plus the LBA bit gives 0xe0 for master and 0xf0 for slave; the
        // command byte goes in ir7, and one standard sector is read back.
        byte r6value = (byte)(GetDeviceSelectionCode(location) | LBA_MODE_CODE);
        regs.Set(IDERegister.ir6, r6value);
        regs.Set(IDERegister.ir7, (byte)0xEC);
        
        ATAResultWithData ataCommandResult = ProcessATACommand(regs, null, DataDirection.ddIn,
            timeout, Constants.STANDARD_SECTOR_SIZE);

        if (ataCommandResult.AtaResult().equals(ATAResult.ataERR))
        {
            status = ATAIdentifyStatus.idsNotDetected;
        }
        else if (ataCommandResult.AtaResult().equals(ATAResult.ataRDYTimeout) ||
            ataCommandResult.AtaResult().equals(ATAResult.ataUserAborted))
        {
            status = ATAIdentifyStatus.idsTimeoutOrAbort;
        }
        
        ATAIdentifyStatusWithData result = new ATAIdentifyStatusWithData(status, ataCommandResult.Data());

        return result;
    }
    /**
     * If the device is not ready within IDENTIFY_DEVICE_TIMEOUT, the whole channel is reset and
     * RDY is awaited once more. The second wait's result is ignored and status is read either way,
     * so a caller can block for two full waits plus the roughly one-second reset.
     */
    public @Override ATAStatus ReadStatus(ATADeviceLocation location)
    {
        if ((WaitRDY(location, IDENTIFY_DEVICE_TIMEOUT)) == ATAResult.ataRDYTimeout)
        {
            // The parameterless Reset is used here, so no device-select write follows it.
            this.Reset();
            WaitRDY(location, IDENTIFY_DEVICE_TIMEOUT);
        }

        ATAStatus result = ReadStatusImmediate(location);

        return result;
    }
    /**
     * Reads status (ir7) before error (ir1), folds in and clears the one-shot emulation masks, and
     * updates the monitor cache. __LastStatus is replaced, __LastError accumulates bits by OR
     * until GetStatusForMonitor consumes it, and __LastRealError keeps only this read's error
     * byte. The location argument is unused; the read reaches whichever device is currently
     * selected.
     */
    public @Override ATAStatus ReadStatusImmediate(ATADeviceLocation location)
    {
        byte statusByte = ReadB(IDERegister.ir7);
        statusByte |= __StatusEmulationMask;
        ClearStatusEmulation();

        byte errorByte = ReadB(IDERegister.ir1);
        errorByte |= __ErrorEmulationMask;
        ClearErrorEmulation();

        __LastStatus = statusByte;
        __LastError |= errorByte;
        __LastRealError = errorByte;
        __LastMonitorStatusUpdateTime = (new Date()).getTime();

        ATAStatus result = new ATAStatus(statusByte, errorByte);

        return result;
    }
    /**
     * Every early failure returns a count of 0. Otherwise the count returned is what was actually
     * moved before the loop ended.
     */
    public @Override ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data,
        DataDirection direction, int rdyTimeout, int transferSize)
    {
        if (regs == null)
        {
            throw new IllegalArgumentException("regs");
        }

        if (direction == null)
        {
            throw new IllegalArgumentException("direction");
        }

        if (direction.equals(DataDirection.ddOut) && (data == null))
        {
            throw new IllegalArgumentException(
                "direction.equals(DataDirection.ddOut) && data == null");
        }

        // Supplied data must hold at least transferSize bytes, even for ddIn, where it is not
        // otherwise used.
        if ((data != null) && (data.length < transferSize))
        {
            throw new IllegalArgumentException("data.length < transferSize");
        }

        short regMask = regs.GetRegMask();

        // Device select goes first, so the status checked next belongs to the device this command
        // targets. Reading ir6 back lets a caller leave ir6 out and reuse the current selection.
        WriteByteIfNecessary(regMask, regs, IDERegister.ir6);

        byte regValue6 = ReadB(IDERegister.ir6);
        ATADeviceLocation location = GetLocationBySelectionCode(regValue6);

        ATAStatus beforeCommandStatus = ReadStatusImmediate(location);

        // The command is refused unless the device is idle, ready and reports drsc; only ir6 has
        // been written at this point.
        if (beforeCommandStatus.busy  || 
            !beforeCommandStatus.ready || 
            !beforeCommandStatus.drsc)
        {
            return new ATAResultWithData(ATAResult.ataERR, 0);
        }

        // irAlt goes first, and the command register ir7 goes last, because writing it starts the
        // command, so every parameter must already be in place.
        WriteByteIfNecessary(regMask, regs, IDERegister.irAlt);
        WriteByteIfNecessary(regMask, regs, IDERegister.ir1);
        WriteByteIfNecessary(regMask, regs, IDERegister.ir2);
        WriteByteIfNecessary(regMask, regs, IDERegister.ir3);
        WriteByteIfNecessary(regMask, regs, IDERegister.ir4);
        WriteByteIfNecessary(regMask, regs, IDERegister.ir5);
        WriteByteIfNecessary(regMask, regs, IDERegister.ir7);

        ATAStatus afterCommandStatus = ReadStatusImmediate(location);

        // A status that fails IsValid aborts with ataERR before any data phase begins.
        if (!afterCommandStatus.IsValid())
        {
            return new ATAResultWithData(ATAResult.ataERR, 0);
        }

        ByteArrayList bytesReadList = new ByteArrayList(transferSize, false);
        int bytesProcessed = 0;
        // Because bytesProcessed is still 0, DRQ is required here whenever transferSize is not
        // zero, including for ddNone; with transferSize 0, only RDY and ERR are checked.
        ATAResult ataResult = RunAfterCommandChecks(location, rdyTimeout, (bytesProcessed != transferSize));
        
        if (!ataResult.equals(ATAResult.ataOk))
        {
            return new ATAResultWithData(ataResult, 0);
        }

        // ddNone ends here after a successful check and reports 0 bytes.
        if (direction.equals(DataDirection.ddNone))
        {
            return new ATAResultWithData(ATAResult.ataOk, 0);
        }

        int sectorSize = Constants.STANDARD_SECTOR_SIZE;
        byte[] partOfData = new byte[sectorSize];

        // With sector size S and a transferSize of 2S + 100, the loop runs three times, with
        // chunks of S, S and 100 bytes. A transferSize of 0 skips the loop and returns ataOk with
        // 0 bytes.
        while (bytesProcessed < transferSize)
        {
            int bytesJustTransferred = 0;

            int bytesToTransfer = transferSize - bytesProcessed;
            int bytesToTransferNow = (sectorSize > bytesToTransfer) ? bytesToTransfer : sectorSize;

            if (direction.equals(DataDirection.ddOut))
            {
                // Out data is copied from offset bytesProcessed; WriteSectorDirect always sends a
                // full sector from partOfData.
                System.arraycopy(data, bytesProcessed, partOfData, 
                    0, bytesToTransferNow);
                bytesJustTransferred = WriteSectorDirect(partOfData);
            }
            else if (direction.equals(DataDirection.ddIn))
            {
                ATAResultWithData readResult = ReadSectorDirect();
                bytesJustTransferred = readResult.IntegerResult();
                // Bytes of the final sector beyond transferSize are read from the device but
                // dropped here.
                bytesReadList.Add(readResult.Data(), 0, Math.min(bytesJustTransferred, bytesToTransferNow));
            }
            else
            {
                throw new UnsupportedOperationException(direction.toString());
            }

            // Only the chunk's bytes count, so a short final chunk ends the transfer exactly.
            // After each sector DRQ is only required while data remains; on the final sector it is
            // not checked. Any failure stops the loop and the partial count is returned.
            bytesProcessed += Math.min(bytesJustTransferred, bytesToTransferNow);
            
            ataResult = RunAfterCommandChecks(location, rdyTimeout, (bytesProcessed != transferSize));

            if (!ataResult.equals(ATAResult.ataOk))
            {
                break;
            }
        }

        ATAResultWithData result = null;
        // Only ddIn carries the collected bytes; ddOut reports the count alone.
        if (direction.equals(DataDirection.ddIn))
        {
            result = new ATAResultWithData(ataResult, 
                bytesProcessed, 
                bytesReadList.ToArray());
        }
        else
        {
            result = new ATAResultWithData(ataResult, bytesProcessed);
        }
        
        return result;
    }

    /**
     * Monitor cache filled by ReadStatusImmediate and read by GetStatusForMonitor. __LastError is
     * sticky across reads, while __LastRealError holds the latest raw error byte.
     */
    private long __LastMonitorStatusUpdateTime;
    private byte __LastStatus;
    private byte __LastError;
    private byte __LastRealError;

    /**
     * Reads the hardware only when the cache is older than STATUS_MONITOR_REREAD_INTERVAL, so
     * polling faster than that costs no port I/O. The sticky error is reported once and then reset
     * to the latest real error. For example, if a command read error 0x04 and a later read saw
     * 0x00, this call returns 0x04 and the next returns 0x00.
     */
    public @Override ATAStatus GetStatusForMonitor(ATADeviceLocation location)
    {
        if (location == null)
        {
            throw new IllegalArgumentException("location");
        }

        long currentTime = (new Date()).getTime();
        if (currentTime - __LastMonitorStatusUpdateTime > STATUS_MONITOR_REREAD_INTERVAL)
        {
            ReadStatusImmediate(location);
        }

        ATAStatus result = new ATAStatus(__LastStatus, __LastError);

        __LastError = __LastRealError;

        return result;
    }
    /**
     * Writes 0x04 to the alternate port and holds it for 400 ms, writes 0x00 and waits 600 ms,
     * then ends with 0x02, the same value InitChannel and every ir7 write leave there. The call
     * blocks for about one second; an interrupt cuts the current sleep short and is logged as a
     * warning.
     */
    public void Reset()
    {
        WriteB(IDERegister.irAlt, (byte)0x04);

        try
        {
            Thread.sleep(400);
        }
        catch (InterruptedException ex)
        {
            TalvodorLogger.WriteWarning("IDEChannel.Reset (sleep 400): " + ex.toString());
        }

        WriteB(IDERegister.irAlt, (byte)0x00);

         try
         {
            Thread.sleep(600);
         }
         catch (InterruptedException ex)
         {
            TalvodorLogger.WriteWarning("IDEChannel.Reset (sleep 600): " + ex.toString());
         }

        WriteB(IDERegister.irAlt, (byte)0x02);
    }
    /**
     * After the channel reset, the requested device is selected with the plain selection code,
     * without the LBA bit.
     */
    public @Override void Reset(ATADeviceLocation location)
    {
        Reset();
        byte deviceSelectionCode = GetDeviceSelectionCode(location);
        WriteB(IDERegister.ir6, deviceSelectionCode);
    }
    /**
     * Selects the device, then writes 0x02 to the alternate port; the channel is not reset.
     */
    public void InitChannel(ATADeviceLocation location)
    {
        byte deviceSelectionCode = GetDeviceSelectionCode(location);
        WriteB(IDERegister.ir6, deviceSelectionCode);

        WriteB(IDERegister.irAlt, (byte)0x02);
    }
    /**
     * Reads the data register one 16-bit word at a time and stores each word low byte first; the
     * location passed to ReadW has no effect. The integer result is always the full sector size.
     */
    public @Override ATAResultWithData ReadSectorDirect()
    {
        byte[] byteData = new byte[Constants.STANDARD_SECTOR_SIZE];

        for (int i = 0; i < Constants.STANDARD_SECTOR_SIZE; i+=2)
        {
            short twoBytes = ReadW(IDERegister.ir0, ATADeviceLocation.dlMaster);
            byteData[i] = (byte)(0xFF & twoBytes);
            byteData[i + 1] = (byte)(0xFF & (twoBytes >> 8));
        }

        ATAResultWithData result = new ATAResultWithData(
            Constants.STANDARD_SECTOR_SIZE, byteData);

        return result;
    }
    /**
     * data must hold at least one full sector, or indexing throws ArrayIndexOutOfBoundsException.
     * Each byte pair becomes a word through Helper.ConvertToShort and is written to the data
     * register, and the full sector size is always returned.
     */
    public @Override int WriteSectorDirect(byte[] data)
    {
        int sectorSize = Constants.STANDARD_SECTOR_SIZE;
        for (int i = 0; i < sectorSize; i+=2)
        {
            byte[] twoBytes = new byte[2];
            twoBytes[0] = data[i];
            twoBytes[1] = data[i + 1];

            short value = Helper.ConvertToShort(twoBytes);
            WriteW(IDERegister.ir0, value);
        }
        
        return sectorSize;
    }
}
