package dalmetix.GPIO;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;
import talvodor.Communication.BinaryDataFormatter;

import java.io.File;
import java.io.IOException;

public class GPIOMediator
{
    // 1. Constants
    // 1.1. Library settings
    //      Name of the C library file
    private static final String C_LIBRARY_NAME = "GPIO";

    // 1.2. USB device identifiers
    private static final int DISKSENSE_GPIO_VENDOR_ID = 42778;
    private static final int DISKSENSE_GPIO_PRODUCT_ID = 62240;

    // 1.3. GPIO common constants
    //      GPIO device's first signature sign
    private static final char GPIO_FIRST_SIGN = 'G';
    //      GPIO device's second signature sign
    private static final char GPIO_SECOND_SIGN = 'C';

    // 1.4. GPIO commands
    //      GPIO commands structure:
    //      signatures (0, 1)
    //      command size (2)
    //      interface id (3)
    //      command (4)       // 0x3 - get feature
    //                        // 0x4 - set feature
    //      feature (5)
    //      data (6...15)

    private static final byte GET_FEATURE_COMMAND = 0x3;
    private static final byte SET_FEATURE_COMMAND = 0x4;

    // 1.5. Feature constants
    //      Feature code for getting source device power status.
    private static final byte POWER_FEATURE = 0x0;
    //      Feature code for getting target device power status.
    private static final byte POWER2_FEATURE = 9;
    //      Feature code for geting button status.
    private static final byte BUTTON_FEATURE = 0x4;
    //      Feature code for unit ready status.
    private static final byte UNIT_READY_FEATURE = 14;

    // 2. Fields
    //      Indicator which says whether library was initialized or not.
    private volatile boolean __IsInitialized;
    //      Formatter used to unpack results of native calls.
    private final BinaryDataFormatter __Formatter;
    //      Buffer used for reading from GPIO device.
    private final byte[] __GPIOReadBuffer;

    //      Buffer used for speed measurement from GPIO device.
    private final byte[] __GPIOReadMeasure1024Buffer;

    /**
     * Buffer used for GPIO measurements only.
     */
    private final byte[] __GPIOReadMeasure1600Buffer;

    // Note: One instance of the GPIOMediator class is designed.
    private static volatile GPIOMediator __Instance;
    private static final Object __InstanceLock = new Object();
    private final Object __OperationLock;
    private final Object __OperationPerformingLock;

    /**
     * Indicates whether any client operation is perfonming.
     */
    private volatile boolean __IsClientOperationPerforming;

    /**
     * Indicates whether server operation is perfonming.
     */
    private volatile boolean __IsServerOperationPerforming;
    
    // Note: 3. Native methods
    // 3.1. USB methods
    private native int Initialize(int aProductId, int aVendorId);
    private native void Close();

    private native int BulkWrite(int aEndPoint, byte[] aData, int aDataSize, int aTimeout);
    private native byte[] BulkRead(int aEndPoint, byte[] aData, int aDataSize, int aTimeout);

    public static final int GPIO_COMMON_READ_WRITE_SIZE_LIMIT = 200;
    public static final int GPIO_COMMON_READ_MEASURE_SIZE_LIMIT = 1300;

    static
    {
        String currDir = new File(".").getAbsolutePath();

        try
        {
            Helper.AddLibraryDirectory(currDir);
        }
        catch (IOException e)
        {
            TalvodorLogger.WriteError("GPIOMediator static code: " + e.toString());
        }
        
        System.loadLibrary(C_LIBRARY_NAME);
    }

    
    // Note: 4. Constructor
    /**
     * Initializes a new instance of the {@link GPIOMediator} class.
     */
    public GPIOMediator() throws GPIOException, IOException
    {
        // The native call receives the product id first and the vendor id second, so swapping the
        // constants changes which device is opened.
        int result = Initialize(DISKSENSE_GPIO_PRODUCT_ID, DISKSENSE_GPIO_VENDOR_ID);
        // Note: The library is initialized if the native call returned zero
        __IsInitialized = (result == 0);

        // 1.1. Initialize buffers
        __Formatter = new BinaryDataFormatter();
        __GPIOReadBuffer = new byte[16];
        __GPIOReadMeasure1024Buffer = new byte[1024];
        __GPIOReadMeasure1600Buffer = new byte[1600];

        // 1.2. Initialize locks
        __OperationLock = new Object();
        __OperationPerformingLock = new Object();

        // 1.3. Initialize flags
        SetServerOperationPerforming(false);
        SetClientOperationPerforming(false);
    }
    
