/*
 * Callback that takes one DataReceivedEventObject per data event.
 */
package talvodor.Communication;

public interface IDataListener
{
    void DataRecieved(DataReceivedEventObject eventObject);
}
