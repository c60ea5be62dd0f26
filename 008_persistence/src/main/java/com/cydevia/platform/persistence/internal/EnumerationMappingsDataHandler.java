package com.cydevia.platform.persistence.internal;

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
import java.util.HashSet;
import java.util.List;

/**
 * Handler for de-serialization of {@link EnumerationMapping} objects. The mappings are load from resources that match a
 * pattern.<br/>
 * The expected format of an extension point contribution is the following:
 * 
 * <pre>
 * {@code
 * 	<mapping id="someId" name="Issue severity" from="issueSeverity" to="issuePriority">>
 * 		<item from="minor" to="medium"/>
 * 		<item from="major" to="urgent"/>
 * 		<item from="trivial" to="low"/>
 * 		<item from="imagination" to="issueSeverity:trivial"/>
 * 		<item from="mayAffectTheProject" to="issuePriority:medium"/>
 * 		<item from="haltsTheJob" to="issuePriority:high"/>
 * 	</mapping>
 *  }
 * </pre>
 * 
 * 
 */
public class EnumerationMappingsDataHandler extends AbstractDataHandler {

    private XStream xstream;

    public EnumerationMappingsDataHandler() {
        // NO_REFERENCES writes no reference attributes; an object reachable twice is written out
        // twice.
        xstream = new XStream(new DomDriver());
        xstream.setMode(XStream.NO_REFERENCES);
        // Everything is denied first; only null, primitives and the types listed below may be
        // read.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        // ArrayList and HashSet back the mappings list and item set; a field of any other type
        // needs to be added here, or reading it fails.
        xstream.allowTypes(new Class[] { EnumerationMappings.class, EnumerationMapping.class, ValueMapping.class,
                String.class, ArrayList.class, HashSet.class });
        // Registers the XML aliases and attribute rules declared on these classes.
        xstream.processAnnotations(EnumerationMappings.class);
    }

    @Override
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception {
        EnumerationMappings previous = (EnumerationMappings) previousResult;
        // The first contribution is taken as is; later ones are merged in, and their mappings win
        // on equal ids.
        if (previous == null) {
            return singleConf;
        } else {
            return previous.merge((EnumerationMappings) singleConf);
        }
    }

    protected InputStream processConfig(Object data) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Writer writer = new OutputStreamWriter(baos, "UTF-8");
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xstream.toXML(data, writer);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    protected Object processData(InputStream content, ILocation location) throws Exception {
        // Saved here and restored in finally, so the caller's class loader is put back even when
        // parsing fails.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // Xstream does not use proper CL somewhere so this workaround is used
            Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
            EnumerationMappings fromXML = (EnumerationMappings) xstream.fromXML(content);
            // set location to all mappings
            List<EnumerationMapping> mappings = fromXML.getMappings();
            for (Object element : mappings) {
                EnumerationMapping enumerationMapping = (EnumerationMapping) element;
                // Each mapping records the resource it was read from, before invalid mappings are
                // removed.
                enumerationMapping.setLocation(location);
            }

            // clean up whatever go out of get xml - invalid 
            fromXML.validate();

            return fromXML;
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }

}
