package dalmetix;

/// Results of the asynchronous copy-mode writes, with the flag of a write still running
public class SCSIWritingResultSet
{
    private final SCSIResultWithData[] __Results;
    private final boolean __IsWritingNow;

    /**
     * Results can come over several calls, so keep flushing while IsWritingNow is true.
     */
    public SCSIWritingResultSet(SCSIResultWithData[] results, boolean isWritingNow)
    {
        __Results = results;
        __IsWritingNow = isWritingNow;
    }

    public SCSIResultWithData[] Results()
    {
        return __Results;
    }

    public boolean IsWritingNow()
    {
        return __IsWritingNow;
    }
}
