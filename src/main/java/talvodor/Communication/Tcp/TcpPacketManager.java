/*
 * A process-wide singleton links the TCP gateway to one command listener. Outgoing packets are
 * serialized by per-channel formatters and handed to the gateway's send/receive, GPIO or notify
 * path; quick commands go out as raw bytes. Incoming bytes arrive through DataRecieved, which
 * reads the command name, picks the serializer for its channel, and lets the listener try it as a
 * quick command before deserializing a full packet. Initialize must run before any send or Stop,
 * because the gateway is created only there.
 */
package talvodor.Communication.Tcp;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.ByteArrayList;
import talvodor.Communication.BinaryDataFormatter;
import talvodor.Communication.CommandReceivedEventObject;
import talvodor.Communication.DataPacket;
import talvodor.Communication.DataReceivedEventObject;
import talvodor.Communication.ICommandListener;
import talvodor.Communication.IDataListener;
import talvodor.Communication.QuickCommandReceivedEventObject;
import talvodor.Communication.QuickCommandSerializer;

import java.io.IOException;

public class TcpPacketManager implements IDataListener
{
	/**
	 * Created eagerly when the class loads; Initialize configures this one instance rather than
	 * making a new one.
	 */
	private static final TcpPacketManager __Instance = new TcpPacketManager();
	private static TcpPacketGateway __TcpPacketGateway;
	private ICommandListener __CommandListener;

	private BinaryDataFormatter __SendReceiveFormatter;
	private BinaryDataFormatter __NotifyFormatter;
	private BinaryDataFormatter __GPIOFormatter;

	/**
	 * Used only to read command names. DataRecieved may be called from several connection threads,
	 * so the lock below serializes its use.
	 */
	private BinaryDataFormatter __CommandNameFormatter;

	private QuickCommandSerializer __SendReceiveQuickSerializer;
	private QuickCommandSerializer __NotifyQuickSerializer;
	private QuickCommandSerializer __GPIOQuickSerializer;

	private TcpPacketManager()
	{
		__SendReceiveFormatter = new BinaryDataFormatter();
		__SendReceiveQuickSerializer = new QuickCommandSerializer(__SendReceiveFormatter);

		__NotifyFormatter = new BinaryDataFormatter();
		__NotifyQuickSerializer = new QuickCommandSerializer(__NotifyFormatter);

		__GPIOFormatter = new BinaryDataFormatter();
		__GPIOQuickSerializer = new QuickCommandSerializer(__GPIOFormatter);

		__CommandNameFormatter = new BinaryDataFormatter();
	}

	public static TcpPacketManager Instance()
	{
		return __Instance;
	}

	/**
	 * An IOException while creating or starting the gateway is logged and not rethrown, so the
	 * caller cannot tell that listening failed. Only TcpCommunicationException reaches the caller.
	 */
	public static void Initialize(ICommandListener commandListener, int gpioPort, int sendReceivePort, int notifyPort)
		throws TcpCommunicationException
	{
		try
		{
			if (commandListener == null)
				throw new IllegalArgumentException("commandListener");

			__Instance.__CommandListener = commandListener;
			// The listener is set before the gateway starts listening, so data that arrives at
			// once finds a listener.
			__TcpPacketGateway = new TcpPacketGateway(__Instance, gpioPort, sendReceivePort, notifyPort);
			__TcpPacketGateway.Listen();
		}
		catch (IOException ex)
		{
			TalvodorLogger.WriteCritical(ex);
		}
	}

	/**
	 * Serialization runs on the caller's thread. Gateway errors are logged, not thrown, so callers
	 * get no signal that a send failed.
	 */
	public void Send(DataPacket dataPacket)
	{
		byte[] byteData = __SendReceiveFormatter.Serialize(dataPacket);

		try
		{
			__TcpPacketGateway.Send(byteData);
		}
		catch (TcpCommunicationException ex)
		{
			TalvodorLogger.WriteError(ex);
		}
	}

