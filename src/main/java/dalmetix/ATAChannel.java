/*
 * Base for an ATA channel that holds a master and a slave device, at array indices 0 and 1, and a
 * channel-wide abort flag that WaitRDY polls and clears. WaitRDY serializes on the shared timer
 * and uses a timer task to count elapsed milliseconds. Meanwhile it keeps reading device status
 * until the device is ready, time runs out or an abort arrives. Register access and command
 * processing come through IATAChannel methods such as ReadStatusImmediate and WriteB.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.PortCommutation;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ATAChannel implements IATAChannel
{
	/**
	 * Tick of the WaitRDY timer task in milliseconds; each tick adds this to __Counter, so the
	 * counter tracks elapsed time in 10 ms steps.
	 */
	private static final int WAIT_READY_COUNTER_INTERVAL = 10;

    protected ATADevice[] __Devices;
    protected ATAController __Controller;
    /**
     * AbortCurrentOperation sets this from any thread and WaitRDY polls it, clearing it when it
     * acts on it; volatile so the polling loop sees the change.
     */
    protected volatile boolean __Aborted;
    /**
     * Shared timer; WaitRDY locks on it so only one wait per channel runs its counter at a time.
     * A daemon timer, so that it never keeps the program from exiting.
     */
    protected final Timer __Timer = new Timer(true);
    protected PortCommutation __Port;
    private volatile int __Counter;
    protected byte __StatusEmulationMask;
    protected byte __ErrorEmulationMask;

    private ATAChannel() 
    {
    }

    public ATAChannel(ATAController controller)
    {
        this();
        __Aborted = false;

        __Controller = controller;

        // Create unknown devices
        __Devices = new ATADevice[] { new ATAUnknownDevice(this, ATADeviceLocation.dlMaster, 0),
                                      new ATAUnknownDevice(this, ATADeviceLocation.dlSlave, 0) };
    }

    void ClearAborted()
    {
        __Aborted = false;
    }

    /**
     * Success needs not busy, ready, seek complete and a valid status. A timeout is reported only
     * if the last read still fails that test, so a device that turns ready on the final poll gives
     * ataOk. For millis 100 the counter reaches 110 after eleven ticks, about 100 ms. An abort
     * clears the flag and returns ataUserAborted.
     */
    ATAResult WaitRDY(final ATADeviceLocation location, final int millis)
    {
        synchronized (__Timer)
        {
        	// clear the counter
            ATAStatus status = ReadStatusImmediate(location);
            __Counter = 0;
        	
            TimerTask timerTask = new TimerTask()
            {
			
				@Override
				public void run() {
                    __Counter += WAIT_READY_COUNTER_INTERVAL;
				}
			};
			
            // Delay 0 runs the first tick at once, so the counter is already 10 right after the
            // wait starts.
            __Timer.schedule(timerTask, 0, WAIT_READY_COUNTER_INTERVAL);

            try
            {
                // wait for RDY
                while ((status.busy || !status.ready || !status.drsc || !status.IsValid()))
                {
                    status = ReadStatusImmediate(location);

                    if (__Counter > millis) break;

                    // check if the operation was aborted
                    if (__Aborted)
                    {
                        __Aborted = false;
                        __Counter = 0;
                        return ATAResult.ataUserAborted;
                    }
                }
                // if timeout
                if (__Counter > millis && (status.busy || !status.ready || !status.drsc || !status.IsValid())) return ATAResult.ataRDYTimeout;
            }
            finally
            {
            	// Cancelling and purging in finally stops the tick task on every exit, including
            	// abort, so no old task keeps moving the counter in the next wait.
            	timerTask.cancel();
            	__Timer.purge();
            }
        }
        return ATAResult.ataOk;
    }


    public void TurnOnIRQ()
    {
        // Writing 0 to the device control register leaves its nIEN bit clear, which lets the
        // device raise interrupts.
        WriteB(IDERegister.irAlt, (byte)0);
    }

    public ATAController Controller()
    {
        return __Controller;
    }

    public ATADevice[] Devices()
    {
        return __Devices;
    }

    public ATADevice MasterDevice()
    {
        // The constructor fills both positions with ATAUnknownDevice objects until the setters
        // replace them.
        return __Devices[0];
    }

    public ATADevice SlaveDevice()
    {
        return __Devices[1];
    }

    public void SetMasterDevice(ATADevice device)
    {
        if (device == null) throw new IllegalArgumentException("device");

        __Devices[0] = device;
    }

    public void SetSlaveDevice(ATADevice device)
    {
        if (device == null) throw new IllegalArgumentException("device");

        __Devices[1] = device;
    }

    public void AbortCurrentOperation()
    {
        __Aborted = true;
    }

    public void CancelAbortCurrentOperation(ATADeviceLocation location)
    {
        __Aborted = false;
    }

    public boolean IsAborted()
    {
        return __Aborted;
    }

    public PortCommutation Port()
    {
        return __Port;
    }


    // HashCode of the ATAChannel
    public String getHashCode()
    {
        // Return combined HashCode of two Devices in the channel
        return __Devices[0].getHashCode() + " " + __Devices[1].getHashCode();
    }

    // True if the channel is on SATA port and is the second channel of its controller
    public boolean IsTarget()
    {
    	// Channels().get(1) throws IndexOutOfBoundsException if the controller has fewer than two
    	// channels, but only on a SATA port, since && skips it otherwise.
    	boolean result = __Port.equals(PortCommutation.SATA) && this.equals(__Controller.Channels().get(1));
    	return result;
    }

    // Error Emulation
    public void EmulateError(byte errorMask)
    {
        __ErrorEmulationMask = errorMask;
    }

    // Status Emulation
    public void EmulateStatus(byte statusMask)
    {
        __StatusEmulationMask = statusMask;
    }
}
