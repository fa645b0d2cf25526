/*
 * Integration tests that start a JMX connector server over RMI on loopback, register an MXBean
 * with fixed values, and then drive Main through args4j parsing and run(). Each test compares the
 * exit code and the single line captured from standard output (status, message, perf data). Class
 * setup starts the server once and stores its address in url, and per-test setup swaps System.out
 * for the buffer that run() resets and reads. The usage tests instead launch a child JVM, because
 * that is the only way to observe the process exit status and standard error.
 */
package fr.calretec.shinken.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.management.MemoryUsage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kohsuke.args4j.CmdLineParser;

/**
 * Runs the check as the program does (the parser on Main, then run()) against a JMX connector
 * server started here on 127.0.0.1 over an MBean with known values.
 */
public class MainTest
{
    /**
     * The MXBean mapping exposes each getter as an attribute named without "get" (Used, Max,
     * Count, Bytes, Usage), and turns MemoryUsage into CompositeData with the keys init, used,
     * committed and max.
     */
    public interface ValuesMXBean
    {
        long getUsed();

        long getMax();

        int getCount();

        long getBytes();

        MemoryUsage getUsage();
    }

    public static class Values implements ValuesMXBean
    {
        public long getUsed() { return 750; }

        public long getMax() { return 1000; }

        public int getCount() { return 42; }

        public long getBytes() { return 5452595; }

        /**
         * init is 0 and used is 750, so a used/init ratio divides by zero in the composite test.
         */
        public MemoryUsage getUsage() { return new MemoryUsage(0, 750, 1000, 1000); }
    }

    private static final String MBEAN = "test:type=Values";

