package com.cydevia.subterra.persistence.file;

/**
 * A file changes listener that is also told when each revision is complete: its resource
 * callbacks for a revision come first, then revisionAdded.
 */
public interface IExtendedFileChangesListener extends IFileChangesListener
{
    void revisionAdded(String repositoryName, String revision);

    /**
     * @return true if the listener wants revisionAdded alone, without the resource callbacks
     */
    boolean ignoresResourceChanges();
}
