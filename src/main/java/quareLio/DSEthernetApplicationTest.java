/*
 * Measures read-verify throughput on a real disk from main. It opens console streams, finds the
 * first device on the first two channels of the first controller, then issues ReadVerify calls of
 * 2048 blocks each from LBA 0. It stops once the next start LBA reaches 1,000,000, then prints the
 * elapsed time, the data size, the MB/s figure and each call's integer result. It also holds
 * copies of the application's start, stop, temp-folder and path helpers. Its console writer is
 * static, so the static main, SetUp and WriteToConsole share it, and main must create it before
 * any of them write.
 */
package quareLio;

import dalmetix.ATAChannel;
import dalmetix.ATAController;
import dalmetix.ATADeviceException;
import dalmetix.ATADisk;
import dalmetix.ATAIdentifyStatusWithData;
import dalmetix.ATAResultWithData;
import dalmetix.Constants;
import dalmetix.DrivesMediator;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.SCSIResult;
import dalmetix.HDDChannel;
import dalmetix.HDDController;
import dalmetix.System.LinuxRecognizer;

import talvodor.Common.CommonConstants;
import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;
import talvodor.Communication.CommandPacketRouter;
import talvodor.Communication.Tcp.TcpCommunicationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DSEthernetApplicationTest
{

    private static final String NO_START = "no_start";
    private static final String WINDOW_MODE = "window";
    private static final String STOP_COMMAND = "stop";
    private static final String START_COMMAND = "start";
    private static final String EXIT_COMMAND = "exit";
    private static String __Version;
    private static String[] __StartupParams;
    private CommandPacketRouter __Router;
    private DrivesMediator __DrivesMediator;
    private boolean __IsStarted;
    /**
     * Static here, unlike in the application, so the static helpers can reach it; main assigns it
     * before anything writes.
     */
    private static BufferedWriter __MainWriter;

    /**
     * SetUp fills both; main reads only __Device.
     */
    private static ATADisk __Device, __Destination;

    /**
     * Needs at least one controller, which must be an HDDController, with at least two channels
     * that each have a device. Otherwise the indexing or the cast throws.
     */
    private static void SetUp()
    {
        LinuxRecognizer recognizer = new LinuxRecognizer();
        ATAController[] controllers = recognizer.FindDrives();

        HDDController sataController = (HDDController)controllers[0];
        ArrayList<ATAChannel> channels = sataController.Channels();



        ATAChannel channel = channels.get(0);
        int deviceId = channel.Devices()[0].OSDeviceId();
        // The device is identified as master with a timeout argument of 20 * 1000. The result's
        // DeviceInfo, together with the OS device id of the channel's first device, builds the
        // ATADisk.
        ATAIdentifyStatusWithData identifyData = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20 * 1000);
        __Device = new ATADisk(channel, ATADeviceLocation.dlMaster, deviceId, identifyData.DeviceInfo());
        __Device.RegisterIfNotAvailable();

        // The same steps on the second channel give the destination disk.
        channel = channels.get(1);
        deviceId = channel.Devices()[0].OSDeviceId();
        identifyData = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20 * 1000);
        __Destination = new ATADisk(channel, ATADeviceLocation.dlMaster, deviceId, identifyData.DeviceInfo());
        __Destination.RegisterIfNotAvailable();
    }

    /**
     * Swallows IOException and logs it under DSEthernetApplication's logger name, so callers such
     * as Start and main never see write failures.
     */
    private static void WriteToConsole(String message)
    {
        try
        {
            __MainWriter.write(message + "\n");
            __MainWriter.flush();
        }
        catch (IOException ex)
        {
            Logger.getLogger(DSEthernetApplication.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Creates the working folder first, because mkdir makes one level only. It then creates the
     * temp folder, or empties it if it already exists.
     */
    private void ClearTempFolder()
    {
        File folder = new File(CommonConstants.WORKING_FOLDER);
        if (!folder.exists())
        {
            folder.mkdir();
        }
        folder = new File(CommonConstants.TEMP_FOLDER);
        if (!folder.exists())
        {
            folder.mkdir();
        }
        else
        {
            Helper.EmptyDirectory(CommonConstants.TEMP_FOLDER);
        }
    }

    public void RunServer()
    {
    }

    /**
     * Builds the mediator and router like the application's Start but attaches no
     * DSEthernetRouter. On an uninitialized router it ends the JVM. With no controllers it throws
     * after __IsStarted is already true.
     */
    public void Start() throws TcpCommunicationException, IOException
    {
        ClearTempFolder();

        __DrivesMediator = new DrivesMediator();

        String message = "DiskSense has started succesfully.";

        __Router = new CommandPacketRouter(__DrivesMediator);


        if (!__Router.IsInitialized())
        {
            message = "DiskSense has encountered an initialization error";
            TalvodorLogger.WriteCritical(message);
            WriteToConsole(message);
            System.exit(0);
        }
        __IsStarted = true;

        if (__DrivesMediator.GetControllers().length > 0)
        {
            message = "DiskSense has started succesfully.";
            TalvodorLogger.WriteInfo(message);
            WriteToConsole(message);
        }
        else
        {
            message = "DiskSense didn't find any SATA controllers.";
            TalvodorLogger.WriteCritical(message);
            WriteToConsole(message);
            throw new UnsupportedOperationException(message);
        }

    }

    /**
     * Needs a prior Start for __Router and main's setup for __MainWriter.
     */
    public void Stop() throws IOException
    {
        // Free critical resources.
        __Router.Stop();

        __IsStarted = false;

        String message = "DiskSense has been stopped.";
        TalvodorLogger.WriteInfo(message);
        __MainWriter.write(message + "\n");
        __MainWriter.flush();
    }

    public static String GetVersion()
    {
        return __Version;
    }

    /**
     * Takes the same steps as the application's version and resolves the folder from
     * DSEthernetApplication's class resource, not this class's.
     */
    public static String GetApplicationPath()
    {
        URL loc = DSEthernetApplication.class.getResource("DSEthernetApplication.class");
        try
        {
            String pathString = URLDecoder.decode(loc.getPath(), "UTF-8");
            if (pathString.startsWith("file:"))
            {
                pathString = pathString.substring("file:".length());
            }
            int jarIndex = pathString.indexOf(".jar!");
            if (jarIndex > -1)
            {
                pathString = pathString.substring(0, jarIndex + ".jar".length());
            }
            String sep = System.getProperty("file.separator");
            int pathSepIndex = pathString.lastIndexOf(sep);
            if (pathSepIndex > -1)
            {
                pathString = pathString.substring(0, pathSepIndex + sep.length());
            }

            return pathString;
        }
        catch (UnsupportedEncodingException uee)
        {
        }
        return "";
    }

    /**
     * Checked exceptions from disk access propagate out of main, and only the final close is
     * guarded.
     */
    public static void main(String[] args) throws NoSuchAlgorithmException, ATADeviceException
    {
        InputStreamReader inputReader = new InputStreamReader(System.in);
        BufferedReader bufferedReader = new BufferedReader(inputReader);

        OutputStreamWriter outputWriter = new OutputStreamWriter(System.out);
        __MainWriter = new BufferedWriter(outputWriter);

        SetUp();

        System.out.println("VerifySectors");
        byte LUN = 0;
        ATADeviceLocation location = ATADeviceLocation.dlMaster;
        // 2048 blocks per ReadVerify call, so each step adds 2048 * STANDARD_SECTOR_SIZE bytes to
        // dataSize.
        short LBCount = 2048;
        byte control = 0;
        ATADisk instance = __Device;
        SCSIResult expResult = SCSIResult.scsiOk;


        Hashtable<Integer, ATADisk[]> devices = new Hashtable<Integer, ATADisk[]>();

        ArrayList<Integer> timeList = new ArrayList<Integer>();
        int LBA = 0;
        
        long dataSize = 0;

        long start = System.nanoTime();
        HDDChannel channel = (HDDChannel)instance.Channel();
        // The start LBA runs 0, 2048, … up to 999,424, which is 489 calls. The last call reaches
        // block 1,001,471, so dataSize ends at 1,001,472 sectors' worth of bytes.
        while (LBA < 1000000)
        {
            ATAResultWithData result =  instance.ReadVerify(location, LBA, LBCount, 20000);
            dataSize += LBCount * Constants.STANDARD_SECTOR_SIZE;
            // Stores each call's integer result in order, to be printed after the summary.
            timeList.add(result.IntegerResult());
            LBA += LBCount;
        }
        long end = System.nanoTime();
        // Converts nanoseconds to whole milliseconds, truncating.
        long time = (end - start) / 1000000;

        WriteToConsole("Time: " +  (time) + "ms, " + " Data: " + dataSize);

        // Bytes divided by milliseconds times 1000 gives decimal megabytes per second. For
        // example, 512,000,000 bytes in 4,000 ms is 512,000,000 / 4,000,000 = 128, truncated to a
        // whole number.
        long speed = (dataSize / (time * 1000));
        WriteToConsole("MB/s: " + speed);

        for (int i = 0; i < timeList.size(); i++)
        {
            long t = timeList.get(i);
            WriteToConsole("" + t);
        }

        try
        {

            // Closing the writer also closes System.out beneath it.
            __MainWriter.close();
        }
        catch (IOException ex)
        {
            Logger.getLogger(DSEthernetApplication.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
