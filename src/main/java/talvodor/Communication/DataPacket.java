package talvodor.Communication;

import java.util.Arrays;
import java.util.Objects;

/**
 * Data packet hold serializable data
 */
public final class DataPacket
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
     * Data value
     */
    private final DataValue[] __DataValues;

    /**
     * Flag indicating command is exception
     */
    private final boolean __IsException;

    /**
     * Initializes a new instance of {@link DataPacket}
     *
     * @param commandName Command name
     * @param controllerIndex Controller index
     * @param channelIndex Channel index
     * @param deviceIndex Device index
     * @param isException Flag indicating command is exception
     * @param dataValues Data values
     */
    public DataPacket(String commandName, byte controllerIndex, byte channelIndex, byte deviceIndex, boolean isException, DataValue[] dataValues)
    {
        if (dataValues == null)
        {
            throw new IllegalArgumentException("dataValues");
        }

        // Unlike CommandPacket, an empty command name is accepted here; only null is refused.
        if (commandName == null)
        {
            throw new IllegalArgumentException("commandName");
        }

        __CommandName = commandName;
        __ControllerIndex = controllerIndex;
        __ChannelIndex = channelIndex;
        __DeviceIndex = deviceIndex;
        __IsException = isException;
        // The caller's array is stored as given, and DataValues() returns that same array.
        __DataValues = dataValues;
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
     * Gets the controller index
     *
     * @return Controller index
     */
    public byte ControllerIndex()
    {
        return __ControllerIndex;
    }

    /**
     * Gets the channel index
     *
     * @return Channel index
     */
    public byte ChannelIndex()
    {
        return __ChannelIndex;
    }

    /**
     * Gets the device index
     *
     * @return Device index
     */
    public byte DeviceIndex()
    {
        return __DeviceIndex;
    }

    /**
     * Gets data values
     *
     * @return Data values
     */
    public DataValue[] DataValues() {
        return __DataValues;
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
    // Override the equals method to compare DataPackets
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        final DataPacket other = (DataPacket) obj;
        
        // The name is never null after construction, so only the equals branch of this test can
        // run.
        if ((this.__CommandName == null) ? (other.__CommandName != null) : !this.__CommandName.equals(other.__CommandName)) 
        {
            return false;
        }
       
        // Values are compared in order; null elements are equal only to null.
        if (this.__DataValues.length != other.__DataValues.length) 
        {
            return false;
        }
        
        for (int i = 0; i < this.__DataValues.length; i++) 
        {
            DataValue dataValueA = this.__DataValues[i];
            DataValue dataValueB = other.__DataValues[i];
            
            if (!Objects.equals(dataValueA, dataValueB)) 
            {
                return false;
            }
        }
        
        // The controller, channel and device indices are left out of equality and of hashCode.
        if (this.__IsException != other.__IsException) 
        {
            return false;
        }
        
        return true;
             
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(__CommandName, Arrays.hashCode(__DataValues), __IsException);
    }
}
