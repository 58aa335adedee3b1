package talvodor.Crypting;

/**
 * Saved hash state: the chaining words followed by 8 bytes of the byte count.
 */
public class DigestState
{
    private final byte[] __Bytes;
    private final int __BytesCount;

    /**
     * The public order is count then bytes. It forwards to the package constructor, which takes
     * them the other way round.
     */
    public DigestState(int bytesCount, byte[] stateBytes)
    {
        this(stateBytes, bytesCount);
    }

    DigestState(byte[] stateBytes, int bytesCount)
    {
        if (stateBytes == null) throw new IllegalArgumentException("stateBytes");

        __Bytes = stateBytes;
        __BytesCount = bytesCount;
    }

    byte[] Bytes()
    {
        return __Bytes;
    }

    int BytesCount()
    {
        return __BytesCount;
    }

    /**
     * The same array that Bytes returns, not a copy, for code outside the package.
     */
    public byte[] GetState()
    {
        return __Bytes;
    }
}
