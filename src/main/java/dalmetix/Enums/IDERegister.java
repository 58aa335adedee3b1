package dalmetix.Enums;

/**
 * Ordinals of ir0..ir7 are the offsets from the channel's base port, and every ordinal is the
 * register's bit in the register mask.
 */
public enum IDERegister
{
    ir0,
    ir1,
    ir2,
    ir3,
    ir4,
    ir5,
    ir6,
    ir7,
    /**
     * Ordinal 8 is not a port offset. Its mask bit is 0x100.
     */
    irAlt
}
