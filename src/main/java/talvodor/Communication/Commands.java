package talvodor.Communication;

/**
 * talvodor application commands
 */
public final class Commands
{
    /**
     * Initializes the new instance of Commands
     */
    public Commands()
    {
    }

    /**
     * Command to initialize drives configuration.
     */
    public static final String INITIALIZE_DRIVES_CONFIGURATION = "IDC";

    /**
     * Command to abort currently processed operation.
     */
    public static final String ABORT_OPERATION = "AO";

    /**
     * Command to cancel abort currently processed operation.
     */
    public static final String CANCEL_ABORT_OPERATION = "CAO";

    /**
     * Command to register controller in OS.
     */
    public static final String REGISTER_IN_OS = "ROS";

    /**
     * Command to unregister controller from OS.
     */
    public static final String UNREGISTER_FROM_OS = "UFO";

    /**
     * Command to get controller registration in OS status.
     */
    public static final String IS_REGISTERED_IN_OS = "IIO";

    /**
     * Command to get current OS operation status.
     */
    public static final String GET_STATUS_FOR_MONITOR = "GSFM";

    /**
     * Command to identify device.
     */
    public static final String IDENTIFY_DEVICE = "ID";

    /**
     * Command to send ATA command.
     */
    public static final String PROCESS_ATA_COMMAND = "PAC";

    /**
     * Command to read byte from device.
     */
    public static final String READ_BYTE = "RB";

    /**
     * Command to read sector.
     */
    public static final String READ_SECTOR_DIRECT = "RSD";

    /**
     * Command to read status.
     */
    public static final String READ_STATUS = "RS";

    /**
     * Command to read status immediate.
     */
    public static final String READ_STATUS_IMMEDIATE = "RSI";

    /**
     * Command to read word from device.
     */
    public static final String READ_WORD = "RW";

    /**
     * Command to reset device.
     */
    public static final String RESET = "R";

    /**
     * Command to write byte to device.
     */
    public static final String WRITE_BYTE = "WB";

    /**
     * Command to write sector.
     */
    public static final String WRITE_SECTOR_DIRECT = "WSD";

    /**
     * Command to write word to device.
     */
    public static final String WRITE_WORD = "WW";

    /**
     * Command to execute SCSI Inquire command.
     */
    public static final String SCSI_INQUIRE = "SI";

    /**
     * Command to execute SCSI Read Capasity command.
     */
    public static final String SCSI_READ_CAPACITY = "SRC";

    /**
     * Command to read SCSI device sectors and log data to the database.
     */
    public static final String SCSI_READ_SECTORS = "1";

    /**
     * Command to write SCSI device sectors and log data to the database.
     */
    public static final String SCSI_WRITE_SECTORS = "9";

    /**
     * Command to read SCSI device sectors with specified timeout.
     */
    public static final String SCSI_READ_SECTORS_TIMEOUT = "2";

    /**
     * Command to verify SCSI device sectors and log error data to the database.
     */
    public static final String SCSI_VERIFY_SECTORS = "SVC";

    /**
     * Command to re-read SCSI device sectors and log data to the database with
     * specified timetout.
     */
    public static final String SCSI_REREAD_SECTORS_TIMEOUT = "SRCT";

    /**
     * Command to plan reading sectors in cache.
     */
    public static final String SCSI_PLAN_READING_IN_CACHE = "SPRIC";

    /**
     * Command to erase SCSI device sectors with specified character.
     */
    public static final String SCSI_ERASE_WITH_PATTERN = "SEWP";

    /**
     * Command to initialize disk to disk copy mode.
     */
    public static final String SCSI_INITIALIZE_DISK_TO_DISK_COPY_MODE = "SIDTD";

    /**
     * Command to stop disk to disk copy mode.
     */
    public static final String SCSI_STOP_DISK_TO_DISK_COPY_MODE = "SSDTD";

    /**
     * Command to launch and stop checksum method.
     */
    public static final String SCSI_UPDATE_CHECKSUM_CALCULATION_STATE = "SUCCS";

    /**
     * Command to get chechsum calculation state.
     */
    public static final String SCSI_GET_CHECKSUM_CALCULATION_STATE = "SGCCS";

    /**
     * Command to flush disk to disk copy mode state.
     */
    public static final String SCSI_FLUSH_DISK_TO_DISK_COPY_MODE_STATE = "SFDTD";

    /**
     * Command to write to GPIO.
     */
    public static final String GPIO_BULK_WRITE = "GW";

    /**
     * Command to read GPIO.
     */
    public static final String GPIO_BULK_READ = "GR";

    /**
     * Command to begin GPIO operation.
     */
    public static final String GPIO_BEGIN_OPERATION = "GBO";

    /**
     * Command to end GPIO operation.
     */
    public static final String GPIO_END_OPERATION = "GEO";

    /**
     * Command to check if serial port is open.
     */
    public static final String COM_IS_OPEN = "CIO";

    /**
     * Command to get serial port received bytes threshold.
     */
    public static final String COM_GET_RECEIVED_BYTES_THRESHOLD = "CGRBT";

    /**
     * Command to set serial port received bytes threshold.
     */
    public static final String COM_SET_RECEIVED_BYTES_THRESHOLD = "CSRBT";

    /**
     * Command to get serial port baud rate.
     */
    public static final String COM_GET_BAUD_RATE = "CGBR";

    /**
     * Command to set serial port baud rate.
     */
    public static final String COM_SET_BAUD_RATE = "CSBR";

    /**
     * Command to get serial port name.
     */
    public static final String COM_GET_PORT_NAME = "CGPN";

    /**
     * Command to set serial port name.
     */
    public static final String COM_SET_PORT_NAME = "CSPN";

    /**
     * Command to open serial port.
     */
    public static final String COM_OPEN = "CO";

    /**
     * Command to close serial port.
     */
    public static final String COM_CLOSE = "CC";

    /**
     * Command to read from serial port.
     */
    public static final String COM_READ = "CR";

    /**
     * Command to write to serial port.
     */
    public static final String COM_WRITE = "CW";

    /**
     * Command notifying that serial port data was received.
     */
    public static final String COM_DATA_RECEIVED = "CDR";

    /**
     * Command to get records from the log table.
     */
    public static final String LOG_GET_LAST_RECORDS = "LGLR";

    /* media scan commands */
    /**
     * Command to start media scan.
     */
    public static final String MEDIA_SCAN_START = "MS_START";

    /**
     * Command to stop media scan.
     */
    public static final String MEDIA_SCAN_END = "MS_END";

    /**
     * Command to read sectors in the mode defined at start.
     */
    public static final String MEDIA_SCAN_READ = "MS_R";

    /**
     * Command to flush results accumulated during media scan.
     */
    public static final String MEDIA_SCAN_FLUSH_RESULTS = "MS_FR";
}
