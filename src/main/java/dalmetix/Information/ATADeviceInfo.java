package dalmetix.Information;

import dalmetix.Enums.ATADeviceLocation;

/// Device position sent to the client in the drive configuration
public class ATADeviceInfo
{
    /**
     * Sent as its field name and the constant's name, e.g. "dlSlave".
     */
    private ATADeviceLocation __Location;

    public ATADeviceInfo(ATADeviceLocation location)
    {
        __Location = location;
    }
}
