/*
 * Carries the outcome of a SCSI operation: either an exception or a SCSIResult, plus a byte count,
 * optional returned bytes, and long and integer sub-results. Every constructor except the
 * exception one chains down to a private constructor that sets an empty data array, so byte data
 * is null only for exception results. Null arguments to the checked constructors throw
 * IllegalArgumentException.
 */
package dalmetix;

import dalmetix.Enums.SCSIResult;

/// Scsi operation result which contains some data
public class SCSIResultWithData
{
    /// Bytes processed case for pure read/write operations
    private int __BytesProcessed;
    /// Long subresult
    private long __LongResult;
    /// Integer subresult
    private int __IntegerResult;
    /// Byte returned data array
    private byte[] __ByteData;
    /// Scsi operation result
    private SCSIResult __SCSIResult;
    /// Exception case
    private Exception __Exception;
    private SCSIResultWithData()
    {
        __ByteData = new byte[0];
    }
    /**
     * Only the exception is set; SCSIResult() and ByteData() return null, and the counts stay 0.
     */
    public SCSIResultWithData(Exception exception)
    {
        if (exception == null)
        {
            throw new IllegalArgumentException("exception");
        }

        __Exception = exception;
    }
    public SCSIResultWithData(SCSIResult scsiResult, int bytesProcessed)
    {
        this();

        if (scsiResult == null)
        {
            throw new IllegalArgumentException("scsiResult");
        }

        __SCSIResult = scsiResult;
        __BytesProcessed = bytesProcessed;
    }
    public SCSIResultWithData(SCSIResult scsiResult, byte[] byteData, int bytesProcessed)
    {
        // The null check runs after the chained constructors, so a null scsiResult is reported
        // before a null byteData.
        this(scsiResult, bytesProcessed);

        if (byteData == null)
        {
            throw new IllegalArgumentException("byteData");
        }

        __ByteData = byteData;
    }
    public SCSIResultWithData(SCSIResult scsiResult, byte[] byteData,
            int bytesProcessed, long longResult)
    {
        this(scsiResult, byteData, bytesProcessed);

        __LongResult = longResult;
    }
    /**
     * No SCSIResult is set here, so SCSIResult() returns null; the integer argument is kept as the
     * long result and read through LongResult().
     */
    public SCSIResultWithData(int integerResult, int bytesProcessed)
    {
        this();
        __LongResult = integerResult;
        __BytesProcessed = bytesProcessed;
    }
    /**
     * Keeps the empty data array from the private constructor, so ByteData() returns a zero-length
     * array.
     */
    public SCSIResultWithData(SCSIResult scsiResult, int bytesProcessed,
            long longResult, int integerResult)
    {
        this(scsiResult, bytesProcessed);

        __LongResult = longResult;
        __IntegerResult = integerResult;
    }
    public int BytesProcessed()
    {
        return __BytesProcessed;
    }
    public long LongResult()
    {
        return __LongResult;
    }
    public int IntegerSubresult()
    {
        return __IntegerResult;
    }
    /**
     * Returns the stored array itself, so changes made by a caller are seen by every holder of
     * this object.
     */
    public byte[] ByteData()
    {
        return __ByteData;
    }
    /**
     * Operation result
     */
    public SCSIResult SCSIResult()
    {
        return __SCSIResult;
    }
    public Exception Exception()
    {
        return __Exception;
    }

    /**
     * Replaces whatever any constructor stored as the long result.
     */
    public void SetLongResult(long integerResult)
    {
        __LongResult = integerResult;
    }
}
