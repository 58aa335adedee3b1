/*
 * Receives decoded commands and tells whether a named command is a GPIO or notify command.
 */
package talvodor.Communication;

public interface ICommandListener
{
    boolean IsGPIOCommand(String commandName);

    boolean IsNotifyCommand(String commandName);

    boolean QuickCommandReceived(QuickCommandReceivedEventObject eventObject);

    void CommandReceived(CommandReceivedEventObject eventObject);
}
