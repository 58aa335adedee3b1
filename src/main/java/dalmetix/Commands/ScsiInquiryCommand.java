/*
 * Runs a SCSI INQUIRY through the disk's native call, with the device opened before it and closed
 * in a finally block. The returned bytes and their length become a successful result. Any
 * exception is logged and wrapped into the result.
 */
package dalmetix.Commands;

import dalmetix.ATADisk;
import dalmetix.Enums.SCSIResult;
import dalmetix.SCSIResultWithData;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.nio.ByteBuffer;

public final class ScsiInquiryCommand extends ATADiskCommand
{
    private byte __LUN, __PageCode, __Control;
    private short __AllocationLength;

    public ScsiInquiryCommand(ATADisk device, byte LUN, byte pageCode,
            short allocationLength, byte control)
    {
        super(device);
        __Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
        __LUN = LUN;
        __PageCode = pageCode;
        __AllocationLength = allocationLength;
        __Control = control;
    }

    @Override
    public void run()
    {
        // call native method to run SCSI inquiry
        __Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
        try
        {
            // The device is closed even if the native call throws.
            int deviceId = OpenDevice();
            ByteBuffer jniResult;
            try
            {
                __Disk.Channel().TurnOnIRQ();
                jniResult = __Disk.ScsiInquiry(deviceId, __LUN,
                        __PageCode, __AllocationLength, __Control);
            }
            finally
            {
                CloseDevice(deviceId);
            }
            
            // Returning here keeps the scsiError result assigned at the start of run, so a null
            // reply reports failure.
            if (jniResult == null) return;
            // Copies the reply out of the direct buffer into a byte array, which the result keeps
            // together with its length.
            byte[] bytes = Helper.GetBytesFromDirectBuffer(jniResult);

            __Result = new SCSIResultWithData(SCSIResult.scsiOk, bytes,
                    bytes.length);

            jniResult = null;

            __Disk.CloseDevice(deviceId);
        } catch (Exception e)
        {
            TalvodorLogger.WriteError(e);
            __Result = new SCSIResultWithData(e);
        }
    }
}
