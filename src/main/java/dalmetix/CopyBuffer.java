/*
 * Holds one data block being copied, either in a heap byte array or in a direct ByteBuffer, each
 * of MAX_DATA_BUFFER_SIZE. It also keeps the block's SCSI result, its data size and a Free or
 * Allocated state that CopyBufferManager sets under its lock. IsByteBuffer tells which storage
 * holds the current data.
 */
package dalmetix;

import talvodor.Common.CommonConstants;

import java.nio.ByteBuffer;

public class CopyBuffer
{
    private SCSIResultWithData __SCSIResultWithData;
    private final byte[] __ByteData;
    private final ByteBuffer __ByteBuffer;
    private CopyBufferState __State;
    private int __DataSize;
    /**
     * Set by the last Fill or FillByteBuffer; the two-argument Fill leaves it unchanged.
     */
    private boolean __IsByteBuffer;

    public CopyBuffer()
    {
        __State = CopyBufferState.Free;

        __ByteData = new byte[CommonConstants.MAX_DATA_BUFFER_SIZE];
        __ByteBuffer = ByteBuffer.allocateDirect(CommonConstants.MAX_DATA_BUFFER_SIZE);
        __SCSIResultWithData = null;
        __IsByteBuffer = false;
    }

    public byte[] ByteData()
    {
        return __ByteData;
    }

    public ByteBuffer ByteBuffer()
    {
        return __ByteBuffer;
    }

    public boolean IsByteBuffer()
    {
        return __IsByteBuffer;
    }

    public int DataSize()
    {
        return __DataSize;
    }

    public CopyBufferState State()
    {
        return __State;
    }

    public SCSIResultWithData SCSIResultWithData()
    {
        return __SCSIResultWithData;
    }

    public void SetState(CopyBufferState state)
    {
        if (state == null) throw new IllegalArgumentException("state");

        __State = state;
    }

    public void Fill(SCSIResultWithData resultWithData, byte[] byteData, int dataSize)
    {
        if (resultWithData == null) throw new IllegalArgumentException("resultWithData");
        if (byteData == null) throw new IllegalArgumentException("byteData");

        // Throws IndexOutOfBoundsException if dataSize is larger than the source array or
        // MAX_DATA_BUFFER_SIZE.
        System.arraycopy(byteData, 0, __ByteData, 0, dataSize);
        __IsByteBuffer = false;
        Fill(resultWithData, dataSize);
    }

    /**
     * No data is copied here; only the flag, result and size change.
     */
    public void FillByteBuffer(SCSIResultWithData resultWithData, int dataSize)
    {
        if (resultWithData == null) throw new IllegalArgumentException("resultWithData");

        __IsByteBuffer = true;
        Fill(resultWithData, dataSize);
    }

    public void Fill(SCSIResultWithData resultWithData, int dataSize)
    {
        __SCSIResultWithData = resultWithData;
        __DataSize = dataSize;
    }

    /**
     * Only state and result are reset; the data and DataSize stay until the next Fill.
     */
    public void Free()
    {
        __State = CopyBufferState.Free;
        __SCSIResultWithData = null;
    }

    public boolean IsFree()
    {
        return CopyBufferState.Free.equals(__State);
    }
}
