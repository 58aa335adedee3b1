/*
 * Checked exception of the GPIO package, with no message or cause.
 */
package dalmetix.GPIO;

public class GPIOException extends Exception
{
}
