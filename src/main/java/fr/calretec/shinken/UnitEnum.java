/*
 * Units for checked values, each with an optional one-character suffix that both parses the --unit
 * option and renders numbers. format appends the suffix to the raw number. humanFormat scales bits
 * and bytes to a prefixed size and falls back to format for every other unit.
 */
package fr.calretec.shinken;

public enum UnitEnum
{
    PERCENTAGE('%'),
    BITS('b')
    {
        @Override
        public String humanFormat(Long value, boolean si)
        {
            long unit = si ? 1000 : 1024;

            if (value < unit) {
                return value + "b";
            }

            // The exponent is the floor of the logarithm in base unit, so 1536 in binary mode
            // gives exp 1.
            int exp = (int) (Math.log(value) / Math.log(unit));
            // exp 1 picks 'K' and, in binary mode, adds 'i', so 1536 renders as "1.5 Kib"; SI mode
            // uses a lowercase 'k' and no 'i'.
            String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
            return String.format("%.1f %sb", value / Math.pow(unit, exp), pre);
        }
    },
    BYTES('B')
            {
                @Override
                public String humanFormat(Long value, boolean si)
                {
                    long unit = si ? 1000 : 1024;

                    if (value < unit) {
                        return value + "B";
                    }

                    // Same scaling as BITS but with a 'B' suffix: 1500 in SI mode gives exp 1 and
                    // "1.5 kB".
                    int exp = (int) (Math.log(value) / Math.log(unit));
                    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
                    return String.format("%.1f %sB", value / Math.pow(unit, exp), pre);
                }
            },
    CUMULATIVE('c'),
    EMPTY(null);

    private Character display;

    UnitEnum(Character display)
    {
        this.display = display;
    }

    public Character display()
    {
        return display;
    }

    /**
     * Linear search by suffix. EMPTY can never match because its suffix is null, and an unknown
     * character throws IllegalArgumentException.
     */
    public static UnitEnum fromDisplay(char display)
    {
        for (UnitEnum value : UnitEnum.values()) {
            if (value.display != null && value.display.equals(display)) {
                return value;
            }
        }

        throw new IllegalArgumentException(String.format("Unit with display '%c' was not found.", display));
    }

    public String format(Long value)
    {
        StringBuilder sb = new StringBuilder();

        // A null value yields an empty string; otherwise 75 with PERCENTAGE becomes "75%", and
        // EMPTY adds no suffix.
        if (value != null) {
            sb.append(value);
            if (this.display != null) {
                sb.append(this.display);
            }
        }

        return sb.toString();
    }

    /**
     * Defaults to binary, 1024-based prefixes.
     */
    public final String humanFormat(Long value)
    {
        return humanFormat(value, false);
    }

    /**
     * Plain format for units without scaling; BITS and BYTES override this.
     */
    public String humanFormat(Long value, boolean si)
    {
        return format(value);
    }
}
