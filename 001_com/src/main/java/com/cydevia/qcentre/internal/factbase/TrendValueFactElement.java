package com.cydevia.qcentre.internal.factbase;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.ITrendValueFactElement;
import com.cydevia.qcentre.factbase.IValueFactElement;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A fact keeping the values one value fact had in successive fact bases, keyed by their tags in
 * the order merged.
 */
public class TrendValueFactElement extends AbstractBaseElement implements ITrendValueFactElement
{
    private Map<String, Object> trendValues = new LinkedHashMap<String, Object>();

    public TrendValueFactElement(String id, String provider, String type, String tag, IBaseElement parent)
    {
        super(id, provider, type, tag, parent, parent.getFactBase());
    }

    /**
     * The live map: tag → value.
     */
    public Map getTrendValues()
    {
        return trendValues;
    }

    /**
     * Records the fact's value under the fact's tag, replacing an earlier value of that tag.
     */
    public void merge(IValueFactElement vfe)
    {
        trendValues.put(vfe.getTag(), vfe.getValue());
    }

    @Override
    protected void copyOwnState()
    {
        trendValues = new LinkedHashMap<String, Object>(trendValues);
    }

    @Override
    public String toString()
    {
        return super.toString() + " " + trendValues;
    }
}
