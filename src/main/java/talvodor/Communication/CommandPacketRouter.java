/*
 * Serves drive, GPIO and serial-port requests that arrive from a TCP client, and turns each one
 * into a reply packet. Requests enter through CommandReceived, as DataPackets converted by an
 * adapter, or through QuickCommandReceived, as raw bytes decoded by the QuickCommandSerializer
 * carried in the event. Both paths funnel into Route. Route lets the optional OtherRouter answer
 * first, then dispatches by command name to a handler. Each handler unpacks positional parameters
 * and calls the shared DrivesMediator, the GPIOMediator singleton or the SerialPortMediator, then
 * wraps the result in a reply CommandPacket. Replies go back through the TcpPacketManager
 * singleton, over a separate GPIO path for GR, GW, GBO and GEO, and handler failures become
 * exception replies instead of propagating.
 */
package talvodor.Communication;

import dalmetix.ATAChannel;
import dalmetix.ATAController;
import dalmetix.ATADevice;
import dalmetix.ATADeviceException;
import dalmetix.ATAIdentifyStatusWithData;
import dalmetix.ATARegisters;
import dalmetix.ATAResultWithData;
import dalmetix.ATAStatus;
import dalmetix.DrivesMediator;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.FillType;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.MediaScanType;
import dalmetix.GPIO.GPIOMediator;
import dalmetix.Information.ATAChannelInfo;
import dalmetix.Information.ATAControllerInfo;
import dalmetix.Information.ATADeviceInfo;
import dalmetix.SCSIResultWithData;
import dalmetix.SCSIWritingResultSet;

import talvodor.ComPort.SerialPortException;
import talvodor.ComPort.SerialPortMediator;
import talvodor.Common.TalvodorLogger;
import talvodor.Common.ByteArrayList;
import talvodor.Common.Helper;
import talvodor.Common.IDataReceivedHandler;
import talvodor.Communication.Tcp.TcpCommunicationException;
import talvodor.Communication.Tcp.TcpPacketManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

/// <summary>
///     Parses the incoming packet (converts from byte array to CommandPacket structure), and somehow processes it
///     using appopriate method of DrivesMediator class. After that forms result packet in CommandPacket format,
///     transforms it into byte array, and sends back to the client.
///
///     The main purpose of this class is to route each CommandPacket structure to the appropriate DriveMediator method 
///     and return the result.
/// </summary>
public final class CommandPacketRouter implements ICommandListener, IDataReceivedHandler{
	
    public static final int READ_STATUS_RESPONSE_SIZE = 200;
    
    /**
     * Shared device back end used by every drive, SCSI, ATA and media-scan handler; Route selects
     * the target device on it before any non-GPIO command is dispatched.
     */
    private DrivesMediator __DrivesMediator;
    /**
     * Stays null if the SerialPortMediator constructor threw. Stop checks for that, but the
     * serial-port handlers call it directly, so whatever they throw is turned into an exception
     * reply by Route.
     */
    private SerialPortMediator __SerialPortMediator;
    /**
     * Converts incoming DataPackets to CommandPackets and converts reply CommandPackets back to
     * DataPackets, for both the normal and the GPIO send path.
     */
    private CommandPacketAdapter __SendReceiveAdapter;
    /**
     * Used only by Notify, so unsolicited packets such as the "CDR" notification are converted
     * apart from request and reply traffic.
     */
    private CommandPacketAdapter __NotifyAdapter;
    /**
     * Reflects only the GPIO device state: it takes GPIOMediator's IsInitialized value, or false
     * if querying GPIO threw. A serial-port failure leaves it unchanged.
     */
    private boolean __IsInitialized;
    /**
     * Optional public hook consulted before the built-in dispatch in both Route and
     * QuickCommandReceived; while it is null, every command is handled by this class alone.
     */
    public IOtherCommandPacketRouter OtherRouter;
    
    /// <summary>
    ///     Initialize instance of CommandPacketRouter class which parses the incoming packet (converts from byte array to CommandPacket structure), 
    ///     and somehow processes it using appopriate method of DrivesMediator class. After that forms result packet in CommandPacket format,
    ///     transforms it into byte array, and sends back to the client.
    ///
    ///     The main purpose of this class is to route each CommandPacket structure to the appropriate DriveMediator method 
    ///     and return the result.
    /// </summary>
    /// <param name="mediator"> Class which encapsulates the work with particular drives and intersepts the privileged operations. </param>
    public CommandPacketRouter(DrivesMediator mediator) throws TcpCommunicationException {
        // A null mediator is rejected before anything is handed to TcpPacketManager.
        if (mediator == null)
            throw new IllegalArgumentException ("mediator");
        
        // Only a provisional value: the GPIO block below overwrites it on success and on failure.
        __IsInitialized = true;

        __DrivesMediator = mediator;

        // The router is handed to TcpPacketManager.Initialize before either adapter below exists.
        TcpPacketManager.Initialize(this, 0, 0, 0);

        __SendReceiveAdapter = new CommandPacketAdapter();
        __NotifyAdapter = new CommandPacketAdapter();
        try {
            //GPIO
            __IsInitialized = GPIOMediator.Instance().IsInitialized();
            if (!__IsInitialized)
                TalvodorLogger.WriteCritical("GPIO device is not initialized");
            // The unit is flagged ready even when IsInitialized reported false; only an exception
            // from the GPIO mediator skips this call.
            GPIOMediator.Instance().SetUnitReady(true);
        }
        catch (Exception ex) {
            TalvodorLogger.WriteCritical(ex);
            __IsInitialized = false;
        }
        
        // A failing serial port is logged but not rethrown, so construction still completes and
        // drive and GPIO commands can be served.
        try {
        	//Com port
        	__SerialPortMediator = new SerialPortMediator(this);
        }
        catch(SerialPortException ex) {
        	TalvodorLogger.WriteCritical(ex);
        }
    }

    /**
     * The reply carries the log tail as one string. File errors propagate to Route, which turns
     * them into an exception reply.
     */
    private CommandPacket GetLastRecordsOfLog (CommandPacket command)  throws FileNotFoundException, IOException {
        String logRecords = TalvodorLogger.GetLastRecordsOfLog();
        CommandPacket response = new CommandPacket(command, new Object[]{logRecords});
        return response;
    }
    
    /**
     * Expects exactly three positional parameters: the string for unreadable sectors, a Boolean
     * checksum switch and the HashType. A successful call gets an empty reply.
     */
    private CommandPacket ScsiInitializeDiskToDiskCopyMode(CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 3)
            throw new IllegalArgumentException("parameters.length != 3");

