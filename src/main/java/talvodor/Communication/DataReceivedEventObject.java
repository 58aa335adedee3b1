/*
 * Event carrying a byte array to an IDataListener; the array is stored and returned as given.
 */
package talvodor.Communication;

import java.util.EventObject;

/**
 * Data received event object: one frame's payload.
 */
public class DataReceivedEventObject extends EventObject
{
    private final byte[] __ByteData;

    public DataReceivedEventObject(Object source, byte[] byteData)
    {
        super(source);
        __ByteData = byteData;
    }

    public byte[] GetByteData()
    {
        return __ByteData;
    }
}
