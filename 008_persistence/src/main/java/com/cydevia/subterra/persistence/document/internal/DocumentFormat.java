/*
 * Converts a data object's values to an indented UTF-8 XML document and back again. write walks
 * the object's plain keys, then its custom keys, then its incompatible custom keys. It passes each
 * non-null value to writeValue, which picks an element by the value's runtime type and recurses
 * into lists and maps. read parses the bytes and checks the root tag. It then passes the single
 * value element of each field or custom child to readValue, which maps the tag back to a Java
 * value. Both directions take a context id and send references through the same resolver.
 */
package com.cydevia.subterra.persistence.document.internal;

import com.cydevia.core.util.types.Currency;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.TimeOnly;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.document.UnknownDocumentFormatException;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The XML form of a stored object: an "object" element with one "field" element per value and one
 * "custom" element per custom field value, each holding its value as a typed element (string,
 * boolean, int, long, float, double, decimal, date, dateOnly, timeOnly, currency, text, ref,
 * location, list, map, or serialized for any other serializable value). References are written
 * through the reference resolver, relative to the object's context.
 */
public final class DocumentFormat
{
    /**
     * The root tag; read rejects any document whose root element has another tag, and write uses
     * it for the root it creates.
     */
    public static final String ROOT = "object";
    /**
     * Tags of the two kinds of root child. Each must hold exactly one value element; read sends
     * field children to setValue and custom children to setCustomValue.
     */
    private static final String FIELD = "field";
    private static final String CUSTOM = "custom";
    /**
     * Attribute that carries the key on both field and custom elements.
     */
    private static final String NAME = "name";
    /** What a serialized value is read back as: the program's own classes and Java's basic types, no other class. */
    private static final ObjectInputFilter SERIALIZED_CLASSES = ObjectInputFilter.Config.createFilter("com.cydevia.**;java.lang.*;java.util.*;java.math.*;!*");

    private DocumentFormat()
    {
    }

