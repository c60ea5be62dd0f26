/*
 * Loads and stores the resource-traceability configuration through XStream as an
 * AbstractDataHandler. Incoming content goes through processData into an RtCydeviaConfiguration.
 * Outgoing data goes through processConfig, which either writes a DOM document after checking that
 * it parses back into that tree, or serializes an object with XStream. The XStream instance is set
 * up once per handler with a list of allowed classes, and createConfiguration is the one parsing
 * path used in both directions. Merging several configurations is not supported.
 */
package com.cydevia.platform.repository.external.internal.rt;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.core.util.xml.XstreamSingleElementMapConverter;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.subterra.base.location.ILocation;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;

public class RtDataHandler extends AbstractDataHandler {

    private XStream xstream = new XStream(new DomDriver());

    {
        // With references turned off, objects are written in full wherever they occur rather than
        // as reference attributes that point at earlier elements.
        xstream.setMode(XStream.NO_REFERENCES);
        // Clears all allowed types first, then re-adds null, primitives, the listed classes and
        // every nested class of the configuration. Any other type named in the XML makes parsing
        // fail.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[] { RtCydeviaConfiguration.class, ArrayList.class, HashMap.class, String.class });
        xstream.allowTypes(RtCydeviaConfiguration.class.getDeclaredClasses());
        xstream.processAnnotations(RtCydeviaConfiguration.class.getDeclaredClasses());
        xstream.registerConverter(new XstreamSingleElementMapConverter(xstream.getMapper()));
        // processAnnotations was given only the nested classes, so the root element name is mapped
        // here.
        xstream.alias("resource-traceability", RtCydeviaConfiguration.class);
    }

    @Override
    protected InputStream processConfig(Object data) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final byte[] bytes;
        if (data instanceof Document) {
            DOMHelper.writeDocument((Document) data, stream);
            bytes = stream.toByteArray();
            // Parsing the written bytes back rejects a document that does not map to the
            // configuration tree before it is returned for storage.
            validateXmlData(bytes);
        } else {
            Writer writer = new OutputStreamWriter(stream, "UTF-8");
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xstream.toXML(data, writer);
            bytes = stream.toByteArray();
        }
        return new ByteArrayInputStream(bytes);
    }

    private void validateXmlData(@NotNull byte[] bytes) {
        try {
            createConfiguration(new ByteArrayInputStream(bytes));
        } catch (Exception e) {
            throw new RuntimeException("Invalid XML for Resource Traceability configuration.", e);
        }
    }

    @Override
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
        // Throws for any input, so this handler cannot combine several configurations.
        throw new UnsupportedOperationException();
    }

    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        return createConfiguration(content);
    }

    @NotNull
    private RtCydeviaConfiguration createConfiguration(@NotNull InputStream content) {
        ClassLoader currentThreadClassloader = Thread.currentThread().getContextClassLoader();
        try {
            // XStream resolves classes through the thread's context class loader. It is switched
            // to this class's loader for the call and restored in finally, even when parsing
            // throws.
            Thread.currentThread().setContextClassLoader(RtDataHandler.class.getClassLoader());
            return (RtCydeviaConfiguration) xstream.fromXML(content);
        } finally {
            Thread.currentThread().setContextClassLoader(currentThreadClassloader);
        }
    }

}
