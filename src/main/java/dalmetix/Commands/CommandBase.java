/*
 * Runnable command whose run stores an outcome that Result then returns.
 */
package dalmetix.Commands;

public abstract class CommandBase implements Runnable
{
    protected Object __Result;

    public Object Result()
    {
        return __Result;
    }
}