    /**
     * @return the document of the object's values (its id and prototype are not written: the
     *         location of the document gives them)
     */
    @NotNull
    public static byte[] write(@NotNull IDataObject dao, @NotNull String prototype, @Nullable IContextId contextId,
            @NotNull IReferenceResolver references) throws IOException
    {
        // An IOException from writeValue passes through unchanged. Parser-configuration and
        // transformer exceptions are wrapped so callers see one checked type.
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(ROOT);
            // The prototype is stored only as this root attribute, and read returns it as its
            // result.
            root.setAttribute("prototype", prototype);
            doc.appendChild(root);
            // Plain values come first, in key-set order. A key that is also a custom key is
            // skipped here so it is written once, as a custom element. Null values are left out,
            // so after read such a key is not set at all.
            for (String key : dao.getKeySet())
            {
                Object value = dao.getValue(key);
                if (value != null && !dao.getCustomKeySet().contains(key))
                {
                    Element field = doc.createElement(FIELD);
                    field.setAttribute(NAME, key);
                    field.appendChild(writeValue(doc, value, contextId, references));
                    root.appendChild(field);
                }
            }
            for (String key : dao.getCustomKeySet())
            {
                appendCustom(doc, root, key, dao.getCustomValue(key), contextId, references);
            }
            // Incompatible custom values are written as ordinary custom elements. The document
            // keeps no mark for them, so read hands them back through setCustomValue like any
            // other custom value.
            for (String key : dao.getIncompatibleCustomKeySet())
            {
                appendCustom(doc, root, key, dao.getIncompatibleCustomValue(key), contextId, references);
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Indenting adds whitespace text nodes between elements; children() drops them on
            // read, so they never count as values.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Writes nothing for a null value, the same rule the plain-field loop applies.
     */
    private static void appendCustom(@NotNull Document doc, @NotNull Element root, @NotNull String key, @Nullable Object value,
            @Nullable IContextId contextId, @NotNull IReferenceResolver references) throws IOException
    {
        if (value != null)
        {
            Element custom = doc.createElement(CUSTOM);
            custom.setAttribute(NAME, key);
            custom.appendChild(writeValue(doc, value, contextId, references));
            root.appendChild(custom);
        }
    }

    /**
     * Reads a document into the object: fields become values, custom elements custom values.
     *
     * @return the prototype name the document names
     */
    @NotNull
    public static String read(@NotNull InputStream in, @NotNull IDataObject dao, @Nullable IContextId contextId,
            @NotNull IReferenceResolver references) throws UnknownDocumentFormatException
    {
        Element root;
        try
        {
            // A document that declares a DOCTYPE fails to parse here and is reported as not an XML
            // document. Entity references are not expanded and XInclude stays off.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        }
        catch (Exception e)
        {
            throw new UnknownDocumentFormatException("Not an XML document", e);
        }
        if (!ROOT.equals(root.getTagName()))
        {
            throw new UnknownDocumentFormatException("Not an object document: " + root.getTagName());
        }
        // Values are applied one by one in document order. An exception partway through leaves the
        // object holding the values set so far.
        for (Element child : children(root))
        {
            List<Element> value = children(child);
            // Only element children count, so surrounding whitespace is ignored. For example, an
            // empty field element has size 0, and one with two values has size 2; both are
            // rejected.
            if (value.size() != 1)
            {
                throw new UnknownDocumentFormatException("Field without one value: " + child.getAttribute(NAME));
            }
            // The value is read before the tag is checked, so an unknown element with an
            // unreadable value reports the value error first.
            Object v = readValue(value.get(0), contextId, references);
            if (FIELD.equals(child.getTagName()))
            {
                dao.setValue(child.getAttribute(NAME), v);
            }
            else if (CUSTOM.equals(child.getTagName()))
            {
                dao.setCustomValue(child.getAttribute(NAME), v);
            }
            else
            {
                throw new UnknownDocumentFormatException("Unknown element: " + child.getTagName());
            }
        }
        return root.getAttribute("prototype");
    }

    /**
     * Picks the first matching type in a fixed order. The order matters because String, the boxed
     * numbers, BigDecimal, Date, ArrayList and HashMap are all Serializable, and testing
     * Serializable earlier would turn them into opaque base64. Numbers use toString, which the
     * matching valueOf in readValue parses back; for example, Long 42 becomes a long element with
     * text 42.
     */
    @NotNull
    private static Element writeValue(@NotNull Document doc, @NotNull Object value, @Nullable IContextId contextId,
            @NotNull IReferenceResolver references) throws IOException
    {
        Element e;
        if (value instanceof String)
        {
            e = text(doc, "string", (String) value);
        }
        else if (value instanceof Boolean)
        {
            e = text(doc, "boolean", value.toString());
        }
        else if (value instanceof Integer)
        {
            e = text(doc, "int", value.toString());
        }
        else if (value instanceof Long)
        {
            e = text(doc, "long", value.toString());
        }
        else if (value instanceof Float)
        {
            e = text(doc, "float", value.toString());
        }
        else if (value instanceof Double)
        {
            e = text(doc, "double", value.toString());
        }
        else if (value instanceof BigDecimal)
        {
            e = text(doc, "decimal", value.toString());
        }
        else if (value instanceof Date)
        {
            // A Date is stored as milliseconds since the epoch, so no time zone or date format
            // enters the text; one second after the epoch is written as 1000.
            e = text(doc, "date", String.valueOf(((Date) value).getTime()));
        }
        else if (value instanceof DateOnly)
        {
            // DateOnly and TimeOnly are stored through the Date each returns, in the same
            // millisecond form.
            e = text(doc, "dateOnly", String.valueOf(((DateOnly) value).getDate().getTime()));
        }
        else if (value instanceof TimeOnly)
        {
            e = text(doc, "timeOnly", String.valueOf(((TimeOnly) value).getDate().getTime()));
        }
        else if (value instanceof Currency)
        {
            // Stored as the decimal text of the currency's value; readValue rebuilds it through a
            // BigDecimal.
            e = text(doc, "currency", ((Currency) value).getValue().toString());
        }
        else if (value instanceof Text)
        {
            e = text(doc, "text", ((Text) value).getContent());
            // The text type goes in an attribute so the content stays the element's only text.
            e.setAttribute("type", ((Text) value).getType());
        }
        else if (value instanceof SubterraURI)
        {
            // The reference text comes from the resolver, given the object's context. readValue
            // hands it back to deserializeReference with the context passed to read.
            e = text(doc, "ref", references.serializeReference((SubterraURI) value, contextId));
        }
        else if (value instanceof ILocation)
        {
            e = text(doc, "location", ((ILocation) value).serialize());
        }
        else if (value instanceof List)
        {
            e = doc.createElement("list");
            for (Object item : (List<?>) value)
            {
                // Null items are kept as empty null elements so that list length and positions
                // survive. For example, [1, null] becomes an int element and a null element, which
                // read back as a two-element list.
                e.appendChild(item != null ? writeValue(doc, item, contextId, references) : doc.createElement("null"));
            }
        }
        else if (value instanceof Map)
        {
            e = doc.createElement("map");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                Element item = doc.createElement("entry");
                // Keys are flattened with String.valueOf, so a key 7 is read back as the string
                // "7" and a null key as "null". Null values become null elements.
                item.setAttribute("key", String.valueOf(entry.getKey()));
                item.appendChild(entry.getValue() != null ? writeValue(doc, entry.getValue(), contextId, references) : doc.createElement("null"));
                e.appendChild(item);
            }
        }
        else if (value instanceof Serializable)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the stream in the try flushes its buffered bytes before toByteArray runs.
            // Base64 then lets the bytes sit in element text.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes))
            {
                out.writeObject(value);
            }
            e = text(doc, "serialized", Base64.getEncoder().encodeToString(bytes.toByteArray()));
        }
        else
        {
            // The value is neither a known type nor Serializable. The IOException names its class
            // and passes through write unchanged.
            throw new IOException("Value cannot be stored: " + value.getClass().getName());
        }
        return e;
    }

    /**
     * Inverse of writeValue, keyed by tag. Any failure other than UnknownDocumentFormatException
     * is wrapped with the tag and the text. For example, an int element holding abc throws
     * NumberFormatException, reported as "Unreadable int value: abc". Inside a list or map, the
     * innermost failure passes through with its own message.
     */
    @Nullable
    private static Object readValue(@NotNull Element e, @Nullable IContextId contextId, @NotNull IReferenceResolver references)
            throws UnknownDocumentFormatException
    {
        String tag = e.getTagName();
        // This is the text of all descendants, so for list and map it joins every nested value. It
        // is used only by leaf tags and the error message.
        String s = e.getTextContent();
        try
        {
            switch (tag)
            {
                case "null":
                    return null;
                case "string":
                    return s;
                case "boolean":
                    // Boolean.valueOf never fails; any text other than true, in any letter case,
                    // gives false.
                    return Boolean.valueOf(s);
                case "int":
                    return Integer.valueOf(s);
                case "long":
                    return Long.valueOf(s);
                case "float":
                    return Float.valueOf(s);
                case "double":
                    return Double.valueOf(s);
                case "decimal":
                    return new BigDecimal(s);
                case "date":
                    return new Date(Long.parseLong(s));
                case "dateOnly":
                    return new DateOnly(new Date(Long.parseLong(s)));
                case "timeOnly":
                    return new TimeOnly(new Date(Long.parseLong(s)));
                case "currency":
                    return new Currency(new BigDecimal(s));
                case "text":
                    return new Text(e.getAttribute("type"), s);
                case "ref":
                    return references.deserializeReference(s, contextId);
                case "location":
                    return Location.deserializeLocation(s);
                case "list":
                {
                    List<Object> list = new ArrayList<>();
                    for (Element item : children(e))
                    {
                        list.add(readValue(item, contextId, references));
                    }
                    return list;
                }
                case "map":
                {
                    // LinkedHashMap keeps entries in document order; every key comes back as a
                    // string.
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (Element entry : children(e))
                    {
                        List<Element> value = children(entry);
                        // An entry without a child element reads as null, as does one holding a
                        // null element. Only the first child of an entry is read.
                        map.put(entry.getAttribute("key"), value.isEmpty() ? null : readValue(value.get(0), contextId, references));
                    }
                    return map;
                }
                case "serialized":
                    // Malformed base64 makes decode throw IllegalArgumentException, which is
                    // wrapped below as an unreadable value.
                    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s))))
                    {
                        // The filter is set before readObject, so every class in the stream is
                        // checked against it. A rejected class makes readObject throw
                        // InvalidClassException, which is reported as an unreadable serialized
                        // value.
                        in.setObjectInputFilter(SERIALIZED_CLASSES);
                        return in.readObject();
                    }
                default:
                    // This exception passes through the first catch unwrapped.
                    throw new UnknownDocumentFormatException("Unknown value element: " + tag);
            }
        }
        catch (UnknownDocumentFormatException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new UnknownDocumentFormatException("Unreadable " + tag + " value: " + s, ex);
        }
    }

    /**
     * Builds a leaf element whose only child is the given text.
     */
    @NotNull
    private static Element text(@NotNull Document doc, @NotNull String tag, @NotNull String content)
    {
        Element e = doc.createElement(tag);
        e.setTextContent(content);
        return e;
    }

    /**
     * Returns only element children, in document order. Text, whitespace and comment nodes are
     * dropped, which lets read and readValue ignore the indentation write adds.
     */
    @NotNull
    private static List<Element> children(@NotNull Element parent)
    {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                result.add((Element) node);
            }
        }
        return result;
    }
}
