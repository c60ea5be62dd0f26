/*
 * Converts string maps to and from XML for XStream. marshal writes one element per entry, holding
 * only attributes, and unmarshal reads each child element back into a new map of the type being
 * read.
 */
package com.cydevia.core.util.xml;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.util.Map;

/**
 * XStream converter that writes each entry of a string map as one element,
 * {@code <entry key="k" value="v"/>}, instead of an element holding key and value elements.
 */
public class XstreamSingleElementMapConverter extends MapConverter
{
    private static final String ENTRY = "entry";
    private static final String KEY = "key";
    private static final String VALUE = "value";

    public XstreamSingleElementMapConverter(Mapper mapper)
    {
        super(mapper);
    }

    /**
     * A null value is written without the value attribute.
     */
    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context)
    {
        for (Object o : ((Map<?, ?>) source).entrySet())
        {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
            writer.startNode(ENTRY);
            // String.valueOf turns a null key into the text "null", so such a key is read back as
            // that string.
            writer.addAttribute(KEY, String.valueOf(entry.getKey()));
            if (entry.getValue() != null)
            {
                writer.addAttribute(VALUE, entry.getValue().toString());
            }
            writer.endNode();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
    {
        // createCollection builds an empty instance of the map type XStream asks for, so the map
        // class is kept.
        Map<String, String> map = (Map<String, String>) createCollection(context.getRequiredType());
        while (reader.hasMoreChildren())
        {
            reader.moveDown();
            // A missing value attribute reads as null, so a null value written by marshal is
            // restored as null. Child elements are read as entries whatever their tag.
            map.put(reader.getAttribute(KEY), reader.getAttribute(VALUE));
            reader.moveUp();
        }
        return map;
    }
}
