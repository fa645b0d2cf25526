/*
 * Command-line check that reads one numeric MBean attribute over JMX and reports OK, WARNING or
 * CRITICAL. main binds the options through args4j and calls run, whose int result becomes the
 * process exit code. run connects, reads the value and, when a max attribute is set, compares the
 * integer percentage value/max against the thresholds; otherwise it compares the raw value. Each
 * outcome prints one line "STATUS - message | perfdata" through status. A failure at any step
 * prints CRITICAL with the exception message and no perfdata.
 */
package fr.calretec.shinken.jmx;

import fr.calretec.shinken.StatusCodeEnum;
import fr.calretec.shinken.UnitEnum;
import fr.calretec.shinken.UnitOptionHandler;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

import static fr.calretec.shinken.StatusCodeEnum.CRITICAL;
import static fr.calretec.shinken.StatusCodeEnum.OK;
import static fr.calretec.shinken.StatusCodeEnum.UNKNOWN;
import static fr.calretec.shinken.StatusCodeEnum.WARNING;
import static fr.calretec.shinken.UnitEnum.EMPTY;

public class Main
{
    @Option(name = "--url", aliases = "-U", metaVar = "URL", usage = "JMX Url to connect to.", required = true)
    private String url;

    @Option(name = "--objectName", aliases = "-O", metaVar = "NAME", usage = "Name of the MBean to retrieve data from.", required = true)
    private String objectName;

    @Option(name = "--attributeName", aliases = "-a", metaVar = "NAME", usage = "Name of the attribute to retrieve data from.", required = true)
    private String attributeName;

    /**
     * Ignored when the attribute is not CompositeData; see getValue.
     */
    @Option(name = "--attributeKey", aliases = "-k", metaVar = "KEY", usage = "Key of the composite data if any. If not provided, retrieve value directly in the attribute.")
    private String attributeKey;

    /**
     * Setting this, or only --maxAttributeKey, switches run to ratio mode.
     */
    @Option(name = "--maxAttributeName", aliases = "-A", metaVar = "NAME", usage = "Name of the attribute to retrieve max value from. Same as --attributeName if maxAttributeKey is provided but not maxAttributeValue.")
    private String maxAttributeName;

    @Option(name = "--maxAttributeKey", aliases = "-K", metaVar = "KEY", usage = "Key of the max value in composite data. If  not provided, retrieve the value directly in the attribute.")
    private String maxAttributeKey;

    @Option(name = "--warning", aliases = "-w", metaVar = "THRESHOLD", usage = "Warning threshold. Considered as percentage if any of maxAttributeName or maxAttributeKey is provided.")
    private Long warningThreshold;

    @Option(name = "--critical", aliases = "-c", metaVar = "THRESHOLD", usage = "Critical threshold. Considered as percentage if any of maxAttributeName or maxAttributeKey is provided.")
    private Long criticalThreshold;

    /**
     * EMPTY by default, so values print with no suffix.
     */
    @Option(name = "--unit", aliases = "-u", metaVar = "UNIT", usage = "Unit of the retrieved value (b, B, %, c)",
            handler = UnitOptionHandler.class)
    private UnitEnum unit = EMPTY;

    @Option(name = "--humanize", aliases = "-H", usage = "Humanize values in message (default false)")
    private boolean humanize = false;

    @Option(name = "--si", aliases = "-s", usage = "Use SI (powers of 10 instead of 2) for bits and bytes units (default false)")
    private boolean si = false;

    @Option(name = "--help", aliases = { "-h", "-?" }, usage = "Display this help", help = true)
    private boolean help = false;

    /**
     * Ignores args; the options are filled in by the parser afterwards.
     */
    public Main(String[] args)
    {
    }

