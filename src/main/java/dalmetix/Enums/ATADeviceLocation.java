package dalmetix.Enums;

/**
 * The ordinal is shifted into bit 4 of the device register, so master must stay first.
 */
public enum ATADeviceLocation
{
    /**
     * Master's ordinal 0 leaves bit 4 clear. Slave's ordinal 1 gives 0x10.
     */
    dlMaster,
    dlSlave
}
