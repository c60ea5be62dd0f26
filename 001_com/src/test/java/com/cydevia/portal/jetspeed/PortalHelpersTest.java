/*
 * Tests CydeviaContext and XMLPrefHandler with requests built as dynamic proxies instead of a
 * running portal. processURL cuts leading project, group and role segments off a path, stores
 * their ids as request attributes and returns the rest; getCydeviaContext then builds a context
 * from those attributes or, for a portlet request, from attributes, parameters and the user
 * principal. XMLPrefHandler is exercised both through a Castor unmarshaller with an inline mapping
 * and directly.
 */
package com.cydevia.portal.jetspeed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.cydevia.portal.jetspeed.context.CydeviaContext;
import com.cydevia.portal.jetspeed.portlet.XMLPrefHandler;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.PortletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.jetspeed.request.RequestContext;
import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.types.AnyNode;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.XMLContext;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

class PortalHelpersTest
{
    /**
     * A preference as Castor reads it through XMLPrefHandler.
     */
    public static class Preference
    {
        private String name;
        private Object value;

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public Object getValue()
        {
            return value;
        }

        public void setValue(Object value)
        {
            this.value = value;
        }
    }

    /**
     * Binds name to an XML attribute and sends the value element through XMLPrefHandler, declared
     * as the field handler pref.
     */
    private static final String MAPPING = "<mapping>"
            + "<field-handler name='pref' class='" + XMLPrefHandler.class.getName() + "'/>"
            + "<class name='" + Preference.class.getName() + "'><map-to xml='preference'/>"
            + "<field name='name' type='string'><bind-xml name='name' node='attribute'/></field>"
            + "<field name='value' type='other' handler='pref'><bind-xml name='value' node='element'/></field>"
            + "</class></mapping>";

