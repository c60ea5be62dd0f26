/*
 * Holds an import's input stream, target context and template, all set in the constructor, plus an
 * optional parameter map that is set later and read by key.
 */
package com.cydevia.alm.tracker.importer;

import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.InputStream;
import java.util.Map;

/**
 * Import parameter.
 */
public class ImportConfiguration implements IImportConfiguration {

    private InputStream input;
    private IContextId contextId;
    private IImportTemplate template;

    /**
     * Null until setParams is called, so getParameter returns null for every id before then.
     */
    private Map<String, Object> params;

    public ImportConfiguration(InputStream input, IContextId contextId, IImportTemplate template) {
        this.input = input;
        this.contextId = contextId;
        this.template = template;
    }

    @Override
    public InputStream getInput() {
        return input;
    }

    @Override
    public IContextId getContextId() {
        return contextId;
    }

    @Override
    public IImportTemplate getTemplate() {
        return template;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public Object getParameter(String id) {
        // A missing key and a key mapped to null both give null, so callers cannot tell them
        // apart.
        return params != null ? params.get(id) : null;
    }
}
