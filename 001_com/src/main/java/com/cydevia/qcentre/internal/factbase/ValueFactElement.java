package com.cydevia.qcentre.internal.factbase;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IValueFactElement;

/**
 * A fact holding one value (a count, a metric, a text, …). Not final: derived facts extend it.
 */
public class ValueFactElement extends AbstractBaseElement implements IValueFactElement
{
    private Object value;

    public ValueFactElement(String id, String provider, String type, String tag, IBaseElement parent)
    {
        super(id, provider, type, tag, parent, parent.getFactBase());
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    @Override
    public String toString()
    {
        return super.toString() + " = " + value;
    }
}
