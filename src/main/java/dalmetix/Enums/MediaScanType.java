/*
 * Kinds of media scan: Linear, Backward and Fast.
 */
package dalmetix.Enums;

public enum MediaScanType
{
    Linear,
    Backward,
    Fast
}