    /**
     * The native read result is laid out as a 4-byte length, that many data bytes, then a 4-byte
     * status; for a 16-byte read the status starts at offset 20.
     */
    private int GetResults(byte[] jniResult, byte[] bytes)
    {
        // 1. Unpack data
        int result = 0;

        // The formatter keeps a cursor shared across calls, so reading and reinitializing must
        // happen under one lock or concurrent reads would interleave offsets.
        synchronized (__Formatter)
        {
            // 1.1. Get array length
            int arraySize = __Formatter.TakeIntegerBytes(jniResult);

            // 1.2. Copy array (data follows the 4-byte length)
            System.arraycopy(jniResult, 4, bytes, 0, arraySize);

            // 1.3. Resize buffer cursor
            __Formatter.IncreaseDeserializationCursor(arraySize);

            // 1.4. Take result
            result = __Formatter.TakeIntegerBytes(jniResult);

            // 1.5. Reinitialize
            __Formatter.Reinitialize();
        }

        return result;
    }

    /**
     * Gets button status
     * 
     * @return Button status
     */
    private byte[] GetButtonStatus()
    {
        // The request and the response share this one 16-byte array; the reply overwrites the
        // command in place.
        final int COMMAND_SIZE = 16;
        byte[] command = new byte[COMMAND_SIZE];

        int index = 0;
        command[index++] = (byte) GPIO_FIRST_SIGN;
        command[index++] = (byte) GPIO_SECOND_SIGN;

        // command_size (2)
        index++;

        // ID (3)
        command[index++] = 0x1;

        // command (4)
        command[index++] = GET_FEATURE_COMMAND;

        // feature (5)
        command[index++] = BUTTON_FEATURE;

        // Busy-waits without sleeping until the client flag clears; the setter checks again in one
        // step with the set.
        while (__IsClientOperationPerforming)
        {
            // spin
        }

        // The flag is cleared in finally so a thrown exception from the bulk calls never leaves
        // client code waiting forever.
        SetServerOperationPerforming(true);

        try
        {
            // 1.1. Send the command
            final int GPIO_WRITE_ENDPOINT_1 = 0x01;
            final int GPIO_READ_ENDPOINT_1 = 0x81;
            final int REQUEST_TIMEOUT = 1000;

            // One lock over the write and the read, so no other request's reply is read here.
            synchronized (__OperationLock)
            {
                // A failed exchange leaves the request in the array, so it is an error, not a reading.
                if (UsbBulkWrite(GPIO_WRITE_ENDPOINT_1, command, command.length, REQUEST_TIMEOUT) <= 0
                        // 1.2. Read GPIO response
                        || UsbBulkRead(GPIO_READ_ENDPOINT_1, command, command.length, REQUEST_TIMEOUT) <= 0)
                    throw new UnsupportedOperationException("Unable to get GPIO button status");
            }
        }
        finally
        {
            SetServerOperationPerforming(false);
        }

        return command;
    }
    
    // 5. Public methods
    public static GPIOMediator Instance()
    {
        // Double-checked creation; if construction throws, the error is only logged and null is
        // returned, and the next call tries again.
        if(__Instance == null)
        {
            synchronized(__InstanceLock)
            {
                if(__Instance == null)
                {
                    try
                    {
                        __Instance = new GPIOMediator();
                    }
                    catch (GPIOException ex)
                    {
                        TalvodorLogger.WriteCritical(ex);
                    }
                    catch (IOException ex)
                    {
                        TalvodorLogger.WriteCritical(ex);
                    }
                }
            }
        }
        
        return __Instance;
    }
    
    /**
     * Writes data to specified GPIO endpoint.
     * 
     * @param endPoint - endpoint index.
     * @param bytes - data to write.
     * @param size - write data size.
     * @param timeOut - operation timeout.
     * @return result of the native write operation.
     */
    public int UsbBulkWrite(int endPoint, byte[] bytes, int size, int timeOut)
    {
        // All native transfers go through this lock, so writes and reads from different threads
        // never overlap on the device.
        synchronized(__OperationLock)
        {
            if (bytes == null)
            {
                throw new IllegalArgumentException("bytes");
            }
        
            if(! __IsInitialized) throw new UnsupportedOperationException("Unable to do GPIO writing. GPIO is not initialized");

            // The size argument is passed through unchecked; callers must keep it within the array
            // length.
            return BulkWrite(endPoint, bytes, size, timeOut);
        }
    }
    
