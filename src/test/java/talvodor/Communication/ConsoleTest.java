/*
 * Runs the server process through Wire.Server and types console commands. It checks the printed
 * lines, and checks that the IDC request answers on port 4444 both before and after a stop and
 * start. A second test puts a plain file where the log folder belongs and checks that the server
 * still starts, answers and exits; the folder is restored afterwards.
 */
package talvodor.Communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The console job: start, stop, start again and exit, with the drive configuration answering on
 * port 4444 while the server runs.
 */
public class ConsoleTest
{
    private static void AssertConfigurationAnswers() throws Exception
    {
        // A new connection each time, closed by try-with-resources, so the check after a restart
        // opens a fresh connection.
        try (Wire.Client client = new Wire.Client(4444))
        {
            Wire.Reply reply = client.Call(new Wire.Request("IDC", 0, 0));
            assertEquals("IDC", reply.Command);
            assertFalse(reply.IsException);
            Wire.Value sataController = reply.Values().get(0).Children.get(0);
            assertEquals(2, sataController.Field("__Channels").Children.size());
        }
    }

    @Test
    public void StopStartAndExit() throws Exception
    {
        try (Wire.Server server = new Wire.Server())
        {
            AssertConfigurationAnswers();

            server.Type("stop");
            server.Await("DiskSense has been stopped.");
            server.Type("start");
            server.Await("DiskSense has started succesfully.");
            AssertConfigurationAnswers();

            server.Type("exit");
            // exit must end the process with status 0.
            assertEquals(0, server.Process.waitFor());
        }
    }

    @Test
    public void StartsWhenNoLogFileCanBeMade() throws Exception
    {
        Path logs = Paths.get("/dev/shm/Talvodor/Logs");
        Path kept = Paths.get("/dev/shm/Talvodor/Logs.kept");
        Files.createDirectories(logs);
        // The existing folder is moved aside so a plain file can take its path; the finally block
        // puts it back.
        Files.move(logs, kept);
        // A file where the log folder belongs.
        Files.createFile(logs);
        Process server = Wire.Server.Start();
        try
        {
            // The logger's own error text has no line end, so it leads the started line.
            BufferedReader console = new BufferedReader(new InputStreamReader(server.getInputStream()));
            String line = console.readLine();
            // A null line means the output ended without the started message, which makes
            // assertNotNull fail.
            while (line != null && !line.endsWith("DiskSense has started succesfully."))
                line = console.readLine();
            assertNotNull(line);
            AssertConfigurationAnswers();
            server.getOutputStream().write("exit\n".getBytes());
            server.getOutputStream().flush();
            // Gives the process 30 seconds to exit after the command.
            assertTrue(server.waitFor(30, TimeUnit.SECONDS));
        }
        finally
        {
            // destroy ends a server that did not exit before the file is deleted and the folder
            // moved back.
            server.destroy();
            Files.delete(logs);
            Files.move(kept, logs);
        }
    }
}
