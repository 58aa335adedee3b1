/*
 * Exercises media scan, a GPIO board on port 3333, a serial port and the log through one server
 * started for the class. MediaScan identifies the master on channel 0, starts scans of several
 * types and ranges, and reads results block by block or in one flush. GpioBoard writes 16-byte
 * command packets and reads each answer back. SerialPort points the server at one end of a
 * pseudo-terminal pair made by socat and passes text both ways.
 */
package talvodor.Communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Media scan, the GPIO board, the serial port and the log through a running server.
 */
public class UnitJobsTest
{
    /**
     * Started before the first test and closed after the last.
     */
    private static Wire.Server __Server;

    @BeforeClass
    public static void Start() throws Exception
    {
        __Server = new Wire.Server();
    }

    @AfterClass
    public static void Exit() throws Exception
    {
        __Server.close();
    }

    /**
     * Three generic parameters: start LBA, end LBA and the scan type enum.
     */
    private static void StartScan(Wire.Client client, long start, long end, String type) throws Exception
    {
        client.Call(new Wire.Request("MS_START", 0, 0).LongValue(start).LongValue(end).EnumValue("DalmeTix.MediaScanType", type));
    }

    /** The result of the block at the LBA, after its time is read. */
    private static String ScanResult(Wire.Client client, long lba) throws Exception
    {
        // The LBA goes as a raw long. The reply holds the block's status enum, then an int time
        // that must not be negative.
        Wire.Reply reply = client.Call(new Wire.Request("MS_R", 0, 0).Long(lba));
        String result = reply.Enum();
        assertTrue(reply.Data.getInt() >= 0);
        return result;
    }

    @Test
    public void MediaScan() throws Exception
    {
        try (Wire.Client client = new Wire.Client(4444))
        {
            // This class's server has had no identify yet, so the master is identified first.
            client.Call(DriveJobsTest.Identify(0, "dlMaster"));
            StartScan(client, 0, 20000, "Linear");
            // Blocks are 2048 sectors, so from 0 to 20000 they start at 0, 2048, … 18432: ten
            // blocks, of which three are fetched here.
            for (long lba : new long[] { 0, 2048, 18432 })
                assertEquals("ataOk", ScanResult(client, lba));
            Wire.Reply flushed = client.Call(new Wire.Request("MS_FR", 0, 0));
            TreeMap<Long, String> others = new TreeMap<Long, String>();
            // The flush reply is a count, then for each result its status enum, its LBA and an int
            // time, which is skipped. The TreeMap sorts the results by LBA.
            for (int count = flushed.Data.getInt(); count > 0; count--)
            {
                String result = flushed.Enum();
                others.put(flushed.Data.getLong(), result);
                flushed.Data.getInt();
            }
            // Exactly the seven blocks not fetched above; fetched blocks do not appear again in
            // the flush.
            assertEquals(Arrays.asList(4096L, 6144L, 8192L, 10240L, 12288L, 14336L, 16384L), new ArrayList<Long>(others.keySet()));
            assertFalse(others.containsValue("ataERR"));
            client.Call(new Wire.Request("MS_END", 0, 0));

            // Backward blocks are counted from the end, so the first starts at 20000 − 2048 =
            // 17952.
            StartScan(client, 0, 20000, "Backward");
            assertEquals("ataOk", ScanResult(client, 20000 - 2048));
            StartScan(client, 0, 3000, "Backward");
            // From 3000 back, one full block starts at 952, then a short block of 952 sectors
            // starts at 0.
            assertEquals("ataOk", ScanResult(client, 952));
            assertEquals("ataOk", ScanResult(client, 0));
            StartScan(client, 0, 20000, "Fast");
            assertEquals("ataOk", ScanResult(client, 2048));
            // The range straddles the end. The block at LAST_LBA − 5000 fits. The block 4096
            // further on, at 2,096,247, would end at 2,098,294, past LAST_LBA (2,097,151), so it
            // gives ataERR.
            StartScan(client, DriveJobsTest.LAST_LBA - 5000, DriveJobsTest.LAST_LBA + 5000, "Linear");
            assertEquals("ataOk", ScanResult(client, DriveJobsTest.LAST_LBA - 5000));
            assertEquals("ataERR", ScanResult(client, DriveJobsTest.LAST_LBA - 5000 + 4096));
            client.Call(new Wire.Request("MS_END", 0, 0));
        }
    }

