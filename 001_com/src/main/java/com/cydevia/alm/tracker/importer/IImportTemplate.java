package com.cydevia.alm.tracker.importer;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.InputStream;

/**
 * Import template for templates importers. 
 */

public interface IImportTemplate {

    /**
     * Gets template name.
     * @return template name nor null
     */
    String getName();

    /**
     * Display text, separate from getName. The IImportManager template methods take a
     * templateName, not this label.
     */
    String getLabel();

    /**
     * Gets context Id.
     * @return context id or null
     */
    IContextId getContextId();

    /**
     * Gets the input stream with template content.
     * User must close it to provide other clients to read the template.
     * @return
     */
    InputStream getContent();
}
