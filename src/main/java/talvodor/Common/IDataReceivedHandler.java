/*
 * Callback with no arguments, signalling that received data can be read.
 */
package talvodor.Common;

public interface IDataReceivedHandler
{
    void DataReceived();
}