	public void SendToGPIO(DataPacket dataPacket)
	{
		byte[] byteData = __SendReceiveFormatter.Serialize(dataPacket);

		try
		{
			__TcpPacketGateway.SendToGPIO(byteData);
		}
		catch (TcpCommunicationException ex)
		{
			TalvodorLogger.WriteError(ex);
		}
	}

	/**
	 * Unlike Send, this rejects a null packet before serializing it.
	 */
	public void Notify(DataPacket dataPacket)
	{
		if (dataPacket == null)
			throw new IllegalArgumentException("dataPacket");

		byte[] byteData = __NotifyFormatter.Serialize(dataPacket);

		try
		{
			__TcpPacketGateway.Notify(byteData);
		}
		catch (TcpCommunicationException ex)
		{
			TalvodorLogger.WriteError(ex);
		}
	}

	/**
	 * Sends bytes that the caller has already built, with no formatter involved.
	 */
	public void SendQuickCommand(ByteArrayList byteData)
	{
		if (byteData == null)
			throw new IllegalArgumentException("responseData");

		try
		{
			__TcpPacketGateway.Send(byteData);
		}
		catch (TcpCommunicationException ex)
		{
			TalvodorLogger.WriteError(ex);
		}
	}

	public void SendQuickCommandToGPIO(ByteArrayList byteData)
	{
		if (byteData == null)
			throw new IllegalArgumentException("responseData");

		try
		{
			__TcpPacketGateway.SendToGPIO(byteData);
		}
		catch (TcpCommunicationException ex)
		{
			TalvodorLogger.WriteError(ex);
		}
	}

	/**
	 * Catches every Exception, including the NullPointerException that comes when Initialize never
	 * created a gateway, and only logs it.
	 */
	public void Stop()
	{
		try
		{
			__TcpPacketGateway.Stop();
		}
		catch (Exception ex)
		{
			TalvodorLogger.WriteError(ex);
		}
	}

	@Override
	public void DataRecieved(DataReceivedEventObject eventObject)
	{
		if (eventObject == null)
			throw new IllegalArgumentException("eventObject");
		if (eventObject.GetByteData() == null)
			throw new IllegalArgumentException("eventObject.GetByteData()");

		byte[] byteData = eventObject.GetByteData();

		DataPacket dataPacket = null;

		try
		{
			String commandName;

			// Extract the command name in a thread-safe manner.

			synchronized (__CommandNameFormatter)
			{
				// Reinitialize right after reading the name resets the shared formatter for the
				// next caller, which is why both steps sit in the same lock.
				commandName = __CommandNameFormatter.DeserializeCommandName(byteData);
				__CommandNameFormatter.Reinitialize();
			}

			QuickCommandSerializer serializer;

			// GPIO takes priority over notify if the listener reports a name as both; anything
			// else uses the send/receive serializer.
			if (__CommandListener.IsGPIOCommand(commandName))
			{
				// Possible quick command on the GPIO channel.
				serializer = __GPIOQuickSerializer;
			}
			else if (__CommandListener.IsNotifyCommand(commandName))
			{
				// Possible quick command on the notify channel.
				serializer = __NotifyQuickSerializer;
			}
			else
			{
				// Possible quick command on the send/receive channel.
				serializer = __SendReceiveQuickSerializer;
			}

			// The listener returns true when it has fully handled the bytes as a quick command, so
			// no packet is built and CommandReceived is not raised.
			boolean isQuickCommand = __CommandListener.QuickCommandReceived(new QuickCommandReceivedEventObject(this, commandName, byteData, serializer));

			if (isQuickCommand)
				return;

			// Deserialization uses the chosen channel's formatter, so a packet is decoded with the
			// same channel's settings that classified it.
			dataPacket = serializer.Formatter().Deserialize(byteData);
		}
		catch (ClassNotFoundException ex)
		{
			TalvodorLogger.WriteError(ex);
		}

		// After a ClassNotFoundException is logged, control still reaches here, and the listener
		// gets an event with a null packet.
		__CommandListener.CommandReceived(new CommandReceivedEventObject(this, dataPacket));
	}
}
