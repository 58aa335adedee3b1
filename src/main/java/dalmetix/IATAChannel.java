/*
 * Operations an ATA channel offers: status reads, identify, reset, byte and word register access,
 * direct sector transfer, and full command execution. For command execution, an ATARegisters set,
 * a data buffer, a direction, a ready timeout and a transfer size go in, and an ATAResultWithData
 * comes back.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.IDERegister;

public interface IATAChannel
{
    ATAStatus GetStatusForMonitor(ATADeviceLocation location);

    ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout);

    ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] data, DataDirection direction,
        int rdyTimeout, int transferSize);

    byte ReadB(IDERegister reg);

    ATAResultWithData ReadSectorDirect();

    ATAStatus ReadStatus(ATADeviceLocation location);

    ATAStatus ReadStatusImmediate(ATADeviceLocation location);

    short ReadW(IDERegister reg, ATADeviceLocation location);

    void Reset(ATADeviceLocation location);

    void WriteB(IDERegister reg, byte value);

    int WriteSectorDirect(byte[] data);

    void WriteW(IDERegister reg, short value);
}
