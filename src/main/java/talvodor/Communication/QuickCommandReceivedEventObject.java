package talvodor.Communication;

import java.util.EventObject;

/**
 * Quick command received event object
 */
public class QuickCommandReceivedEventObject extends EventObject {

    private static final long serialVersionUID = 5516075349620613482L;
    private byte[] __ByteData;
    private String __Command;
    private QuickCommandSerializer __Serializer;

    /**
     * Initializes a new instance of {@link QuickCommandReceivedEventObject}
     *
     * @param source Source object
     * @param command Command received
     * @param byteData Byte data received
     * @param serializer Data serializer
     */
    public QuickCommandReceivedEventObject(Object source, String command, byte[] byteData, QuickCommandSerializer serializer) {
        super(source);

        // Null byte data, an empty command and a null serializer are refused, so the getters never
        // return null. The serializer's message says "formatter".
        if (byteData == null)
            throw new IllegalArgumentException("byteData");

        if (command == null || command.length() == 0)
            throw new IllegalArgumentException("command");

        if (serializer == null)
            throw new IllegalArgumentException("formatter");

        __Command = command;
        __ByteData = byteData;
        __Serializer = serializer;
    }

    /**
     * Gets byte data
     *
     * @return Byte data received
     */
    public byte[] ByteData() {
        return __ByteData;
    }

    /**
     * Gets serializer
     *
     * @return Data serializer
     */
    public QuickCommandSerializer Serializer() {
        return __Serializer;
    }

    /**
     * Gets command
     *
     * @return Command received
     */
    public String Command() {
        return __Command;
    }

}
