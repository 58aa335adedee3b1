/*
 * Pairs an identify outcome with the raw sector bytes that came with it.
 * IATAChannel.IdentifyDevice returns this pair.
 */
package dalmetix;

import dalmetix.Enums.ATAIdentifyStatus;

public class ATAIdentifyStatusWithData
{
    private final ATAIdentifyStatus __Status;
    /// Raw IDENTIFY DEVICE sector
    private final byte[] __DeviceInfo;

    public ATAIdentifyStatusWithData(ATAIdentifyStatus status, byte[] deviceInfo)
    {
        __Status = status;
        // The array is kept as passed, with no copy, so the caller and DeviceInfo share it.
        __DeviceInfo = deviceInfo;
    }

    public ATAIdentifyStatus Status()
    {
        return __Status;
    }

    public byte[] DeviceInfo()
    {
        return __DeviceInfo;
    }
}
