/*
 * Identify outcome: disk, CD-ROM, timeout or abort, or nothing detected.
 */
package dalmetix.Enums;

public enum ATAIdentifyStatus
{
    idsDiskDetected,
    idsCDROMDetected,
    idsTimeoutOrAbort,
    idsNotDetected
}
