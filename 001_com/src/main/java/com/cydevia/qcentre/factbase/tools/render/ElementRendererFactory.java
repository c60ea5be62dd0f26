/*
 * Chooses a renderer for an element from a static registry of patterns, and offers static
 * shortcuts that pass each label request to the chosen renderer. When no pattern matches, a new
 * BasicElementRenderer is returned. Keys are regular expressions tested against the element type,
 * or against the id when prefixed "#", or against the provider when prefixed "@".
 */
package com.cydevia.qcentre.factbase.tools.render;

import com.cydevia.qcentre.factbase.IBaseElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ElementRendererFactory {
    public static IElementRenderer getElementRenderer(IBaseElement baseElement)  {
        IElementRenderer elementRenderer = lookup(baseElement);
        if (elementRenderer==null) {
            elementRenderer = new BasicElementRenderer(); 
        }
        return elementRenderer;
    }

    /**
     * HashMap iteration order is unspecified, so when several keys match one element, registration
     * order does not decide which renderer wins.
     */
    private static Map renderers = new HashMap();
    
    
    private static IElementRenderer lookup(IBaseElement baseElement) {
        Iterator iter = renderers.entrySet().iterator();
        while (iter.hasNext())  {
            Map.Entry entry = (Map.Entry) iter.next();
            String match = (String) entry.getKey();
            String toMatch = baseElement.getType();
            if (match.startsWith("#")) {
                match = match.substring(1);
                toMatch = baseElement.getId();
            } else if (match.startsWith("@")) {
                match = match.substring(1);
                toMatch = baseElement.getProvider();
            }
            // A leading "*" becomes ".*", so a glob-like key such as "@*db" matches any provider
            // ending in "db".
            if (match.startsWith("*")) {
                match = "."+match;
            }
            // String.matches requires the whole string to match, not just a substring.
            if (toMatch.matches(match)) return (IElementRenderer) entry.getValue();
        }
        return null;
    }
    
    /**
     * Registering the same key again replaces the earlier renderer.
     */
    public static void registerRenderer(String typeMatch,IElementRenderer renderer) {
        renderers.put(typeMatch,renderer);
    }

    public static String getPlainTextContentLabel(IBaseElement baseElement) {
        return getElementRenderer(baseElement).getPlainTextContentLabel(baseElement);
    }

    public static String getHTMLTextContentLabel(IBaseElement baseElement) {
        return getElementRenderer(baseElement).getHTMLContentLabel(baseElement);
    }

    public static String getHTMLHeaderLabel(IBaseElement baseElement) {
        return getElementRenderer(baseElement).getHTMLHeaderLabel(baseElement);
    }

    public static String getPlainTextHeaderLabel(IBaseElement baseElement) {
        return getElementRenderer(baseElement).getPlainTextHeaderLabel(baseElement);
    }

    public static String getURL(IBaseElement baseElement) {
        return getElementRenderer(baseElement).getURL(baseElement);
    }



}
