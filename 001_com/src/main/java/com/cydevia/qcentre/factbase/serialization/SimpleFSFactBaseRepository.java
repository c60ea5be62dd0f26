/*
 * Stores fact bases as XML files under a root directory, one file per artifact directory, id and
 * tag, plus a copy under the SNAPSHOT tag when requested. path builds the relative file name and
 * getFBFile picks the tagged or snapshot variant. storeFactBase serializes through
 * FactBaseSerializationTool and DOMHelper, and loadFactBase parses the file back and stamps the
 * fact base with the file's modification time. exists and getLastModificationTime only inspect the
 * file, and getStoredTags recovers tags from the file names.
 */
package com.cydevia.qcentre.factbase.serialization;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.qcentre.factbase.IFactBase;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SimpleFSFactBaseRepository implements IFactBaseRepository {
    private File root;

    public SimpleFSFactBaseRepository(File root) {
        super();
        this.root = root;
    }

    public IFactBase loadFactBase(String factBaseId, String buildArtifact, String tag, boolean snapshot) throws IOException {
        try {
            File file = getFBFile(factBaseId, buildArtifact, tag, snapshot);
            // Parser configuration and SAX errors are wrapped in RuntimeException instead of being
            // declared.
            Document serializedFB = DOMHelper.parseDocument(file);
            IFactBase factBase = FactBaseSerializationTool.getInstance().load(serializedFB);
            // The time comes from the file rather than from the serialized content, so it matches
            // getLastModificationTime for the same file.
            factBase.setLastModificationTime(new Date(file.lastModified()));
            return factBase;
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }

    }

    public void storeFactBase(IFactBase factBase, boolean appendTag, boolean makeSnapshot) throws IOException {
        // The document is built once and written to the tagged path and, if requested, to the
        // snapshot path.
        Document document = FactBaseSerializationTool.getInstance().serialize(factBase);
        String path = path(factBase.getId(), factBase.getArtifactId(), appendTag?factBase.getTag():null);
        try {
            File file = new File(root, path);
            // Creates the artifact directory on first store. The snapshot write below needs no
            // mkdirs because its path lies in the same directory.
            file.getParentFile().mkdirs();
            DOMHelper.writeDocument(document, file);
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
        if (makeSnapshot) {
            path = path(factBase.getId(), factBase.getArtifactId(), SNAPSHOT);
            try {
                DOMHelper.writeDocument(document, new File(root, path));
            } catch (TransformerException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public boolean exists(String factBaseId, String buildArtifact, String tag, boolean snapshot) {
        return getFBFile(factBaseId, buildArtifact, tag, snapshot).exists();
    }

    public long getLastModificationTime(String factBaseId, String buildArtifact, String tag, boolean snapshot) {
        File file = getFBFile(factBaseId, buildArtifact, tag, snapshot);
        if (file.exists()) {
            return file.lastModified();
        } else {
            return 0;
        }
    }

    private File getFBFile(String factBaseId, String buildArtifact, String tag, boolean snapshot) {
        String path = path(factBaseId, buildArtifact, tag);
        // With snapshot set, the tag argument is ignored and the SNAPSHOT file is used.
        if (snapshot) {
            path = path(factBaseId, buildArtifact, SNAPSHOT);
        }
        return new File(root, path);
    }

    private String path(String id, String buildArtifact, String tag) {
        // A blank tag is treated like null: id "fb" with artifact "core" and tag "v1" gives
        // "core/fb_v1.xml", while null or "  " gives "core/fb.xml".
        if (tag != null && tag.trim().length()==0){
            tag = null;
        }
        return new StringBuilder().append(buildArtifact).append("/").append(id).append(tag != null ? "_" + tag : "").append(".xml").toString();
    }

    /**
     * Lists the files in the artifact directory named after the id, followed by '_' or ".xml", and
     * returns the text between the first '_' and the last '.'. "fb_v1.xml" gives "v1",
     * "fb_SNAPSHOT.xml" gives "SNAPSHOT", and the untagged "fb.xml" gives "". A missing directory
     * gives an empty array.
     */
    public String[] getStoredTags(final String factBaseId, final String buildArtifact) {
        String folderName = new StringBuilder().append(buildArtifact).append("/").append(factBaseId).toString();
        // Splitting at the last '/' means an id that contains '/' moves into a subdirectory: id
        // "a/b" in artifact "core" lists "core/a" for files named after "b".
        int separator = folderName.lastIndexOf('/');
        final String filename = folderName.substring(separator + 1);
        folderName = folderName.substring(0, separator);
        final Collection tags = new ArrayList();
        // the filter only collects the tags, it never accepts a file
        new File(root, folderName).list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.startsWith(filename + "_") || name.equals(filename + ".xml")) {
                    // The suffix starts right after the id, and lastIndexOf keeps dots inside a
                    // tag, so "fb_1.2.xml" gives suffix "_1.2.xml" and tag "1.2". For "fb.xml",
                    // indexOf('_') is -1, so start and end are both 0.
                    String suffix = name.substring(filename.length());
                    int end = suffix.lastIndexOf('.');
                    int start = suffix.indexOf('_') + 1;
                    String tag = suffix.substring(start, end);
                    tags.add(tag);
                }
                return false;
            }
        });
        return (String[]) tags.toArray(new String[tags.size()]);
    }

}
