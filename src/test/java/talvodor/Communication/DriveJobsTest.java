/*
 * Runs disk, register, ATA pass-through and SCSI-style jobs against one server process that all
 * tests share, over port 4444 through Wire.Client, and checks each reply field by field.
 * StartAndIdentify starts the server and identifies the master of each channel before any test
 * runs. Exit stops the server after the last test. The static builders lay out request fields in
 * the order each command reads them, so a changed field order breaks every test that uses that
 * builder. The disk contents persist across tests, so each test writes to its own LBAs (50, 70,
 * 100, 120, 200, 300) and compares read data only with what it wrote itself.
 */
package talvodor.Communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The drive jobs through a running server: channel 0's master is on sdb.img, channel 1's on
 * sda.img, each with 2,097,152 sectors.
 */
public class DriveJobsTest
{
    /**
     * Enum type name sent with "dlMaster" or "dlSlave" to choose the device; MistakesTest reuses
     * it.
     */
    static final String LOCATION = "DalmeTix.ATADeviceLocation";
    /**
     * Last sector number of either image: 2,097,152 sectors minus one. A request for two sectors
     * starting here runs one sector past the end, and the tests use that to provoke errors.
     */
    static final long LAST_LBA = 2097151;
    /**
     * Started once in StartAndIdentify and shared by every test in the class, so written sectors,
     * register values and OS registration carry from one test to the next.
     */
    private static Wire.Server __Server;

    /**
     * Identifies the masters on channels 0 and 1 up front so tests can address them without their
     * own identify; the replies are not checked here, because the Identify test checks them.
     */
    @BeforeClass
    public static void StartAndIdentify() throws Exception
    {
        __Server = new Wire.Server();
        try (Wire.Client client = new Wire.Client(4444))
        {
            for (int channel = 0; channel < 2; channel++)
                client.Call(Identify(channel, "dlMaster"));
        }
    }

    @AfterClass
    public static void Exit() throws Exception
    {
        // Wire.Server.close types "exit" on the console, waits up to 30 seconds and then destroys
        // the process.
        __Server.close();
    }

    /**
     * Two generic parameters: the device location enum and the int 20000. MistakesTest shows that
     * the server rejects an identify with only one parameter.
     */
    static Wire.Request Identify(int channel, String location)
    {
        return new Wire.Request("ID", channel, 0).EnumValue(LOCATION, location).IntValue(20000);
    }

    /** A quick read ("1", or "2" and "SRCT" with a timeout) of 512-byte sectors on the master. */
    static Wire.Request Read(String command, int channel, long lba, int count)
    {
        // Fields follow the command header raw, with no generic type codes: two zero bytes, the
        // 8-byte LBA, the sector count, a zero byte and the sector size 512.
        Wire.Request request = new Wire.Request(command, channel, 0).Byte(0).Byte(0).Long(lba).Int(count).Byte(0).Int(512);
        // "1" and "SPRIC" end after the sector size; "2" and "SRCT" take one more int, 20000.
        return command.equals("1") || command.equals("SPRIC") ? request : request.Int(20000);
    }

    /** The data of a successful read reply. */
    static byte[] Data(Wire.Reply reply)
    {
        // The reply cursor moves front to back, so the status enum must be read before the
        // length-prefixed data that follows it.
        assertEquals("scsiOk", reply.Enum());
        return reply.Bytes();
    }

    static Wire.Request Write(int channel, long lba, byte[] data)
    {
        // The data comes first, then the same layout as Read. The sector count is the integer
        // quotient of the length by 512, so 8192 bytes give 16 sectors and 8088 bytes give 15.
        return new Wire.Request("9", channel, 0).Bytes(data).Byte(0).Byte(0).Long(lba).Int(data.length / 512).Byte(0).Int(512);
    }

    static Wire.Request Register(String command, String register)
    {
        // Addresses channel 0, device 0, with the register named by its IDERegister constant, such
        // as "ir2".
        return new Wire.Request(command, 0, 0).EnumValue("DalmeTix.IDERegister", register);
    }

    static Wire.Request WriteByte(String register, int value)
    {
        // The value goes as generic type code 5 named "byte"; only the low 8 bits of value survive
        // the cast.
        return Register("WB", register).Value(5, "byte", new byte[] { (byte)value });
    }

