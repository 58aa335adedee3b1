/*
 * Base class for the disk commands. It holds the target ATADisk and opens and closes its device
 * handle. It hands out scratch buffers of CommonConstants.MAX_DATA_BUFFER_SIZE bytes, and it
 * copies failed SCSI results into the channel's emulated ATA status and error registers.
 * Subclasses override run, which here only throws, and report through __Result from CommandBase.
 * Subclasses raise __IsNew when a command is loaded, and callers clear it with MakeOld.
 */
package dalmetix.Commands;

import dalmetix.ATADisk;
import dalmetix.Constants;

import talvodor.Common.CommonConstants;

import java.nio.ByteBuffer;
import java.util.Hashtable;

public abstract class ATADiskCommand extends CommandBase
{
    // Threads with this name share the common buffers instead of getting
    // their own per-thread buffers
    public static String THREAD_THAT_USES_COMMON_BUFFERS = "THREAD_THAT_USES_COMMON_BUFFERS";
          
    protected ATADisk __Disk;
    protected boolean __IsNew;
    
    /**
     * These maps are keyed by the Thread object, not by its name. A thread's entry is created on
     * its first buffer request and is removed only by RemoveBuffers.
     */
    protected final static Hashtable<Thread, byte[]> __ThreadToArrayBufferMap = new Hashtable<Thread, byte[]>();
    protected final static Hashtable<Thread, ByteBuffer> __ThreadToByteBufferMap = new Hashtable<Thread, ByteBuffer>();
    
    /**
     * One array and one direct buffer, created when the class loads, are shared by every thread
     * whose name equals THREAD_THAT_USES_COMMON_BUFFERS. Such threads therefore see each other's
     * data.
     */
    protected static byte[] __CommonArrayBuffer = new byte[CommonConstants.MAX_DATA_BUFFER_SIZE]; 
    protected static ByteBuffer __CommonByteBuffer = ByteBuffer.allocateDirect(CommonConstants.MAX_DATA_BUFFER_SIZE);

    public ATADiskCommand(ATADisk device)
    { 
        super();
        if (device == null) throw new IllegalArgumentException("device");
        __Disk = device;
    }
    
    /**
     * Returns the handle from ATADisk.OpenDevice(true, false). The -1 failure value becomes an
     * exception whose message names the device as sd followed by its letter, so callers never
     * receive -1.
     */
    protected int OpenDevice()
    { 
        int deviceId = -1;
        deviceId = __Disk.OpenDevice(true, false);
        if (deviceId == -1)
        {
            throw new UnsupportedOperationException("Open device error: sd" + __Disk.DeviceLetter());
        }
        return deviceId;
    }
    
    protected void CloseDevice(int deviceId)
    {
        __Disk.CloseDevice(deviceId);
    }
    
    /**
     * Gives the shared direct buffer to the common-buffer thread. Any other thread gets its own
     * cached direct buffer, allocated at MAX_DATA_BUFFER_SIZE on its first call and returned on
     * every later call.
     */
    protected ByteBuffer GetByteBuffer()
    {
        Thread currentThread = Thread.currentThread();
        if (currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS)) return __CommonByteBuffer;

        ByteBuffer result = __ThreadToByteBufferMap.get(currentThread);

        if (result == null)
        {
            result = ByteBuffer.allocateDirect(CommonConstants.MAX_DATA_BUFFER_SIZE);
            __ThreadToByteBufferMap.put(currentThread, result);
        }

        return result;
    }
    
    protected byte[] GetArrayBuffer()
    {
        Thread currentThread = Thread.currentThread();
        if (currentThread.getName().equals(THREAD_THAT_USES_COMMON_BUFFERS)) return __CommonArrayBuffer;
        
        byte[] result = __ThreadToArrayBufferMap.get(currentThread);
        
        if (result == null)
        {
            result = new byte[CommonConstants.MAX_DATA_BUFFER_SIZE];
            __ThreadToArrayBufferMap.put(currentThread, result);
        }
        
        return result;
    }
    
    /**
     * Sets the ATA error register from a native result code. The abort code sets bit 0x04, the
     * uncorrectable and other-error codes both set 0x40, and any other code writes zero.
     */
    protected void EmulateErrorRegister(int scsiCommandResult)
    {
        if (scsiCommandResult == Constants.SCSI_ABRT_ERROR_CODE)
        {
            __Disk.Channel().EmulateError((byte) 0x04); // abort
        }
        else if (scsiCommandResult == Constants.SCSI_UNC_ERROR_CODE)
        {
            __Disk.Channel().EmulateError((byte) 0x40); // uncorrectable error
        }
        else if (scsiCommandResult == Constants.SCSI_OTHER_ERROR_CODE)
        {
            __Disk.Channel().EmulateError((byte) 0x40); // uncorrectable error
        }
        else
            __Disk.Channel().EmulateError((byte) 0x00); // no error bits
    }
    
    protected void SetErrorStatus()
    {
        // Error
        __Disk.Channel().EmulateStatus((byte) 0x01);
    }
    
    @Override
    public void run(){ throw new UnsupportedOperationException("Implement in child classes.");}

    public boolean IsNew() { return __IsNew; }
    
    public void MakeOld() { __IsNew = false; }
    
    public static void RemoveBuffers(Thread thread)
    {
        __ThreadToArrayBufferMap.remove(thread);
        __ThreadToByteBufferMap.remove(thread);
    }
}
