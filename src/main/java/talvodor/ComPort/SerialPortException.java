/*
 * Checked exception for serial port failures, carrying a message.
 */
package talvodor.ComPort;

public class SerialPortException extends Exception
{
    public SerialPortException(String message)
    {
        super(message);
    }
}
