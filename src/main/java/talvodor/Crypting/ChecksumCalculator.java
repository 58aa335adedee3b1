package talvodor.Crypting;

import dalmetix.ATADisk;
import dalmetix.CopyBuffer;
import dalmetix.Enums.HashType;

import talvodor.Common.TalvodorLogger;

import java.nio.ByteBuffer;

/**
 * Worker thread that hashes one pending chunk at a time. Producers call Update, then notify the
 * shared monitor to wake it.
 */
public final class ChecksumCalculator extends Thread
{

	private Digest __Digest;
	private int __CurrentSize;

	private byte[] __CurrentBytes;
	private CopyBuffer __CopyBuffer;
	private ByteBuffer __CurrentByteBuffer;

	private long __LBA;

	private volatile boolean __Stopped;
	private final Object __Monitor;

	public ChecksumCalculator(HashType hashType, Object monitor)
	{
		super("ChecksumCalculator");
		if (hashType == null)
			throw new IllegalArgumentException("hashType");

		__CurrentBytes = null;
		__CurrentByteBuffer = null;

		// The same monitor must be used by producers when they notify, or this thread never wakes.
		__Monitor = monitor;

		// Initialize Digest.
		__Digest = new Digest(hashType);
	}

	public DigestState GetState()
	{
		return __Digest.GetState();
	}

	public int DigestSize()
	{
		return __Digest.DigestSize();
	}

	/**
	 * Change the "internal state" of this hash for resume purposes.
	 */
	public void SetState(DigestState state)
	{
		if (state == null)
			throw new IllegalArgumentException("state");

		__Digest.Resume(state);
	}

	public void Update(byte[] bytes, int size)
	{
		if (bytes == null)
			throw new IllegalArgumentException("bytes");

		__CurrentBytes = bytes;
		__CurrentSize = size;
	}

	public void Update(CopyBuffer copyBuffer, int size)
	{
		if (copyBuffer == null)
			throw new IllegalArgumentException("copyBuffer");

		// Only one CopyBuffer may be pending; a second one before the thread consumes the first
		// throws.
		if (__CurrentByteBuffer != null)
			throw new UnsupportedOperationException("ChecksumCalculator.Update() attempt");

		__CopyBuffer = copyBuffer;
		__CurrentByteBuffer = copyBuffer.ByteBuffer();
		__CurrentSize = size;
	}

	public boolean IsRunning()
	{
		return ((__CurrentBytes != null) || (__CurrentByteBuffer != null));
	}

	/**
	 * Clears pending input so IsRunning goes false. A waiting thread exits only after the monitor
	 * is notified. The monitor keeps the worker from taking half-cleared input.
	 */
	public void Stop()
	{
		synchronized (__Monitor)
		{
			__Stopped = true;

			__CurrentBytes = null;
			__CurrentByteBuffer = null;
		}
	}

	@Override
	public void run()
	{
		while (!__Stopped)
		{
			ByteBuffer byteBuffer;
			byte[] bytes;
			try
			{
				synchronized (__Monitor)
				{
					while (!IsRunning())
					{
						if (__Stopped)
							return;
						__Monitor.wait();
						if (__Stopped)
							return;
					}
					// Taken under the monitor, so that a Stop cannot clear them while hashing.
					byteBuffer = __CurrentByteBuffer;
					bytes = __CurrentBytes;
				}
			}
			catch (InterruptedException ex)
			{
				// An interrupted worker ends and keeps the interrupt, with no input to hash.
				TalvodorLogger.WriteError(ex);
				Thread.currentThread().interrupt();
				return;
			}

			try
			{
				if (byteBuffer != null)
				{
					// The CopyBuffer goes back to the manager only after hashing, because the
					// digest reads its memory directly.
					__Digest.UpdateByteBuffer(byteBuffer, __CurrentSize);
					// Return CopyBuffer to CopyBufferManager.
					ATADisk.CopyBufferManager().Free(__CopyBuffer);
				}
				else
					__Digest.Update(bytes, __CurrentSize);
			}
			finally
			{
				// Cleared even when hashing throws, so the next wait sees no pending work.
				__CopyBuffer = null;
				__CurrentBytes = null;
				__CurrentByteBuffer = null;
			}
		}
	}
}
