/*
 * Holds the result of one ATA operation: an outcome code, an integer result, a long result and a
 * data buffer. The outcome and data are fixed at construction and rejected when null. The integer
 * and long results can be changed later, and the long result stays 0 unless SetLongResult is
 * called.
 */
package dalmetix;

import dalmetix.Enums.ATAResult;

/// ATA operation result which contains some data
public class ATAResultWithData
{
    private final ATAResult __AtaResult;
    /// Bytes processed, or elapsed microseconds for a verify
    private int __IntegerResult;
    /// LBA of a media scan block
    private long __LongResult;
    private final byte[] __Data;

    public ATAResultWithData(ATAResult ataResult, int integerResult)
    {
        // Without data, the result carries an empty array, never null, so Data callers need no
        // null check.
        this(ataResult, integerResult, new byte[0]);
    }

    public ATAResultWithData(ATAResult ataResult, int integerResult, byte[] data)
    {
        if (ataResult == null) throw new IllegalArgumentException("ataResult");
        if (data == null) throw new IllegalArgumentException("data");

        __AtaResult = ataResult;
        __IntegerResult = integerResult;
        __Data = data;
    }

    public ATAResultWithData(int integerResult, byte[] data)
    {
        // This form has no outcome argument and records ataOk.
        this(ATAResult.ataOk, integerResult, data);
    }

    public ATAResult AtaResult()
    {
        return __AtaResult;
    }

    public int IntegerResult()
    {
        return __IntegerResult;
    }

    public void SetIntergerResult(int integerResult)
    {
        __IntegerResult = integerResult;
    }

    public long LongResult()
    {
        return __LongResult;
    }

    public void SetLongResult(long longResult)
    {
        __LongResult = longResult;
    }

    public byte[] Data()
    {
        return __Data;
    }
}
