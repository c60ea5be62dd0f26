package com.cydevia.subterra.base;

import com.cydevia.core.util.Intern;
import com.cydevia.core.util.SimpleCache;
import com.cydevia.core.util.StringUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Encapsulates a Subterra URI reference. The syntax of a Subterra URI can be
 * expressed:
 * 
 * <pre>
 * subterra:service-locator:service-specific-part
 * </pre>
 * 
 * A <code>service-locator</code> identifies a particular Subterra service. It
 * is composed of two parts: <code>server-name/service-name</code>
 * <p>
 * The <code>server-name</code> is used to route the URI to an information
 * server.
 * <p>
 * The <code>service-name</code> is used on the Information server to identify
 * the particular service interface of interest.
 * <p>
 * The <code>service-specific</code> part is a name which is meaningful to a
 * particular service. It can be used by the service-provider to find an item
 * using a convenient form for the service-specific part.
 */
public final class SubterraURI implements Serializable {
    /**
     * Instances are immutable after setup and compared by value. The string and URI factories
     * return cached shared instances.
     */
    public static final String SUBTERRA_URI_SCHEME = "subterra";

    /**
     * Each character at index k is written as ENCODED_CHARS[k]; for example '%' becomes "%25" and
     * ' ' becomes "%20". Both arrays must keep the same order and length. Entries longer than
     * three characters rely on uriDecode checking the fourth character.
     */
    private static final String CHARS_TO_ENCODE = "%{}\\#<> ";
    private static final String[] ENCODED_CHARS = new String[] { "%25", "%123", 
        "%125", "%92", "%35", "%60", "%62", "%20" };
    /**
     * String and URI keys share this cache. Every access holds its lock, so two threads asking for
     * the same key get one instance.
     */
    private static final SimpleCache cache = new SimpleCache("SubterraURI", 10000);
    private static final Intern intern = new Intern(100);

    private transient String serviceLocator;
    private transient String serviceSpecificPart1;
    private transient String serviceSpecificPart2;


    /**
     * Returns a <code>SubterraURI</code> object
     * 
     * @param uri
     *            The URI element
     * @return the corresponding Subterra URI object
     */
    public static SubterraURI getSubterraURI(URI uri) {
        synchronized (cache) {
            SubterraURI n = (SubterraURI) cache.get(uri);
            if (n == null) {
                n = new SubterraURI(uri);
                cache.put(uri, n);
            }
            return n;
        }
    }

    /**
     * Returns a <code>SubterraURI</code> object
     * 
     * @param uri
     *            The text representation of the URI element
     * @return the corresponding Subterra URI object
     */
    public static SubterraURI getSubterraURI(String uri)
            throws java.net.URISyntaxException {
        synchronized (cache) {
            SubterraURI n = (SubterraURI) cache.get(uri);
            if (n == null) {
                n = new SubterraURI(uri);
                cache.put(uri, n);
            }
            return n;
        }
    }

