/*
 * Issues a SCSI READ CAPACITY through the disk's native call, with the device opened before it and
 * closed in a finally block even if the call throws. The command then turns part of the reply into
 * an int result. Only bytes 4 to 7 of the eight-byte reply are read, by absolute index. A null
 * reply keeps the preset error result, and an exception is logged and wrapped into the result.
 */
package dalmetix.Commands;

import dalmetix.ATADisk;
import dalmetix.Enums.SCSIResult;
import dalmetix.SCSIResultWithData;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.nio.ByteBuffer;

public final class ScsiReadCapacityCommand extends ATADiskCommand
{
    /**
     * Length of the reply as read here. Halving it gives both the start index and the size of the
     * four-byte slice that is converted.
     */
    private final static int SCSI_READ_CAPACITY_RESPONSE_LENGTH = 8;
    private byte __LUN, __Control;
    private long __LBA;

    public ScsiReadCapacityCommand(ATADisk device, byte LUN, byte control, long LBA)
    {
        super(device);
        __Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
        __LUN = LUN;
        __LBA = LBA;
        __Control = control;
    }

    @Override
    public void run()
    {
        // call native method to run SCSI read capacity
        __Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
        try
        {
            int deviceId = OpenDevice();
            ByteBuffer jniResult;
            // The device is closed even if the native call throws.
            try
            {
                __Disk.Channel().TurnOnIRQ();
            
                jniResult = __Disk.ScsiReadCapacity(deviceId, __LUN,
                        __Control, __LBA);
            }
            finally
            {
                CloseDevice(deviceId);
            }
            if (jniResult == null) return;
            
            // convert the second half of the response to int
            byte[] lbaBytes = new byte[SCSI_READ_CAPACITY_RESPONSE_LENGTH / 2];
            // Moves reply bytes 4 to 7 into indices 0 to 3: i = 4 goes to index 0 and i = 7 to
            // index 3. The absolute get leaves the buffer's position unchanged.
            for (int i = SCSI_READ_CAPACITY_RESPONSE_LENGTH / 2; i < SCSI_READ_CAPACITY_RESPONSE_LENGTH; i++)
            {
                lbaBytes[i - SCSI_READ_CAPACITY_RESPONSE_LENGTH / 2] = jniResult.get(i);
            }
            
            int lastLBA = Helper.ConvertToInt(lbaBytes);            
            
            jniResult = null;
            
            SCSIResult scsiResult = lbaBytes.length == 0 ? SCSIResult.scsiError : SCSIResult.scsiOk;
            
            __Result = new SCSIResultWithData(scsiResult, lastLBA);

        }  catch (Exception e)
        {
            TalvodorLogger.WriteError(e);
            __Result = new SCSIResultWithData(e);
        }
    }
}
