package com.cydevia.alm.tracker.importer;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.InputStream;

/**
 * Import parameter.<br/>
 * Allows configure importer.
 */
public interface IImportConfiguration {

    /**
     * Import type keys, in the form returned by IImporterDescriptor.getImportTypes and taken by
     * IImportManager.getImporterDescriptors(String). IModuleImportConfiguration adds the singular
     * module key.
     */
    public static final String IMPORT_TYPE_WORKITEMS = "workitems";
    public static final String IMPORT_TYPE_MODULES = "modules";
	  
    /**
     * Parameter: file name
     */
    public static final String PARAM_FILE_NAME = "_fileName";

    /**
     * Gets the input stream with import content.
     * @return input stream
     */
    InputStream getInput();

    /**
     * Gets the context id of the target object.
     * @return context id of the object to import to.
     */
    IContextId getContextId();
    
    /**
     * Gets the import template.
     * @return import template
     */
    IImportTemplate getTemplate();

    /**
     * Gets the importer parameter with given id.
     * @param id parameter id
     * @return parameter value of null (null is default value if parameter is missed).
     */
    Object getParameter(String id);

}