    /**
     * A request (portlet, Jetspeed or servlet) that answers only the calls the helpers make.
     */
    private static <T> T request(Class<T> type, Map<String, Object> attributes, Map<String, String> parameters,
            String user, Object servletRequest)
    {
        // Each proxy answers only these five methods by name and throws for any other, so the
        // tests fail if the helpers call another request method; a map may be null when its calls
        // are not expected.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "getAttribute":
                    return attributes.get(args[0]);
                case "setAttribute":
                    return attributes.put((String) args[0], args[1]);
                case "getParameter":
                    return parameters.get(args[0]);
                case "getUserPrincipal":
                    // The principal is a lambda for its single method getName, which returns the
                    // given user.
                    return (Principal) () -> user;
                case "getRequest":
                    return servletRequest;
                default:
                    throw new IllegalStateException("not expected: " + method);
            }
        }));
    }

    private static Preference unmarshal(String xml) throws Exception
    {
        Mapping mapping = new Mapping();
        // The mapping is loaded and a fresh context built on every call, so each unmarshal starts
        // from the same state.
        mapping.loadMapping(new InputSource(new StringReader(MAPPING)));
        XMLContext context = new XMLContext();
        context.addMapping(mapping);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        unmarshaller.setClass(Preference.class);
        return (Preference) unmarshaller.unmarshal(new StringReader(xml));
    }

    @Test
    void buildsContextsFromRequestsAndReadsPreferences() throws Exception
    {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("project", "fromParameter");
        HttpServletRequest servletRequest = request(HttpServletRequest.class, null, parameters, null, null);
        RequestContext requestContext = request(RequestContext.class, new HashMap<String, Object>(), null, null, servletRequest);
        // The project and role segments are cut off, leaving "/home", and their ids go into the
        // Jetspeed request's attributes.
        assertEquals("/home", CydeviaContext.processURL("/project/p1/role/r2/home", requestContext));
        CydeviaContext fromUrl = CydeviaContext.getCydeviaContext(requestContext);
        assertEquals("p1", fromUrl.getProjectId());
        assertEquals("r2", fromUrl.getRoleId());
        assertNull(fromUrl.getUserId());
        // The second call returns the same instance, so the context is built once per request and
        // reused.
        assertSame(fromUrl, CydeviaContext.getCydeviaContext(requestContext));

        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(CydeviaContext.CYDEVIA_GROUP_ID_KEY, "g1");
        attributes.put(CydeviaContext.CYDEVIA_ROLE_ID_KEY, "admin");
        // For a portlet request the group and role come from attributes, the project from the
        // request parameter and the user id from the principal.
        CydeviaContext portlet = CydeviaContext.getCydeviaContext(request(PortletRequest.class, attributes, parameters, "alice", null));
        assertEquals("fromParameter", portlet.getProjectId());
        assertEquals("g1", portlet.getProjectGroupId());
        assertEquals("admin", portlet.getRoleId());
        assertEquals("alice", portlet.getUserId());

        // Text content becomes the value as a plain string.
        assertEquals("plain text", unmarshal("<preference name='a'><value>plain text</value></preference>").getValue());
        String xml = (String) unmarshal("<preference name='b'><value><list><item>1</item></list></value></preference>").getValue();
        // Nested XML is kept as markup in a string; only the part from <list> on is compared, so
        // whatever precedes it is not checked.
        assertEquals("<list><item>1</item></list>", xml.substring(xml.indexOf("<list>")));
    }

    @Test
    void processUrlTakesProjectGroupAndRoleSegments()
    {
        Map<String, Object> attributes = new HashMap<String, Object>();
        RequestContext context = request(RequestContext.class, attributes, null, null, null);
        // With nothing after the segment the result is empty, and p1 is stored under the project
        // key.
        assertEquals("", CydeviaContext.processURL("/project/p1", context));
        assertEquals("p1", attributes.get(CydeviaContext.CYDEVIA_PROJECT_ID_KEY));
        assertEquals("", CydeviaContext.processURL("/project/p1/role/r1", context));
        assertEquals("r1", attributes.get(CydeviaContext.CYDEVIA_ROLE_ID_KEY));

        // Only g1 is taken as the group; the rest, starting at projects, stays in the result.
        assertEquals("/projects/x", CydeviaContext.processURL("/group/g1/projects/x", context));
        assertEquals("g1", attributes.get(CydeviaContext.CYDEVIA_GROUP_ID_KEY));
        assertEquals("/admin", CydeviaContext.processURL("/group/a/b/role/r3/admin", context));
        // Here the group spans a/b up to the role segment, so a group id can contain slashes when
        // a role follows.
        assertEquals("a/b", attributes.get(CydeviaContext.CYDEVIA_GROUP_ID_KEY));
        assertEquals("r3", attributes.get(CydeviaContext.CYDEVIA_ROLE_ID_KEY));
        assertEquals("", CydeviaContext.processURL("/group/g2", context));
        assertEquals("g2", attributes.get(CydeviaContext.CYDEVIA_GROUP_ID_KEY));
        // A path without any of these segments is returned unchanged.
        assertEquals("/wiki/page", CydeviaContext.processURL("/wiki/page", context));
    }

    @Test
    void preferenceValuesBecomeStrings()
    {
        XMLPrefHandler handler = new XMLPrefHandler();
        AnyNode text = new AnyNode();
        text.addChild(new AnyNode(AnyNode.TEXT, null, null, null, "42"));
        // A node with a single text child converts to that text.
        assertEquals("42", handler.convertUponSet(text));
        // An element without children gives null, as a null input does.
        assertNull(handler.convertUponSet(new AnyNode(AnyNode.ELEMENT, "empty", null, null, null)));
        assertNull(handler.convertUponSet(null));
        // Other objects become their string form in both directions, and the reported field type
        // is String.
        assertEquals("7", handler.convertUponSet(7));
        assertEquals("7", handler.convertUponGet(7));
        assertNull(handler.convertUponGet(null));
        assertEquals(String.class, handler.getFieldType());
    }
}
