/*
 * Converts configuration objects to and from XML with XStream on behalf of a data handler.
 * processConfig serializes either a DOM document or any other object into an in-memory UTF-8 byte
 * stream, and processData turns a stream back into an object. processXml calls processData only to
 * check an XML string, turning failures into localized messages. The XStream instance is built in
 * the constructor, which calls processAnnotations before any conversion, so subclasses register
 * their mapped types there. Merging of results is not supported.
 */
package com.cydevia.platform.repository.internal.config;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.repository.spi.config.AbstractDataHandler;
import com.cydevia.subterra.base.location.ILocation;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

public abstract class AbstractXStreamDataHandler extends AbstractDataHandler {
    @NotNull
    protected XStream xstream;

    public AbstractXStreamDataHandler() {
        // processAnnotations runs here, before the subclass's field initializers and constructor
        // body, so an override must not rely on subclass fields.
        xstream = new XStream(new DomDriver());
        // NO_REFERENCES makes XStream write an object that appears more than once in full each
        // time, instead of as a reference path.
        xstream.setMode(XStream.NO_REFERENCES);
        processAnnotations();
    }

    public abstract void processAnnotations();

    @Override
    protected InputStream processConfig(Object config) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A DOM document is written as it stands by DOMHelper, not wrapped as an
        // XStream-serialized object.
        if (config instanceof Document) {
            Document document = (Document) config;
            DOMHelper.writeDocument(document, baos);
        } else {
            // The declaration is written by hand because XStream's toXML emits only the element
            // tree.
            Writer writer = new OutputStreamWriter(baos, "UTF-8");
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            xstream.toXML(config, writer);
        }
        return new ByteArrayInputStream(baos.toByteArray());
    }

    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception {
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // Parsing runs with this class's loader as the thread context loader, so class lookups
            // that go through it can see the handler's classes; the finally block restores the
            // caller's loader even when parsing throws.
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            return xstream.fromXML(content);
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }

    @Override
    protected Object mergeData(Object previousResult, Object newData) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null when the XML parses and discards the parsed object; a location of null is
     * passed through. A ConversionException caused by CannotResolveClassException, meaning an
     * element that maps to no known type, yields the unsupported-tag message with the cause's
     * text. Any other exception yields the generic parsing message.
     */
    @Nullable
    public String processXml(@NotNull String utf8Xml) {
        try {
            processData(IOUtils.toInputStream(utf8Xml, "UTF-8"), null);
        } catch (ConversionException cee) {
            if (cee.getCause() instanceof CannotResolveClassException) {
                return Localization.getString("oslc.configure.errorUnsupportedTag",
                        new String[] { cee.getCause().getMessage() });
            }
            return Localization.getString("form.documentsAndWiki.message.errorDuringParsingDocument",
                    new String[] { cee.getMessage() });
        } catch (Exception e) {
            return Localization.getString("form.documentsAndWiki.message.errorDuringParsingDocument",
                    new String[] { e.getMessage() });
        }
        return null;
    }

}
