/*
 * Holds a controller's description and display name, the list of its channels and a list of
 * sub-controllers; both lists start empty and are handed out directly, so callers fill them.
 */
package dalmetix;

import java.util.ArrayList;

public abstract class ATAController
{
    private ArrayList<ATAChannel> __Channels;
    private ArrayList<ATAController> __SubControllers;
    private String __Description;
    private String __FriendlyName;

    public ATAController(String description, String friendlyName)
    {
        __Channels = new ArrayList<ATAChannel>();

        __Description = description;
        __FriendlyName = friendlyName;

        __SubControllers = new ArrayList<ATAController>();
    }

    public String FriendlyName()
    {
        return __FriendlyName;
    }

    public String Description()
    {
        return __Description;
    }

    /**
     * Returns the live list; ATAChannel.IsTarget reads its second element.
     */
    public ArrayList<ATAChannel> Channels()
    {
        return __Channels;
    }

    public ArrayList<ATAController> SubControllers()
    {
        return __SubControllers;
    }

    public void RescanDevices()
    {
    }

}