    public static void main(String[] args)
    {
        Main main = new Main(args);
        CmdLineParser parser = new CmdLineParser(main);

        try {
            parser.parseArgument(args);

            // The option is declared as a help option, so parsing can succeed without the required
            // options; exiting here keeps run from seeing them null.
            if (main.help) {
                parser.printUsage(System.err);
                System.exit(UNKNOWN.getCode());
            }
        } catch (CmdLineException e) {
            // Parse errors and help both exit with the UNKNOWN code, 3.
            System.err.println(e.getMessage());
            parser.printUsage(System.err);
            System.exit(UNKNOWN.getCode());
        }

        // run has already printed its status line; its return value becomes the exit code.
        System.exit(main.run());
    }

    public int run()
    {
        // -K alone means the max is another key of the same composite attribute, for example -a
        // HeapMemoryUsage -k used -K max.
        if (maxAttributeName == null && maxAttributeKey != null) {
            maxAttributeName = attributeName;
        }

        JMXServiceURL jmxServiceURL;
        try
        {
            jmxServiceURL = new JMXServiceURL(url);
        }
        catch (MalformedURLException e)
        {
            return critical(e);
        }

        JMXConnector jmxConnector;
        try
        {
            // A connection failure reports CRITICAL with the exception's message as the text.
            jmxConnector = JMXConnectorFactory.connect(jmxServiceURL);
        }
        catch (IOException e)
        {
            return critical(e);
        }

        ObjectName objectName;
        try
        {
            objectName = ObjectName.getInstance(this.objectName);
        }
        catch (MalformedObjectNameException e)
        {
            return critical(e);
        }

        MBeanServerConnection connection;
        try
        {
            connection = jmxConnector.getMBeanServerConnection();
        }
        catch (IOException e)
        {
            return critical(e);
        }

        long value;
        try
        {
            // Catching Exception also turns a missing MBean or attribute into CRITICAL.
            value = getValue(connection, objectName, this.attributeName, this.attributeKey);
        }
        catch (Exception e)
        {
            // This catch also covers a value that is not a number, because the cast in getValue
            // rejects it.
            return critical(e);
        }

        // Ratio mode: thresholds are percentages of maxValue.
        if (maxAttributeName != null) {
            long maxValue;
            try
            {
                maxValue = getValue(connection, objectName, this.maxAttributeName, this.maxAttributeKey);
            }
            catch (Exception e)
            {
                return critical(e);
            }

            // Built before the division, and holds the thresholds converted back to absolute
            // values.
            String perfData = perfData(value, maxValue);
            // Integer percentage, truncated. 750 of 1000 gives 75, and 999 of 1000 gives 99. A max
            // of 0 reports CRITICAL like the other failures.
            long ratio;
            try
            {
                ratio = 100 * value / maxValue;
            }
            catch (ArithmeticException e)
            {
                return critical(e);
            }

            // Comparisons are strict, and critical is tested first. With -w 80 -c 90, a ratio of
            // 85 or 90 gives WARNING, 91 gives CRITICAL and 80 gives OK.
            if (criticalThreshold != null && ratio > criticalThreshold) {
                return critical(String.format("Ratio (%d%%) over %d%% (%s of %s)", ratio,
                        criticalThreshold, display(value), display(maxValue)),
                        perfData);
            } else if (warningThreshold != null && ratio > warningThreshold) {
                return warning(String.format("Ratio (%d%%) over %d%% (%s of %s)", ratio,
                        warningThreshold, display(value), display(maxValue)),
                        perfData);
            } else {
                return ok(String.format("Ratio: %d%% (%s of %s)", ratio, display(value), display(maxValue)), perfData);
            }
        } else {
            // Raw mode: thresholds are in the value's own units, and perfdata carries no max.
            String perfData = perfData(value, null);

            // Same strict, critical-first order as ratio mode; the thresholds are shown through
            // display, so they use the same unit and humanizing as the value.
            if (criticalThreshold != null && value > criticalThreshold) {
                return critical(String.format("Value (%s) over %s", display(value), display(criticalThreshold)),
                        perfData);
            } else if (warningThreshold != null && value > warningThreshold) {
                return warning(String.format("Value (%s) over %s", display(value), display(warningThreshold)),
                        perfData);
            } else {
                return ok(String.format("Value: %s", display(value)), perfData);
            }
        }
    }

