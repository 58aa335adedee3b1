package talvodor.Communication;

/**
 * CRC-32 calculator
 */
public final class Crc32Calculator
{
    /**
     * Polynom magic
     */
    private static final long TABLE_POLYNOM = 0xEDB88320L;

    /**
     * Crc seed
     */
    private static final long CRC_SEED = 0xFFFFFFFFL;

    /**
     * Crc table
     */
    private static long[] __Table = null;

    /**
     * Builds the 256-entry table for the reflected CRC-32 polynomial in the usual way: each byte
     * value is shifted right 8 times, XOR-ing in the polynomial whenever the low bit is set. For
     * example entry 1 comes out as 0x77073096.
     */
    static
    {
        __Table = new long[256];

        for (int tableIndex=0; tableIndex<__Table.length; tableIndex++)
        {
            // Kept in a long so the value stays unsigned; it fits in 32 bits and the right shift
            // brings in zeros.
            long accum = tableIndex;
            for (int cycleLoop=8; cycleLoop > 0; --cycleLoop)
            {
                if ((accum & 1) != 0)
                {
                    accum = (accum >> 1) ^ TABLE_POLYNOM;
                }
                else
                {
                    accum = (accum >> 1);
                }
            }

            __Table[tableIndex] = accum;
        }
    }

    /**
     * Computes the CRC/32 of byte stream.
     *
     * @param buffer Byte stream to process
     * @return Returns computed CRC/32 value.
     */
    public static long Process(byte[] buffer)
    {
        // A null buffer throws NullPointerException here, before the argument checks are reached.
        // An empty buffer fails the start-index check because 0 >= 0.
        return Process(buffer, 0, buffer.length);
    }

    /**
     * Computes the CRC/32 of byte stream.
     *
     * @param buffer A memory buffer
     * @param startIndex Start index of memory buffer.
     * @param length Length of processed buffer.
     * @return Returns computed CRC/32 value.
     */
    public static long Process(byte[] buffer, int startIndex, int length)
    {
        if (buffer == null)
        {
            throw new IllegalArgumentException("buffer");
        }
        // The start index must point inside the buffer, even when length is zero.
        if ((startIndex < 0) || (startIndex >= buffer.length))
        {
            throw new IllegalArgumentException("startIndex");
        }
        if ((length < 0) || (startIndex + length > buffer.length))
        {
            throw new IllegalArgumentException("length");
        }

        long checksum = 0;

        // Register starts at all ones and is inverted at the end, matching standard CRC-32. For
        // example the ASCII bytes "123456789" give 0xCBF43926.
        checksum ^= CRC_SEED;

        for (int index=startIndex; index<startIndex+length; index++)
        {
            // Masking with 0xFF turns a negative Java byte into 0..255 so the table index is
            // valid.
            int unsignedByte = (buffer[index]) & 0xFF;
            long tableEntry = __Table[(int)((checksum ^ unsignedByte) & 0xFF)];
            checksum = tableEntry ^ (checksum >> 8);
        }

        checksum ^= 0xFFFFFFFFL;

        return checksum;
    }

    /**
     * Simple sum placeholder; always returns 1.
     *
     * @param buffer Byte stream to process
     * @return Always 1
     */
    public static int ProcessSimpleSum(byte[] buffer)
    {
        return 1;
    }


}
