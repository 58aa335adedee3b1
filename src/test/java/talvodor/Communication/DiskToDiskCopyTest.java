/*
 * Runs a disk-to-disk copy over the wire. Two drives are identified, the target is zeroed, and the
 * source's first 64 sectors are filled with 0xA5 through SEWP. Copy mode is then started on both
 * drives, with the checksum on the target. After each 32 sectors of reads, SFDTD flushes report
 * the target writes and SGCCS returns the checksum state. A second run restarts from the saved
 * 32-sector state and must reach the same final state.
 */
package talvodor.Communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

/**
 * Disk-to-disk copy from channel 0 (source) to channel 1 (target) with an MD5 of what the target
 * wrote, stopped and resumed from a saved state.
 */
public class DiskToDiskCopyTest
{
    /**
     * Expected states after 32 and 64 sectors of 512 bytes; a resumed copy must reproduce them
     * exactly.
     */
    static final String AFTER_16384 = "e1e0330f2269993235126b4d3773efe80040000000000000";
    static final String AFTER_32768 = "67b70fcc1bff5e0968d8fd4c3aac8e430080000000000000";
    private static final int SOURCE = 0;
    private static final int TARGET = 1;

    private static Wire.Request StartCopy(int channel, boolean checksum)
    {
        // Three parameters: the string "00", the checksum flag as one byte, and htMD5 under its
        // client enum name.
        return new Wire.Request("SIDTD", channel, 0).StringValue("00").Value(13, "bool", new byte[] { (byte)(checksum ? 1 : 0) })
            .EnumValue("NetFSTools.HashType", "htMD5");
    }

    /** Reads two blocks of 16 sectors on the source, then flushes the target until it is idle. */
    private static ArrayList<String> CopyTwoBlocks(Wire.Client client, long lba) throws Exception
    {
        // Two reads of 16 sectors each, at lba and lba + 16.
        for (long block = lba; block < lba + 32; block += 16)
            assertEquals("scsiOk", client.Call(DriveJobsTest.Read("2", SOURCE, block, 16)).Enum());

        ArrayList<String> written = new ArrayList<String>();
        boolean isWriting = true;
        while (isWriting)
        {
            Wire.Reply flush = client.Call(new Wire.Request("SFDTD", TARGET, 0));
            // Each flush reply starts with a writing-flag byte, and the loop ends once that flag
            // is 0.
            isWriting = flush.Data.get() == 1;
            // Then comes a result count, followed by an int, a long and an int per result. Reading
            // blocks 0 and 16 yields "scsiOk 8192 0 16" and "scsiOk 8192 16 16": 8192 is 16
            // sectors × 512 bytes.
            for (int count = flush.Data.getInt(); count > 0; count--)
                written.add(flush.Enum() + " " + flush.Data.getInt() + " " + flush.Data.getLong() + " " + flush.Data.getInt());
        }
        return written;
    }

    private static String ChecksumState(Wire.Client client) throws Exception
    {
        byte[] state = client.Call(new Wire.Request("SGCCS", TARGET, 0)).Values().get(0).ByteArray();
        return HexFormat.of().formatHex(state);
    }

    @Test
    public void CopyWithChecksumAndResume() throws Exception
    {
        try (Wire.Server server = new Wire.Server(); Wire.Client client = new Wire.Client(4444))
        {
            client.Call(DriveJobsTest.Identify(SOURCE, "dlMaster"));
            client.Call(DriveJobsTest.Identify(TARGET, "dlMaster"));
            // 64 zeroed sectors on the target, so the later read-back shows the copy wrote the
            // pattern.
            client.Call(DriveJobsTest.Write(TARGET, 0, new byte[64 * 512]));
            byte[] zero = { 0 };
            // Fills 64 sectors of 512 bytes from LBA 0 on the source with the A5 pattern.
            client.Call(new Wire.Request("SEWP", SOURCE, 0).Value(5, "lun", zero).EnumValue(DriveJobsTest.LOCATION, "dlMaster")
                .LongValue(0).IntValue(64).Value(5, "control", zero).IntValue(512).EnumValue("DalmeTix.FillType", "Pattern")
                .StringValue("A5"));

            // The target starts copy mode before the source, and only the target computes the
            // checksum.
            client.Call(StartCopy(TARGET, true));
            client.Call(StartCopy(SOURCE, false));
            ArrayList<String> written = CopyTwoBlocks(client, 0);
            assertEquals(AFTER_16384, ChecksumState(client));
            written.addAll(CopyTwoBlocks(client, 32));
            assertEquals(AFTER_32768, ChecksumState(client));
            assertEquals(Arrays.asList("scsiOk 8192 0 16", "scsiOk 8192 16 16", "scsiOk 8192 32 16", "scsiOk 8192 48 16"),
                written);

            // Copy mode stops on the target first, then on the source.
            client.Call(new Wire.Request("SSDTD", TARGET, 0));
            client.Call(new Wire.Request("SSDTD", SOURCE, 0));
            byte[] pattern = new byte[64 * 512];
            Arrays.fill(pattern, (byte)0xA5);
            assertArrayEquals(pattern, DriveJobsTest.Data(client.Call(DriveJobsTest.Read("1", TARGET, 0, 64))));

            client.Call(StartCopy(TARGET, true));
            // The saved state is loaded after copy mode restarts on the target and before the
            // source starts. Copying from LBA 32 must then end at the same state as the
            // uninterrupted run.
            client.Call(new Wire.Request("SUCCS", TARGET, 0).BytesValue("state", HexFormat.of().parseHex(AFTER_16384)));
            client.Call(StartCopy(SOURCE, false));
            CopyTwoBlocks(client, 32);
            assertEquals(AFTER_32768, ChecksumState(client));
        }
    }
}
