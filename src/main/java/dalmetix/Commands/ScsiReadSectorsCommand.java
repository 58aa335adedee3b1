/*
 * Reads a run of logical blocks through the disk's native read and publishes a copy buffer from
 * ATADisk's copy buffer manager as __Result. The command is reusable: Set reloads its parameters,
 * clears the result and raises the new flag, and IncreaseLBA moves the start block forward. In
 * disk-to-disk copy mode the native read fills the copy buffer's own direct buffer. Otherwise it
 * fills this thread's buffer, and the data is then copied into the copy buffer's array. Each run
 * stores its elapsed time in microseconds on the result.
 */
package dalmetix.Commands;

import dalmetix.ATADisk;
import dalmetix.CopyBuffer;
import dalmetix.Enums.SCSIResult;
import dalmetix.SCSIResultWithData;

import talvodor.Common.CommonConstants;
import talvodor.Common.TalvodorLogger;

import java.nio.ByteBuffer;

public final class ScsiReadSectorsCommand extends ATADiskCommand
{    
    /**
     * Used by the overloads that take no timeout. run never reads __TimeOut; it is only exposed
     * through TimeOut().
     */
    private final static int DEFAULT_TIMEOUT = 20000;
    
    private byte __LUN, __Control;
    private long __LBA;
    private int __LBCount, __BytesPerLB, __TimeOut;

    public ScsiReadSectorsCommand(ATADisk device, byte LUN, long LBA, 
            int LBCount, byte control, int bytesPerLB)
    {
        this(device, LUN, LBA, LBCount, control, bytesPerLB, DEFAULT_TIMEOUT);
    }

    public ScsiReadSectorsCommand(ATADisk device, byte LUN, long LBA, 
            int LBCount, byte control, int bytesPerLB, int timeOut)
    {
        super(device);

        Set(LUN, LBA, LBCount, control, bytesPerLB, timeOut);
    }

    public void Set(byte LUN, long LBA, int LBCount, byte control, int bytesPerLB)
    { 
        Set(LUN, LBA, LBCount, control, bytesPerLB, DEFAULT_TIMEOUT);
    }
    
    // Must not allocate ANYTHING here!
    public void Set(byte LUN, long LBA, int LBCount, byte control, int bytesPerLB, int timeOut)
    {
        __Result = null;
        
        // Only negative counts are rejected. A count of zero is accepted and gives a zero-byte
        // transfer.
        if (LBCount < 0)
            throw new IllegalArgumentException("ScsiReadSectorsCommand: LBCount < 0");

        __LUN = LUN;
        __LBA = LBA;
        __LBCount = LBCount;
        __Control = control;
        __BytesPerLB = bytesPerLB;
        __TimeOut = timeOut;
        
        __IsNew = true;
    }
    
    public void IncreaseLBA(short LBCount) { __LBA += LBCount; }
    
    @Override
    public void run()
    { 
        SCSIResultWithData res = new SCSIResultWithData(SCSIResult.scsiError, 0);
        
        // The copy buffer is filled with an error result and published before the device is
        // opened. OpenDevice sits outside the try, so if it throws, the exception leaves run and
        // this error result stays in place.
        CopyBuffer copyBuffer = GetCopyBuffer();
        copyBuffer.Fill(res, 0);
        
        __Result = copyBuffer;
        
        long start = System.nanoTime();
        
        int deviceId = OpenDevice();
        
        try
        {
            // For example, 8 blocks of 512 bytes give 4096. Any size above MAX_DATA_BUFFER_SIZE is
            // refused before the native read runs.
            int transferSize = __LBCount * __BytesPerLB;

            if (transferSize > CommonConstants.MAX_DATA_BUFFER_SIZE)
            {
                throw new UnsupportedOperationException(
                        "ScsiReadSectorsCommand: transferSize > MAX_BUFFER_SIZE");
            }

            ByteBuffer byteBuffer = __Disk.IsInDiskToDiskCopyMode() ? 
                    copyBuffer.ByteBuffer() : GetByteBuffer();
            byteBuffer.position(0);
        
            // Turn on the IRQ bit
            __Disk.Channel().TurnOnIRQ();
            
            int result = __Disk.ScsiRead(byteBuffer, deviceId, __Disk.LBA48Supported(), __LUN, __LBA, 
                    __LBCount, __Control, __BytesPerLB);
            
            // A negative return is a failure code. It is stored in the result and also copied into
            // the emulated ATA status and error registers.
            if (result < 0)
            {
                // error
                res = new SCSIResultWithData(SCSIResult.scsiError, 0, result, 0);
                copyBuffer.Fill(res, 0);
                __Result = copyBuffer;
                
                SetErrorStatus();
                
                EmulateErrorRegister(result); 
            }
            else
            {
                res = new SCSIResultWithData(SCSIResult.scsiOk, copyBuffer.ByteData(), 
                        transferSize);
                
                // In disk to disk copy mode the data is already in the copy buffer's
                // byte buffer; otherwise it is copied from the native buffer into
                // the copy buffer's byte array.
                if (__Disk.IsInDiskToDiskCopyMode()) copyBuffer.FillByteBuffer(res, transferSize);
                else
                {
                    // The bulk get copies as many bytes as the copy buffer's array holds, starting
                    // at the buffer's current position.
                    byteBuffer.get(copyBuffer.ByteData());
                    copyBuffer.Fill(res, transferSize);
                }

                __Result = copyBuffer;  
            }
        }  
        catch(Exception e)
        { 
            TalvodorLogger.WriteError(e);
            res = new SCSIResultWithData(e);
            copyBuffer.Fill(res, 0);
            __Result = copyBuffer;
        }
        finally
        {
            CloseDevice(deviceId);
            long end = System.nanoTime();
            long time = (end - start) / CommonConstants.NANOSECS_IN_MICROSEC; // microseconds
            copyBuffer.SCSIResultWithData().SetLongResult(time);
        }
    }
    
    protected CopyBuffer GetCopyBuffer()
    { 
        return ATADisk.CopyBufferManager().Allocate();
    }
    
    public long LBA() { return __LBA; }
    public int LBCount() { return __LBCount; }
    public int BytesPerLB() { return __BytesPerLB; }
    public int TimeOut() { return __TimeOut; }
}
