/*
 * Checked exception for device failures, built either from a message or by wrapping another
 * exception as its cause.
 */
package dalmetix;

public class ATADeviceException extends Exception
{
    public ATADeviceException(String message)
    {
        super(message);
    }

    public ATADeviceException(Exception cause)
    {
        super(cause);
    }
}