    /** Registers indexed by IDERegister ordinal, for a count of sectors at a 28-bit LBA. */
    static byte[] TaskFile(int count, long lba, int command)
    {
        // Index 2 holds the count, 3 to 5 the low three LBA bytes, 6 the device byte and 7 the
        // command. The count is cast to a byte, so 256 becomes 0. For LAST_LBA, 0x1FFFFF, indices
        // 3 to 6 become 0xFF, 0xFF, 0x1F and 0xE0, since bits 24 to 27 are zero.
        return new byte[] { 0, 0, (byte)count, (byte)lba, (byte)(lba >> 8), (byte)(lba >> 16), (byte)(0xE0 | (lba >> 24)),
            (byte)command, 0 };
    }

    static Wire.Request QuickAtaCommand(String direction, int transferSize, byte[] data, byte[] registers)
    {
        // "PAC" on channel 0 carries these fields in order: the direction enum, the int 20000, the
        // transfer size in bytes, any outgoing data, the register array and the short 0xFC.
        Wire.Request request = new Wire.Request("PAC", 0, 0).Enum("DalmeTix.DataDirection", direction).Int(20000).Int(transferSize);
        // Here only the ddOut call passes data; for ddIn and ddNone the data field is left out
        // entirely rather than sent empty.
        if (data != null)
            request.Bytes(data);
        return request.Bytes(registers).Short(0xFC);
    }

    static byte[] RandomData(int sectors)
    {
        // Each call fills the buffer with fresh random bytes, so a read-back can only match if
        // this run's write reached the disk.
        byte[] data = new byte[sectors * 512];
        new Random().nextBytes(data);
        return data;
    }

    @Test
    public void Configuration() throws Exception
    {
        try (Wire.Client client = new Wire.Client(4444))
        {
            // The first generic value is an array whose elements are the controller objects. Field
            // finds an object's field by name and throws AssertionError when it is absent.
            ArrayList<Wire.Value> controllers = client.Call(new Wire.Request("IDC", 0, 0)).Values().get(0).Children;
            assertEquals(2, controllers.size());
            assertEquals("SATA IDE Controller", controllers.get(0).Field("__FriendlyName").Text());
            ArrayList<Wire.Value> channels = controllers.get(0).Field("__Channels").Children;
            assertEquals(2, channels.size());
            for (int i = 0; i < 2; i++)
            {
                // The channel index comes back as a byte-sized value, so only its first byte is
                // compared.
                assertEquals(i, channels.get(i).Field("__ChannelIndex").Bytes[0]);
                assertEquals("SATA", channels.get(i).Field("__Port").Enum());
                ArrayList<Wire.Value> devices = channels.get(i).Field("__Devices").Children;
                assertEquals("dlMaster", devices.get(0).Field("__Location").Enum());
                assertEquals("dlSlave", devices.get(1).Field("__Location").Enum());
            }
            // The second controller is listed but has no channels.
            assertEquals(0, controllers.get(1).Field("__Channels").Children.size());
        }
    }

    @Test
    public void Identify() throws Exception
    {
        try (Wire.Client client = new Wire.Client(4444))
        {
            for (int channel = 0; channel < 2; channel++)
            {
                // The reply holds two values: the detection status enum and the 512-byte identify
                // block.
                ArrayList<Wire.Value> values = client.Call(Identify(channel, "dlMaster")).Values();
                assertEquals("idsDiskDetected", values.get(0).Enum());
                byte[] identify = values.get(1).ByteArray();
                assertEquals(512, identify.length);
                // Bytes 200 to 207, read as one little-endian long, hold the sector count:
                // LAST_LBA + 1 = 2,097,152.
                assertEquals(LAST_LBA + 1, Wire.Little(identify).getLong(200));
            }
            // Channel 0 has no slave, so identifying "dlSlave" reports not detected instead of
            // failing.
            assertEquals("idsNotDetected", client.Call(Identify(0, "dlSlave")).Values().get(0).Enum());
        }
    }

