/*
 * Reads configuration as XML DOM documents and merges them by appending the top-level children of
 * each later document under the root of the first. It writes a document back as serialized bytes.
 */
package com.cydevia.platform.repository.spi.config;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DOMDataHandler extends AbstractDataHandler
{
    protected Document mergeDocuments(Document parentDoc, Document childDoc)
    {
        // Get the parent document's root element:
        Element parentDocEl = parentDoc.getDocumentElement();

        // The child nodes of the child document's root element:
        NodeList rootNodes = childDoc.getDocumentElement().getChildNodes();
        // importNode copies rather than moves, so the child document is never changed here and its
        // live node list keeps its length and indexes.
        for (int i = 0; i < rootNodes.getLength(); i++)
        {
            Node rootNode = rootNodes.item(i);
            Node importedNode = parentDoc.importNode(rootNode, true);
            // Add the imported node to the parent document root element:
            parentDocEl.appendChild(importedNode);
        }
        // The parent document is changed in place and returned; the child root element's own name
        // and attributes are not carried over.
        return parentDoc;
    }

    @Override
    protected InputStream processConfig(Object data) throws Exception
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DOMHelper.writeDocument((Document) data, outputStream);
        // Serializes fully into memory before handing a stream over the resulting bytes to the
        // repository.
        return new ByteArrayInputStream(outputStream.toByteArray());
    }

    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception
    {
        return DOMHelper.parseDocument(content, null);
    }

    @Override
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception
    {
        return mergeDocuments((Document)previousResult, (Document)singleConf);
    }
}
