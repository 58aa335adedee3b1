/*
 * Checks that hashing 16384 bytes of 0xA5 gives a fixed saved state for SHA-256 and SHA-512,
 * compared as lowercase hex.
 */
package talvodor.Crypting;

import static org.junit.Assert.assertEquals;

import dalmetix.Enums.HashType;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

/**
 * The saved hash states of the SHA family: big-endian chaining words, then the byte count.
 */
public class DigestTest
{
    private static String State(HashType type)
    {
        // 16384 bytes fill exactly 256 SHA-256 blocks or 128 SHA-512 blocks, so no partial block
        // is left.
        byte[] bytes = new byte[16384];
        Arrays.fill(bytes, (byte)0xA5);
        Digest digest = new Digest(type);
        digest.Update(bytes, bytes.length);
        return HexFormat.of().formatHex(digest.GetState().GetState());
    }

    @Test
    public void ShaStates()
    {
        // The trailing 0040000000000000 is the byte count 16384 (0x4000) in little-endian order.
        assertEquals("19dc65b6bb9352ec23f7a88b1f3f587514dbee964b02b4a816086693f6245d860040000000000000", State(HashType.htSHA256));
        assertEquals("988d47a63d348660513badbee1ab798615b0fdec5f79e8f8d980990b77fa6cba2ca7575ba297b248974953c85ea14f72b0a5ab0769adf5108fa595ed03cf155c0040000000000000",
            State(HashType.htSHA512));
    }
}
