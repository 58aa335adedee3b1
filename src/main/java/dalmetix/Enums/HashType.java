package dalmetix.Enums;

/**
 * The ordinal is the hash type code of the native Crypto library.
 */
public enum HashType
{
    /**
     * Reordering changes the codes sent to the native library, so only append.
     */
    htMD5,
    htSHA1,
    htSHA224,
    htSHA256,
    htSHA384,
    htSHA512
}
