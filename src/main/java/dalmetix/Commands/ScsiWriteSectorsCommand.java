/*
 * Writes a run of logical blocks through the disk's native write, taking the data from either a
 * byte array or a CopyBuffer. In disk-to-disk copy mode the copy buffer's direct buffer is passed
 * as it is, so the command must hold a copy buffer. Otherwise transferSize bytes are first copied
 * into this thread's direct buffer. The Set overloads reuse the command by swapping the data
 * source and raising the new flag. A nonzero native return is copied into the emulated ATA status
 * and error registers.
 */
package dalmetix.Commands;

import dalmetix.ATADisk;
import dalmetix.CopyBuffer;
import dalmetix.CopyBufferState;
import dalmetix.Enums.SCSIResult;
import dalmetix.SCSIResultWithData;

import talvodor.Common.TalvodorLogger;

import java.nio.ByteBuffer;

public final class ScsiWriteSectorsCommand extends ATADiskCommand
{
    private byte __LUN, __Control;
    private long __LBA;
    private int __LBCount, __BytesPerLB;
    /**
     * Holds the array source. When a copy buffer is used, this field is set to that buffer's
     * array, so ByteData usually returns it directly.
     */
    private byte[] __ByteData;
    private CopyBuffer __CopyBuffer;

    // Copies the array of bytes to another buffer just before passing to
    // native method
    public ScsiWriteSectorsCommand(ATADisk device, byte[] byteData, byte LUN, long LBA, int LBCount, byte control,
        int bytesPerLB)
    {
        super(device);

        // this constructor doesn't use a copybuffer, so set to null
        __ByteData = byteData;
        __CopyBuffer = null;

        SetStandardValues(LUN, LBA, LBCount, control, bytesPerLB);
    }

    // Writes the data held by the given copy buffer
    public ScsiWriteSectorsCommand(ATADisk device, CopyBuffer copyBuffer, byte LUN, long LBA,
        int LBCount, byte control, int bytesPerLB)
    {
        super(device);

        __ByteData = copyBuffer.ByteData();
        __CopyBuffer = copyBuffer;

        SetStandardValues(LUN, LBA, LBCount, control, bytesPerLB);
    }

    private void SetStandardValues(byte LUN, long LBA, int LBCount, byte control, int bytesPerLB)
    {
        __Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
        __LUN = LUN;
        __LBA = LBA;
        __LBCount = LBCount;
        __Control = control;
        __BytesPerLB = bytesPerLB;
        
        __IsNew = true;
    }

    @Override
    public void run()
    {
        // call native method to run SCSI write sectors
        __Result = new SCSIResultWithData(SCSIResult.scsiError, 0);

        int jniResult = -1;

        // Open to work
        int deviceId = __Disk.OpenDevice(false, true);
        // The handle opened just above comes straight from the disk with flags false, true instead
        // of through the base OpenDevice helper. It is closed in the finally block.
        try
        {
            int transferSize = __LBCount * __BytesPerLB;

            ByteBuffer byteBuffer = null;
            if (__Disk.IsInDiskToDiskCopyMode()) 
            {
                byteBuffer = __CopyBuffer.ByteBuffer();
                byteBuffer.position(0);
            }
            else
            { 
                // Transfer bytes
                byteBuffer = GetByteBuffer();
                byteBuffer.position(0);

                byte[] byteData = __CopyBuffer == null ? __ByteData : __CopyBuffer.ByteData();
                // Copies transferSize bytes; for example, 4 blocks of 512 bytes give 2048, so the
                // array must hold at least that many. A short array, or a size beyond the buffer's
                // capacity, throws, and the exception is logged and wrapped into the result.
                byteBuffer.put(byteData, 0, transferSize);
            }
        
            // Turn on the IRQ bit
            __Disk.Channel().TurnOnIRQ();
            
            // The command may have been cancelled if this buffer is Free
            if (__CopyBuffer != null && __CopyBuffer.State().equals(CopyBufferState.Free))
                return;

            // Reached only if the copy buffer was not freed. The early return above leaves the
            // preset error result and still closes the device in finally.
            jniResult = __Disk.ScsiWrite(deviceId, __Disk.LBA48Supported(), byteBuffer, __LUN, __LBA, __LBCount, __Control, __BytesPerLB);

            SCSIResult scsiResult;
            if (jniResult == 0) scsiResult = SCSIResult.scsiOk;
            else
            {
                scsiResult = SCSIResult.scsiError;
              
                SetErrorStatus();
                EmulateErrorRegister(jniResult);
            }
            
            // The result records the byte count and the block range written, whether the write
            // succeeded or failed.
            __Result = new SCSIResultWithData(scsiResult, transferSize, __LBA, __LBCount);
        }  
        catch(Exception e)
        { 
            TalvodorLogger.WriteError(e);
            __Result = new SCSIResultWithData(e);
        }
        finally
        {
            CloseDevice(deviceId);
        }
    }
    
    public long LBA() { return __LBA; }
    public int LBCount() { return __LBCount; }
    
    /**
     * Falls back to the copy buffer's array only when no array is set and a copy buffer exists.
     * Otherwise it returns __ByteData, which may be null.
     */
    public byte[] ByteData() 
    { 
        return __ByteData == null && __CopyBuffer != null ? 
            __CopyBuffer.ByteData() : __ByteData; 
    }
    
    public int BytesPerLB() { return __BytesPerLB; }

    public void Set(byte[] byteData, byte LUN, long LBA, int LBCount, byte control,
        int bytesPerLB)
    {
        if (byteData == null) throw new IllegalArgumentException("byteData");
        
        __ByteData = byteData;
        __CopyBuffer = null;
        
        SetStandardValues(LUN, LBA, LBCount, control, bytesPerLB);

    }

    public void Set(CopyBuffer copyBuffer, byte LUN, long LBA, int LBCount, byte control,
                    int bytesPerLB)
    {
        if (copyBuffer == null) throw new IllegalArgumentException("copyBuffer");
        
        __ByteData = copyBuffer.ByteData();
        __CopyBuffer = copyBuffer;

        SetStandardValues(LUN, LBA, LBCount, control, bytesPerLB);
    }
    
    public CopyBuffer CopyBuffer() { return __CopyBuffer; }
}
