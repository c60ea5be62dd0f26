package com.cydevia.alm.tracker.importer;

import com.cydevia.alm.tracker.model.IModule;

/**
 * Import parameter.<br/>
 * Allows configure importer.
 */
public interface IModuleImportConfiguration extends IImportConfiguration {

    /**
     * Singular type key, distinct from IMPORT_TYPE_MODULES in the parent interface.
     */
    public static final String IMPORT_TYPE_MODULE = "module";
	  
    /**
     * Gets the module to import to.
     * @return module
     */
    IModule getModule();

}
