package com.cydevia.platform.persistence.internal;

import com.cydevia.subterra.base.data.model.IValueMapping;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.Objects;

/**
 * One item of an {@link EnumerationMapping}: maps the option id "from" of the source enumeration to
 * the option id "to" of the target enumeration. Read from an item element by XStream.
 */
@XStreamAlias("item")
public class ValueMapping implements IValueMapping
{
    @XStreamAsAttribute
    private String from;

    @XStreamAsAttribute
    private String to;

    public String getFrom()
    {
        return from;
    }

    public String getTo()
    {
        return to;
    }

    /**
     * Equal by from and to, so the item set of a mapping holds each pair once.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ValueMapping))
        {
            return false;
        }
        ValueMapping other = (ValueMapping) obj;
        return Objects.equals(from, other.from) && Objects.equals(to, other.to);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(from, to);
    }
}
