package talvodor.Communication;

import java.util.EventObject;

/**
 * Command received event object; the packet is null when the frame could not be deserialized.
 */
public class CommandReceivedEventObject extends EventObject
{
    private final DataPacket __DataPacket;

    public CommandReceivedEventObject(Object source, DataPacket dataPacket)
    {
        super(source);
        __DataPacket = dataPacket;
    }

    /**
     * May be null, when the frame failed to deserialize.
     */
    public DataPacket GetDataPacket()
    {
        return __DataPacket;
    }
}
