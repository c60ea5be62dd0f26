/*
 * Models one node of a pending SVN commit tree. The mark methods fold successive requests into a
 * single ModificationType, which may carry a copy source, an overwrite flag and properties to set.
 * commit is what a parent folder calls. It stores the root location that getPath resolves paths
 * against, then either deletes the node or hands it to the subclass's commitInternal. Any
 * SVNException is rethrown wrapped with the entry's location.
 */
package com.cydevia.platform.repository.driver.svn.internal;

import com.cydevia.subterra.base.location.ILocation;

import java.util.HashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.ISVNEditor;

public abstract class Entry {
    private final ILocation location;
    private ILocation copyFrom;

    private boolean overwrite;

    public enum ModificationType {
        NONE,
        CHANGE,
        CREATE,
        DELETE,
        /**
         * For example, a moved resource is deleted from its original location.
         */
        DELETE_AFTER_MOVE;

        public boolean isModification() {
            return this != NONE;
        }

        public boolean isRemoval() {
            return this == DELETE || this == DELETE_AFTER_MOVE;
        }
    }

    /**
     * Starts as NONE; the mark methods never turn a deletion back into a create, change or copy.
     */
    private ModificationType modificationType = ModificationType.NONE;

    private final Map<String, String> propertiesToSet = new HashMap<String, String>();

    private ILocation rootLocation;

    public Entry(ILocation location) {
        this.location = location;
    }

    public ILocation getLocation() {
        return this.location;
    }

    public ILocation getCopyFrom() {
        return copyFrom;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public ModificationType getModificationType() {
        return modificationType;
    }

    /**
     * Upgrades NONE or CHANGE to CREATE but leaves DELETE and DELETE_AFTER_MOVE as they are.
     */
    public Entry markAsCreated() {
        if (modificationType == ModificationType.NONE || modificationType == ModificationType.CHANGE) {
            modificationType = ModificationType.CREATE;
        }
        return this;
    }

    /**
     * Only NONE becomes CHANGE, so a created or deleted entry keeps its type.
     */
    public Entry markAsChanged() {
        if (modificationType == ModificationType.NONE) {
            modificationType = ModificationType.CHANGE;
        }
        return this;
    }

    public Entry markAsDeleted() {
        modificationType = ModificationType.DELETE;
        return this;
    }

    public Entry markAsDeletedAfterMove() {
        modificationType = ModificationType.DELETE_AFTER_MOVE;
        return this;
    }

    /**
     * Does nothing on a deleted entry: markAsDeleted() followed by markAsCopy(src, true) leaves
     * the type DELETE and copyFrom and overwrite untouched.
     */
    public Entry markAsCopy(ILocation copyFrom, boolean overwrite) {
        if (modificationType != ModificationType.DELETE && modificationType != ModificationType.DELETE_AFTER_MOVE) {
            modificationType = ModificationType.CREATE;
            this.copyFrom = copyFrom;
            this.overwrite = overwrite;
        }
        return this;
    }

    /**
     * Also marks the entry as changed, so an entry with only a property update still reaches
     * commitInternal.
     */
    public void addPropertyToSet(String key, String value) {
        this.propertiesToSet.put(key, value);
        markAsChanged();
    }

    public Map<String, String> getPropertiesToSet() {
        return this.propertiesToSet;
    }


    protected abstract void commitInternal(ISVNEditor editor) throws WrappedSVNException;

    protected ILocation getRootLocation() {
        return rootLocation;
    }

    public final void commit(ISVNEditor editor, ILocation rootLocation) throws WrappedSVNException {
        try {
            // entry is the child of some folder, which list is currently processed
            this.rootLocation = rootLocation;
            // Removal takes precedence. The node is deleted at head revision (-1) and
            // commitInternal is skipped. An entry with no changes sends nothing.
            if (getModificationType().isRemoval()) {
                editor.deleteEntry(getPath(location), -1);
            } else if (hasChangesForCommit()) {
                commitInternal(editor);
            }
        } catch (SVNException e) {
            throw new WrappedSVNException(e, getLocation());
        }
    }

    public boolean hasChangesForCommit() {
        return getModificationType().isModification();
    }

    /**
     * Needs rootLocation, which commit sets first. A null location gives null, which is what
     * addFile and addDir receive when there is no copy source.
     */
    protected String getPath(ILocation location) {
        if (location == null) {
            return null;
        }

        return location.getRelativeLocation(rootLocation).getLocationPath();
    }

    /**
     * Returns -1 (head) when there is no revision; otherwise it parses the text, e.g. "42" gives
     * 42, and a non-numeric value throws NumberFormatException.
     */
    protected static long getRevision(ILocation location) {
        if (location != null && location.hasRevision()) {
            String revision = location.getRevision();
            return Long.parseLong(revision);
        }
        // head revision
        return -1;
    }


    /**
     * The prefix is the indentation FolderEntry passes for nested children.
     */
    protected String toString(String prefix) {
        return prefix + getClass().getSimpleName() + ": " + getModificationType() + " " + getLocation().getLocationPath()
                + (copyFrom != null ? (" copy from " + copyFrom.getLocationPath() + (overwrite ? " (overwrite)" : "")) : "");
    }

    @Override
    public final String toString() {
        return toString("");
    }
}