    @Test
    public void Registers() throws Exception
    {
        try (Wire.Client client = new Wire.Client(4444))
        {
            client.Call(WriteByte("ir2", 0x5A));
            assertEquals(0x5A, client.Call(Register("RB", "ir2")).Values().get(0).Bytes[0]);

            client.Call(new Wire.Request("R", 0, 0).EnumValue(LOCATION, "dlMaster"));
            // "RS" takes one raw byte. The first byte after the reply header is the status,
            // expected to be 0x50 after the "R" request on the master.
            Wire.Reply status = client.Call(new Wire.Request("RS", 0, 0).Byte(0));
            assertEquals(0x50, status.Data.get());

            byte[] sector = RandomData(1);
            byte[] write = TaskFile(1, 50, 0x30);
            // Writes indices 2 to 7 in order, so the command byte at 7 goes last. In ATA, writing
            // the command register starts the command, so the count, LBA and device must already
            // be in place.
            for (int i = 2; i < 8; i++)
                client.Call(WriteByte("ir" + i, write[i]));
            // "WSD" carries the sector as a byte-array parameter and answers with the bytes
            // written, 512 for one sector.
            assertEquals(512, client.Call(new Wire.Request("WSD", 0, 0).BytesValue("data", sector)).Values().get(0).Int());
            byte[] read = TaskFile(1, 50, 0x20);
            for (int i = 2; i < 8; i++)
                client.Call(WriteByte("ir" + i, read[i]));
            // The sector read back is the second value of the "RSD" reply.
            assertArrayEquals(sector, client.Call(new Wire.Request("RSD", 0, 0)).Values().get(1).ByteArray());

            // "RSI" and "GSFM" each take one byte and report the same status, 0x50, as "RS".
            assertEquals(0x50, client.Call(new Wire.Request("RSI", 0, 0).Byte(0)).Data.get());
            assertEquals(0x50, client.Call(new Wire.Request("GSFM", 0, 0).Byte(0)).Data.get());
            Wire.Request word = Register("RW", "ir0").EnumValue(LOCATION, "dlMaster");
            // "RW" returns a two-byte value for ir0.
            assertEquals(2, client.Call(word).Values().get(0).Bytes.length);
        }
    }

    @Test
    public void AtaCommandPassThrough() throws Exception
    {
        try (Wire.Client client = new Wire.Client(4444))
        {
            byte[] data = RandomData(2);
            // Writes two random sectors at LBA 70 and 71. The reply gives the status, then the
            // bytes moved: 2 × 512 = 1024.
            Wire.Reply written = client.Call(QuickAtaCommand("ddOut", 1024, data, TaskFile(2, 70, 0x30)));
            assertEquals("ataOk", written.Enum());
            assertEquals(1024, written.Data.getInt());

            Wire.Reply read = client.Call(QuickAtaCommand("ddIn", 1024, null, TaskFile(2, 70, 0x20)));
            assertEquals("ataOk", read.Enum());
            assertEquals(1024, read.Data.getInt());
            // The data follows the transferred count, so the count has to be read first.
            assertArrayEquals(data, read.Bytes());

            // A size that is not whole sectors ends within the last sector.
            Wire.Reply part = client.Call(QuickAtaCommand("ddIn", 1300, null, TaskFile(3, 70, 0x20)));
            // Three sectors are asked for but only 1300 bytes move: 1024 from sectors 70 and 71,
            // plus 276 bytes of sector 72.
            assertEquals("ataOk", part.Enum());
            assertEquals(1300, part.Data.getInt());
            // Only the first 1024 bytes are compared, because this test never wrote sector 72.
            assertArrayEquals(data, Arrays.copyOf(part.Bytes(), 1024));

            // Two sectors from LAST_LBA need sector LAST_LBA + 1, which does not exist, so the
            // reply is ataERR.
            Wire.Reply verify = client.Call(QuickAtaCommand("ddNone", 0, null, TaskFile(2, LAST_LBA, 0x40)));
            assertEquals("ataERR", verify.Enum());
        }
    }

    @Test
    public void FramesSplitOrJoinedOnTheWay() throws Exception
    {
        try (Wire.Client client = new Wire.Client(4444))
        {
            // Frame prepends the 5-byte header, so each frame is 5 bytes longer than its payload.
            byte[] first = Wire.Frame(Read("1", 0, 100, 1).Bytes());
            byte[] second = Wire.Frame(Read("1", 0, 101, 1).Bytes());
            // joined holds the whole first frame, followed by the first 3 bytes of the second
            // frame's 4-byte length.
            byte[] joined = Arrays.copyOf(first, first.length + 3);
            System.arraycopy(second, 0, joined, first.length, 3);
            // Only 2 bytes, fewer than the length field itself. The pause makes them likely to
            // arrive alone, so the server has to wait for the rest of the header.
            client.Raw(Arrays.copyOf(first, 2));
            Thread.sleep(200);
            client.Raw(Arrays.copyOfRange(first, 2, first.length));
            assertEquals("scsiOk", client.Receive().Enum());
            // One write that ends partway through the next frame's header: the server must answer
            // the first frame and keep those 3 bytes for the second.
            client.Raw(joined);
            Thread.sleep(200);
            client.Raw(Arrays.copyOfRange(second, 3, second.length));
            assertEquals("scsiOk", client.Receive().Enum());
            // Two replies come back, one per frame, in the order sent.
            assertEquals("scsiOk", client.Receive().Enum());

            // A payload of exactly one receive buffer, 8120 bytes.
            byte[] whole = Write(0, 120, new byte[8088]).Bytes();
            // Pins the payload size, so a change to Write's layout cannot silently move the test
            // off the buffer boundary. The write covers 15 sectors from LBA 120.
            assertEquals(8120, whole.length);
            client.Send(whole);
            assertEquals("scsiOk", client.Receive().Enum());
        }
    }

