package com.cydevia.platform.monitoring.internal.data;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * A number of bytes (e.g. free disk space or memory), shown in the largest unit that keeps it at least 1.
 */
public class ByteData extends AbstractResultData implements INumericResultData
{
    private static final long serialVersionUID = 1L;

    private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB", "PB"};

    private final long bytes;

    public ByteData(long bytes, @NotNull String title)
    {
        super(title);
        this.bytes = bytes;
    }

    @Override
    @NotNull
    public Number getValue()
    {
        return bytes;
    }

    @Override
    @NotNull
    public String getResultContent()
    {
        return formatToBytes(bytes);
    }

    /**
     * Binary units with two decimals, e.g. 1073741824 gives "1.00 GB" and 512 gives "512 bytes".
     */
    @NotNull
    public static String formatToBytes(long bytes)
    {
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1)
        {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytes + " " + UNITS[0] : String.format(Locale.ENGLISH, "%.2f %s", value, UNITS[unit]);
    }
}
