package talvodor.Communication;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * The manual throughput program, started as the README says: total time and data, speed, then
 * one time per verify call. It keeps running after its report, so it is stopped then.
 */
public class ThroughputProgramTest
{
    @Test
    public void ReportsTimeSpeedAndEachCall() throws Exception
    {
        Process program = new ProcessBuilder("stubs/standin-host", "java", "-Djava.library.path=target/native", "-cp",
            "target/DSEthernet.jar", "quareLio.DSEthernetApplicationTest").redirectErrorStream(true).start();
        try
        {
            BufferedReader output = new BufferedReader(new InputStreamReader(program.getInputStream()));
            String time = output.readLine();
            // 512753664 = 489 × 1,048,576, so 1 MiB per verify call. The regex keeps the two
            // spaces after the comma.
            assertTrue(time, time.matches("Time: \\d+ms,  Data: 512753664"));
            String speed = output.readLine();
            assertTrue(speed, speed.matches("MB/s: \\d+"));
            // One timing line per verify call, 489 in all.
            for (int call = 0; call < 489; call++)
                assertTrue(output.readLine().matches("\\d+"));
        }
        finally
        {
            // The program does not exit after its report, so it is stopped and awaited here.
            program.destroy();
            program.waitFor();
        }
    }
}