    @Test
    public void OneClientLeavingKeepsTheOther() throws Exception
    {
        try (Wire.Client notify = new Wire.Client(5555))
        {
            // Opens and drops a client on 4444 while the 5555 connection stays open; the pause
            // gives the server time to handle the disconnect.
            new Wire.Client(4444).close();
            Thread.sleep(500);
            // A one-byte payload comes back as it is.
            notify.Send(new byte[] { 7 });
            // Silent returns false when any byte arrives within 5 seconds, so the echo shows that
            // the 5555 connection survived.
            assertFalse(notify.Silent(5000));
        }
    }

    @Test
    public void ScsiInquiryAndCapacity() throws Exception
    {
        try (Wire.Client client = new Wire.Client(4444))
        {
            byte[] zero = { 0 };
            // The parameters are lun, location, page, the length 96 as two little-endian bytes
            // under type code 7, and control.
            Wire.Request inquiry = new Wire.Request("SI", 0, 0).Value(5, "lun", zero).EnumValue(LOCATION, "dlMaster")
                .Value(5, "page", zero).Value(7, "length", new byte[] { 96, 0 }).Value(5, "control", zero);
            byte[] data = client.Call(inquiry).Values().get(0).ByteArray();
            // Bytes 8 to 15 of inquiry data are the vendor field, padded with spaces to eight
            // characters.
            assertEquals("ATA     ", new String(data, 8, 8));

            Wire.Request capacity = new Wire.Request("SRC", 0, 0).Value(5, "lun", zero).EnumValue(LOCATION, "dlMaster")
                .Value(5, "control", zero).IntValue(0);
            // The second value of the "SRC" reply is the last LBA, not the sector count.
            assertEquals(LAST_LBA, client.Call(capacity).Values().get(1).Int());
        }
    }

    @Test
    public void ReadWriteAndPlannedCache() throws Exception
    {
        try (Wire.Client client = new Wire.Client(4444))
        {
            byte[] data = RandomData(16);
            // Sixteen random sectors at LBA 100 to 115. The count after the status is 16 × 512 =
            // 8192 bytes.
            Wire.Reply written = client.Call(Write(0, 100, data));
            assertEquals("scsiOk", written.Enum());
            assertEquals(8192, written.Data.getInt());

            byte[] first = Arrays.copyOf(data, 4096);
            // Each read command must return the first 8 sectors; the command name is passed as the
            // assertion message, so a failure shows which one broke.
            for (String command : new String[] { "1", "2", "SRCT" })
                assertArrayEquals(command, first, Data(client.Call(Read(command, 0, 100, 8))));

            // "SPRIC" for sectors 108 to 115 answers with a single byte, 1, right after the
            // header, with no status enum.
            assertEquals(1, client.Call(Read("SPRIC", 0, 108, 8)).Data.get());
            // After the "SPRIC" request, "2" must still return the written data both before and
            // inside that range.
            assertArrayEquals(first, Data(client.Call(Read("2", 0, 100, 8))));
            assertArrayEquals(Arrays.copyOfRange(data, 4096, 8192), Data(client.Call(Read("2", 0, 108, 8))));
        }
    }

