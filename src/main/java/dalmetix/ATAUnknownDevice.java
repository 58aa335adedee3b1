/*
 * Fills a channel position where no drive was identified. Every ATADevice hook it overrides either
 * does nothing or returns an empty answer, so callers get empty arrays and a non-writing result
 * set rather than nulls.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.HashType;

/**
 * A device position with no identified drive: it has no identify data, is never registered in
 * the OS and never copies.
 */
public class ATAUnknownDevice extends ATADevice
{
    public ATAUnknownDevice(ATAChannel channel, ATADeviceLocation location, int deviceId)
    {
        // An empty array goes to the base constructor where identify data would otherwise be.
        super(channel, location, deviceId, new byte[0]);
    }

    @Override
    boolean IsRegisteredInOS()
    {
        return false;
    }

    @Override
    void Uninstall()
    {
    }

    @Override
    void Stop()
    {
    }

    @Override
    boolean IsInDiskToDiskCopyMode()
    {
        return false;
    }

    @Override
    void InitializeDiskToDiskCopying(String fileName, boolean useHash, HashType hashType)
    {
    }

    @Override
    byte[] StopDiskToDiskCopying()
    {
        return new byte[0];
    }

    @Override
    void UpdateChecksumCalculationState(byte[] checksumState)
    {
    }

    @Override
    byte[] GetChecksumCalculationState()
    {
        return new byte[0];
    }

    @Override
    SCSIWritingResultSet FlushDiskToDiskCopyModeState()
    {
        // No results and isWritingNow false, so a loop that flushes until writing stops ends after
        // one call.
        return new SCSIWritingResultSet(new SCSIResultWithData[0], false);
    }
}
