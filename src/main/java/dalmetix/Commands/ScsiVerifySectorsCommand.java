/*
 * Runs a SCSI VERIFY over a block range through the disk's native call, using the disk's 48-bit
 * addressing flag; no data is moved. A native return of exactly 0 counts as success, and any other
 * value as an error. The elapsed time in microseconds is stored on whichever result ends up in
 * __Result, including one built from an exception.
 */
package dalmetix.Commands;

import dalmetix.ATADisk;
import dalmetix.Enums.SCSIResult;
import dalmetix.SCSIResultWithData;

import talvodor.Common.CommonConstants;
import talvodor.Common.TalvodorLogger;

public final class ScsiVerifySectorsCommand extends ATADiskCommand
{
    private byte __LUN, __Control;
    private long __LBA;
    private int __LBCount;

    public ScsiVerifySectorsCommand(ATADisk device, byte LUN, long LBA, 
            int LBCount, byte control)
    {
        super(device);

        __Result = new SCSIResultWithData(SCSIResult.scsiError, 0);

        __LUN = LUN;
        __LBA = LBA;
        __LBCount = LBCount;
        __Control = control;
    }

    @Override
    public void run()
    {
        // call native method to run SCSI verify sectors
        __Result = new SCSIResultWithData(SCSIResult.scsiError, 0);
        // Stays -1, which maps to scsiError, unless the native call returns a value.
        double jniResult = -1;
        long start = System.nanoTime();
        try
        {
            // The device is closed even if the native verify call throws.
            int deviceId = OpenDevice();
            try
            {
                __Disk.Channel().TurnOnIRQ();
         
                jniResult = __Disk.ScsiVerify(deviceId, __Disk.LBA48Supported(), __LUN, __LBA, __LBCount, __Control);
            }
            finally
            {
                CloseDevice(deviceId);
            }

            SCSIResult scsiResult = jniResult == 0 ? SCSIResult.scsiOk : SCSIResult.scsiError;

            __Result = new SCSIResultWithData(scsiResult, 0);
        }  
        catch(Exception e)
        { 
            TalvodorLogger.WriteError(e);
            __Result = new SCSIResultWithData(e);
        }
        finally
        {
            long end = System.nanoTime();
            // Elapsed nanoseconds are divided by NANOSECS_IN_MICROSEC and narrowed to int before
            // being stored.
            int time = (int)((end - start) / CommonConstants.NANOSECS_IN_MICROSEC); // microseconds                
            ((SCSIResultWithData)__Result).SetLongResult(time);
        }
    }
}
