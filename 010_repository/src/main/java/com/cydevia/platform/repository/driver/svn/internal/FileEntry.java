/*
 * Represents a file in the commit tree; its content is read fully into memory when set and
 * replayed to the SVN editor at commit. The file is added, after first deleting what it
 * overwrites, or opened. The whole content is then sent as a delta against an empty base,
 * properties are changed, and closeFile receives the checksum the delta produced.
 */
package com.cydevia.platform.repository.driver.svn.internal;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

public class FileEntry extends Entry {
    /**
     * -1 means no known base revision; getLocationWithRevision then returns the plain location.
     */
    private long revision = -1;
    private byte[] content;

    public FileEntry(ILocation location) {
        super(location);
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    protected long getRevision() {
        return revision;
    }

    public ILocation getLocationWithRevision() {
        return revision < 0 ? getLocation() : getLocation().setRevision(String.valueOf(revision));
    }

    /**
     * Reads and closes the stream immediately, so the caller's stream need not stay open until
     * commit. An IOException becomes an unchecked RuntimeException. Null clears the content, yet
     * the entry is still marked changed.
     */
    public void setContent(InputStream content) {
        try {
            this.content = content != null ? StreamUtils.suckStreamThenClose(content) : null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        markAsChanged();
    }

    @Override
    protected void commitInternal(ISVNEditor editor) throws WrappedSVNException {
        try {
            String filePath = getPath(getLocation());

            String checksum = null;
            if (getModificationType() == ModificationType.CREATE) {
                if (isOverwrite()) {
                    editor.deleteEntry(filePath, getRevision());
                }

                try {
                    // With no copy source, getPath and getRevision give null and -1, so this is a
                    // plain add.
                    editor.addFile(filePath, getPath(getCopyFrom()), getRevision(getCopyFrom()));
                } catch (SVNException svne) {
                    SVNErrorCode code = svne.getErrorMessage().getErrorCode();
                    // Only this one error code, matched by category and its offset within the
                    // category, falls back to opening the file; any other failure propagates.
                    if (code.getCategory() == 175000
                            && code.getCode() - code.getCategory() == 5) {
                        // the file already exists: open it instead
                        if (Logger.getLogger(FolderEntry.class).isEnabledFor(Priority.WARN)) {
                            Logger.getLogger(FolderEntry.class).warn(svne.getMessage(), svne);
                        }
                        editor.openFile(filePath, getRevision());
                    } else {
                        throw svne;
                    }
                }
            } else {
                editor.openFile(filePath, getRevision());
            }

            if (this.content != null) {
                // A null base checksum plus sendDelta over the full content sends the text as a
                // complete replacement. The checksum sendDelta returns goes to closeFile and stays
                // null when no content was set.
                editor.applyTextDelta(filePath, null);
                SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();
                checksum = deltaGenerator.sendDelta(filePath, new ByteArrayInputStream(this.content), editor, true);
            }

            for (Map.Entry<String, String> property : getPropertiesToSet().entrySet()) {
                SVNPropertyValue value = SVNPropertyValue.create(property.getValue());
                editor.changeFileProperty(filePath, property.getKey(), value);
            }

            editor.closeFile(filePath, checksum);
        } catch (SVNException e) {
            throw new WrappedSVNException(e, getLocationWithRevision());
        }
    }
}