    /**
     * Reads data from specified GPIO endpoint.
     * 
     * @param endPoint - endpoint index.
     * @param bytes - output data read from GPIO.
     * @param size - bytes amount to read from GPIO.
     * @param timeOut - operation timeout.
     * @return result unpacked from the native read response.
     */
    public int UsbBulkRead(int endPoint, byte[] bytes, int size, int timeOut)
    {
        synchronized(__OperationLock)
        {
            if (bytes == null)
            {
                throw new IllegalArgumentException("bytes");
            }
        
            if(! __IsInitialized) throw new UnsupportedOperationException("Unable to do GPIO reading. GPIO is not initialized");

            int result = -1;
        
            // 1.1. Call native method
            byte[] jniResult = BulkRead(endPoint, bytes, size, timeOut);

            // 1.2. Deserialize result
            result = GetResults(jniResult, bytes);
            
            return result;
        }
    }
    
    /**
     * Byte 6 carries the new state: 1 for ready, 0 for not ready; the command size byte at offset
     * 2 stays zero.
     */
    public void SetUnitReady(boolean isReady)
    {
        final int COMMAND_SIZE = 16;
        byte[] command = new byte[COMMAND_SIZE];

        int index = 0;
        command[index++] = (byte) GPIO_FIRST_SIGN;
        command[index++] = (byte) GPIO_SECOND_SIGN;

        // command_size (2)
        index++;

        // ID (3)
        command[index++] = 0x1;

        // command (4)
        command[index++] = SET_FEATURE_COMMAND;

        // feature (5)
        command[index++] = UNIT_READY_FEATURE;

        // value (6)
        command[index++] = (byte)(isReady ? 1 : 0);

        while (__IsClientOperationPerforming)
        {
            // spin
        }

        SetServerOperationPerforming(true);

        try
        {
            // 1.1. Send the command
            final int GPIO_WRITE_ENDPOINT_1 = 0x01;
            final int GPIO_READ_ENDPOINT_1 = 0x81;
            final int REQUEST_TIMEOUT = 1000;

            // One lock over the write and the read, so no other request's reply is read here.
            synchronized (__OperationLock)
            {
                UsbBulkWrite(GPIO_WRITE_ENDPOINT_1, command, command.length, REQUEST_TIMEOUT);
                // 1.2. Read GPIO response
                UsbBulkRead(GPIO_READ_ENDPOINT_1, command, command.length, REQUEST_TIMEOUT);
            }
        }
        finally
        {
            SetServerOperationPerforming(false);
        }
    }

    /** 
     * Get source device power status.
     * 
     * @return true if power is on, false otherwise
     */
    public boolean SourceDevicePower()
    {
        final int COMMAND_SIZE = 16;
        byte[] command = new byte[COMMAND_SIZE];

        int index = 0;
        command[index++] = (byte) GPIO_FIRST_SIGN;
        command[index++] = (byte) GPIO_SECOND_SIGN;

        // command_size (2)
        index++;

        // ID (3)
        command[index++] = 0x1;

        // command (4)
        command[index++] = GET_FEATURE_COMMAND;

        // feature (5)
        command[index++] = POWER_FEATURE;

        while (__IsClientOperationPerforming)
        {
            // spin
        }

        SetServerOperationPerforming(true);

        try
        {
            // 1.1. Send the command
            final int GPIO_WRITE_ENDPOINT_1 = 0x01;
            final int GPIO_READ_ENDPOINT_1 = 0x81;
            final int REQUEST_TIMEOUT = 1000;

            // One lock over the write and the read, so no other request's reply is read here.
            synchronized (__OperationLock)
            {
                // A failed exchange leaves the request in the array, so it is an error, not "off".
                if (UsbBulkWrite(GPIO_WRITE_ENDPOINT_1, command, command.length, REQUEST_TIMEOUT) <= 0
                        // 1.2. Read GPIO response
                        || UsbBulkRead(GPIO_READ_ENDPOINT_1, command, command.length, REQUEST_TIMEOUT) <= 0)
                    throw new UnsupportedOperationException("Unable to get GPIO power status");
            }
        }
        finally
        {
            SetServerOperationPerforming(false);
        }

        // Only an exact value of 1 in byte 6 of the reply counts as powered; any other value reads
        // as off.
        return (command[6] == (byte) 0x01);
    }

