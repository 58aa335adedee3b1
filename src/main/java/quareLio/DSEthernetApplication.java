/*
 * Runs DiskSense as a console server over standard input and output. Loading the class reads the
 * version text from a file beside the jar or class folder. RunServer prints a banner, calls Start,
 * and then reads command lines until it gets "exit" or end of input, starting or stopping the
 * router as each command allows. Start clears the temp folder, builds a DrivesMediator and a
 * CommandPacketRouter, and links a DSEthernetRouter to it. Stop shuts the router down. __IsStarted
 * and __MainWriter are shared state, so RunServer must create the writer before Start or Stop can
 * write to it.
 */
package quareLio;

import dalmetix.DrivesMediator;

import talvodor.Common.CommonConstants;
import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;
import talvodor.Communication.CommandPacketRouter;
import talvodor.Communication.Tcp.TcpCommunicationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;

import org.jdesktop.application.Application;

public class DSEthernetApplication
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
    /**
     * True from the point Start passes the router check until Stop runs; the command loop uses it
     * so that "start" and "stop" only act when they change the state.
     */
    private boolean __IsStarted;
    /**
     * Wraps System.out and is created only in RunServer; Start and Stop write to it, so calling
     * them before RunServer would find it null.
     */
    private BufferedWriter __MainWriter;

    /**
     * Runs once when the class loads, before main. A missing file turns the message itself into
     * the version string. An IOException leaves __Version null.
     */
    static
    {
        String applicationPath = GetApplicationPath();
        File file = new File(applicationPath + "/" + CommonConstants.VERSION_FILE_NAME);
        if (!file.exists())
        {
            String message = "Version file is not found!";
            TalvodorLogger.WriteCritical(message);
            __Version = message;
        }
        else
        {
            try
            {
                FileReader reader = new FileReader(file);
                // Treats the file length in bytes as a char count; only the chars read are kept.
                char[] buffer = new char[(int) file.length()];
                int count = reader.read(buffer, 0, buffer.length);
                reader.close();

                // An empty file gives an empty version; Math.max keeps a -1 end-of-stream return
                // from becoming a negative length.
                __Version = new String(buffer, 0, Math.max(count, 0));
            }
            catch (IOException ex)
            {
                TalvodorLogger.WriteCritical(ex);
            }

        }
    }

    private void WriteToConsole(BufferedWriter writer, String message) throws IOException
    {
        writer.write(message + "\n");
        writer.flush();
    }

    /**
     * The working folder is created before the temp folder, since File.mkdir creates only the last
     * element of the path. An existing temp folder is emptied instead, so each Start begins with
     * no temp files.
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

    /**
     * Any IOException or TcpCommunicationException from the first Start or from reading input goes
     * to the catches. The finally block always stops a running router, closes both streams and
     * asks the Swing application framework to exit.
     */
    private void RunServer() throws IOException
    {
        String command = "";

        InputStreamReader inputReader = new InputStreamReader(System.in);
        BufferedReader bufferedReader = new BufferedReader(inputReader);

        OutputStreamWriter outputWriter = new OutputStreamWriter(System.out);
        __MainWriter = new BufferedWriter(outputWriter);

        __MainWriter.write("DS Ethernet, Version " + __Version + "\n");
        __MainWriter.write("Initializing DiskSense...\n");
        __MainWriter.flush();
        try
        {
            this.Start();
            while (!command.equals(EXIT_COMMAND))
            {
                command = bufferedReader.readLine();
                // End of input is treated like the exit command.
                if (command == null)
                {
                    break;
                }
                // Any line other than a valid "start" or "stop" is ignored, including "start"
                // while running and "stop" while stopped.
                if (command.equals(START_COMMAND) && !__IsStarted)
                {
                    try
                    {
                        this.Start();
                    }
                    catch (TcpCommunicationException ex)
                    {
                        TalvodorLogger.WriteCritical(ex);
                        __MainWriter.write(ex.getMessage());
                    }
                }
                else if (command.equals(STOP_COMMAND) && __IsStarted)
                {
                    this.Stop();
                }
            }
        }
        catch (IOException e)
        {
            __MainWriter.write(e.getMessage());
            TalvodorLogger.WriteError(e);
        }
        catch (TcpCommunicationException e)
        {
            __MainWriter.write(e.getMessage());
            TalvodorLogger.WriteError(e);
        }
        finally
        {
            // This also runs when Start throws UnsupportedOperationException for having no
            // controllers, because Start sets __IsStarted before that check.
            if (__IsStarted)
            {
                this.Stop();
            }
            __MainWriter.flush();
            bufferedReader.close();
            __MainWriter.close();
            Application.getInstance().exit();
        }

    }

    public void Start() throws TcpCommunicationException, IOException
    {
        ClearTempFolder();

        __DrivesMediator = new DrivesMediator();

        String message = "DiskSense has started succesfully.";

        __Router = new CommandPacketRouter(__DrivesMediator);
        // DSEthernetRouter gets this application and the router's GPIO mediator, so the router can
        // pass it commands it does not handle itself.
        __Router.OtherRouter = new DSEthernetRouter(this, __Router.GPIOMediator());

        if (!__Router.IsInitialized())
        {
            message = "DiskSense has encountered an initialization error";
            TalvodorLogger.WriteCritical(message);
            WriteToConsole(__MainWriter, message);
            // An uninitialized router ends the whole JVM with status 0, so neither the finally
            // block of RunServer nor any caller's handler runs.
            System.exit(0);
        }
        // Set before the controller check, so a Start that throws still leaves the router marked
        // as running, and Stop can release it.
        __IsStarted = true;

        if (__DrivesMediator.GetControllers().length > 0)
        {
            message = "DiskSense has started succesfully.";
            TalvodorLogger.WriteInfo(message);
            WriteToConsole(__MainWriter, message);
        }
        else
        {
            message = "DiskSense didn't find any SATA controllers.";
            TalvodorLogger.WriteCritical(message);
            WriteToConsole(__MainWriter, message);
            throw new UnsupportedOperationException(message);
        }

    }

    /**
     * Requires an earlier Start, because __Router is only assigned there.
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
     * Returns the folder that holds the jar, or the folder that holds the class file when it is
     * not in a jar, with a trailing separator. For example,
     * "file:/opt/app/ds.jar!/quareLio/DSEthernetApplication.class" becomes "/opt/app/ds.jar!/…",
     * then "/opt/app/ds.jar", then "/opt/app/".
     */
    public static String GetApplicationPath()
    {
        URL loc = DSEthernetApplication.class.getResource("DSEthernetApplication.class");
        try
        {
            String pathString = URLDecoder.decode(loc.getPath() , "UTF-8");
            if (pathString.startsWith("file:")) pathString = pathString.substring("file:".length());
            int jarIndex = pathString.indexOf(".jar!");
            if (jarIndex > -1)
            {
                // Keeps ".jar" so that the separator search below cuts at the jar's own folder and
                // not inside the jar entry path.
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
        // Reached only if UTF-8 decoding is unsupported, which every Java platform must support.
        return "";
    }

    public static void main(String[] args) throws IOException
    {
        DSEthernetApplication application = new DSEthernetApplication();
        application.RunServer();
    }
}
