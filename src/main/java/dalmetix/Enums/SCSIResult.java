/*
 * Gives a SCSI operation's three outcomes: success, error, or timeout.
 */
package dalmetix.Enums;

public enum SCSIResult {

    scsiOk, scsiError, scsiTimeout

}
