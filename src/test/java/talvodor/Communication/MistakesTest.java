/*
 * Sends a series of malformed or out-of-range requests to a fresh server of its own. It checks
 * that each one comes back as an exception packet, several with a message naming the bad input.
 * Last, it shows that a read past the end of the disk returns a scsiError status instead.
 */
package talvodor.Communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Harmless mistakes of a client come back as error results or exception packets, on a fresh
 * server.
 */
public class MistakesTest
{
    /**
     * Fails the test unless the reply is an exception packet; the message is the first value.
     */
    private static String ExceptionMessage(Wire.Reply reply)
    {
        assertTrue(reply.IsException);
        return reply.Values().get(0).Text();
    }

    @Test
    public void MistakesAreAnswered() throws Exception
    {
        // A server of its own, so channel 1 has not been identified, and the inquiry on it must be
        // refused.
        try (Wire.Server server = new Wire.Server(); Wire.Client client = new Wire.Client(4444))
        {
            byte[] zero = { 0 };
            Wire.Request inquiry = new Wire.Request("SI", 1, 0).Value(5, "lun", zero).EnumValue(DriveJobsTest.LOCATION, "dlMaster")
                .Value(5, "page", zero).Value(7, "length", new byte[] { 96, 0 }).Value(5, "control", zero);
            ExceptionMessage(client.Call(inquiry));

            assertTrue(ExceptionMessage(client.Call(new Wire.Request("NOSUCH", 0, 0))).contains("NOSUCH"));

            Wire.Request oneParameter = new Wire.Request("ID", 0, 0).EnumValue(DriveJobsTest.LOCATION, "dlMaster");
            // An identify with one parameter instead of two.
            assertEquals("parameters.length != 2", ExceptionMessage(client.Call(oneParameter)));

            Wire.Request noSuchLocation = new Wire.Request("ID", 0, 0).EnumValue(DriveJobsTest.LOCATION, "dlNowhere").IntValue(1);
            assertTrue(ExceptionMessage(client.Call(noSuchLocation)).contains("dlNowhere"));
            // "1" with none of its fields, and "RS" on channel 5, a channel that Configuration
            // does not list.
            assertTrue(client.Call(new Wire.Request("1", 0, 0)).IsException);
            assertTrue(client.Call(new Wire.Request("RS", 5, 0).Byte(0)).IsException);

            client.Call(DriveJobsTest.Identify(0, "dlMaster"));
            // Once the master is identified, a read past the end gives a status rather than an
            // exception.
            assertEquals("scsiError", client.Call(DriveJobsTest.Read("1", 0, DriveJobsTest.LAST_LBA, 2)).Enum());
        }
    }
}
