package talvodor.Communication;

/**
 * Marks a transport that carries packets between the client and the listener.
 */
public interface IPacketGateway
{
}
