package dalmetix.System;

import dalmetix.ATAController;
import dalmetix.ATADeviceException;
import dalmetix.ATAUnknownDevice;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.PortCommutation;
import dalmetix.HDDChannel;
import dalmetix.HDDController;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.CommonConstants;
import talvodor.Common.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * HDD Recognizer with specific Linux implemented drive scanning method.
 */
public final class LinuxRecognizer implements IRecognizer
{
    // 1. Private constants
    // Linux shell command.
    private static final String LSPCI_COMMAND = "/sbin/lspci -v";
    // String Fragment which indicates places where I/O port addresses are in the string
    private static final String IO_PORTS_PHRAZE = "I/O ports at";
    // System directory where linux links the information about all the PCI devices, bridged or not.
    private static final String BASE_DEVICE_DIRECTORY = "/sys/bus/pci/devices";
    // Slot directory common prefix.
    private static final String SLOT_DIRECTORY_PREFIX = "0000:";
    // common word in identifier of all lower level directories.
    private static final String HOST_WORD = "host";
    
    // Offset added to the alternative port address read from the command output
    private static final int ALT_PORT_OFFSET = 2 ;
    
    // Phraze which indicates SATA IDE controller
    private static final String SATA_IDE_CONTROLLER_PHRAZE = "SATA IDE Controller";
    // Phraze which indicates regular IDE controller
    private static final String IDE_CONTROLLER_PHRAZE = ") IDE Controller";
    
    // Base port for main IDE controller
    private static final int IDE_PRIMARY_BASE_PORT = 0x1f0; 
    // Alt port for main IDE controller
    private static final int IDE_PRIMARY_ALT_PORT = 0x3f6 ;
    // Base port for auxiliary IDE controller
    private static final int IDE_SECONDARY_BASE_PORT = 0x170 ;
    // Alt port for auxiliary IDE controller
    private static final int IDE_SECONDARY_ALT_PORT = 0x376 ;
        
    // 2. Private methods
    // 2.1. Device creation
    /**
     * Creates IDE channels. For typical IDE controller has 2 channels.
     * Master and slave devices of a channel share the same ID.
     * @param controller HDDController object for which channels should be added.
     * @param slotName Name of the slot for device, which channels are created.
     * @param deviceInfo String which describes devicea and range of I/O
     * addresses of each device.
     */
    private void CreateIDEChannels(HDDController controller, String slotName, String deviceInfo)
    {
        // Get device IDs for this controller's host directories
        Integer[] deviceIds = GetDeviceIdentifiers(slotName);
        
        // Fewer than two host directories means no channel is created for this slot at all.
        if (deviceIds.length < 2)
        {
            return;
        }
        
        // Master and slave get the same id, and the fixed legacy ports are used rather than any
        // ports parsed from the lspci text.
        HDDChannel primaryChannel = CreateIDEChannel(controller, IDE_PRIMARY_BASE_PORT, IDE_PRIMARY_ALT_PORT, deviceIds[0], deviceIds[0]);
        controller.Channels().add(primaryChannel);
        
        if (deviceIds.length >= 4)
        {
            // The secondary channel takes the third sorted id; the second and fourth ids are never
            // used.
            HDDChannel secondaryChannel = CreateIDEChannel(controller, IDE_SECONDARY_BASE_PORT, IDE_SECONDARY_ALT_PORT, deviceIds[2], deviceIds[2]);
            controller.Channels().add(secondaryChannel);
        }
        
    }
    
    /**
     * Creates certain {@link HDDChannel} object. Also creates {@link ATAUnknownDevice}
     * objects which represent master and slave devices on the given channel.
     * @param controller {@link HDDController} for which given {@link HDDChannel}
     * should be added.
     * @param basePort Base port of the IDE channel.
     * @param altPort Alternative port of the IDE channel.
     * @param masterId ID of the device located in master position on the channel.
     * @param slaveId ID of the device located in slave position on the channel.
     * @return Pointer to the created {@link HDDChannel} object.
     */
    private HDDChannel CreateIDEChannel(HDDController controller, int basePort, int altPort, int masterId, int slaveId)
    {
        HDDChannel channel = new HDDChannel(controller, basePort, altPort, PortCommutation.IDE);

        ATAUnknownDevice master = new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, masterId);
        ATAUnknownDevice slave = new ATAUnknownDevice(channel, ATADeviceLocation.dlSlave, slaveId);

