package dalmetix;

import talvodor.Common.TalvodorLogger;

/**
 * Fixed pool of five 2 MiB buffers shared between the reading and writing sides.
 */
public class CopyBufferManager
{
    private static final int BUFFER_COUNT = 5;
    private final CopyBuffer[] __Buffers;

    public CopyBufferManager()
    {
        __Buffers = new CopyBuffer[BUFFER_COUNT];

        for (int i = 0; i < __Buffers.length; i++)
        {
            __Buffers[i] = new CopyBuffer();
        }
    }

    /**
     * Blocks until a buffer frees up, polling every 2 ms; it never gives up, so leaked buffers
     * stall callers forever. Only an interrupt ends the wait, with null.
     */
    private CopyBuffer Allocate(CopyBufferState state)
    {
        CopyBuffer result = null;

        while (result == null && !Thread.currentThread().isInterrupted())
        {
            // allocate buffer
            synchronized (__Buffers)
            {
                // Search and state change share one lock so two callers cannot claim the same free
                // buffer.
                result = SearchBuffer(CopyBufferState.Free);

                if (result != null)
                {
                    result.SetState(state);
                }
            }

            if (result == null) SleepABit();
        }

        return result;
    }

    private CopyBuffer SearchBuffer(CopyBufferState state)
    {
        // search the appropriate buffer in array
        for (CopyBuffer copyBuffer : __Buffers)
        {
            if (copyBuffer.State().equals(state))
            {
                return copyBuffer;
            }
        }

        return null;
    }

    private void SleepABit()
    {
        try
        {
			Thread.sleep(2);
		}
        catch (InterruptedException ex)
        {
			TalvodorLogger.WriteError(ex);
			// Kept, so that Allocate stops waiting for a thread that is being cancelled.
			Thread.currentThread().interrupt();
		}
    }

    public CopyBuffer Allocate()
    {
        CopyBuffer result = Allocate(CopyBufferState.Allocated);

        return result;
    }

    public void Free(CopyBuffer buffer)
    {
        if (buffer == null) throw new IllegalArgumentException("buffer");

        // find and release the buffer
        synchronized (__Buffers)
        {
            for (CopyBuffer copyBuffer : __Buffers)
            {
                // Identity match, since equals is not overridden; buffers from another manager are
                // ignored.
                if (copyBuffer.equals(buffer))
                {
                    buffer.Free();
                    break;
                }
            }
        }
    }

    public void FreeAll()
    {
        synchronized (__Buffers)
        {
            for (int i = 0; i < __Buffers.length; i++)
            {
                CopyBuffer copyBuffer = __Buffers[i];
                // Frees even buffers still in use by a running command.
                copyBuffer.Free();
            }
        }
    }
}
