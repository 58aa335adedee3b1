package dalmetix;

public final class Constants
{
    /**
     * Bytes per sector, so 16 sectors are 8192 bytes.
     */
    public static final int STANDARD_SECTOR_SIZE = 512;

    /**
     * Error codes that the native SCSI calls return.
     */
    public static final int SCSI_OTHER_ERROR_CODE = -1;
    public static final int SCSI_ABRT_ERROR_CODE = -2;
    public static final int SCSI_UNC_ERROR_CODE = -3;
}