        channel.SetMasterDevice(master);
        channel.SetSlaveDevice(slave);
        
        return channel;
    }
    
    /**
     * Principal method for HDD controller creation. Method looks for devices
     * which correspond to given phraze, and adds channels for all of them. For
     * all devices method creates {@link ATAUnknownDevice} and adds it to
     * corresponding channels.
     *
     * @param controllerPhraze Phraze that we use for searching of the needed info.
     * @param deviceInfo String with the information about the devices in the system.
     * @param portCommutation Indicates port commutation: IDE or SATA.
     * @return {@link HDDController} object containing all added channels and devices.
     * @throws ATADeviceException 
     */
    private HDDController CreateController(String controllerPhraze, String deviceInfo, PortCommutation portCommutation) throws ATADeviceException
    {
        // 1. Looking for all the coincidences
        // 1.1 Locate the phraze for the controller
        int controllerIndex = deviceInfo.indexOf(controllerPhraze);
        // The phrase serves as both constructor arguments.
        HDDController result = new HDDController(controllerPhraze, controllerPhraze);

        while (controllerIndex >= 0)
        {
            // Cuts the text back to the start of the line holding the phrase, so the slot name is
            // the first word of the remaining text.
            deviceInfo = TakeSubstringStartingFromId(deviceInfo, controllerIndex);
            // 2. Get slot name
            String slotName = GetSlotName(deviceInfo);
            // Drops the slot name so later searches start after it.
            deviceInfo = deviceInfo.substring(slotName.length());
            
            // 3. Looking what string fragment contains information about the port we are looking for.
            int nextDeviceIndex = deviceInfo.indexOf(CommonConstants.NEW_LINE);
            int ioPortsIndex = -1;
            int portsCounter = 0;
            
            if(controllerPhraze.equals(SATA_IDE_CONTROLLER_PHRAZE))
            {
                ArrayList<String> ports = new ArrayList<String>();
                // Shift information past the phrase, so the next search never finds this
                // controller again, with or without port lines.
                deviceInfo = deviceInfo.substring(deviceInfo.indexOf(controllerPhraze) + controllerPhraze.length());
                nextDeviceIndex = deviceInfo.indexOf(CommonConstants.NEW_LINE);

                // Looking for I/O port addresses
                while (((ioPortsIndex = deviceInfo.indexOf(IO_PORTS_PHRAZE)) >= 0) && (ioPortsIndex < nextDeviceIndex))
                {
                    portsCounter++;
                    // 4.1. Locate port range limits
                    deviceInfo = deviceInfo.substring(ioPortsIndex + IO_PORTS_PHRAZE.length() + 1);
                    int firstSpaceIndex = deviceInfo.indexOf(" ");

                    if (firstSpaceIndex < 0)
                    {
                        throw new ATADeviceException("firstSpaceIndex < 0");
                    }

                    // For example "I/O ports at 1f0 [size=8]" yields "1f0".
                    String port = deviceInfo.substring(0, firstSpaceIndex);
                    // 4.2. Add found port to temporary storage
                    ports.add(port);

                    // 4.3. Shift information forward
                    deviceInfo = deviceInfo.substring(port.length());
                    nextDeviceIndex = deviceInfo.indexOf(CommonConstants.NEW_LINE);
                }

                CreateChannels(result, ports, slotName, portCommutation);
            }
            else if (controllerPhraze.equals(IDE_CONTROLLER_PHRAZE))
            {
                CreateIDEChannels(result, slotName, deviceInfo);
                // Shift information forward
                controllerIndex = deviceInfo.indexOf(controllerPhraze);
                deviceInfo = deviceInfo.substring(controllerIndex + controllerPhraze.length());
            }
            else
            {
                throw new UnsupportedOperationException("CreateHDDController: " + controllerPhraze);
            }
            
            // 5. Looking for the next controller
            controllerIndex = deviceInfo.indexOf(controllerPhraze);
        }

        return result;
    }
    
    /**
     * Method for looking in low level drirectories all the devices that
     * correpond to certain channel. Searchs the subdirectories of the specific
     * slot directory and look for ids of devices by looking for directories
     * beginning with "host".
     * 
     * @param slotName name of the slot for which system stores information of the devices.
     * @return Array of found devices.
     * @see BASE_DEVICE_DIRECTORY
     * @see SLOT_DIRECTORY_PREFIX
     * @see HOST_WORD
     */
    private Integer[] GetDeviceIdentifiers(String slotName)
    {
        // 1. Nawigate files
        File file = new File(BASE_DEVICE_DIRECTORY + "/" + SLOT_DIRECTORY_PREFIX + slotName);

        // list() returns null when the directory is missing, which makes the loop throw
        // NullPointerException.
        String[] children = file.list();
        // 2. Looking for the directories
        ArrayList<Integer> deviceIdList = new ArrayList<>();

        for (int i = 0; i < children.length; ++i)
        {
            // 2.1. Store directory name
            String childFile = children[i];
            // 2.2. Looking for relevant files
            // relevant files are starting with "host"
            if (childFile.startsWith(HOST_WORD))
            {
                // Only names of the form "host" followed by an integer count; for "host3" the id
                // is 3, and "hostX" is skipped.
                childFile = childFile.substring(HOST_WORD.length());
                try
                {
                    int deviceId = Integer.parseInt(childFile);
                    deviceIdList.add(deviceId);
                }
                catch (NumberFormatException ex)
                {
                    // Do nothing. Just ignore this value. 
                }
            }
        }

        Integer[] deviceIds = Helper.ConvertToArray(deviceIdList, Integer.class);
        // Sorting gives ids in ascending order so index positions map to channels consistently.
        Arrays.sort(deviceIds);
        return deviceIds;
    }
    
    /**
     * Gets under which fragment of the string information about
     * certain device is located.
     * 
     * @param deviceInfo String with information about the devices in the system.
     * @return String which indicates slot name of the device which fragment
     * begins with this string.
     */
    private String GetSlotName(String deviceInfo)
    {
        // Looking for first slot delimiter
        int firstSpaceIndex = deviceInfo.indexOf(" ");
        // Get slot name
        String result = deviceInfo.substring(0, firstSpaceIndex);
        
        return result;
    }
    
    /** Run appropriate Linux command to get needed information about the system.
     * 
     * @return String with information about the device's controller.
     */
    private String RunLinuxCommand()
    {
        // 3.1. Request information about the devices in the system
        String result = Helper.RunShellCommand(LSPCI_COMMAND);
        return result;
    }
    
    /**
     * Create {@link ATAController} objects for all devices on the
     * computer.
     * {@link CreateController} is called for creating separately the controller
     * of one type, like SATA controller and common IDE controller.
     * @param deviceInfo String with devices information received as a result of
     * linux command.
     * @return array of all the {@link HDDController} objects which represent all
     * the controllers on the computer.
     * @throws ATADeviceException 
     */
    private ATAController[] CreateControllers(String deviceInfo) throws ATADeviceException
    {
        ArrayList<ATAController> list = new ArrayList<>();
        
        try
        {
            // Both controllers are always added, even with no channels; an exception in the SATA
            // step also skips the IDE controller.
            HDDController sataController = CreateController(SATA_IDE_CONTROLLER_PHRAZE, deviceInfo, PortCommutation.SATA);
            list.add(sataController);

            HDDController ideController = CreateController(IDE_CONTROLLER_PHRAZE, deviceInfo, PortCommutation.IDE);
            list.add(ideController);
        }
        catch (Exception e)
        {
            TalvodorLogger.WriteCritical(e);
        }

        ATAController[] result = new ATAController[list.size()];
        list.toArray(result);
        
        return result;
    }
    
    /**
     * Create the channels on the given {@link HDDController}.
     * For all the channels creates 2 {@link ATAUnknownDevice} objects
     * master and slave of the channel and adds them to it.
     * 
     * @param controller Controller on which channels should be added.
     * @param ports Array of all the ports.
     * @param slotName Slot name of the controller for looking devices.
     * @param port Port commutation for the channels.
     * @throws ATADeviceException 
     */
    private void CreateChannels(HDDController controller, ArrayList<String> ports, String slotName, PortCommutation port) throws ATADeviceException
    {
        // 1. Get device IDs for this controller's host directories
        Integer[] deviceIds = GetDeviceIdentifiers(slotName);
        
        // 2. Create the HDDChannels from temporary array
        for (int i = 0; i < ports.size() - 1; i += 2)
        {
            // 2.1. Obtain port values for each temporary string
            String basePortString = ports.get(i);
            String altPortString = ports.get(i + 1);
            
            // 2.2. Convert the obtained string to the numeric values
            int basePort = Integer.parseInt(basePortString, 16);
            // Adds 2 to the parsed alternate range start; for a range at 3f4 the alternate port
            // becomes 0x3f6.
            int altPort = Integer.parseInt(altPortString, 16) + ALT_PORT_OFFSET;
            
            // 2.3. Initialize the channel
            HDDChannel channel = new HDDChannel(controller, basePort, altPort, port);
            int deviceIndex = i / 2;
            // Each port pair needs its own host id in order; the pair at index i uses the (i/2)-th
            // sorted id.
            if (deviceIds.length <= deviceIndex)
            {
                throw new ATADeviceException("deviceIds.size() <= deviceIndex");
            }

            // Insertion at the front reverses the order, so the last parsed pair ends up as the
            // first channel.
            controller.Channels().add(0, channel);
            // 2.4. Get the Id of device For this channel
            int deviceId = deviceIds[deviceIndex];
            // 2.5. Put unknown device at master position
            ATAUnknownDevice masterDevice = new ATAUnknownDevice(channel, ATADeviceLocation.dlMaster, deviceId);
            
            channel.SetMasterDevice(masterDevice);
            // 2.6. Put unknown device at slave position
            TalvodorLogger.WriteInfo("Device with Id=" + deviceId + " was added to channel with port " + channel.BasePort());
            // The slave shares the master's id.
            ATAUnknownDevice slaveDevice = new ATAUnknownDevice(channel, ATADeviceLocation.dlSlave, deviceId);
            channel.SetSlaveDevice(slaveDevice);
        }
    }
    
    /*
     * Gets substring of the input string which begins at the first occurrence
     * of new line char (\n) before defined index.
     * getting substring of input string starting from the first occurrence of
     * new line char before given index.
     * @param deviceInfo input string.
     * @param controllerPhrazeIndex Index from which new line should be searched.
     * @return Substring of the input string starting with first occurrence of
     * new line char (\n) before given index.
     */
    private String TakeSubstringStartingFromId(String deviceInfo, int controllerPhrazeIndex)
    {
        String result = "";
        char ch = deviceInfo.charAt(controllerPhrazeIndex);
        int index = controllerPhrazeIndex;
        char newLineChar = CommonConstants.NEW_LINE.charAt(0);
        
        // Walks backward to the previous newline; reaching index -1 makes the result the whole
        // string.
        while ((ch != newLineChar) && index >= 0)
        {
            --index;
            // Reaching the start of the string ends the search
            ch = index >= 0 ? deviceInfo.charAt(index) : newLineChar;
        }
        
        result =  deviceInfo.substring(index + 1);
        return result;
    }
    
    // 3. Public methods
    /**
     * Linux specific implementation of the findDrives method.
     * 
     * @return array of found ATA devices on the computer.
     */
    @Override
    public ATAController[] FindDrives()
    {
        String commandResult = RunLinuxCommand();
        
        // An empty command output yields an empty array instead of parsing.
        if (commandResult.equals(""))
        {
            return new ATAController[0];
        }
        
        ATAController[] result = new ATAController[0];
        
        try
        {
            result = CreateControllers(commandResult);
        }
        catch (ATADeviceException ex)
        {
            TalvodorLogger.WriteError("LinuxRecognizer.CreateControllers: " + ex.toString());
        }
        
        return result;
    }
}
