/*
 * Drives CommandPacketAdapter together with BinaryDataFormatter. Requests are built as client
 * bytes with the Wire helper, deserialized and adapted, then checked as the typed parameters a
 * router would cast. Replies go the other way: adapted, serialized, then read back through
 * Wire.Reply. Further tests cover a formatter round trip, CommandPacket equality as a HashSet key,
 * and how a null parameter travels.
 */
package talvodor.Communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;

import dalmetix.ATARegisters;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.PortCommutation;
import dalmetix.Information.ATAChannelInfo;
import dalmetix.Information.ATAControllerInfo;
import dalmetix.Information.ATADeviceInfo;

import org.junit.Test;

/**
 * The adapter's rules in both directions, on bytes as the client writes them and on replies as
 * the router builds them.
 */
public class CommandPacketAdapterTest
{
    /**
     * Takes the same path as a received request, formatter first and then adapter, so any
     * ReflectiveOperationException fails the test.
     */
    private static CommandPacket Received(Wire.Request request) throws Exception
    {
        DataPacket dataPacket = new BinaryDataFormatter().Deserialize(request.Bytes());
        return new CommandPacketAdapter().TransformToCommandPacket(dataPacket);
    }

    @Test
    public void RequestValuesBecomeTheTypesTheRouterCasts() throws Exception
    {
        // Client class names such as NetFSTools.HashType must map to the server enum, so the third
        // parameter arrives as HashType.htSHA256.
        Object[] copy = Received(new Wire.Request("SIDTD", 1, 0).StringValue("00").Value(13, "bool", new byte[] { 1 })
            .EnumValue("NetFSTools.HashType", "htSHA256")).Parameters();
        assertEquals("00", copy[0]);
        assertEquals(Boolean.TRUE, copy[1]);
        assertEquals(HashType.htSHA256, copy[2]);

        // The bytes must arrive as a byte[] with signed values intact, -1 included.
        Object[] state = Received(new Wire.Request("SUCCS", 1, 0).BytesValue("state", new byte[] { 7, -1, 0 })).Parameters();
        assertArrayEquals(new byte[] { 7, -1, 0 }, (byte[])state[0]);

        // 5000000000 is above Integer.MAX_VALUE, so this checks that a long is not cut to 32 bits.
        // The 7 checks that a small value still arrives as a Long.
        Object[] scan = Received(new Wire.Request("MS_START", 0, 0).LongValue(5000000000L).LongValue(7)
            .EnumValue("DalmeTix.MediaScanType", "Backward")).Parameters();
        assertEquals(5000000000L, scan[0]);
        assertEquals(7L, scan[1]);
    }

    @Test
    public void RequestObjectGetsItsNamedFields() throws Exception
    {
        // Registers are listed by IDERegister ordinal, so index 6 is ir6 = 0x40 and index 7 is ir7
        // = 0x20. The mask bytes C4 00, low byte first, give 0xC4, which sets bits 2, 6 and 7.
        Wire.Request registers = Wire.Request.Fields().BytesValue("__Registers", new byte[] { 0, 0, 2, 0, 0, 0, 0x40, 0x20, 0 })
            .Value(7, "__RegMask", new byte[] { (byte)0xC4, 0 });

        Object[] parameters = Received(new Wire.Request("PAC", 0, 0).EnumValue("DalmeTix.DataDirection", "ddNone")
            .ObjectValue("DalmeTix.ATARegisters", 2, registers)).Parameters();
        ATARegisters regs = (ATARegisters)parameters[1];
        assertEquals(0x40, regs.Get(IDERegister.ir6));
        assertEquals(0x20, regs.Get(IDERegister.ir7));
        assertEquals((short)0xC4, regs.GetRegMask());
    }

