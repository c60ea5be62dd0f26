/*
 * Checks that object ids survive a round trip through their normalized string, both directly and
 * inside a service URI for data-service whose specific part carries an objects: prefix. It also
 * pins the string form and the parsed parts of two sample ids. The samples mix global, project and
 * null contexts, a revision, a space and a hash in an object name, and a container.
 */
package com.cydevia.subterra.base.data.identification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydevia.subterra.base.SubterraURI;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ObjectIdTest
{
    private static final String OBJECTS = "objects:";

    /**
     * The last test reads entries 0 and 3 by position, so reordering this list changes what that
     * test checks. The parsed entry gives a WikiPage named Home, with revision 3 after the %,
     * inside container _default in context p.
     */
    private static final List<IObjectId> IDS = Arrays.asList(
            ObjectId.getCrossContextObjectId(ContextId.getGlobalContextId("default"), LocalId.getLocalId("Revision", "12")),
            ObjectId.getCrossContextObjectId(ContextId.getContextIdFromClusterAndContext("default", "p"),
                    LocalId.getLocalId("WorkItem", "WI-1 #a").setRevision("42")),
            ObjectId.getCrossContextObjectId(ContextId.getGlobalContextId(), LocalId.getLocalId("User", "admin")),
            ObjectId.getObjectIdFromString("/default/p/${Folder}_default/${WikiPage}Home%3"),
            ObjectId.getCrossContextObjectId(null, LocalId.getLocalId("TimePoint", "tp1")));

    @Test
    void everyObjectIdComesBackFromItsNormalizedString()
    {
        for (IObjectId id : IDS)
        {
            IObjectId read = ObjectId.getObjectIdFromString(id.toNormalizedString());
            assertEquals(id, read);
            assertEquals(id.hashCode(), read.hashCode());
        }
    }

    @Test
    void everyObjectIdComesBackFromItsSubterraURI()
    {
        for (IObjectId id : IDS)
        {
            SubterraURI uri = SubterraURI.getSubterraURI("data-service", OBJECTS + id.toNormalizedString());
            SubterraURI parsed = SubterraURI.fromString(uri.toString());
            assertEquals(uri, parsed);
            String part = parsed.getServiceSpecificPart();
            assertTrue(part.startsWith(OBJECTS));
            // Stripping the prefix leaves exactly the normalized string, which parses back to the
            // same id.
            assertEquals(id, ObjectId.getObjectIdFromString(part.substring(OBJECTS.length())));
        }
    }

    @Test
    void theStringFormsMatchTheObjectURIs()
    {
        IObjectId revision = IDS.get(0);
        // The global context of cluster default writes as /default/, followed by the local id as
        // ${prototype} and then the object name.
        assertEquals("subterra:data-service:objects:/default/${Revision}12",
                SubterraURI.getSubterraURI("data-service", OBJECTS + revision.toNormalizedString()).toString());
        IObjectId page = IDS.get(3);
        assertEquals("WikiPage", page.getLocalId().getPrototypeName());
        assertEquals("Home", page.getLocalId().getObjectName());
        assertEquals("3", page.getLocalId().getRevision());
        assertEquals("_default", page.getLocalId().getContainerId().getObjectName());
        assertEquals("p", page.getContextId().getContextName());
    }
}
