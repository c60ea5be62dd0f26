/*
 * Reads calculated-fields configuration by parsing a repository location's content into a DOM
 * document and turning it into a CalculatedFieldsConfig. It writes a DOM document back to a
 * location by serializing it in memory and storing the bytes as that location's content.
 */
package com.cydevia.platform.persistence.internal.calcfields;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.w3c.dom.Document;

public class CalculatedFieldsDataHandler extends AbstractDataHandler
{
    /**
     * Merging of several configurations is not supported; calling this always throws.
     */
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception
    {
        throw new UnsupportedOperationException();
    }
    
    protected InputStream processConfig(Object data) throws Exception
    {
        throw new UnsupportedOperationException();
    }
    
    protected Object processData(InputStream content, ILocation location) throws Exception
    {
        // A null second argument is passed to the parser, and the parsed document is converted at
        // once, so callers get a CalculatedFieldsConfig, not the DOM.
        Document doc = DOMHelper.parseDocument(content, null);
        return CalculatedFieldsConfig.fromDocument(doc);
    }
    
    public void writeLocation(ILocation location, Object data, IDataHandlerContext context)
    {
        // The data must be a DOM Document; any other type fails on this cast.
        Document d = (Document)data;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            DOMHelper.writeDocument(d, baos);
        }
        catch (Exception e)
        {
            // Serialization errors are wrapped as unchecked, so nothing is written to the location
            // when serialization fails.
            throw new RuntimeException("[Unexpected problem]", e);
        }
        context.getRepositoryService().getConnection(location).setContent(
                location, new ByteArrayInputStream(baos.toByteArray()));
    }
}