        String unreadableSectorsPattern = (String)parameters[0];
        Boolean calculateChecksum = (Boolean)parameters[1];
        HashType hashType = (HashType)parameters[2];
        __DrivesMediator.InitializeDiskToDiskCopyMode(unreadableSectorsPattern, calculateChecksum, hashType);
        CommandPacket response = new CommandPacket (command, new Object[0]);
        return response;
        
    }
    
    /**
     * Same seven-parameter layout as ScsiReadSectorsTimeout: LUN, location, LBA, block count,
     * control, bytes per block and timeout. It also gives the same four-value reply but delegates
     * to ReReadSectorsTimeout. On the quick path both commands are decoded by
     * TransformBytesToScsiReadTimeoutCommand, and both replies are encoded by
     * TransformReadSectorsCommandToBytes.
     */
    private CommandPacket ScsiReReadSectorsTimeout(CommandPacket command) throws ATADeviceException {
        Object[] parameters = command.Parameters();

        if (parameters.length != 7)
            throw new IllegalArgumentException("parameters.length != 7");

        byte LUN = (Byte)parameters[0];
        ATADeviceLocation location = (ATADeviceLocation)parameters[1];
        long LBA = (Long)parameters[2];
        int LBCount = (Integer)parameters[3];
        byte control = (Byte)parameters[4];
        int bytesPerLB = (Integer)parameters[5];
        int timeOut = (Integer)parameters[6];
        
		CommandPacket response = null;
        
        SCSIResultWithData res = __DrivesMediator.ReReadSectorsTimeout(LUN, location, LBA, LBCount, control, bytesPerLB, timeOut);
        
        response = new CommandPacket (command, new Object[]{res.SCSIResult(), res.ByteData(), res.BytesProcessed(), res.LongResult()});
        return response;
    }
    
    /**
     * The parameter count is not checked, so any parameters sent are ignored; the hash bytes
     * returned by the mediator are the only reply value.
     */
    private CommandPacket ScsiStopDiskToDiskMode(CommandPacket command) {
        byte[] hashResult = __DrivesMediator.StopDiskToDiskCopyMode();
        CommandPacket response = new CommandPacket(command, new Object[]{ hashResult });
        return response;
    }
    
    /**
     * As with the stop command, parameters are ignored and the reply holds only the byte array
     * from the mediator.
     */
    private CommandPacket ScsiGetChecksumCalculationState(CommandPacket command) {
        byte[] hashResult = __DrivesMediator.GetChecksumCalculationState();
        CommandPacket response = new CommandPacket(command, new Object[]{ hashResult });
        return response;
    }
    
    /**
     * Takes exactly one parameter, a byte array handed unchanged to the mediator; the reply is
     * empty.
     */
    private CommandPacket ScsiUpdateChecksumCalculationState(CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 1)
            throw new IllegalArgumentException("parameters.length != 1");

        byte[] checksumState = (byte[])parameters[0];
        __DrivesMediator.UpdateChecksumCalculationState(checksumState);
        CommandPacket response = new CommandPacket (command, new Object[0]);
        return response;
    }

    /// <summary>
    ///     According to the type of result returned by appropriate method of drive mediator transforms response to array of bytes  
    ///     using method of Serializer object.
    /// </summary>
    private ByteArrayList TransformResponseToBytes(CommandPacket response, QuickCommandSerializer serializer) {
        // Exception replies always take the generic layout, whatever their command name.
        ByteArrayList responseData;
        if (response.IsException()) {
            responseData = serializer.TransformToBytes(response);
        }
        else {
            // Successful SFDTD, MS_FR and read replies ("1", "2", "SRCT") use dedicated layouts.
            // SPRIC, although decoded like a read command, is encoded generically, as is every
            // other name.
            if (response.CommandName().equals("SFDTD"))
                responseData = serializer.TransformFlushDiskToDiskCopyStateCommandToBytes(response);
            else if (response.CommandName().equals("MS_FR"))
                responseData = serializer.TransformMediaScanFlushResultsCommandToBytes(response);
            else if (response.CommandName().equals("2") || response.CommandName().equals("SRCT") || response.CommandName().equals("1"))
                responseData = serializer.TransformReadSectorsCommandToBytes(response);
            else
                responseData = serializer.TransformToBytes(response);
        }

        return responseData;
    }
    
    /// <summary>
    ///     Configures drives on talvodor server and passes configured drives to client
    /// </summary>
    /// <param name="command"> Must by only 'IDC' command </param>
    private CommandPacket InitializeDrivesConfiguration (CommandPacket command) {
        // Disk-to-disk copy mode is stopped on every drive before the controller list is read and
        // sent to the client.
        __DrivesMediator.StopDiskToDiskCopyModeForAllDrives();

        ATAController[] controllers = __DrivesMediator.GetControllers();
        ATAControllerInfo[] configuration = PrepareConfigurationInfo(controllers);
        
        // The whole controller tree travels as a single reply parameter, an ATAControllerInfo
        // array.
        CommandPacket response = new CommandPacket(command, new Object[]{ configuration });
        return response;
    }
    
    /// <summary>
    ///     Concerts ATADevice to ATADeviceInfo
    /// </summary>
    /// <param name="controllers"> Array of controllers which provides by DrivesMediator.GetControllers() </param>
    private ATAControllerInfo[] PrepareConfigurationInfo (ATAController[] controllers) {
        // Mirrors the controller, channel and device nesting. It keeps only each device's
        // location, each channel's index and port, and each controller's description and friendly
        // name. Lists follow the mediator's order, so a channel's index in the reply is its
        // position in the controller's channel list.
        ArrayList<ATAControllerInfo> result = new ArrayList<ATAControllerInfo>(controllers.length);
        for (ATAController controller : controllers) {
            ArrayList<ATAChannelInfo> channelInfoList = new ArrayList<ATAChannelInfo>(controller.Channels().size());
            // channelIndex is a byte, so it wraps past 127. After 127 the increment gives -128,
            // which is still below the size, and the guard below throws rather than reading a
            // negative index or looping forever.
            for (byte channelIndex = 0; channelIndex < controller.Channels().size(); channelIndex++) {
                if (channelIndex < 0)
                    throw new UnsupportedOperationException("PrepareConfigurationInfo: channelIndex < 0");
                ATAChannel channel = controller.Channels().get(channelIndex);
                
                ArrayList<ATADeviceInfo> deviceInfoList = new ArrayList<ATADeviceInfo>(channel.Devices().length);
                for (ATADevice device : channel.Devices()) {
                    ATADeviceInfo deviceInfo = new ATADeviceInfo(device.Location());
                    deviceInfoList.add(deviceInfo);
                }
                
                //Convert ADeviceInfoList to array
                ATADeviceInfo[] devInfos = Helper.ConvertToArray(deviceInfoList, ATADeviceInfo.class);
                ATAChannelInfo channelInfo = new ATAChannelInfo(devInfos, channelIndex, channel.Port());
                channelInfoList.add(channelInfo);
            }
            
            //Convert channelInfoList to array
            ATAChannelInfo[] channelInfos = Helper.ConvertToArray(channelInfoList, ATAChannelInfo.class);
            ATAControllerInfo controllerInfo = new ATAControllerInfo(channelInfos, controller.Description(), controller.FriendlyName());
            result.add(controllerInfo);
        }
        
        // The typed class token lets ConvertToArray build an ATAControllerInfo array from the
        // list; the same helper produced the device and channel arrays above.
        return Helper.ConvertToArray(result, ATAControllerInfo.class);
    }

    /**
     * Parameters are ignored; the reply is empty once the mediator call returns.
     */
    private CommandPacket RegisterInOs (CommandPacket command) {
        __DrivesMediator.RegisterInOs();
        CommandPacket response = new CommandPacket(command, new Object[0]);
        return response;
    }
    
    
    /**
     * The reply holds whatever string the serial mediator returns; serial or I/O exceptions
     * propagate to Route.
     */
    private CommandPacket ComRead(CommandPacket command) throws SerialPortException, IOException {
    	String data = __SerialPortMediator.Read();
        CommandPacket response = new CommandPacket(command, new Object[]{ data });
        return response;
    }
    
    /**
     * Takes exactly one Integer. A value of another type fails the cast, and Route turns that into
     * an exception reply.
     */
    private CommandPacket ComSetBaudRate(CommandPacket command) { 
    	Object[] parameters = command.Parameters();
    	if(parameters.length != 1)
    		throw new IllegalArgumentException("parameters.length != 1");
    	int value = (Integer)parameters[0];
    	__SerialPortMediator.SetBaudRate(value);
    	CommandPacket response = new CommandPacket(command, new Object[0]);
    	return response;
    }
    
    /**
     * Returns nothing; Route builds the empty acknowledgement after calling it.
     */
    private void ComSetPortName(CommandPacket command) {
        Object[] parameters = command.Parameters();
        if (parameters.length != 1)
            throw new IllegalArgumentException("parameters.length != 1");
        String value = (String)parameters[0];
        __SerialPortMediator.SetPortName(value);
    }
    
    /**
     * Like ComSetPortName, this returns nothing and leaves the empty reply to Route; the single
     * parameter must be an Integer.
     */
    private void ComSetReceiveThreshold(CommandPacket command) {
    	Object[] parameters = command.Parameters();
    	if(parameters.length != 1)
    		throw new IllegalArgumentException("parameters.length != 1");
    	int value = (Integer)parameters[0];
    	__SerialPortMediator.SetReceiveThreshold(value);
    }
    
    /**
     * Takes exactly one string and sends an empty reply after the write returns.
     */
    private CommandPacket ComWrite(CommandPacket command) throws SerialPortException, IOException {
    	Object[] parameters = command.Parameters();
    	if(parameters.length != 1)
    		throw new IllegalArgumentException("parameters.length != 1");
    	String data = (String)parameters[0];
        
    	__SerialPortMediator.Write(data);
    	CommandPacket response = new CommandPacket(command, new Object[0]);
    	return response;
    }

    /// <summary>
    ///     Main method which processes the incoming CommandPacket structure
    /// </summary>
    /// <param name="command"> parsed byte array into CommandPacket structure </param>
    private CommandPacket Route(CommandPacket command) {
		// These two checks throw outside the try below, so they reach the caller instead of
		// becoming an exception reply.
		if(command == null)
			throw new IllegalArgumentException("command");

        if(command.CommandName() == null || command.CommandName().equals(""))
			throw new IllegalArgumentException("command.GetCommandName()");
		
		// OtherRouter gets the first chance to answer. A null result falls through to the built-in
		// commands, and a result whose class is exactly CommandPacket is returned as the reply.
		// Any other non-null result, including a CommandPacket subclass, yields null, so no reply
		// is sent.
		if(OtherRouter != null) {
            Object otherResult = OtherRouter.Route(command);
            if(otherResult != null) {
				if(otherResult.getClass().equals(CommandPacket.class)) {
                    CommandPacket response = (CommandPacket)otherResult;
					return response;
				}
				return null;
			}
		}
        
        CommandPacket response = null;
        try {
			// SelectDevice runs for every non-GPIO command, including serial-port and log
			// commands, using the packet's controller, channel and device indexes. A selection
			// failure therefore turns even those commands into exception replies.
			if(!IsGPIOCommand(command.CommandName()))
				__DrivesMediator.SelectDevice(command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex());
			// Names are compared exactly and case-sensitively. AO and CAO below leave response
			// null, so CommandReceived sends no reply for them; these are the two names
			// IsNotifyCommand reports.
			if(command.CommandName().equals("GW"))
				response = GPIOBulkWrite(command);
			else if(command.CommandName().equals("GR"))
				response = GPIOBulkRead(command);
			else if(command.CommandName().equals("GBO"))
				response = GPIOBeginOperation(command);
			else if(command.CommandName().equals("GEO"))
				response = GPIOEndOperation(command);
            else if(command.CommandName().equals("MS_FR")) 
                response = MediaScanFlushResults(command);
            else if(command.CommandName().equals("MS_R"))
                response = MediaScanRead(command);
    		
        	else if (command.CommandName().equals("AO"))
        		AbortOperation(command);
        	else if(command.CommandName().equals("CAO"))
        		CancelAbortOperation(command);
        	else if(command.CommandName().equals("RB"))
				response = ReadByte(command);
        	else if(command.CommandName().equals("RW")) 
				response = ReadWord(command);
            else if(command.CommandName().equals("WW")) {
            	// The WW, WB and R handlers return nothing, so an empty reply is built after each
            	// one and the client still gets an acknowledgement.
            	WriteWord(command);
            	response = new CommandPacket (command, new Object[0]);
            }
            else if(command.CommandName().equals("WB")) {
				WriteByte(command);
				response = new CommandPacket (command, new Object[0]);
            }
            else if(command.CommandName().equals("R")) {
            	Reset(command);
            	response = new CommandPacket (command, new Object[0]);
            }
            else if(command.CommandName().equals("RS"))
			    response = ReadStatus(command);
            else if(command.CommandName().equals("RSI"))
                response = ReadStatusImmediate(command);
            else if(command.CommandName().equals("GSFM"))
				response = GetStatusForMonitor(command);
            else if(command.CommandName().equals("ID"))
				response = IdentifyDevice(command);
            else if(command.CommandName().equals("RSD"))
				response = ReadSectorDirect(command);
            else if(command.CommandName().equals("WSD"))
				response = WriteSectorDirect(command);
            else if(command.CommandName().equals("PAC"))
				response = ProcessAtaCommand(command);
            else if(command.CommandName().equals("SI"))
				response = ScsiInquire(command);
            else if(command.CommandName().equals("SRC"))
				response = ScsiReadCapacity(command);
            else if(command.CommandName().equals("SPRIC"))
                response = ScsiPlanReadingInCache(command);
            else if(command.CommandName().equals("SEWP"))
                response = ScsiEraseWithPattern(command);
            else if(command.CommandName().equals("1"))
                response = ScsiReadSectors(command);
            else if(command.CommandName().equals("2"))
                response = ScsiReadSectorsTimeout(command);
            else if(command.CommandName().equals("SRCT"))
                response = ScsiReReadSectorsTimeout(command);
            else if(command.CommandName().equals("SVC")) {
				response = ScsiVerifySectors(command);
			}
            else if(command.CommandName().equals("9")) {
				response = ScsiWriteSectors(command);
			}
            else if(command.CommandName().equals("SFDTD"))
                response = ScsiFlushDiskToDiskCopyModeState(command);
            else if(command.CommandName().equals("ROS"))
				response = RegisterInOs(command);
            else if(command.CommandName().equals("UFO"))
				response = UnregisterFromOs(command);
            else if(command.CommandName().equals("IIO")) {
				// Answered inline with a single Boolean; the parameters are not inspected.
				boolean isRegisteredInOs = __DrivesMediator.IsRegisteredInOs();
				response = new CommandPacket (command, new Object[]{ isRegisteredInOs });
			}
            else if(command.CommandName().equals("SIDTD"))
                response = ScsiInitializeDiskToDiskCopyMode(command);
            else if(command.CommandName().equals("SSDTD"))
                response = ScsiStopDiskToDiskMode(command);
            else if(command.CommandName().equals("SUCCS"))
				response = ScsiUpdateChecksumCalculationState(command);
            else if(command.CommandName().equals("SGCCS"))
				response = ScsiGetChecksumCalculationState(command);
            else if(command.CommandName().equals("CC")) {
            	// The serial close, getter and open commands below are answered inline from the
            	// serial mediator, without parameter checks.
            	__SerialPortMediator.Close();
				response = new CommandPacket(command, new Object[0]);
			}
            else if(command.CommandName().equals("CGBR")) {
            	// Each serial getter reply carries exactly one value: the baud rate, the receive
            	// threshold, the port name or the open flag.
            	int baudRate = __SerialPortMediator.BaudRate();
            	response = new CommandPacket(command, new Object[]{baudRate});
            }
            else if(command.CommandName().equals("CGRBT")) {
            	int threshold = __SerialPortMediator.ReceiveThreshold();
            	response = new CommandPacket(command, new Object[]{threshold});
            }
            else if(command.CommandName().equals("CGPN")) {
            	String portName = __SerialPortMediator.PortName();
            	response = new CommandPacket(command, new Object[]{portName});
            }
            else if(command.CommandName().equals("CIO")){
            	boolean isOpen = __SerialPortMediator.IsOpen();
            	response = new CommandPacket(command, new Object[]{isOpen});
            }
            else if(command.CommandName().equals("CO")) {
            	// An empty reply confirms the open once the serial mediator returns without
            	// throwing.
            	__SerialPortMediator.Open();
            	response = new CommandPacket(command, new Object[0]);
            }
            else if(command.CommandName().equals("CSBR")) {
            	response = ComSetBaudRate(command);
            }
            else if(command.CommandName().equals("CSPN")) {
                ComSetPortName(command);
                response = new CommandPacket(command, new Object[0]);
            }
            else if(command.CommandName().equals("CSRBT")) {
            	ComSetReceiveThreshold(command);
            	response = new CommandPacket(command, new Object[0]);
            }
            else if(command.CommandName().equals("CR")) {
                response = ComRead(command);
            }
            else if(command.CommandName().equals("CW")) {
                response = ComWrite(command);
            }
            else if(command.CommandName().equals("IDC"))
				response = InitializeDrivesConfiguration(command);
            else if(command.CommandName().equals("LGLR"))
                response = GetLastRecordsOfLog(command);
            else if(command.CommandName().equals("MS_START"))
                response = MediaScanStart(command);
            else if(command.CommandName().equals("MS_END"))
                response = MediaScanEnd(command);
            else
	            throw new UnsupportedOperationException("Unsupported command: " + command.CommandName());

        }
        catch (Exception ex) {
            // Any handler failure becomes an exception reply that keeps the packet's addressing
            // and carries ex.getMessage() as its only parameter. This includes unsupported names,
            // wrong parameter counts and casts on mistyped parameters. The message can be null for
            // exceptions created without one.
            TalvodorLogger.WriteWarning(ex);
            response = new CommandPacket(command.CommandName(),
                                         command.ControllerIndex(),
                                         command.ChannelIndex(),
                                         command.DeviceIndex(),
                                         true, //is exception
                                         new Object[]{ex.getMessage()});
        }
        // Null only for AO and CAO, or for a non-CommandPacket OtherRouter result.
        return response;
    }
    
    // GENERAL

	private void AbortOperation(CommandPacket command) {
		// Exactly zero parameters are allowed; any extra parameter raises an exception reply
		// instead of being ignored.
		Object[] parameters = command.Parameters();

		if(parameters.length != 0)
			throw new IllegalArgumentException("parameters.length != 0");
		__DrivesMediator.AbortOperation();
	}
	
	private void CancelAbortOperation(CommandPacket command) {
		Object[] parameters = command.Parameters();

		if(parameters.length != 0)
			throw new IllegalArgumentException("parameters.length != 0");
		
		// Like AbortOperation, this accepts no parameters and produces no reply.
		__DrivesMediator.CancelAbortOperation();
	}
	
	// GPIO

    private CommandPacket GPIOBeginOperation(CommandPacket command) {
    	// The wait below has no timeout. It polls the server flag continuously until that flag
    	// clears.
    	Object[] parameters = command.Parameters();

		if(parameters.length != 0)
			throw new IllegalArgumentException("parameters.length != 0");

    	// Busy-wait until the server side finishes its GPIO operation
    	while(GPIOMediator.Instance().IsServerOperationPerforming());
    	// The client flag is raised only after the server flag clears, and it stays raised until a
    	// GEO packet lowers it.
    	GPIOMediator.Instance().SetClientOperationPerforming(true);
        CommandPacket response = new CommandPacket(command, new Object[0]);
        return response;
    }

    private CommandPacket GPIOEndOperation(CommandPacket command) {
    	Object[] parameters = command.Parameters();

		if(parameters.length != 0)
			throw new IllegalArgumentException("parameters.length != 0");

		// Lowers the client flag unconditionally, even if no matching GBO was received.
		GPIOMediator.Instance().SetClientOperationPerforming(false);
        CommandPacket response = new CommandPacket(command, new Object[0]);
        return response;
    }
    
    /**
     * Four parameters: endpoint, buffer, size and timeout. The buffer object from the request is
     * passed to UsbBulkRead and returned as the first reply value.
     */
    private CommandPacket GPIOBulkRead(CommandPacket command) {
    	Object[] parameters = command.Parameters();

        if(parameters.length != 4)
            throw new IllegalArgumentException("parameters.length != 4");

        int endPoint = (Integer)parameters[0];
        byte[] bytes = (byte[])parameters[1];
        int size = (Integer) parameters[2];
        int timeOut = (Integer)parameters[3];
        
        int result = GPIOMediator.Instance().UsbBulkRead(endPoint, bytes, size, timeOut);
        // Splits the single return value. A positive value is a byte count with status 0; anything
        // else is the status with count 0. For example, 64 gives count 64 and status 0, -7 gives
        // count 0 and status -7, and 0 gives both 0.
        int bytesTransferred = result > 0 ? result : 0;
        result = result > 0 ? 0 : result;
        CommandPacket response = new CommandPacket(command, new Object[]{ bytes, bytesTransferred, result});
        return response;
    }
    
    private CommandPacket GPIOBulkWrite(CommandPacket command) {
    	Object[] parameters = command.Parameters();

        if(parameters.length != 4)
            throw new IllegalArgumentException("parameters.length != 4");

        int endPoint = (Integer) parameters[0];
        byte[] bytes = (byte[])parameters[1];
        int size = (Integer) parameters[2];
        int timeOut = (Integer)parameters[3];
        
        // Uses the same parameter layout as GPIOBulkRead.
        int result = GPIOMediator.Instance().UsbBulkWrite(endPoint, bytes, size, timeOut);
        // Uses the same count/status split as GPIOBulkRead, but the reply omits the buffer and
        // holds only count, then status.
        int bytesTransferred = result > 0 ? result : 0;
        result = result > 0 ? 0 : result;
        CommandPacket response = new CommandPacket(command, new Object[]{ bytesTransferred, result });
        return response;
	}
    
    // ATA COMMANDS

    private CommandPacket GetStatusForMonitor(CommandPacket command) {
        // The single location yields an ATAStatus reply. On the quick path QuickCommandReceived
        // reduces it to the status and error bytes.
        Object[] parameters = command.Parameters();

		if(parameters.length != 1)
			throw new IllegalArgumentException("parameters.length != 1");

        ATADeviceLocation location = (ATADeviceLocation)parameters[0];
        ATAStatus status = __DrivesMediator.GetStatusForMonitor(location);
        CommandPacket response = new CommandPacket(command, new Object[]{ status });
        return response;
    }
    
    /**
     * The timeout must arrive as an Integer; the reply pairs the status with the identify device
     * info.
     */
    private CommandPacket IdentifyDevice(CommandPacket command) {
        Object[] parameters = command.Parameters();

		if(parameters.length != 2)
			throw new IllegalArgumentException("parameters.length != 2");

        ATADeviceLocation location = (ATADeviceLocation)parameters[0];
        Integer timeout = (Integer)parameters[1];
        
        ATAIdentifyStatusWithData statusWithData = __DrivesMediator.IdentifyDevice(location, timeout);

        CommandPacket response = new CommandPacket(command, new Object[]{ statusWithData.Status(), statusWithData.DeviceInfo() });
        return response;
    }

    private CommandPacket ProcessAtaCommand(CommandPacket command) {
        Object[] parameters = command.Parameters();

		// Parameter 0 is the DataDirection, and it also decides how many parameters must follow.
		if(parameters.length == 0)
			throw new IllegalArgumentException("parameters.length == 0");
        DataDirection direction = (DataDirection)parameters[0];
        byte[] sectorData = null;
        // ddOut needs five parameters, ending with the sector data, and ddIn needs four. Other
        // directions are not count-checked, but index 3 is still read, so fewer than four
        // parameters fail there.
        if(direction.equals(DataDirection.ddOut) && parameters.length != 5)
            throw new IllegalArgumentException("parameters.length != 5");
        if(direction.equals(DataDirection.ddIn) && parameters.length != 4)
            throw new IllegalArgumentException("parameters.length != 4");
        ATARegisters regs = (ATARegisters)parameters[1];
        int rdyTimeout = (Integer)parameters[2];
        int transferSize = (Integer)parameters[3];
        if(direction.equals(DataDirection.ddOut))
            sectorData = (byte[])parameters[4];
        
        // sectorData stays null unless the direction is ddOut.
        ATAResultWithData result = __DrivesMediator.ProcessATACommand(regs, sectorData, direction, rdyTimeout, transferSize);
        CommandPacket response;
        // ddOut and ddNone replies hold the ATA result and integer result, and ddIn adds the data.
        // Any other direction reaches the throw only after ProcessATACommand has already run.
        if (direction.equals(DataDirection.ddOut) || direction.equals(DataDirection.ddNone))
            response = new CommandPacket(command, new Object[]{ result.AtaResult(), result.IntegerResult() });
        else if (direction.equals(DataDirection.ddIn))
            response = new CommandPacket(command, new Object[]{ result.AtaResult(), result.IntegerResult(), result.Data() });
        else {
        	throw new UnsupportedOperationException(direction.toString());
		}
        
        return response;
    }

    /**
     * One IDERegister parameter; the reply carries the single byte read from it.
     */
    private CommandPacket ReadByte(CommandPacket command) {
        Object[] parameters = command.Parameters();

		if(parameters.length != 1)
			throw new IllegalArgumentException("parameters.length != 1");

        IDERegister reg = (IDERegister)parameters[0];
        byte result = __DrivesMediator.ReadB(reg);
        CommandPacket response = new CommandPacket(command, new Object[]{ result });
        return response;
    }

    /**
     * Takes no parameters. The reply carries the integer result followed by the data.
     */
    private CommandPacket ReadSectorDirect(CommandPacket command) {
		Object[] parameters = command.Parameters();

		if(parameters.length != 0)
			throw new IllegalArgumentException("parameters.length != 0");

        ATAResultWithData result = __DrivesMediator.ReadSectorDirect();
        CommandPacket response = new CommandPacket(command, new Object[]{ result.IntegerResult(), result.Data() });
		return response;
    }
    
    /**
     * One location parameter; the reply is the ATAStatus from ReadStatus. Quick-path callers
     * receive it as two bytes instead.
     */
    private CommandPacket ReadStatus(CommandPacket command) {
		Object[] parameters = command.Parameters();

		if(parameters.length != 1)
			throw new IllegalArgumentException("parameters.length != 1");

        ATADeviceLocation location = (ATADeviceLocation)parameters[0];
        ATAStatus result = __DrivesMediator.ReadStatus(location);
        CommandPacket response = new CommandPacket(command, new Object[]{ result });
        return response;
    }

    /**
     * Same layout as ReadStatus but calls ReadStatusImmediate; both share the quick-path decoder
     * and the byte reduction.
     */
    private CommandPacket ReadStatusImmediate(CommandPacket command) {
        Object[] parameters = command.Parameters();

        if(parameters.length != 1)
            throw new IllegalArgumentException("parameters.length != 1");

        ATADeviceLocation location = (ATADeviceLocation)parameters[0];
        ATAStatus result = __DrivesMediator.ReadStatusImmediate(location);
        CommandPacket response = new CommandPacket(command, new Object[]{ result });
        return response;
    }

    /**
     * Two parameters, register then location; the reply holds one short.
     */
    private CommandPacket ReadWord(CommandPacket command) {
		Object[] parameters = command.Parameters();

		if(parameters.length != 2)
			throw new IllegalArgumentException("parameters.length != 2");

        IDERegister reg = (IDERegister)parameters[0];
        ATADeviceLocation location = (ATADeviceLocation)parameters[1];
        short result = __DrivesMediator.ReadW(reg, location);
        CommandPacket response = new CommandPacket(command, new Object[]{ result });
		return response;
    }
    
    /**
     * Returns nothing; Route answers with an empty packet once the reset returns.
     */
    private void Reset(CommandPacket command) throws CommunicationException {
    	Object[] parameters = command.Parameters();

    	if(parameters.length != 1)
    		throw new IllegalArgumentException("parameters.length != 1");

        ATADeviceLocation location = (ATADeviceLocation)parameters[0];
        __DrivesMediator.Reset(location);
    }
    
    /**
     * The reply is one SCSIWritingResultSet. On the quick path it is encoded by
     * TransformFlushDiskToDiskCopyStateCommandToBytes, which is also used for its exception
     * replies.
     */
    private CommandPacket ScsiFlushDiskToDiskCopyModeState(CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 0)
            throw new IllegalArgumentException("parameters.length != 0");
        CommandPacket response = null;
        SCSIWritingResultSet writingResultSet = __DrivesMediator.FlushDiskToDiskCopyModeState();

        response = new CommandPacket(command, new Object[]{ writingResultSet});
        return response;
    }

    /**
     * Five parameters; the allocation length must arrive as a Short object, and the others as Byte
     * or ATADeviceLocation. The reply is the raw inquiry bytes.
     */
    private CommandPacket ScsiInquire(CommandPacket command) throws ATADeviceException {
        Object[] parameters = command.Parameters();

        if(parameters.length != 5)
            throw new IllegalArgumentException("parameters.length != 5");

        byte LUN = (Byte)parameters[0];
        ATADeviceLocation location = (ATADeviceLocation)parameters[1];
        byte pageCode = (Byte)parameters[2];
        short allocationLength = (Short)parameters[3];
        byte control = (Byte)parameters[4];

        CommandPacket response = null;

        byte[] byteData = __DrivesMediator.Inquiry(LUN, location, pageCode, allocationLength, control);

        response = new CommandPacket(command, new Object[]{byteData});
        return response;
    }

    /**
     * The reply order is block size then block count. Block size is taken from LongResult and
     * block count from BytesProcessed.
     */
    private CommandPacket ScsiReadCapacity(CommandPacket command) throws ATADeviceException
    {
        Object[] parameters = command.Parameters();

        if (parameters.length != 4)
            throw new IllegalArgumentException("parameters.length != 4");

        byte LUN = (Byte)parameters[0];
        ATADeviceLocation location = (ATADeviceLocation)parameters[1];
        byte control = (Byte)parameters[2];
        int LBA = (Integer)parameters[3];

        CommandPacket response = null;

        SCSIResultWithData res = __DrivesMediator.ReadCapacity(LUN, location, control, LBA);
        
        long blockSize = res.LongResult();
        int blockCount = res.BytesProcessed(); 
        
        response = new CommandPacket(command, new Object[]{blockSize, blockCount});
        return response;
    }
    
    /**
     * The reply holds four values in order: SCSI result, data, bytes processed and long result.
     * This is the layout TransformReadSectorsCommandToBytes receives for "1".
     */
    private CommandPacket ScsiReadSectors(CommandPacket command) throws ATADeviceException {
        Object[] parameters = command.Parameters();

        if (parameters.length != 6)
            throw new IllegalArgumentException("parameters.length != 6");

        byte LUN = (Byte)parameters[0];
        ATADeviceLocation location = (ATADeviceLocation)parameters[1];
        long LBA = (Long)parameters[2];
        int LBCount = (Integer)parameters[3];
        byte control = (Byte)parameters[4];
        int bytesPerLB = (Integer)parameters[5];
        
		CommandPacket response = null;
        
        SCSIResultWithData res = __DrivesMediator.ReadSectors(LUN, location, LBA, LBCount, control, bytesPerLB);
        
        response = new CommandPacket (command, new Object[]{res.SCSIResult(), res.ByteData(), res.BytesProcessed(), res.LongResult()});
        return response;
    }

    /**
     * Takes the same six parameters as ScsiReadSectors and is decoded by the same quick-path
     * method, but the reply is a single Boolean and is encoded generically.
     */
    private CommandPacket ScsiPlanReadingInCache(CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 6)
            throw new IllegalArgumentException("parameters.length != 6");

        byte LUN = (Byte)parameters[0];
        ATADeviceLocation location = (ATADeviceLocation)parameters[1];
        long LBA = (Long)parameters[2];
        int LBCount = (Integer)parameters[3];
        byte control = (Byte)parameters[4];
        int bytesPerLB = (Integer)parameters[5];

        boolean isPlanned = __DrivesMediator.PlanReadingInCache(LUN, location, LBA, LBCount, control, bytesPerLB);
        
        return new CommandPacket(command, new Object[]{isPlanned});
    }
    
    /**
     * The six read parameters plus a timeout as the seventh; the reply matches ScsiReadSectors.
     */
    private CommandPacket ScsiReadSectorsTimeout(CommandPacket command) throws ATADeviceException {
        Object[] parameters = command.Parameters();

        if (parameters.length != 7)
            throw new IllegalArgumentException("parameters.length != 7");

        byte LUN = (Byte)parameters[0];
        ATADeviceLocation location = (ATADeviceLocation)parameters[1];
        long LBA = (Long)parameters[2];
        int LBCount = (Integer)parameters[3];
        byte control = (Byte)parameters[4];
        int bytesPerLB = (Integer)parameters[5];
        int timeOut = (Integer)parameters[6];
        
		CommandPacket response = null;
        
        SCSIResultWithData res = __DrivesMediator.ReadSectorsTimeout(LUN, location, LBA, LBCount, control, bytesPerLB, timeOut);
        
        response = new CommandPacket (command, new Object[]{res.SCSIResult(), res.ByteData(), res.BytesProcessed(), res.LongResult()});
        return response;
    }
    
    /**
     * Start LBA, end LBA and scan type, in that order; the reply is empty. MS_START only arrives
     * through CommandReceived, because the quick path has no branch for it.
     */
    private CommandPacket MediaScanStart(CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 3)
            throw new IllegalArgumentException("MediaScanStart: parameters.length != 3");

        Long startLBA = (Long) parameters[0];
        Long endLBA = (Long) parameters[1];
        MediaScanType type = (MediaScanType) parameters[2];

        __DrivesMediator.MediaScanStart(startLBA, endLBA, type);
        CommandPacket response = new CommandPacket(command, new Object[0]);
        return response;
    }

    /**
     * Takes no parameters and ends the scan, replying with an empty packet.
     */
    private CommandPacket MediaScanEnd(CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 0)
            throw new IllegalArgumentException("MediaScanEnd: parameters.length != 0");

        __DrivesMediator.MediaScanEnd();
        
        CommandPacket response = new CommandPacket(command, new Object[0]);
        return response;
    }
    
    /**
     * One LBA. The reply holds the ATA result and the integer result but no sector data.
     */
    private CommandPacket MediaScanRead(CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 1)
            throw new IllegalArgumentException("MediaScanRead: parameters.length != 1");

        Long LBA = (Long) parameters[0];
        
        CommandPacket response = null;
        
        ATAResultWithData res = __DrivesMediator.MediaScanRead(LBA);

        response = new CommandPacket (command, new Object[]{res.AtaResult(), res.IntegerResult()});
        return response;
    }

    /**
     * The reply is one ATAResultWithData array, which TransformMediaScanFlushResultsCommandToBytes
     * encodes when the reply succeeds.
     */
    private CommandPacket MediaScanFlushResults(CommandPacket command) {
        Object[] parameters = command.Parameters();

        if (parameters.length != 0)
            throw new IllegalArgumentException("MediaScanFlushResults: parameters.length != 0");

        CommandPacket response = null;
        
        ATAResultWithData[] res = __DrivesMediator.MediaScanFlushResults();
        
        response = new CommandPacket (command, new Object[]{ res });

        return response;
    }

    /**
     * Five parameters, without bytes per block; the reply holds the SCSI result and the long
     * result.
     */
    private CommandPacket ScsiVerifySectors(CommandPacket command) throws ATADeviceException {
        Object[] parameters = command.Parameters();

        if (parameters.length != 5)
            throw new IllegalArgumentException("parameters.length != 5");

        byte LUN = (Byte)parameters[0];
        ATADeviceLocation location = (ATADeviceLocation)parameters[1];
        long LBA = (Long)parameters[2];
        int LBCount = (Integer)parameters[3];
        byte control = (Byte)parameters[4];

        CommandPacket response = null;
        SCSIResultWithData res = __DrivesMediator.VerifySectors(LUN, location, LBA, LBCount, control);

        response = new CommandPacket (command, new Object[]{res.SCSIResult(), res.LongResult()});
        return response;
    }


    /**
     * The data buffer comes first at index 0, so LUN and the rest sit one position later than in
     * the read commands. The reply holds the SCSI result and the bytes processed.
     */
    private CommandPacket ScsiWriteSectors(CommandPacket command) throws ATADeviceException {
        Object[] parameters = command.Parameters();

        if (parameters.length != 7)
            throw new IllegalArgumentException("parameters.length != 7");

        byte[] byteData = (byte[])parameters[0];
        byte LUN = (Byte)parameters[1];
        ATADeviceLocation location = (ATADeviceLocation)parameters[2];
        long LBA = (Long)parameters[3];
        int LBCount = (Integer)parameters[4];
        byte control = (Byte)parameters[5];
        int bytesPerLB = (Integer)parameters[6];

        CommandPacket response = null;

        SCSIResultWithData res = __DrivesMediator.WriteSectors(byteData, LUN, location, LBA, LBCount, control, bytesPerLB);

        response = new CommandPacket (command, new Object[]{res.SCSIResult(), res.BytesProcessed()});
        return response;
    }

    /**
     * Eight parameters. The fill type is mandatory and is checked before its cast, while the
     * pattern at index 7 may be null.
     */
    private CommandPacket ScsiEraseWithPattern(CommandPacket command) throws ATADeviceException {
        Object[] parameters = command.Parameters();

        if (parameters.length != 8)
            throw new IllegalArgumentException("parameters.length != 8");

        byte LUN = (Byte)parameters[0];
        ATADeviceLocation location = (ATADeviceLocation)parameters[1];
        long LBA = (Long)parameters[2];
        int LBCount = (Integer)parameters[3];
        byte control = (Byte)parameters[4];
        int bytesPerLB = (Integer)parameters[5];
        if (parameters[6] == null)
            throw new IllegalArgumentException("fillType == null");
        
        FillType fillType = (FillType)parameters[6];
        String pattern = parameters[7] == null ? null : (String)parameters[7];

        CommandPacket response = null;

        SCSIResultWithData res = __DrivesMediator.EraseWithPattern(LUN, location, LBA, LBCount, control, bytesPerLB, fillType, pattern);

        response = new CommandPacket(command, new Object[]{res.SCSIResult(), res.BytesProcessed()});
        return response;
    }

    /**
     * Parameters are ignored; the reply is empty.
     */
    private CommandPacket UnregisterFromOs(CommandPacket command) {
        __DrivesMediator.UnregisterFromOs();
        CommandPacket response = new CommandPacket (command, new Object[0]);
        return response;
    }

    /**
     * Register then Byte value; Route sends the empty reply.
     */
    private void WriteByte(CommandPacket command) throws CommunicationException {
        Object[] parameters = command.Parameters();

		if(parameters.length != 2)
			throw new IllegalArgumentException("parameters.length != 2");

		IDERegister reg = (IDERegister)parameters[0];
		Byte value = (Byte)parameters[1];
		__DrivesMediator.WriteB(reg, value);
    }

    /**
     * One byte array; the reply carries the mediator's int result.
     */
    private CommandPacket WriteSectorDirect(CommandPacket command) {
		Object[] parameters = command.Parameters();

		if(parameters.length != 1)
			throw new IllegalArgumentException("parameters.length != 1");
		
		byte[] sectorData = (byte[])parameters[0];
		int result = __DrivesMediator.WriteSectorDirect(sectorData);
		CommandPacket response = new CommandPacket(command, new Object[]{ result });
		return response;
    }

    /**
     * Register then Short value; as with WriteByte, Route sends the empty reply.
     */
    private void WriteWord(CommandPacket command) throws CommunicationException {
		Object[] parameters = command.Parameters();

		if(parameters.length != 2)
			throw new IllegalArgumentException("parameters.length != 2");

        IDERegister reg = (IDERegister)parameters[0];
        Short value = (Short)parameters[1];
        __DrivesMediator.WriteW(reg, value);
    }
    
    // COMMUNICATION MANAGEMENT

    @Override
    public void DataReceived() {
        // Serial data arrival is announced as a "CDR" packet with zero addressing and no
        // parameters. It goes through Notify, not the reply path.
        CommandPacket command = new CommandPacket("CDR", (byte)0, (byte)0, (byte)0, false, new Object[0]);
        Notify(command);
    }

    /**
     * The bytes are already serialized and go out unchanged; null is rejected.
     */
    public void SendQuickCommand(ByteArrayList byteData) {
        if(byteData == null)
            throw new IllegalArgumentException("responseData");
        TcpPacketManager.Instance().SendQuickCommand(byteData);
    }
    
    /**
     * Same as SendQuickCommand but uses the GPIO path of TcpPacketManager.
     */
    public void SendQuickCommandToGPIO(ByteArrayList byteData) {
    	if(byteData == null)
            throw new IllegalArgumentException("responseData");
        TcpPacketManager.Instance().SendQuickCommandToGPIO(byteData);
    }

    /**
     * Uses the same adapter that converted the incoming packet in CommandReceived.
     */
    public void Send(CommandPacket command) {
        if (command == null)
            throw new IllegalArgumentException("command");

        DataPacket dataPacket = __SendReceiveAdapter.TransformToDataPacket(command);
        TcpPacketManager.Instance().Send(dataPacket);
    }
    
    /**
     * Same conversion as Send, but the packet goes out on the GPIO path.
     */
    public void SendToGPIO(CommandPacket command) {
		if(command == null)
			throw new IllegalArgumentException("command");
		DataPacket dataPacket = __SendReceiveAdapter.TransformToDataPacket(command);
		TcpPacketManager.Instance().SendToGPIO(dataPacket);
	}

    /**
     * Converts with the notify adapter, not the send/receive one.
     */
    public void Notify(CommandPacket command) {
        if (command == null)
            throw new IllegalArgumentException("command");

        DataPacket dataPacket = __NotifyAdapter.TransformToDataPacket(command);
        TcpPacketManager.Instance().Notify(dataPacket);
    }

    /// <summary>
    ///     Retracts data from the event notification. 
    ///     Transforms retracted data to the corresponding CommandPacket structure and sends it the Route() method.
    ///     Than sends resulting CommandPacket to the client.
    /// </summary>
    /// <param name="eventObject"></param>
    @Override
    public void CommandReceived(CommandReceivedEventObject eventObject) {
		// These checks throw to the event source, before any reply can be built.
		if(eventObject == null)
			throw new IllegalArgumentException("eventObject");

		if(eventObject.GetDataPacket() == null)
			throw new IllegalArgumentException("eventObject.GetDataPacket()");

		DataPacket dataPacket = eventObject.GetDataPacket();
        
        CommandPacket command = null, response = null;
        try {
            // Conversion and Route share one try. Route throws only for a null or empty name or an
            // OtherRouter failure, so most failures caught here come from conversion.
            command = __SendReceiveAdapter.TransformToCommandPacket(dataPacket);
            response = Route(command);
        }
        catch (Exception e) {
            TalvodorLogger.WriteError(e);
            // The reply is addressed from the data packet, because command is still null when
            // the packet cannot be converted.
            response = new CommandPacket(dataPacket.CommandName(),
                                         dataPacket.ControllerIndex(),
                                         dataPacket.ChannelIndex(),
                                         dataPacket.DeviceIndex(),
                                         true, //is exception
                                         new Object[]{e.toString()});
        }
        
        try {
        	// A null response means nothing is sent, which is the case for AO, CAO and a
        	// non-CommandPacket OtherRouter result.
        	if (response != null) {
            
                // The send path is chosen from the data packet's name, which is still available
                // when conversion failed and command is null.
                if(IsGPIOCommand(dataPacket.CommandName()))
                    SendToGPIO(response);
                else
                    Send(response);
            }
        }
        catch (Exception e) {
            TalvodorLogger.WriteError(e);
            // previous response packet could be corrupted, so an error packet is sent instead
            response = new CommandPacket(dataPacket.CommandName(),
                                         dataPacket.ControllerIndex(),
                                         dataPacket.ChannelIndex(),
                                         dataPacket.DeviceIndex(),
                                         true, //is exception
                                         new Object[]{e.toString()});
            // This second send is outside any try, so if it also fails the exception leaves
            // CommandReceived.
            if (IsGPIOCommand(dataPacket.CommandName()))
            	SendToGPIO(response);
            else
            	Send(response);
        }
    }

    /// <summary>
    ///     Passes the incoming byte array to the QuickCommandSerializer object 
    ///     for the transformation to the 'command-specific' CommandPacket structure. 
    ///     The depending on command name parsed CommandPacket structure is processed 
    ///     using appropriate method of DriveMediator object. 
    ///     Then result packet in CommandPacket format is transformed into byte array using method of Serializer 
    ///     and sent back to the client depending on command name.
    /// </summary>
    /// <param name="eventObject"> Provided by event dispather eventObject which wraps incoming byte array and Serializer object which is responsible for the
    ///     serialization/deserialization of class-specific structures</param>
    /// <returns> false if the command is not a quick command </returns>
    @Override
    public boolean QuickCommandReceived(QuickCommandReceivedEventObject eventObject) {
        // The serializer from the event decodes the request and encodes the reply, so both use the
        // same wire format.
        if(eventObject == null)
			throw new IllegalArgumentException("eventObject");

        String commandName = eventObject.Command();
        byte[] byteData = eventObject.ByteData();
        QuickCommandSerializer serializer = eventObject.Serializer();

		// Stays true for every handled or overridden name. It becomes false only when no branch
		// matches, and then nothing is sent.
		boolean result = true;
        CommandPacket command = null;
        ByteArrayList responseData = null;
        CommandPacket response = null;
        try {
			// An overridden name is decoded and routed wholly by OtherRouter. A null or
			// non-CommandPacket result leaves response null, so nothing is sent while result stays
			// true.
			if(OtherRouter != null && OtherRouter.IsCommandOverriden(commandName)) {
                command = OtherRouter.QuickCommandDeserialize(commandName, byteData);
                Object otherResult = OtherRouter.Route(command);
				if(otherResult != null) {
					if(otherResult.getClass().equals(CommandPacket.class))
                        response = (CommandPacket)otherResult;
				}
            }
            else if (commandName.equals("MS_FR")) {
                // MS_FR is decoded by TransformToCommandWithoutParameters, while SFDTD below uses
                // TransformBytesCommandWithoutParameters.
                command = serializer.TransformToCommandWithoutParameters(byteData);
                response = Route(command);

            } else if(commandName.equals("MS_R")) {
                command = serializer.TransformToMediaScanReadCommand(byteData);
                response = Route(command);

            }    		
            else if (commandName.equals("SVC")) {
				command = serializer.TransformBytesToScsiVerifyCommand(byteData);
				response = Route(command);
			}
            else if (commandName.equals("1")) {
				command = serializer.TransformBytesToScsiReadCommand(byteData);
				response = Route(command);
            }
            else if (commandName.equals("2")) {
				command = serializer.TransformBytesToScsiReadTimeoutCommand(byteData);
				response = Route(command);
			}
            else if (commandName.equals("SRCT")) {
            	// SRCT shares the timed-read decoder with "2"; Route then separates them by name.
            	command = serializer.TransformBytesToScsiReadTimeoutCommand(byteData);
				response = Route(command);
			}
            else if (commandName.equals("SPRIC")) {
                // SPRIC is decoded by the plain read decoder, which matches its six-parameter
                // handler.
                command = serializer.TransformBytesToScsiReadCommand(byteData);
                response = Route(command);
            }
            else if (commandName.equals("9")) {
				command = serializer.TransformBytesToScsiWriteCommand(byteData);
				response = Route(command);
			}
            else if (commandName.equals("SFDTD")) {
				command = serializer.TransformBytesCommandWithoutParameters(byteData);
				response = Route(command);
			}
            else if (commandName.equals("GR")) {
				// GR and GW share one decoder, and their replies leave on the GPIO path.
				command = serializer.TransformBytesToGPIOCommand(byteData);
                response = Route(command);
            }
            else if (commandName.equals("GW")) {
            	command = serializer.TransformBytesToGPIOCommand(byteData);
                response = Route(command);
            }
            else if (commandName.equals("GSFM") || commandName.equals("RS") || commandName.equals("RSI")) {
                // All three status commands share one decoder and one reply reduction.
                command = serializer.TransformBytesToOneOfReadStatusCommands(byteData);
                response = Route(command);
                // Route turns any handler failure into an exception packet carrying one message
                // string, which is sent as it is; this length check guards the cast below against
                // a handler that returns a different shape.
                if (!response.IsException()) {
                    if (response.Parameters().length != 1)
                    	throw new CommunicationException("QuickCommandReceived - " + commandName + ": command.Parameters().length != 1");

				    ATAStatus status = (ATAStatus)response.Parameters()[0];
				    // The ATAStatus reply becomes two values, the status byte followed by the
				    // error byte.
				    response = new CommandPacket(response, new Object[]{ status.StatusByte(), status.ErrorByte() });
                }
            }
			else if(commandName.equals("PAC")) {
                // PAC replies are encoded by the generic layout after routing.
                command = serializer.TransformBytesToProcessAtaCommand(byteData);
                response = Route(command);
            }
			else
				result = false;

            // Exception replies built inside Route also pass through here and get the generic
            // layout.
            if (response != null)
                responseData = TransformResponseToBytes(response, serializer);
            
        }
        catch (Exception e) {
            // If the addressing decode below also throws, the exception leaves
            // QuickCommandReceived and nothing is sent.
            TalvodorLogger.WriteError(e);
            
            // If the failure happened before or inside deserialization, only the addressing is
            // taken from the bytes for the error reply.
            if (command == null)
                command = serializer.TransformToCommandWithoutParameters(byteData);
            // Unlike Route's replies, the message here is e.toString(), so it includes the
            // exception class name.
            response = new CommandPacket(command.CommandName(),
                                         command.ControllerIndex(),
                                         command.ChannelIndex(),
                                         command.DeviceIndex(),
                                         true, //is exception
                                         new Object[]{e.toString()});

            // The flush command keeps its own reply layout; every other quick command gets the
            // exception packet in the generic layout.
            if (command.CommandName().equals("SFDTD"))
                responseData = serializer.TransformFlushDiskToDiskCopyStateCommandToBytes(response);
            else
                responseData = TransformResponseToBytes(response, serializer);
        }

        // Null when the name matched no branch or an override produced no reply.
        if (responseData != null) {
            if(IsGPIOCommand(commandName))
            	SendQuickCommandToGPIO(responseData);
            else
            	SendQuickCommand(responseData);
        }
        
        return result;
    }

	@Override
	public boolean IsGPIOCommand(String commandName) {
		// Null or empty names throw rather than returning false.
		if(commandName == null || commandName.length() == 0)
			throw new IllegalArgumentException("commandName");
		// Exactly four names use the GPIO path.
		return	commandName.equals("GR") ||
				commandName.equals("GW") ||
				commandName.equals("GBO") ||
				commandName.equals("GEO");
	}

    @Override
    public boolean IsNotifyCommand(String commandName) {
        // Like IsGPIOCommand, null or empty names throw.
        if(commandName == null || commandName.length() == 0)
            throw new IllegalArgumentException("commandName");
        // Exactly the two names for which Route builds no reply.
        return	commandName.equals("AO") ||
                commandName.equals("CAO");
    }

    /// <summary>
	///     Stops the TCP packet manager, the GPIO mediator and the serial port mediator.
	/// </summary>
	public void Stop() {
		// Stops TCP first, then GPIO, then the serial port if it was created.
		TcpPacketManager.Instance().Stop();
        GPIOMediator.Instance().Stop();
        if (__SerialPortMediator != null)
            __SerialPortMediator.Stop();
	}
	
	public boolean IsInitialized() {
		// Reports the GPIO state captured in the constructor, not a live query.
		return __IsInitialized;
	}
	
	public GPIOMediator GPIOMediator() {
		// Returns the singleton each time rather than a field of this router.
		return GPIOMediator.Instance();
	}
}
