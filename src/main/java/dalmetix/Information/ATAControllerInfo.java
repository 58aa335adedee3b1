package dalmetix.Information;

/// Controller sent to the client in the drive configuration
public class ATAControllerInfo
{
    /**
     * Field names reach the client unchanged, so keep them as they are.
     */
    private ATAChannelInfo[] __Channels;
    private String __Description;
    private String __FriendlyName;

    public ATAControllerInfo(ATAChannelInfo[] channels, String description, String friendlyName)
    {
        __Channels = channels;
        __Description = description;
        __FriendlyName = friendlyName;
    }
}
