/*
 * Enumerates ATA operation outcomes: success, two timeout kinds, error, or user abort.
 */
package dalmetix.Enums;

public enum ATAResult
{
    ataOk,
    ataRDYTimeout,
    ataDRQTimeout,
    ataERR,
    ataUserAborted
}
