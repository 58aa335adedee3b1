package quareLio;

import dalmetix.GPIO.GPIOMediator;

import talvodor.Communication.CommandPacket;
import talvodor.Communication.IOtherCommandPacketRouter;

/**
 * The application's own router. No command of this program is taken over from
 * CommandPacketRouter, so every command goes on to it.
 */
public class DSEthernetRouter implements IOtherCommandPacketRouter
{
    private final DSEthernetApplication __Application;
    private final GPIOMediator __GPIOMediator;

    public DSEthernetRouter(DSEthernetApplication application, GPIOMediator gpioMediator)
    {
        __Application = application;
        __GPIOMediator = gpioMediator;
    }

    @Override
    public Object Route(CommandPacket command)
    {
        // Returns null, because no command is taken over here.
        return null;
    }

    @Override
    public boolean IsCommandOverriden(String commandName)
    {
        // False for every name, which leaves each command to CommandPacketRouter.
        return false;
    }

    @Override
    public CommandPacket QuickCommandDeserialize(String commandName, byte[] byteData)
    {
        // Throws with the command's name, because this router deserializes no quick command.
        throw new UnsupportedOperationException(commandName);
    }
}
