/*
 * Checked exception for communication failures, carrying a message.
 */
package talvodor.Communication;

public class CommunicationException extends Exception
{
    public CommunicationException(String message)
    {
        super(message);
    }
}
