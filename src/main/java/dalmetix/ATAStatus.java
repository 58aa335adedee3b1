package dalmetix;

/**
 * Decoded status register (BSY 0x80, DRDY 0x40, DSC 0x10, DRQ 0x08, ERR 0x01) with the error
 * register beside it.
 */
public class ATAStatus
{
    public final boolean busy;
    public final boolean ready;
    public final boolean drsc;
    public final boolean dreq;
    public final boolean error;
    /**
     * The raw bytes are kept because the flags drop bits 0x20, 0x04 and 0x02.
     */
    private final byte __StatusByte;
    private final byte __ErrorByte;

    public ATAStatus(byte statusByte, byte errorByte)
    {
        __StatusByte = statusByte;
        __ErrorByte = errorByte;
        // The masks work on a signed byte: (byte)0x80 is -128, and -128 & 0x80 is still 0x80.
        busy = (statusByte & 0x80) != 0;
        ready = (statusByte & 0x40) != 0;
        drsc = (statusByte & 0x10) != 0;
        dreq = (statusByte & 0x08) != 0;
        error = (statusByte & 0x01) != 0;
    }

    /**
     * A floating bus with no drive behind it reads 0xFF.
     */
    public boolean IsValid()
    {
        return __StatusByte != (byte)0xFF;
    }

    public byte StatusByte()
    {
        return __StatusByte;
    }

    public byte ErrorByte()
    {
        return __ErrorByte;
    }
}