    private static JMXConnectorServer server;
    private static String url;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream systemOut;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Makes the RMI stubs advertise the loopback address the tests connect to.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        mbs.registerMBean(new Values(), new ObjectName(MBEAN));
        // The URL has no port, so RMI chooses one, and the full address is read only after
        // start().
        server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://127.0.0.1"), null, mbs);
        server.start();
        url = server.getAddress().toString();
    }

    @AfterClass
    public static void stopServer() throws Exception
    {
        server.stop();
    }

    @Before
    public void captureOut()
    {
        systemOut = System.out;
        // Autoflush makes sure run() can read everything Main printed as soon as run returns.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void restoreOut()
    {
        System.setOut(systemOut);
    }

    private String run(int code, String... options) throws Exception
    {
        // The buffer is shared by every call within a test, so it is cleared first and each call
        // sees only its own line.
        out.reset();
        List<String> args = new ArrayList<>(Arrays.asList("-U", url, "-O", MBEAN));
        args.addAll(Arrays.asList(options));
        String[] argv = args.toArray(new String[0]);
        // Main gets argv in its constructor, and the parser separately fills its annotated fields,
        // so both steps are needed before run().
        Main main = new Main(argv);
        new CmdLineParser(main).parseArgument(argv);
        assertEquals(code, main.run());
        return out.toString().trim();
    }

    private void check(int code, String line, String... options) throws Exception
    {
        assertEquals(line, run(code, options));
    }

    @Test
    public void valueCheckReadsAnIntAttribute() throws Exception
    {
        check(0, "OK - Value: 42 | 'Count'=42;100;1000;0;", "-a", "Count", "-w", "100", "-c", "1000");
    }

    @Test
    public void thresholdsAreStrictAndCriticalComesFirst() throws Exception
    {
        // The thresholds are strict: 750 is not over 750, so the status stays OK.
        check(0, "OK - Value: 750 | 'Used'=750;750;750;0;", "-a", "Used", "-w", "750", "-c", "750");
        check(1, "WARNING - Value (750) over 700 | 'Used'=750;700;800;0;", "-a", "Used", "-w", "700", "-c", "800");
        // 750 is over both 100 and 700, and critical is checked first, so the message names 700.
        check(2, "CRITICAL - Value (750) over 700 | 'Used'=750;100;700;0;", "-a", "Used", "-w", "100", "-c", "700");
    }

    @Test
    public void ratioToMaxAttributeGivesAbsolutePerfDataThresholds() throws Exception
    {
        // 750/1000 is 75%, which is over the 70% warning threshold. The perf data turns the
        // percentages into absolute values (70% of 1000 is 700, 80% is 800), labels the line with
        // the MBean name and ends with the max of 1000.
        check(1, "WARNING - Ratio (75%) over 70% (750 of 1000) | '" + MBEAN + "'=750;700;800;0;1000",
                "-a", "Used", "-A", "Max", "-w", "70", "-c", "80");
    }

    @Test
    public void ratioToMaxKeyOfSameCompositeAttribute() throws Exception
    {
        // Without -w, the warning field is empty, and 74% of 1000 gives the 740 critical
        // threshold.
        check(2, "CRITICAL - Ratio (75%) over 74% (750 of 1000) | 'Usage'=750;;740;0;1000",
                "-a", "Usage", "-k", "used", "-K", "max", "-c", "74");
        // The init key is 0, so the ArithmeticException message becomes the critical line.
        check(2, "CRITICAL - / by zero", "-a", "Usage", "-k", "used", "-K", "init");
    }

    @Test
    public void unitsAndHumanDisplay() throws Exception
    {
        // 5452595 / 1048576 is 5.2 MiB. With -s the SI base 1000000 gives 5.45, which is shown as
        // 5.5 Mb.
        check(0, "OK - Value: 5.2 MiB | 'Bytes'=5452595B;;;0;", "-a", "Bytes", "-u", "B", "-H");
        check(0, "OK - Value: 5.5 Mb | 'Bytes'=5452595b;;;0;", "-a", "Bytes", "-u", "b", "-H", "-s");
        check(0, "OK - Value: 42c | 'Count'=42c;;;0;", "-a", "Count", "-u", "c", "-H");
    }

    @Test
    public void failuresAreCriticalWithoutPerfData() throws Exception
    {
        check(2, "CRITICAL - test:type=Missing", "-O", "test:type=Missing", "-a", "Used");
        check(2, "CRITICAL - No such attribute: Nope", "-a", "Nope");

        // Usage without -k is composite data, so the numeric read fails with a cast error and no
        // perf data is printed.
        String line = run(2, "-a", "Usage");
        assertTrue(line, line.startsWith("CRITICAL - ") && line.contains("cannot be cast"));
        assertFalse(line, line.contains("|"));
    }

    /** Runs main in a child JVM, checks it exits UNKNOWN with nothing on standard output, and returns standard error. */
    private static String usage(String... args) throws Exception
    {
        // The child uses this JVM's java binary and classpath, so it loads the same Main and
        // args4j.
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).start();
        String err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals("", new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(3, process.waitFor());
        assertTrue(err, err.contains(" --help (-h, -?) "));
        return err;
    }

    @Test
    public void helpAlonePrintsUsage() throws Exception
    {
        String err = usage("--help");
        // With --help alone, no error message comes before the usage text, so it starts with the
        // first option line.
        assertTrue(err, err.startsWith(" --attributeKey (-k) KEY "));
    }

    @Test
    public void usageErrorsPrintMessageAndUsage() throws Exception
    {
        // Parsing or validation fails before any connection, so the -U and -O values are never
        // used.
        assertTrue(usage("-U", "u", "-O", "o").startsWith("Option \"--attributeName (-a)\" is required"));
        assertTrue(usage("-U", "u", "-O", "o", "-a", "a", "-u", "xy").startsWith("\"xy\" must be a single character"));
        assertTrue(usage("-U", "u", "-O", "o", "-a", "a", "-u", "z").contains("Unit with display 'z' was not found."));
        assertTrue(usage("-U", "u", "-O", "o", "-a", "a", "-w", "ten").startsWith("\"ten\" is not a valid value for \"-w\""));
    }
}
