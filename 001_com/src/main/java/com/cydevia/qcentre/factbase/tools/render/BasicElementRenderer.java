/*
 * Builds plain-text and HTML labels for fact-base elements. A content label comes from a value
 * fact's value, with numbers formatted to at most two fraction digits. For a structure element it
 * is the header label instead, which is the "label" property or, if that is unset, the element id.
 * The HTML variants escape that text, wrap it in a link when a "url" property exists, and put the
 * "description" property under header labels. A lone child whose type ends in "target" adds its
 * own label in parentheses, looked up through ElementRendererFactory.
 */
package com.cydevia.qcentre.factbase.tools.render;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IStructureElement;
import com.cydevia.qcentre.factbase.IValueFactElement;

import java.text.NumberFormat;

public class BasicElementRenderer implements IElementRenderer {
    public static final String URL_PROPERTY = "url";
    public static final String LABEL_PROPERTY = "label";
    public static final String DESCRIPTION_PROPERTY = "description";

    /**
     * The target suffix is added only to value-based results. A value fact with a null value falls
     * through to the structure check, and an element that is neither kind yields the empty string.
     */
    public String getPlainTextContentLabel(IBaseElement baseElement) {
        String target = "";
        // Only exactly one child counts: zero or several children give no suffix. For example,
        // value 3.14159 with a single child of type "x.target" labelled "T" gives "3.14 (T)".
        if (baseElement.getChildren().length==1) {
            IBaseElement child = baseElement.getChildren()[0];
            if (child.getType().endsWith("target")){
                // The child's renderer comes from the factory, so a renderer registered for the
                // child's type applies and the nesting can recurse.
                target = " ("+ElementRendererFactory.getElementRenderer(child).getPlainTextContentLabel(child)+")";
            }
        }
        if (baseElement instanceof IValueFactElement) {
            IValueFactElement valueFactElement = (IValueFactElement) baseElement;
            if (valueFactElement.getValue() != null) {
                Object value = valueFactElement.getValue();
                if (value instanceof Number) {
                    // The default locale decides the separators, so 1234.567 gives "1,234.57" in
                    // an English locale.
                    NumberFormat numberFormat = NumberFormat.getInstance();
                    numberFormat.setMaximumFractionDigits(2);
                    return numberFormat.format(value)+target;
                } else {
                    return value.toString()+target;
                }
            }
        }
        if (baseElement instanceof IStructureElement) {
            // The target suffix is not appended on this path.
            return getPlainTextHeaderLabel(baseElement);
        }
        return "";
    }

    public String getHTMLContentLabel(IBaseElement baseElement) {
        StringBuffer buffer = new StringBuffer();
        String url = getURL(baseElement);
        String icon = getIconUrl(baseElement);
        if (url != null) {
            // Every inserted value is escaped, and escapeHtml also escapes the single quote that
            // delimits these attributes.
            buffer.append("<a href='" + escapeHtml(url) + "' target='_top'> ");
        }
        if (icon != null) {
            buffer.append("<img src='" + escapeHtml(icon) + "'>");
        }
        buffer.append(escapeHtml(getPlainTextContentLabel(baseElement)));
        if (url != null) {
            buffer.append("</a>");
        }
        return buffer.toString();
    }

    /**
     * Returning null means no img tag is emitted.
     */
    public String getIconUrl(IBaseElement baseElement) {
        return null;
    }

    public String getURL(IBaseElement baseElement) {
        // The null default means no link is produced when the property is absent.
        return (String) baseElement.getPropertyValue(URL_PROPERTY, (String) null);
    }

    public String getHTMLHeaderLabel(IBaseElement baseElement) {
        StringBuffer buffer = new StringBuffer(escapeHtml(getPlainTextHeaderLabel(baseElement)));
        String description = getDescriptionProperty(baseElement);
        if (description != null) {
            buffer.append("<br/><span style='font-size:7pt;color:gray;font-weight:normal;'>");
            buffer.append(escapeHtml(description));
            buffer.append("</span>");
        }
        return buffer.toString();
    }

    /**
     * Null passes through as null. The five escaped characters cover both quote styles used in
     * attributes.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public String getPlainTextHeaderLabel(IBaseElement baseElement) {
        // Falls back to the element id when the label property is unset.
        return (String) baseElement.getPropertyValue(LABEL_PROPERTY, baseElement
                .getId());
    }

    /**
     * Unlike getPlainTextHeaderLabel, this has no fallback to the id and can return null.
     */
    public static String getLabelProperty(IBaseElement baseElement) {
        return (String) baseElement.getPropertyValue(LABEL_PROPERTY);
    }

    public static void setLabelProperty(IBaseElement baseElement, String label) {
        baseElement.setProperty(LABEL_PROPERTY, label);
    }


    public static void setURLProperty(IBaseElement baseElement, String url) {
        baseElement.setProperty(URL_PROPERTY, url);
    }


    public static String getDescriptionProperty(IBaseElement baseElement) {
        return (String) baseElement.getPropertyValue(DESCRIPTION_PROPERTY);
    }

    public static void setDescriptionProperty(IBaseElement baseElement, String label) {
        baseElement.setProperty(DESCRIPTION_PROPERTY, label);
    }
}
