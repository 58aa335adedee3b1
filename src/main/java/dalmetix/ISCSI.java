/*
 * Declares SCSI-style disk operations, each addressed by a LUN byte and an ATA device location.
 * Inquiry returns raw bytes, while ReadCapacity and the methods that read, write or verify a range
 * starting at an LBA return SCSIResultWithData. Every method may throw ATADeviceException, so
 * callers must handle device failures at each call.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;

public interface ISCSI 
{
    public byte[] Inquiry(byte lun, ATADeviceLocation location, byte cmd_data, short length, 
            byte LUA) throws ATADeviceException;

    public SCSIResultWithData ReadCapacity(byte lun, ATADeviceLocation location,
            byte control, long lba) throws ATADeviceException;

    public SCSIResultWithData ReadSectors(byte lunID,
            ATADeviceLocation location, long startLBA, int length, byte control,
            int timeout) throws ATADeviceException;

    public SCSIResultWithData WriteSectors(byte[] data, byte lunID,
            ATADeviceLocation location, long startLBA, int length, byte control,
            int timeout) throws ATADeviceException;
    
    public SCSIResultWithData ReadSectorsTimeout(byte lunID,
            ATADeviceLocation location, long startLBA, int length, byte control,
            int timeout, int timeoutAttemptCount) throws ATADeviceException;

    public SCSIResultWithData VerifySectors(byte lunID,
        ATADeviceLocation location, long startLBA, int length, byte control)
        throws ATADeviceException;
}
