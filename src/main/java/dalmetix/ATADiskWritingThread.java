/*
 * Runs write commands for one disk on its own thread. Each pass waits on the shared monitor until
 * writing is allowed. If the current command is still new, the pass turns on the channel's IRQ,
 * runs it and feeds the written data to an optional checksum calculator. It then records the
 * result in the disk's written-sector cache and marks the command old. The calculator is woken
 * through __ChecksumMonitor.
 */
package dalmetix;

import dalmetix.Commands.ScsiWriteSectorsCommand;
import dalmetix.Enums.HashType;
import dalmetix.Enums.SCSIResult;

import talvodor.Common.TalvodorLogger;
import talvodor.Crypting.ChecksumCalculator;
import talvodor.Crypting.Digest;
import talvodor.Crypting.DigestState;

//----------------------------------------------------------------------------
// ATADiskWritingThread - Thread which implements disk to disk copying (writing)
//----------------------------------------------------------------------------
public class ATADiskWritingThread extends Thread
{
    private int __TimeOut;
    /**
     * Both flags are read by run and set from other threads, hence volatile.
     */
    private volatile boolean __Stopped;
    private volatile boolean __IsWritingAllowed;
    private final Object __Monitor;
    private ScsiWriteSectorsCommand __Command;
    private final ATADisk __Disk;
    private SCSIResultWithData __Result;
    private ChecksumCalculator __ChecksumCalculator;
    /**
     * Given to each new ChecksumCalculator and notified after each update or stop so that the
     * calculator wakes; CreateCalculator replaces it together with the calculator.
     */
    private Object __ChecksumMonitor;

    public ATADiskWritingThread(ATADisk disk, Object monitor, int timeOut)
    {
        super("ATADiskWritingThread - " + disk.DeviceLetter());

        if (disk == null) throw new IllegalArgumentException("disk");
        if (monitor == null) throw new IllegalArgumentException("monitor");

        __TimeOut = timeOut;
        __Stopped = false;
        __IsWritingAllowed = false;
        
        __Disk = disk;
        __Monitor = monitor;
        __ChecksumCalculator = null;
        __ChecksumMonitor = new Object();
    }

    private void UpdateHashCalculation(ScsiWriteSectorsCommand command)
    {
        if (__ChecksumCalculator != null)
        {
            // Waiting first keeps a new block from being handed over while the previous one is
            // still being hashed.
            WaitForHashCalculation();
            
            // The byte count is LBCount times BytesPerLB; 128 blocks of 512 bytes give 65536
            // bytes.
            __ChecksumCalculator.Update(command.CopyBuffer(), command.LBCount() * command.BytesPerLB());
            synchronized(__ChecksumMonitor) {
            	__ChecksumMonitor.notify();
            }
        }
    }

    private void WaitForHashCalculation()
    {
        // wait until the calculator is idle
        while (__ChecksumCalculator.IsRunning())
        {
            try
            {
				Thread.sleep(10);
			}
            catch (InterruptedException ex)
            {
				TalvodorLogger.WriteError(ex);
			}
        }
    }

    void Clear()
    {
        if (__ChecksumCalculator != null) __ChecksumCalculator.Stop();

        __ChecksumCalculator = null;
    }

    void CreateCalculator(HashType hashType) // Create hashes calculations 
    {
        if (hashType == null) throw new IllegalArgumentException("hashType");
        
        // create
        __ChecksumMonitor = new Object();
        __ChecksumCalculator = new ChecksumCalculator(hashType, __ChecksumMonitor);
        __ChecksumCalculator.start();
    }
    
    void UpdateChecksumCalculationState(byte[] checksumState)
    {
    	if (checksumState == null) throw new IllegalArgumentException("checksumState");
    	
        if (__ChecksumCalculator != null)
        {
            // The state passed in is read as digest size plus Digest.ADDITIONAL_STATE_BYTES long.
            DigestState state = new DigestState(__ChecksumCalculator.DigestSize() + Digest.ADDITIONAL_STATE_BYTES, checksumState);
            __ChecksumCalculator.SetState(state);
        }
    }

    /**
     * Returns an empty array when there is no calculator; otherwise it waits for hashing to go
     * idle, so the state covers every block handed over.
     */
    byte[] GetChecksum()
    {
        byte[] result = new byte[0];

        if (__ChecksumCalculator != null)
        {
            WaitForHashCalculation();
            DigestState state =  __ChecksumCalculator.GetState(); 
            result = state.GetState();
        }
        
        return result;
    }

    public SCSIResultWithData Result()
    {
        return __Result;
    }

    /**
     * Setting __IsWritingAllowed as well lets run's wait loop end once the monitor wakes it, after
     * which run returns.
     */
    public void Stop()
    {
        __Stopped = true;
        __IsWritingAllowed = true;
        StopChecksumCalculator();
        
    }

    public void StopChecksumCalculator()
    {
        if (__ChecksumCalculator != null) 
        {
        	__ChecksumCalculator.Stop();
            synchronized(__ChecksumMonitor) {
                __ChecksumMonitor.notify();
            }
        }
    }

    public void SetTimeOut(int timeOut)
    {
        __TimeOut = timeOut;
    }

    public void SetWritingAllowed()
    {
        __IsWritingAllowed = true;
    }

    public ScsiWriteSectorsCommand Command()
    {
        return __Command;
    }

    public void SetCommand(ScsiWriteSectorsCommand command)
    {
        if (command == null) throw new IllegalArgumentException("command");
        
        __Command = command;
    }

    public boolean IsWritingNow()
    {
        boolean result = __IsWritingAllowed;
        
        return result;
    }

    public void run()
    {
        while (!__Stopped)
        {
        	// wait for a command or stop
        	try
           {
		    	// Reset before each wait so Result() reads scsiOk with 0 until a command finishes.
		    	__Result = new SCSIResultWithData(SCSIResult.scsiOk, 0);
		        synchronized (__Monitor)
		        {
		            while (!__IsWritingAllowed) __Monitor.wait();
		        }              
		    }
           catch (InterruptedException ex)
           {
				return;
           }

            try
            {
            	if (__Command != null && __Command.IsNew())
                {
                	// Turn IRQ On
                    	__Disk.Channel().TurnOnIRQ();
                    
                    __Command.run();
                    // On stop the thread returns at once; the finally block still marks the
                    // command old and clears the flag.
                    if (__Stopped) return;
                    if (__Command == null) continue;
                	
                    UpdateHashCalculation(__Command);
                    __Result = (SCSIResultWithData)__Command.Result();
                    
                    __Disk.AddWrittenSectorToCache(__Result, __Command.LBA());
                    
                    // The copy buffer is freed here only when no checksum is being calculated;
                    // with a calculator it stays allocated.
                    if (__ChecksumCalculator == null && __Command.CopyBuffer() != null) {
                    	__Command.CopyBuffer().Free();
                    }
                }
            }
            finally
            {
               	if (__Command != null)
               		__Command.MakeOld();

               	// Clearing the flag makes the next pass wait again, and MakeOld above keeps the
               	// same command from running twice.
               	__IsWritingAllowed = false;
            }
        }
    }
    
    boolean IsChecksumBeingCalculated()
    {
    	return (__ChecksumCalculator != null);
    }
}
