package dalmetix;

import dalmetix.Enums.IDERegister;

/**
 * Register values indexed by IDERegister ordinal; bit N of the mask marks register N as set, so
 * only those registers are written.
 */
public class ATARegisters
{
    private byte[] __Registers;
    private short __RegMask;

    public ATARegisters()
    {
        // Starts with one zeroed slot per IDERegister value, nine in all, and no register marked
        // as set.
        this(new byte[IDERegister.values().length], (short)0);
    }

    public ATARegisters(byte[] regs, short regsMask)
    {
        if (regs == null) throw new IllegalArgumentException("regs");

        __Registers = regs;
        __RegMask = regsMask;
    }

    public void Set(IDERegister reg, byte value)
    {
        __Registers[reg.ordinal()] = value;
        // The mask is a short, so there is room for 16 registers. irAlt's ordinal 8 sets 0x100.
        __RegMask |= 1 << reg.ordinal();
    }

    public byte Get(IDERegister reg)
    {
        return __Registers[reg.ordinal()];
    }

    public short GetRegMask()
    {
        return __RegMask;
    }
}
