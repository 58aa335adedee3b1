/*
 * Connection kind of a channel, IDE or SATA, as ATAChannelInfo reports.
 */
package dalmetix.Enums;

public enum PortCommutation
{
    IDE,
    SATA
}
