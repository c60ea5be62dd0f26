package com.cydevia.core.util.types;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * NumberFormat that hands every call to a per-thread clone of the given format, as one
 * DecimalFormat instance must not be used by several threads at once.
 */
public class ThreadSafeNumberFormatWrapper extends NumberFormat
{
    private static final long serialVersionUID = 1L;

    private final NumberFormat sourceFormat;

    private final transient ThreadLocal<NumberFormat> threadLocal = new ThreadLocal<NumberFormat>()
    {
        @Override
        protected NumberFormat initialValue()
        {
            synchronized (sourceFormat)
            {
                return (NumberFormat) sourceFormat.clone();
            }
        }
    };

    public ThreadSafeNumberFormatWrapper(NumberFormat format)
    {
        // the original is cloned, as the caller may keep using it
        synchronized (format)
        {
            sourceFormat = (NumberFormat) format.clone();
        }
    }

    private Object readResolve()
    {
        return new ThreadSafeNumberFormatWrapper(sourceFormat);
    }

    private NumberFormat getThreadLocalDelegate()
    {
        return threadLocal.get();
    }

    @Override
    public StringBuffer format(Object number, StringBuffer toAppendTo, FieldPosition pos)
    {
        return getThreadLocalDelegate().format(number, toAppendTo, pos);
    }

    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos)
    {
        return getThreadLocalDelegate().format(number, toAppendTo, pos);
    }

    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos)
    {
        return getThreadLocalDelegate().format(number, toAppendTo, pos);
    }

    @Override
    public Number parse(String source, ParsePosition parsePosition)
    {
        return getThreadLocalDelegate().parse(source, parsePosition);
    }
}