    /** 
     * Get target device power status.
     * 
     * @return true if power is on, false otherwise
     */
    public boolean TargetDevicePower()
    {
        final int COMMAND_SIZE = 16;
        byte[] command = new byte[COMMAND_SIZE];

        int index = 0;
        command[index++] = (byte) GPIO_FIRST_SIGN;
        command[index++] = (byte) GPIO_SECOND_SIGN;

        // command_size (2)
        index++;

        // ID (3)
        command[index++] = 0x1;

        // command (4)
        command[index++] = GET_FEATURE_COMMAND;

        // feature (5)
        command[index++] = POWER2_FEATURE;

        while (__IsClientOperationPerforming)
        {
            // spin
        }

        SetServerOperationPerforming(true);
        
        try
        {
            // 1.1. Send the command
            final int GPIO_WRITE_ENDPOINT_1 = 0x01;
            final int GPIO_READ_ENDPOINT_1 = 0x81;
            final int REQUEST_TIMEOUT = 1000;

            // One lock over the write and the read, so no other request's reply is read here.
            synchronized (__OperationLock)
            {
                // A failed exchange leaves the request in the array, so it is an error, not "off".
                if (UsbBulkWrite(GPIO_WRITE_ENDPOINT_1, command, command.length, REQUEST_TIMEOUT) <= 0
                        // 1.2. Read GPIO response
                        || UsbBulkRead(GPIO_READ_ENDPOINT_1, command, command.length, REQUEST_TIMEOUT) <= 0)
                    throw new UnsupportedOperationException("Unable to get GPIO power status");
            }
        }
        finally
        {
            SetServerOperationPerforming(false);
        }

        return (command[6] == (byte) 0x01);
    }

    /**
     * Indicates whether any client operation is perfonming.
     */
    public boolean IsClientOperationPerforming()
    {
        return __IsClientOperationPerforming;
    }

    /**
     * Sets client operation performing flag. Setting it waits for the server flag to clear, in one
     * step with the set, so that the two sides never proceed together; clearing never waits.
     */
    public void SetClientOperationPerforming(boolean value)
    {
        if (!value)
        {
            __IsClientOperationPerforming = false;
            return;
        }
        synchronized (__OperationPerformingLock)
        {
            while (__IsServerOperationPerforming)
            {
                // spin
            }
            __IsClientOperationPerforming = true;
        }
    }

    /**
     * Indicates whether server operation is perfonming.
     */
    public boolean IsServerOperationPerforming()
    {
        return __IsServerOperationPerforming;
    }

    /**
     * Sets server operation performing flag, waiting for the client flag as the client setter does.
     */
    public void SetServerOperationPerforming(boolean value)
    {
        if (!value)
        {
            __IsServerOperationPerforming = false;
            return;
        }
        synchronized (__OperationPerformingLock)
        {
            while (__IsClientOperationPerforming)
            {
                // spin
            }
            __IsServerOperationPerforming = true;
        }
    }

    public boolean PowerOnPressed()
    {
        // Each button query does a full USB round trip, so checking three buttons costs three
        // exchanges.
        byte[] command = GetButtonStatus();

        // Byte 6 of the reply is a bit mask: bit 0 power on, bit 1 power off, bit 2 cancel.
        return (command[6] & 0x01) == 0x01;
    }

    public boolean PowerOffPressed()
    {
        byte[] command = GetButtonStatus();

        return (command[6] & 0x02) == 0x02;
    }

    public boolean CancelPressed()
    {
        byte[] command = GetButtonStatus();

        return (command[6] & 0x04) == 0x04;
    }

    /**
     * Closes the board; the next Instance() opens it again, as a start after a stop does.
     */
    public void Stop()
    {
        Close();
        __IsInitialized = false;
        synchronized (__InstanceLock)
        {
            __Instance = null;
        }
    }
    
    public boolean IsInitialized()
    {
        return __IsInitialized;
    }
}
