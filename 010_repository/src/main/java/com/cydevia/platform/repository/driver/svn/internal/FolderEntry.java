/*
 * Represents a directory in the commit tree and owns its child entries in insertion order.
 * commitInternal opens or adds the directory, changes its properties, commits each child with the
 * same root location, and closes it, so the editor's directory nesting mirrors the entry tree.
 * hasChangesForCommit searches descendants, so a folder that is otherwise unchanged is still
 * opened when anything below it changed.
 */
package com.cydevia.platform.repository.driver.svn.internal;

import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;

public class FolderEntry extends Entry {

    private boolean rootFolder = false;
    private final Collection<Entry> children = new ArrayList<Entry>();

    public FolderEntry(ILocation location) {
        super(location);
    }

    /**
     * Makes commitInternal call openRoot instead of openDir when the folder itself is not being
     * created.
     */
    public void markAsRootFolder() {
        rootFolder = true;
    }

    public boolean isRootFolder() {
        return rootFolder;
    }

    /**
     * Duplicates are found with contains, i.e. equals; none of the entry classes here override it,
     * so only the same object counts as a duplicate.
     */
    public void addChild(Entry child) {
        if (!children.contains(child)) {
            children.add(child);
        }
    }

    public Collection<Entry> getChildren() {
        return children;
    }

    /**
     * The new entry goes to the end of the list, so it commits after the other children.
     */
    public void replaceChild(Entry oldEntry, Entry newEntry) {
        children.remove(oldEntry);
        addChild(newEntry);
    }

    @Override
    protected void commitInternal(ISVNEditor editor) throws WrappedSVNException {
        try {
            String path = getPath(getLocation());

            if (getModificationType() == ModificationType.CREATE) {
                if (isOverwrite()) {
                    editor.deleteEntry(path, -1);
                }
                try {
                    editor.addDir(path, getPath(getCopyFrom()), getRevision(getCopyFrom()));
                } catch (SVNException svne) {
                    SVNErrorCode code = svne.getErrorMessage().getErrorCode();
                    // Unlike FileEntry, nothing is opened on this error; the code goes on to set
                    // properties and commit children.
                    if (code.getCategory() == 175000
                            && code.getCode() - code.getCategory() == 5) {
                        // the folder already exists: only log it
                        if (Logger.getLogger(FolderEntry.class).isEnabledFor(Priority.WARN)) {
                            Logger.getLogger(FolderEntry.class).warn(svne.getMessage(), svne);
                        }
                    } else {
                        throw svne;
                    }
                }
            } else {
                if (rootFolder) {
                    editor.openRoot(-1);
                } else {
                    editor.openDir(path, -1);
                }
            }

            for (Map.Entry<String, String> property : getPropertiesToSet().entrySet()) {
                SVNPropertyValue value = SVNPropertyValue.create(property.getValue());
                // changeDirProperty takes no path and applies to the directory opened last, so
                // properties must be sent before any child opens its own directory.
                editor.changeDirProperty(property.getKey(), value);
            }

            for (Entry entry : children) {
                entry.commit(editor, getRootLocation());
            }

            // Closes the directory added or opened above; it must come after the children, whose
            // own open and close calls nest inside it.
            editor.closeDir();
        } catch (SVNException e) {
            throw new WrappedSVNException(e, getLocation());
        }
    }

    @Override
    public boolean hasChangesForCommit() {
        if (super.hasChangesForCommit()) {
            return true;
        }

        for (Entry child : children) {
            if (child.hasChangesForCommit()) {
                return true;
            }
        }

        return false;
    }

    protected String toStringInternal(String prefix) {
        return super.toString(prefix) + (rootFolder ? " [ROOT]" : "");
    }

    /**
     * Each nesting level adds two spaces: a child line starts with "  ", a grandchild line with "
     * ".
     */
    @Override
    protected final String toString(String prefix) {
        StringBuilder buf = new StringBuilder();
        buf.append(toStringInternal(prefix));
        String childPrefix = prefix + "  ";
        for (Entry entry : getChildren()) {
            buf.append('\n');
            buf.append(entry.toString(childPrefix));
        }
        return buf.toString();
    }
}
