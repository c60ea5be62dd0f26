package com.cydevia.qcentre.factbase.tools.render;

import com.cydevia.qcentre.factbase.IBaseElement;

public interface IElementRenderer {
    /**
     * Returns a plain text label, suitable to be used as a column header in a table.
     * This may not include any HTML entities, so one has to encode or not care about &lt;,&gt; &amp; etc.
     * 
     * 
     * @param baseElement the element to get a name for.
     * @return a plain text name.
     */
    public String getPlainTextHeaderLabel(IBaseElement baseElement);
    
    /**
     * Returns an HTML label, suitable to be used as a row header in a table.
     * 
     * @param baseElement the element to get a name for.
     * @return an HTML label.
     */
    public String getHTMLHeaderLabel(IBaseElement baseElement);

    /**
     * Returns a plain text name for use inside a table cell.
     *  
     * @param baseElement the element to get a name for.
     * @return a plain text name.
     */
    public String getPlainTextContentLabel(IBaseElement baseElement);
    
    /**
     * Returns HTML code for use inside a table cell,
     * useful for more complex representation in one table cell.
     * 
     * @param baseElement the element to get a formatted representation for.
     * @return an HTML fragment.
     */
    public String getHTMLContentLabel(IBaseElement baseElement);
    
    /**
     * Returns an image URL shown before the content label, or null for no image.
     */
    public String getIconUrl(IBaseElement baseElement);
    
    /**
     * Returns the link target for the content label. Null means the HTML content label is written
     * without an anchor.
     */
    public String getURL(IBaseElement baseElement);
}