    @Test
    public void ConfigurationReplyCarriesEveryField() throws Exception
    {
        // Both channels share one devices array, and the adapter walks it again for each channel,
        // so channel 1 gets its own full copy.
        ATADeviceInfo[] devices = { new ATADeviceInfo(ATADeviceLocation.dlMaster), new ATADeviceInfo(ATADeviceLocation.dlSlave) };
        ATAChannelInfo[] channels = { new ATAChannelInfo(devices, (byte)0, PortCommutation.SATA),
            new ATAChannelInfo(devices, (byte)1, PortCommutation.SATA) };
        ATAControllerInfo[] configuration = { new ATAControllerInfo(channels, "SATA IDE Controller", "SATA friendly") };
        CommandPacket reply = new CommandPacket("IDC", (byte)0, (byte)0, (byte)0, false, new Object[] { configuration });

        byte[] bytes = new BinaryDataFormatter().Serialize(new CommandPacketAdapter().TransformToDataPacket(reply));

        // Reply value 0 is the configuration array, and its first child is the only controller.
        Wire.Value controller = new Wire.Reply(bytes).Values().get(0).Children.get(0);
        assertEquals("SATA IDE Controller", controller.Field("__Description").Text());
        assertEquals("SATA friendly", controller.Field("__FriendlyName").Text());
        Wire.Value channel = controller.Field("__Channels").Children.get(1);
        // __ChannelIndex is a byte, so its single raw byte is compared; the second channel has
        // index 1.
        assertEquals(1, channel.Field("__ChannelIndex").Bytes[0]);
        assertEquals("SATA", channel.Field("__Port").Enum());
        assertEquals("dlSlave", channel.Field("__Devices").Children.get(1).Field("__Location").Enum());
    }

    @Test
    public void FormatterReadsBackWhatItWrites() throws Exception
    {
        // A String[] whose value is a DataValue[] of unnamed elements, the same shape the adapter
        // builds for arrays.
        DataValue[] names = { new DataValue(String.class, "", "a"), new DataValue(String.class, "", "b") };
        DataPacket sent = new DataPacket("X", (byte)0, (byte)0, (byte)0, false, new DataValue[] {
            new DataValue(String[].class, "names", names), new DataValue(byte[].class, "none", null),
            new DataValue(short.class, "short", (short)5) });
        BinaryDataFormatter formatter = new BinaryDataFormatter();
        DataValue[] read = formatter.Deserialize(formatter.Serialize(sent)).DataValues();
        assertEquals("b", ((DataValue[])read[0].GetValue())[1].GetValue());
        // A null value with type byte[] must come back as null, not as an empty array.
        assertNull(read[1].GetValue());
        assertEquals((short)5, read[2].GetValue());
        assertEquals("byte[]", CommunicationClassMapping.GetServerClassName("byte[]"));

        // The quick serializer writes a char parameter as the packet's last byte, and 'c' fits in
        // one byte.
        CommandPacket withChar = new CommandPacket("X", (byte)0, (byte)0, (byte)0, false, new Object[] { 'c' });
        byte[] quick = new QuickCommandSerializer(formatter).TransformToBytes(withChar).ToArray();
        assertEquals('c', quick[quick.length - 1]);
    }

    @Test
    public void EqualPacketsAreOneKey()
    {
        HashSet<CommandPacket> packets = new HashSet<CommandPacket>();
        // i * 0 is 0 on both passes, so both packets hold a null and an Integer 0. They must be
        // equal with equal hash codes, leaving one entry.
        for (int i = 0; i < 2; i++)
            packets.add(new CommandPacket("ID", (byte)0, (byte)0, (byte)0, false, new Object[] { null, i * 0 }));
        assertEquals(1, packets.size());
    }

    @Test
    public void NullMessageGoesAsEmptyString() throws Exception
    {
        CommandPacket reply = new CommandPacket("ID", (byte)0, (byte)0, (byte)0, true, new Object[] { null });
        // In memory the null stays null with type String; only the serialized form carries it as
        // an empty string.
        DataValue value = new CommandPacketAdapter().TransformToDataPacket(reply).DataValues()[0];
        assertEquals(String.class, value.GetType());
        assertNull(value.GetValue());

        Wire.Reply sent = new Wire.Reply(new BinaryDataFormatter().Serialize(new CommandPacketAdapter().TransformToDataPacket(reply)));
        assertEquals("", sent.Values().get(0).Text());
    }
}
