package talvodor.Communication;

import java.util.Arrays;
import java.util.Objects;

/**
 * Class containing command details. The port communicator receives the command
 * and parses its parameters building the command packet.
 */
public final class CommandPacket
{
    /**
     * Command name
     */
    private final String __CommandName;

    /**
     * Controller index
     */
    private final byte __ControllerIndex;

    /**
     * Channel index
     */
    private final byte __ChannelIndex;

    /**
     * Device index
     */
    private final byte __DeviceIndex;

    /**
     * Command parameters
     */
    private final Object[] __Parameters;

    /**
     * Flag indicating command is exception
     */
    private final boolean __IsException;

    /**
     * Initializes a new instance of {@link CommandPacket}
     *
     * @param commandName Command name
     * @param controllerIndex Controller index
     * @param channelIndex Channel index
     * @param deviceIndex Device index
     */
    public CommandPacket(String commandName, byte controllerIndex, byte channelIndex, byte deviceIndex)
    {
        // Starts with an empty, non-null parameter array and the exception flag cleared, so this
        // form always passes the parameters check.
        this(commandName, controllerIndex, channelIndex, deviceIndex, false, new Object[0]);
    }

    /**
     * Initializes a new instance of {@link CommandPacket}
     *
     * @param source Command packet
     * @param parameters Command parameters
     */
    public CommandPacket(CommandPacket source, Object[] parameters)
    {
        // Copies the name, indices and exception flag from the source and swaps in only the new
        // parameters; a null source throws before the null-parameters check is reached.
        this(source.CommandName(), source.ControllerIndex(), source.ChannelIndex(), source.DeviceIndex(),
            source.IsException(), parameters);
    }

    /**
     * Initializes a new instance of {@link CommandPacket}
     *
     * @param commandName Command name
     * @param controllerIndex Controller index
     * @param channelIndex Channel index
     * @param deviceIndex Device index
     * @param isException Flag indicating command is exception
     * @param parameters Command parameters
     */
    public CommandPacket(String commandName, byte controllerIndex, byte channelIndex, byte deviceIndex, boolean isException, Object[] parameters)
    {
        // Null is rejected so that equals can read the parameter count without a null check; an
        // empty array is accepted.
        if (parameters == null)
        {
            throw new IllegalArgumentException("parameters");
        }

        // Both null and empty names are refused, so every packet built here has a non-empty
        // command name.
        if ((commandName == null) || (commandName.length() == 0))
        {
            throw new IllegalArgumentException("commandName");
        }


        __CommandName = commandName;
        __IsException = isException;
        // The caller's array is stored as given, and Parameters() hands back that same array, so
        // later changes to its elements show through this packet.
        __Parameters = parameters;

        __ControllerIndex = controllerIndex;
        __ChannelIndex = channelIndex;
        __DeviceIndex = deviceIndex;

    }

    /**
     * Gets command name
     *
     * @return Command name
     */
    public String CommandName()
    {
        return __CommandName;
    }

    /**
     * Gets command parameters
     *
     * @return Command parameters
     */
    public Object[] Parameters()
    {
        return __Parameters;
    }

    /**
     * Gets controller index
     *
     * @return Controller index
     */
    public byte ControllerIndex()
    {
        return __ControllerIndex;
    }

    /**
     * Gets channel index
     *
     * @return Channel index
     */
    public byte ChannelIndex()
    {
        return __ChannelIndex;
    }

    /**
     * Gets device index
     *
     * @return Device index
     */
    public byte DeviceIndex()
    {
        return __DeviceIndex;
    }

    /**
     * Gets Flag indicating command is exception
     *
     * @return Flag indicating command is exception
     */
    public boolean IsException()
    {
        return __IsException;
    }

    @Override
    // Override the equals method to compare CommandPackets
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        final CommandPacket other = (CommandPacket) obj;
        
        // The name is never null after construction, so only the equals branch of this test can
        // run.
        if ((this.__CommandName == null) ? (other.__CommandName != null) : !this.__CommandName.equals(other.__CommandName)) 
        {
            return false;
        }
       
        // Parameters are compared in order by element equals; null elements are equal only to null.
        if (this.__Parameters.length != other.__Parameters.length) 
        {
            return false;
        }
        
        for (int i = 0; i < this.__Parameters.length; i++) 
        {
            Object paramA = this.__Parameters[i];
            Object paramB = other.__Parameters[i];
            
            if (!Objects.equals(paramA, paramB)) 
            {
                return false;
            }
        }
        
        // The controller, channel and device indices take no part in equality, so packets
        // addressed to different devices compare equal; hashCode leaves them out too.
        if (this.__IsException != other.__IsException) 
        {
            return false;
        }
        
        return true;
             
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(__CommandName, Arrays.hashCode(__Parameters), __IsException);
    }
}
