/*
 * Direction of a command's data transfer: in, out or none.
 */
package dalmetix.Enums;

public enum DataDirection
{
    ddIn,
    ddOut,
    ddNone
}
