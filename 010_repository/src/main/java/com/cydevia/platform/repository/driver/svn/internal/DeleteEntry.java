/*
 * An Entry for an ILocation that is marked deleted as soon as it is constructed. It can remember
 * the Entry that replaces it, and committing it sends nothing to the editor.
 */
package com.cydevia.platform.repository.driver.svn.internal;

import com.cydevia.subterra.base.location.ILocation;

import org.tmatesoft.svn.core.io.ISVNEditor;

public class DeleteEntry extends Entry {

    private Entry replacement;

    public DeleteEntry(ILocation location) {
        super(location);
        markAsDeleted();
    }

    public void replacedWith(Entry entry) {
        this.replacement = entry;
    }

    public Entry getReplacement() {
        return replacement;
    }

    @Override
    protected void commitInternal(ISVNEditor editor) throws WrappedSVNException {
    }
}
