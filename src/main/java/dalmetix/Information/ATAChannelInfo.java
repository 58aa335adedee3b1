package dalmetix.Information;

import dalmetix.Enums.PortCommutation;

/// Channel sent to the client in the drive configuration
public class ATAChannelInfo
{
    /**
     * Field names go to the client as written, so renaming one breaks it.
     */
    private ATADeviceInfo[] __Devices;
    private byte __ChannelIndex;
    private PortCommutation __Port;

    public ATAChannelInfo(ATADeviceInfo[] devices, byte channelIndex, PortCommutation port)
    {
        __Devices = devices;
        __ChannelIndex = channelIndex;
        __Port = port;
    }
}