    /** A GPIO request: 'G', 'C', size, id, command, feature, value. */
    private static Wire.Request Gpio(String command, int endPoint, int featureCommand, int feature, int value)
    {
        // A featureCommand of 0 sends sixteen zero bytes, as the reads do; otherwise bytes 4 to 6
        // carry the command, feature and value.
        byte[] request = new byte[16];
        if (featureCommand != 0)
            request = new byte[] { 'G', 'C', 0, 1, (byte)featureCommand, (byte)feature, (byte)value, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // The endpoint comes first, then the packet as length-prefixed bytes, then the ints 16 and
        // 1000.
        return new Wire.Request(command, 0, 0).Int(endPoint).Bytes(request).Int(16).Int(1000);
    }

    private static int GetFeature(Wire.Client client, int feature) throws Exception
    {
        // Feature command 3 asks for the feature on endpoint 1; the reply reports 16 bytes written
        // and a 0. The answer is read from endpoint 0x81, where byte 5 repeats the feature and
        // byte 6 is the value.
        Wire.Reply written = client.Call(Gpio("GW", 1, 3, feature, 0));
        assertEquals(16, written.Data.getInt());
        assertEquals(0, written.Data.getInt());
        Wire.Reply read = client.Call(Gpio("GR", 0x81, 0, 0, 0));
        byte[] reply = read.Bytes();
        assertEquals(feature, reply[5]);
        return reply[6];
    }

    @Test
    public void GpioBoard() throws Exception
    {
        try (Wire.Client client = new Wire.Client(3333))
        {
            Wire.Reply begin = client.Call(new Wire.Request("GBO", 0, 0));
            // The "GBO" and "GEO" replies repeat the command name and carry no data.
            assertEquals("GBO", begin.Command);
            assertFalse(begin.Data.hasRemaining());

            assertEquals(1, GetFeature(client, 0));
            assertEquals(1, GetFeature(client, 14));
            // Command 4 sets feature 1 to 7; the reply to this set is read and dropped before
            // GetFeature writes its own request.
            client.Call(Gpio("GW", 1, 4, 1, 7));
            client.Call(Gpio("GR", 0x81, 0, 0, 0));
            assertEquals(7, GetFeature(client, 1));

            Wire.Reply end = client.Call(new Wire.Request("GEO", 0, 0));
            assertEquals("GEO", end.Command);
            assertFalse(end.Data.hasRemaining());
        }
    }

    @Test
    public void SerialPort() throws Exception
    {
        // socat makes two linked pseudo-terminals under /tmp; the server opens one, and the test
        // uses the other as the far end.
        Process peer = new ProcessBuilder("socat", "pty,raw,echo=0,link=/tmp/ttyDS0", "pty,raw,echo=0,link=/tmp/ttyDS0-peer").start();
        try (Wire.Client client = new Wire.Client(4444); Wire.Client notify = new Wire.Client(5555))
        {
            // socat creates the links after it starts, so the test waits for the peer link before
            // configuring the server.
            while (!Files.exists(Paths.get("/tmp/ttyDS0-peer")))
                Thread.sleep(50);
            client.Call(new Wire.Request("CSPN", 0, 0).StringValue("/tmp/ttyDS0"));
            client.Call(new Wire.Request("CSBR", 0, 0).IntValue(19200));
            client.Call(new Wire.Request("CSRBT", 0, 0).IntValue(3));
            // The name, the baud rate and the value 3 read back as set.
            assertEquals("/tmp/ttyDS0", client.Call(new Wire.Request("CGPN", 0, 0)).Values().get(0).Text());
            assertEquals(19200, client.Call(new Wire.Request("CGBR", 0, 0)).Values().get(0).Int());
            assertEquals(3, client.Call(new Wire.Request("CGRBT", 0, 0)).Values().get(0).Int());

            assertFalse(client.Call(new Wire.Request("CO", 0, 0)).IsException);
            // "CIO" reports the port as open with the byte 1.
            assertEquals(1, client.Call(new Wire.Request("CIO", 0, 0)).Values().get(0).Bytes[0]);
            try (FileInputStream fromServer = new FileInputStream("/tmp/ttyDS0-peer");
                FileOutputStream toServer = new FileOutputStream("/tmp/ttyDS0-peer"))
            {
                client.Call(new Wire.Request("CW", 0, 0).StringValue("hello"));
                byte[] hello = new byte[5];
                new DataInputStream(fromServer).readFully(hello);
                assertArrayEquals("hello".getBytes(), hello);

                toServer.write("world".getBytes());
                // Data from the peer raises a "CDR" notice on the 5555 connection before "CR"
                // returns the text.
                assertEquals("CDR", notify.Receive().Command);
                assertEquals("world", client.Call(new Wire.Request("CR", 0, 0)).Values().get(0).Text());
            }
            client.Call(new Wire.Request("CC", 0, 0));
            // After "CC", the port reports closed.
            assertEquals(0, client.Call(new Wire.Request("CIO", 0, 0)).Values().get(0).Bytes[0]);

            client.Call(new Wire.Request("CSPN", 0, 0).StringValue("/tmp/no-such-tty"));
            // With a name that has no device, "CO" answers with an exception.
            assertTrue(client.Call(new Wire.Request("CO", 0, 0)).IsException);
        }
        finally
        {
            // Stops socat even when the test fails.
            peer.destroy();
        }
    }

    @Test
    public void LastRecordsOfLog() throws Exception
    {
        try (Wire.Client client = new Wire.Client(4444))
        {
            // The last log records must include the listening line for port 4444.
            assertTrue(client.Call(new Wire.Request("LGLR", 0, 0)).Values().get(0).Text().contains("Listening: 4444"));
        }
    }
}
