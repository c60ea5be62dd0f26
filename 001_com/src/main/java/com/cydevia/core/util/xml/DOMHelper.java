package com.cydevia.core.util.xml;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Plain DOM helpers: parsing and writing documents, and reading child elements, attributes and
 * text.
 */
public final class DOMHelper
{
    private static final byte[] XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(StandardCharsets.UTF_8);

    private DOMHelper()
    {
    }

    /**
     * A builder that neither loads external DTDs nor resolves external entities.
     */
    @NotNull
    private static DocumentBuilder createBuilder() throws ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    @NotNull
    public static Document createDocument() throws ParserConfigurationException
    {
        return createBuilder().newDocument();
    }

    /**
     * Parses the stream, which is not closed. With encoding null the encoding is taken from the
     * XML declaration.
     */
    @NotNull
    public static Document parseDocument(@NotNull InputStream in, @Nullable String encoding)
            throws ParserConfigurationException, SAXException, IOException
    {
        InputSource source = new InputSource(in);
        if (encoding != null)
        {
            source.setEncoding(encoding);
        }
        return createBuilder().parse(source);
    }

    @NotNull
    public static Document parseDocument(@NotNull File file) throws ParserConfigurationException, SAXException, IOException
    {
        return createBuilder().parse(file);
    }

    /**
     * Writes the document as indented UTF-8 XML. The document itself is not changed and the
     * stream is not closed.
     */
    public static void writeDocument(@NotNull Document document, @NotNull OutputStream out) throws TransformerException, IOException
    {
        // Whitespace between elements is dropped from a copy, so the indentation does not pile up
        // each time a parsed document is written again.
        Document copy = (Document) document.cloneNode(true);
        removeIndentation(copy);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        // The declaration is written here, as the transformer puts no line break after its own.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        out.write(XML_DECLARATION);
        transformer.transform(new DOMSource(copy), new StreamResult(out));
    }

    public static void writeDocument(@NotNull Document document, @NotNull File file) throws TransformerException
    {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file)))
        {
            writeDocument(document, out);
        }
        catch (IOException e)
        {
            throw new TransformerException(e);
        }
    }

    /**
     * The document as written by {@link #writeDocument(Document, OutputStream)}.
     */
    @NotNull
    public static InputStream toInputStream(@NotNull Document document) throws TransformerException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            writeDocument(document, out);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e); // a byte array stream does not fail
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Removes whitespace-only text nodes next to elements; text of elements that hold only text
     * is kept as it is.
     */
    private static void removeIndentation(@NotNull Node node)
    {
        boolean hasElements = !getContainedElements(node).isEmpty();
        Node child = node.getFirstChild();
        while (child != null)
        {
            Node next = child.getNextSibling();
            if (hasElements && child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty())
            {
                node.removeChild(child);
            }
            else if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                removeIndentation(child);
            }
            child = next;
        }
    }

    @NotNull
    public static Element createChildElement(@NotNull Element parent, @NotNull String name)
    {
        Element child = parent.getOwnerDocument().createElement(name);
        parent.appendChild(child);
        return child;
    }

    @NotNull
    public static Element createChildElementWithTextValue(@NotNull Element parent, @NotNull String name, @Nullable String value)
    {
        Element child = createChildElement(parent, name);
        if (value != null)
        {
            child.appendChild(parent.getOwnerDocument().createTextNode(value));
        }
        return child;
    }

    @NotNull
    public static String getTagName(@NotNull Element element)
    {
        return element.getTagName();
    }

    /**
     * The attribute's value, or null when the element does not have it.
     */
    @Nullable
    public static String getAttributeValue(@NotNull Element element, @NotNull String name)
    {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * All attributes of the element by name, in a new map the caller may change.
     */
    @NotNull
    public static Map<String, String> getAttributes(@NotNull Element element)
    {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        NamedNodeMap nodes = element.getAttributes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Attr attr = (Attr) nodes.item(i);
            attributes.put(attr.getName(), attr.getValue());
        }
        return attributes;
    }

    /**
     * The first child element of parent (an element or a document) with the tag name, or null
     * when there is none or parent is null.
     */
    @Nullable
    public static Element getContainedElement(@Nullable Node parent, @NotNull String name)
    {
        List<Element> elements = getContainedElements(parent, name);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /**
     * The child elements of parent in document order; empty when parent is null.
     */
    @NotNull
    public static List<Element> getContainedElements(@Nullable Node parent)
    {
        return getContainedElements(parent, null);
    }

    /**
     * The child elements of parent with the tag name (any name when name is null), in document
     * order; empty when parent is null.
     */
    @NotNull
    public static List<Element> getContainedElements(@Nullable Node parent, @Nullable String name)
    {
        List<Element> elements = new ArrayList<Element>();
        if (parent == null)
        {
            return elements;
        }
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(((Element) child).getTagName())))
            {
                elements.add((Element) child);
            }
        }
        return elements;
    }

    /**
     * The text inside the node, including that of nested elements; "" when there is none.
     */
    @NotNull
    public static String getContainedText(@NotNull Node node)
    {
        String text = node.getTextContent();
        return text != null ? text : "";
    }
}
