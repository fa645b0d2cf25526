/*
 * Turns the --unit argument into a UnitEnum for args4j by looking up its single character among
 * the units' suffixes.
 */
package fr.calretec.shinken;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.OptionDef;
import org.kohsuke.args4j.spi.Messages;
import org.kohsuke.args4j.spi.OneArgumentOptionHandler;
import org.kohsuke.args4j.spi.Setter;

public class UnitOptionHandler extends OneArgumentOptionHandler<UnitEnum>
{
    public UnitOptionHandler(CmdLineParser parser, OptionDef option, Setter<? super UnitEnum> setter)
    {
        super(parser, option, setter);
    }

    @Override
    protected UnitEnum parse(String argument) throws NumberFormatException, CmdLineException
    {
        // Anything other than exactly one character, including an empty string, is rejected before
        // the lookup.
        if (argument.length() != 1) {
            throw new CmdLineException(this.owner, Messages.ILLEGAL_CHAR, argument);
        }

        try
        {
            return UnitEnum.fromDisplay(argument.charAt(0));
        }
        catch (IllegalArgumentException iae)
        {
            // An unmatched character becomes a parse error, so main prints it together with the
            // usage.
            throw new CmdLineException(this.owner, iae);
        }
    }
}