    public static SubterraURI fromString(String uri) {
        try {
            return getSubterraURI(uri);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Returns a new <code>SubterraURI</code> object built from its parts.
     * 
     * @param serviceLocator
     *            The server and service name
     * @param serviceSpecificPart
     *            The object part specific to a particular service
     * @return the corresponding Subterra URI object
     */
    public static SubterraURI getSubterraURI(String serviceLocator,
            Object serviceSpecificPart) {
        // Not cached: each call returns a new instance, which equals any cached one with the same
        // parts.
        return new SubterraURI(serviceLocator, serviceSpecificPart);
    }

    /**
     * Tells if the specified URI is a Subterra URI.
     * 
     * @param uriStr
     *            The textual representation of the URI
     * @return <code>true</code> if the URI is Subterra, <code>false</code>
     *         otherwise
     * @throws URISyntaxException
     */
    public static boolean isSubterraURI(String uriStr)
            throws java.net.URISyntaxException {
        // The string is encoded first, so characters that java.net.URI rejects do not cause a
        // URISyntaxException here.
        return isSubterraURI(new URI(uriEncode(uriStr)));
    }

    /**
     * Tells if the specified URI is a Subterra URI.
     * 
     * @param uri
     *            The URI
     * @return <code>true</code> if the URI is Subterra, <code>false</code>
     *         otherwise
     */
    public static boolean isSubterraURI(URI uri) {
        return SUBTERRA_URI_SCHEME.equals(uri.getScheme());
    }

    /**
     * Escapes '#' too, so java.net.URI does not split the text off as a fragment.
     */
    private static String uriEncode(String string) {
        StringBuilder sb = new StringBuilder();
        int length = string.length();
        for (int i = 0; i < length; i++) {
            char ch = string.charAt(i);
            int found = CHARS_TO_ENCODE.indexOf(ch);
            if (found < 0) {
                sb.append(ch);
            } else {
                sb.append(ENCODED_CHARS[found]);
            }
        }
        return sb.toString();
    }
    
    private static String uriDecode(String string) {
        StringBuilder sb = new StringBuilder();
        int length = string.length();
        for (int i = 0; i < length; ) {
            char c = string.charAt(i);
            int by = 1;
            int found = -1;
            // A '%' needs two following characters before a match is tried; a trailing "%2" is
            // copied unchanged. Three-character codes are matched first on their two digits;
            // longer codes also need their third digit present. Unmatched sequences are copied one
            // character at a time.
            if (c == '%' && i < length - 2) {
                char first = string.charAt(i + 1);
                char second = string.charAt(i + 2);
                int count = ENCODED_CHARS.length;
                for (int j = 0; j < count; j++) {
                    if (first == ENCODED_CHARS[j].charAt(1) && 
                        second == ENCODED_CHARS[j].charAt(2)) {
                        if (ENCODED_CHARS[j].length() <= 3) {
                            found = j;
                            by = 3;
                            break;
                        } else if (i + 3 <= length - 1 &&
                            ENCODED_CHARS[j].charAt(3) == string.charAt(i + 3)) {
                            found = j;
                            by = 4;
                            break;
                        }
                    }
                }
            }
            if (found < 0) {
                sb.append(c);
            } else {
                sb.append(CHARS_TO_ENCODE.charAt(found));
            }
            i += by;
        }
        return sb.toString();
    }

    /**
     * Extracts the server name from the service locator part of the Subterra
     * URI. The server name is the part of the locator before the first slash.
     * 
     * @param serviceLocator
     * @return the server name or null, if the locator contains no slash.
     */
    private static String extractServerName(String serviceLocator) {

        // Splits at the first slash, so "srv/svc/x" gives server "srv" and service "svc/x".
        int slashIndex = serviceLocator.indexOf('/');

        if (slashIndex != -1)
            return serviceLocator.substring(0, slashIndex);
        else
            return null;
    }

    /**
     * Extracts the service name from the service locator part of the Subterra
     * URI. The service name is the part of the locator after the first slash.
     * 
     * @param serviceLocator
     * @return the service name or null, if the locator contains no slash.
     */
    private static String extractServiceName(String serviceLocator) {

        int slashIndex = serviceLocator.indexOf('/');

        if (slashIndex != -1)
            return serviceLocator.substring(slashIndex + 1);
        else
            return null;
    }

    /**
     * C'tor - specify a Subterra URI in the form <code>
     *             scheme ":" service-locator ":" service-specific-part 
     *         </code>
     * Use the standard <code>java.net.URI</code> class to parse it.
     * 
     * @param uri
     *            The encapsulated URI
     */
    private SubterraURI(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("URI must not be null");
        }

        if (!SUBTERRA_URI_SCHEME.equals(uri.getScheme()))
            throw new IllegalArgumentException("URI scheme " + uri.getScheme()
                    + " is not " + SUBTERRA_URI_SCHEME);
        String fragment = uri.getRawFragment();
        // The raw fragment is re-attached because the URI may have been built elsewhere with an
        // unencoded '#'. Decoding happens only after the parts are joined.
        String serviceLocator = uriDecode(uri.getRawSchemeSpecificPart() + (fragment != null ? "#" + fragment : ""));
        String serviceSpecificPart = "";
        // Only the first ':' separates the locator, so "subterra:srv/svc:a:b" gives locator
        // "srv/svc" and service part "a:b". Without a colon the whole text is the locator and the
        // service part is "".
        int i = serviceLocator.indexOf(':');
        if (i > -1) {
            serviceSpecificPart = serviceLocator.substring(i + 1);
            serviceLocator = serviceLocator.substring(0, i);
        }
        setup(serviceLocator, serviceSpecificPart);
    }

    /**
     * C'tor - specify a Subterra URI in the form <code>
     *           subterra:service-locator:service-specific-part 
     *         </code>
     * Use the standard <code>java.net.URI</code> class to parse it.
     * 
     * @param uriStr
     *            The string representing the encapsulated URI
     * @throws URISyntaxException
     *             if the input string does not represent a valid URI
     */
    private SubterraURI(String uriStr) throws java.net.URISyntaxException {
        this(new URI(uriEncode(uriStr)));
    }

    /**
     * Construct the URI object.
     * 
     * @param serviceLocator
     *            The location of the service.
     * @param serviceSpecificPart
     *            The service-specific part of the URI, which is the name of the
     *            object on which the service will be requested.
     */
    private SubterraURI(String serviceLocator, Object serviceSpecificPart) {
        setup(serviceLocator, serviceSpecificPart);
    }
    
    /**
     * The service part is split after its last '/', so "a/b/c" becomes "a/b/" (interned and shared
     * among instances) and "c". Text without a slash goes wholly into the second field. The same
     * full string always splits the same way, so equals and hashCode agree with comparing the
     * joined string.
     */
    private void setup(String serviceLocator, Object serviceSpecificPart) { 
        this.serviceLocator = intern.intern(StringUtils.getEmptyIfNull(serviceLocator));
        String ssp = (serviceSpecificPart != null) ? serviceSpecificPart.toString() : "";
        int i = ssp.lastIndexOf('/');
        if (i > -1) {
            this.serviceSpecificPart1 = intern.intern(ssp.substring(0, i + 1));
            this.serviceSpecificPart2 = new String(ssp.substring(i + 1));
        } else {
            this.serviceSpecificPart1 = "";
            this.serviceSpecificPart2 = ssp;
        }
    }

    /**
     * Get the name of the server portion of the service locator information.
     * 
     * @return The server name.
     */
    public String getServerName() {

        return extractServerName(serviceLocator);

    }

    /**
     * Get the name of the requested service.
     * 
     * @return The service name.
     */
    public String getServiceName() {
        return extractServiceName(serviceLocator);
    }

    /**
     * Get the name of the location of the service.
     * 
     * @return The service locator URI.
     */
    public String getServiceLocator() {
        return serviceLocator;
    }

    /**
     * Get the name of the object on which the service will be requested.
     * 
     * @return The service-specific part.
     */
    public String getServiceSpecificPart() {
        return serviceSpecificPart1+serviceSpecificPart2;
    }
    
    /**
     * Returns the service-specific part, same as {@link #getServiceSpecificPart()}.
     */
    public Object getServiceSpecificPartAsObject() {
        return getServiceSpecificPart();
    }

    /**
     * Get the encapsulated URI.
     * 
     * @return The <code>java.net.URI</code> object.
     */
    public URI toURI() {
        try {
            // Re-encodes toString() so characters decoded during construction become legal again
            // for java.net.URI.
            return new URI(uriEncode(toString()));
        } catch (URISyntaxException e) {
            throw new RuntimeException("INTERNAL ERROR",e);
        }
    }

    /**
     * Get the hashcode for this object.
     * 
     * @return The hashcode.
     */
    public int hashCode() {
        return serviceLocator.hashCode() ^ serviceSpecificPart1.hashCode() ^
            serviceSpecificPart2.hashCode();
    }

    /**
     * Get the equality state of this object.
     * 
     * @param o
     *            The other object.
     * @return <code>true</code> if equal, <code>false</code> otherwise.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof SubterraURI)) {
            return false;
        }

        SubterraURI that = (SubterraURI) o;
        if (this.serviceSpecificPart2.equals(that.serviceSpecificPart2) 
            && this.serviceSpecificPart1.equals(that.serviceSpecificPart1) 
            && this.serviceLocator.equals(that.serviceLocator)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the <code>java.lang.String</code> representation of the object.
     * 
     * @return The string.
     * 
     */
    public String toString() {
        return SUBTERRA_URI_SCHEME + ':' + 
            serviceLocator + ':' + getServiceSpecificPart();
    }

    /**
     * All fields are transient. Only the locator and the joined service part are written, and
     * readObject runs setup to split and intern them again. writeUTF throws if either part encodes
     * to more than 65535 bytes.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeUTF(serviceLocator);
        out.writeUTF(getServiceSpecificPart());
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        in.defaultReadObject();
        setup(in.readUTF(), in.readUTF());
    }
}
