/*
 * Import configuration aimed at a module, which takes its context id from that module.
 */
package com.cydevia.alm.tracker.importer;

import com.cydevia.alm.tracker.model.IModule;

import java.io.InputStream;

/**
 * Import parameter.
 */
public class ModuleImportConfiguration extends ImportConfiguration implements IModuleImportConfiguration {

    private IModule module;

    public ModuleImportConfiguration(InputStream input, IModule module, IImportTemplate template) {
        // The module's context id is read before the module is stored, so passing a null module
        // throws a NullPointerException here.
        super(input, module.getContextId(), template);
        this.module = module;
    }

    @Override
    public IModule getModule() {
        return module;
    }

}
