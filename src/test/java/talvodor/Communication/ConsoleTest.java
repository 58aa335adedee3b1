package talvodor.Communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The console job: start, stop, start again and exit, with the drive configuration answering on
 * port 4444 while the server runs.
 */
public class ConsoleTest
{
    private static void AssertConfigurationAnswers() throws Exception
    {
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
            assertEquals(0, server.Process.waitFor());
        }
    }
}
