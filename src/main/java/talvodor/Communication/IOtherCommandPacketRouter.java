package talvodor.Communication;

/**
 * Router that gets the first chance at every command before CommandPacketRouter handles it.
 */
public interface IOtherCommandPacketRouter
{
    Object Route(CommandPacket command);

    boolean IsCommandOverriden(String commandName);

    /**
     * May throw any exception on bytes it cannot read.
     */
    CommandPacket QuickCommandDeserialize(String commandName, byte[] byteData) throws Exception;
}