    @Test
    public void EraseWithPatternAndLbaNumbers() throws Exception
    {
        try (Wire.Client client = new Wire.Client(4444))
        {
            byte[] zero = { 0 };
            for (String fill : new String[] { "Pattern", "LBANumber" })
            {
                // Separate ranges, 200 to 203 and 300 to 303, so the two erases do not overwrite
                // each other.
                long lba = fill.equals("Pattern") ? 200 : 300;
                // The generic parameters are lun, location, start LBA, the count 4, control, 512,
                // the fill type and the string "A5"; both fill types get the same string.
                Wire.Request erase = new Wire.Request("SEWP", 0, 0).Value(5, "lun", zero).EnumValue(LOCATION, "dlMaster")
                    .LongValue(lba).IntValue(4).Value(5, "control", zero).IntValue(512).EnumValue("DalmeTix.FillType", fill)
                    .StringValue("A5");
                ArrayList<Wire.Value> values = client.Call(erase).Values();
                assertEquals("scsiOk", values.get(0).Enum());
                // The second value is the number of bytes erased: 4 × 512 = 2048.
                assertEquals(2048, values.get(1).Int());
            }

            byte[] pattern = new byte[2048];
            Arrays.fill(pattern, (byte)0xA5);
            // The pattern fill sets every byte of the four sectors to 0xA5.
            assertArrayEquals(pattern, Data(client.Call(Read("1", 0, 200, 4))));
            byte[] numbered = Data(client.Call(Read("1", 0, 300, 3)));
            // With LBANumber, each sector begins with its LBA as decimal text; only the first 3
            // characters of sectors 300 to 302 are checked.
            for (int i = 0; i < 3; i++)
                assertEquals(String.valueOf(300 + i), new String(numbered, 512 * i, 3));
        }
    }

    @Test
    public void Verify() throws Exception
    {
        try (Wire.Client client = new Wire.Client(4444))
        {
            // Raw fields, unlike the typed generic parameters of "SI": a zero byte, the location
            // as two strings, LBA 100, 16 sectors and a zero byte.
            Wire.Request written = new Wire.Request("SVC", 0, 0).Byte(0).Enum(LOCATION, "dlMaster").Long(100).Int(16).Byte(0);
            Wire.Reply verified = client.Call(written);
            assertEquals("scsiOk", verified.Enum());
            // After the status comes a long that must be positive.
            assertTrue(verified.Data.getLong() > 0);

            Wire.Request pastEnd = new Wire.Request("SVC", 0, 0).Byte(0).Enum(LOCATION, "dlMaster").Long(LAST_LBA).Int(2).Byte(0);
            // Two sectors from LAST_LBA run past the end of the disk, giving scsiError.
            assertEquals("scsiError", client.Call(pastEnd).Enum());
        }
    }

    @Test
    public void RegistrationInOs() throws Exception
    {
        try (Wire.Client client = new Wire.Client(4444))
        {
            Wire.Request isRegistered = new Wire.Request("IIO", 1, 0);
            // The master on channel 1 starts out registered, which the reply reports as the byte
            // 1.
            assertEquals(1, client.Call(isRegistered).Values().get(0).Bytes[0]);

            client.Call(new Wire.Request("UFO", 1, 0));
            assertEquals(0, client.Call(isRegistered).Values().get(0).Bytes[0]);
            // nsenter enters the mount namespace of the server process's PID, so the check sees
            // the same /dev as the server. test -e exits 1 when /dev/sda is absent.
            Process look = new ProcessBuilder("nsenter", "-t", String.valueOf(__Server.Process.pid()), "-m", "test", "-e", "/dev/sda").start();
            assertEquals(1, look.waitFor());

            // As with a real kernel, the device comes back a moment after the rescan.
            client.Call(new Wire.Request("ROS", 1, 0));
            // Polls up to 50 times, 100 ms apart (about 5 seconds), until registration reads 1.
            for (int attempt = 0; attempt < 50 && client.Call(isRegistered).Values().get(0).Bytes[0] == 0; attempt++)
                Thread.sleep(100);
            assertEquals(1, client.Call(isRegistered).Values().get(0).Bytes[0]);
            // A read on channel 1 shows the device works again after the rescan.
            assertEquals("scsiOk", client.Call(Read("1", 1, 0, 1)).Enum());
        }
    }

    @Test
    public void AbortAndCancelHaveNoReply() throws Exception
    {
        try (Wire.Client client = new Wire.Client(4444); Wire.Client notify = new Wire.Client(5555))
        {
            // "AO" and "CAO" go on the 5555 connection, and neither may produce a reply byte
            // within one second.
            notify.Send(new Wire.Request("AO", 0, 0).Bytes());
            assertTrue(notify.Silent(1000));
            notify.Send(new Wire.Request("CAO", 0, 0).Bytes());
            assertTrue(notify.Silent(1000));
            // The 4444 connection still serves reads afterwards.
            assertFalse(client.Call(Read("1", 0, 100, 1)).IsException);
        }
    }
}
