/*
 * Checked exception for TCP communication failures, carrying a message.
 */
package talvodor.Communication.Tcp;

public class TcpCommunicationException extends Exception
{
    public TcpCommunicationException(String message)
    {
        super(message);
    }
}