    /**
     * Reads the attribute and, when a key is given and the attribute is CompositeData, takes that
     * entry; a key on any other value is silently ignored. A null result fails at the cast below
     * with NullPointerException, which run also reports as CRITICAL.
     */
    public static long getValue(MBeanServerConnection connection, ObjectName objectName, String attributeName,
            String attributeKey)
            throws IOException, MBeanException, InstanceNotFoundException, AttributeNotFoundException, ReflectionException
    {
        Object value = connection.getAttribute(objectName, attributeName);

        if (attributeKey != null && value instanceof CompositeData) {
            value = ((CompositeData) value).get(attributeKey);
        }

        // Any number, Integer as well as Long, is read as its long value. Anything else throws
        // ClassCastException.
        return ((Number) value).longValue();
    }

    public int ok(String message, String perfData) {
        return status(OK, message, perfData);
    }

    public int warning(String message, String perfData) {
        return status(WARNING, message, perfData);
    }

    public int critical(String message, String perfData) {
        return status(CRITICAL, message, perfData);
    }

    /**
     * Exception path: the message may be null and is printed as is, with no perfdata.
     */
    public int critical(Exception e) {
        return critical(e.getMessage(), null);
    }

    public int unknown(String message, String perfData) {
        return status(UNKNOWN, message, perfData);
    }

    /**
     * Prints to standard output and returns the code, so callers can return its result directly as
     * run's exit code.
     */
    public int status(StatusCodeEnum statusCode, String message, String perfData)
    {
        System.out.println(getMessage(statusCode, message, perfData));

        return statusCode.getCode();
    }

    /**
     * For example WARNING, "Value (12) over 10" and "'Count'=12;10;20;0;" give "WARNING - Value
     * (12) over 10 | 'Count'=12;10;20;0;".
     */
    public String getMessage(StatusCodeEnum statusCode, String message, String perfData)
    {
        StringBuilder sb = new StringBuilder(statusCode.name());
        sb.append(" - ").append(message);
        // Exception paths pass null, which drops the " | " separator entirely.
        if (perfData != null) {
            sb.append(" | ").append(perfData);
        }
        return sb.toString();
    }

    /**
     * Builds the fields 'label'=value;warn;crit;min;max, leaving a field empty between its
     * semicolons when its setting is absent.
     */
    public String perfData(long value, Long maxValue)
    {
        StringBuilder sb = new StringBuilder();

        sb.append('\'');
        // The label is the object name when the max comes from a different attribute, otherwise
        // the attribute name.
        if (maxAttributeName != null && !attributeName.equals(maxAttributeName)) {
            sb.append(objectName);
        } else {
            sb.append(attributeName);
        }
        sb.append('\'');
        sb.append('=').append(unit.format(value)).append(';');

        if (warningThreshold != null) {
            if (maxValue != null) {
                // Converts the percentage back to an absolute value, multiplying first to keep
                // precision: -w 80 with a max of 1000 gives 800, and a max of 999 gives 799.
                sb.append(warningThreshold * maxValue / 100);
            } else {
                sb.append(warningThreshold);
            }
        }
        sb.append(';');

        if (criticalThreshold != null) {
            if (maxValue != null) {
                sb.append(criticalThreshold * maxValue / 100);
            } else {
                sb.append(criticalThreshold);
            }
        }
        sb.append(';');

        // The minimum is always reported as 0.
        sb.append(0).append(';');

        // In raw mode the max field stays empty after the last semicolon.
        if (maxValue != null) {
            sb.append(maxValue);
        }

        return sb.toString();
    }

    /**
     * With --humanize, a BYTES value of 1536 shows as "1.5 KiB" (or "1.5 kB" with --si); without
     * it, as "1536B".
     */
    public String display(Long value)
    {
        if (humanize) {
            return unit.humanFormat(value, si);
        } else {
            return unit.format(value);
        }
    }
}
