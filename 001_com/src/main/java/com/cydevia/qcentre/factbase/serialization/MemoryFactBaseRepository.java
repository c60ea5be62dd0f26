/*
 * Keeps fact bases in a map owned by this instance, so they last only as long as the object.
 * storeFactBase puts a fact base under a key built from id, artifact and either the tag or
 * SNAPSHOT, and the lookup methods rebuild the same key to find it.
 */
package com.cydevia.qcentre.factbase.serialization;

import com.cydevia.qcentre.factbase.IFactBase;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The simplest implementation of fact base repository, that does not store the
 * fact base on the file system, it keeps it only in the JVM memory.
 */
public class MemoryFactBaseRepository implements IFactBaseRepository {
    /**
     * Called from the field initializer of factbases, so an override runs before a subclass's own
     * fields are set and must not depend on them.
     */
    protected Map initializeMap() {
        return new HashMap();
    }

    private Map factbases = initializeMap();

    private Object getKey(String factBaseId, String buildArtifact, String tag, boolean snapshot) {
        if (tag != null && tag.trim().length() == 0) {
            tag = null;
        }
        // No separator follows the artifact, and a null tag appends "null": id "fb", artifact
        // "core" and tag "v1" give "fb-corev1", while a blank tag gives "fb-corenull". With
        // snapshot set, the tag is ignored.
        return new StringBuilder().append(factBaseId).append("-").append(buildArtifact).append(snapshot ? SNAPSHOT : tag).toString();
    }

    private IFactBase getFB(String factBaseId, String buildArtifact, String tag, boolean snapshot) {
        Object key = getKey(factBaseId, buildArtifact, tag, snapshot);
        return (IFactBase) factbases.get(key);
    }

    public boolean exists(String factBaseId, String buildArtifact, String tag, boolean snapshot) {
        if (getFB(factBaseId, buildArtifact, tag, snapshot) != null) {
            return true;
        } else {
            return false;
        }
    }

    public long getLastModificationTime(String factBaseId, String buildArtifact, String tag, boolean snapshot) {
        IFactBase factBase = getFB(factBaseId, buildArtifact, tag, snapshot);
        if (factBase == null) {
            return 0;
        } else {
            return factBase.getLastModificationTime().getTime();
        }
    }

    public IFactBase loadFactBase(String factBaseId, String buildArtifact, String tag, boolean snapshot) throws IOException {
        return getFB(factBaseId, buildArtifact, tag, snapshot);
    }

    public void storeFactBase(IFactBase factBase, boolean appendTag, boolean makeSnapshot) throws IOException {
        // With makeSnapshot set, the fact base goes only under the SNAPSHOT key. With appendTag
        // false, it goes under the null-tag key.
        Object key = getKey(factBase.getId(), factBase.getArtifactId(), appendTag ? factBase.getTag() : null, makeSnapshot);
        factbases.put(key, factBase);
    }

    public String[] getStoredTags(String factBaseId, String buildArtifact) {
        return null;
    }

    protected void clearStorage() {
        factbases.clear();
    }
}
