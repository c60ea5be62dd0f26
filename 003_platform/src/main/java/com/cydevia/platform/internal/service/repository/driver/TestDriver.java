/*
 * Keeps repositories in a static map from repository name to a map from location to Entry, where
 * an Entry holds properties plus content bytes. Every driver instance using the same repository
 * name therefore sees the same tree. init must run first: it sets root and info, seeds the root
 * folder, and create needs info for the accessible URI. A static counter serves as the repository
 * state: endActivity raises it, and new entries and getLastRevision report its current value.
 * Revision and change queries build metadata with createrevisionMetadata instead of reading any
 * recorded history.
 */
package com.cydevia.platform.internal.service.repository.driver;

import com.cydevia.core.util.StreamUtils;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.service.repository.LocationChangeMetaData;
import com.cydevia.platform.internal.service.repository.ResourceProperties;
import com.cydevia.platform.internal.service.repository.RevisionMetaData;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IResourceProperties;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.platform.service.repository.driver.DriverException;
import com.cydevia.platform.service.repository.driver.IRepositoryDriver;
import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Fake driver for testing.
 * 
 */
public class TestDriver implements IRepositoryDriver {
    /**
     * Reported as the last-changed author of every entry and in every revision metadata object.
     */
    private static final String AUTHOR = "Author";
    /**
     * Inner class holding one resource's properties and content. setContent keeps the file size in
     * the properties in step with the bytes.
     */
    class Entry {
        ResourceProperties prop;
        byte[] content;

        public Entry(ResourceProperties res, byte[] content) {
            prop = res;
            this.content = content;
        }

        public void setContent(byte[] content) {
            this.content = content;
            prop.setFileSize(content.length);
        }
    }

    /**
     * Static, so every TestDriver in the JVM shares it. It maps each repository name to a Map of
     * ILocation to Entry.
     */
    private static Map reps = new HashMap();
    private ILocation root;
    /**
     * Shared state counter starting at 0. endActivity raises it by one, and create and
     * getLastRevision read it as a decimal string.
     */
    private static final AtomicInteger state = new AtomicInteger();
    private IRepositoryInfo info;

    /**
     * Must run before other calls, since it sets root and info. Calling it again for the same
     * repository name reuses the existing map and keeps its entries.
     */
    public synchronized void init(IRepositoryInfo repInfo, ISecurityService ss) throws DriverException {
        info = repInfo;
        root = info.getRootLocation();
        Map rep = (Map) reps.get(info.getRepositoryName());
        if (rep == null) {
            rep = new HashMap();
            reps.put(info.getRepositoryName(), rep);
        }
        // Seeds the root folder once, so exists(root) is true and getSubItems(root) has a starting
        // entry.
        if (!rep.containsKey(root)) {
            rep.put(root, create(root, "folder"));
        }
    }

    private Entry create(ILocation loc, String kind, byte[] content) {
        ResourceProperties res = new ResourceProperties(loc);
        // Uses info, so entries can only be created after init.
        res.setAccessibleURI(info.getAccessibleURLForLocation(loc).toString());
        res.setCustomProperties(false);
        res.setFileSize(content.length);
        res.setLastChangedAuthor(AUTHOR);
        res.setLastChangedDate(new Date());
        // AtomicInteger.toString gives the current value, for example "3" after three endActivity
        // calls.
        res.setLastChangedRevision(String.valueOf(state));
        res.setResourceKind(kind);
        return new Entry(res, content);
    }

    private Entry create(ILocation loc, String kind) {
        // Empty content gives folders and newly created files a size of 0.
        return create(loc, kind, new byte[0]);
    }

    public void verify() throws DriverException {

    }

    public boolean exists(ILocation location) throws DriverException {
        return getRep(location).containsKey(location);
    }

    private Map getRep(ILocation location) {
        return (Map) reps.get(location.getRepositoryName());
    }

    public boolean isFolder(ILocation location) throws DriverException {
        if (!exists(location)) {
            return false;
        }
        // The kind is the string passed to create, here "folder" or "file".
        return ((Entry) getRep(location).get(location)).prop.getResourceKind().equals("folder");
    }

    public boolean isFile(ILocation location) throws DriverException {
        if (!exists(location)) {
            return false;
        }
        return ((Entry) getRep(location).get(location)).prop.getResourceKind().equals("file");
    }

    public void makeFolder(String activityId, ILocation location) throws DriverException {
        // The asserts run only with assertions enabled. Otherwise put replaces any entry already
        // at location.
        assert location.hasRootLocation(root);
        assert !exists(location);
        getRep(location).put(location, create(location, "folder"));
    }

    public void create(String activityId, ILocation location) throws DriverException {
        assert location.hasRootLocation(root);
        assert !exists(location);
        getRep(location).put(location, create(location, "file"));
    }

    public void delete(String activityId, ILocation location) throws DriverException {
        assert exists(location);
        getRep(location).remove(location);
    }

    public void copyFolder(String activityId, ILocation fromLocation, ILocation toLocation, boolean overwirte)
            throws DriverException {
    }

    public void copyFile(String activityId, ILocation fromLocation, ILocation toLocation, boolean overwirte)
            throws DriverException {
    }

    public void moveFolder(String activityId, ILocation fromLocation, ILocation toLocation, boolean overwirte)
            throws DriverException {
    }

    public void moveFile(String activityId, ILocation fromLocation, ILocation toLocation, boolean overwirte)
            throws DriverException {

    }

    public List getSubItems(ILocation location, boolean recurse, Boolean foldersOnly) throws DriverException {
        assert exists(location);
        List sublocations = new ArrayList();
        Set locations = getRep(location).keySet();
        Iterator iter = locations.iterator();
        while (iter.hasNext()) {
            ILocation loc = (ILocation) iter.next();
            // Scans every key of the repository. For location /a, /a itself is skipped and /a/b
            // always qualifies, while /a/b/c qualifies only when recurse is true, since its parent
            // is /a/b. A null foldersOnly keeps both kinds, TRUE keeps folders and FALSE keeps
            // files.
            if (!loc.equals(location) && loc.hasRootLocation(location)
                    && (recurse || loc.getParentLocation().equals(location))
                    && (foldersOnly == null || foldersOnly.booleanValue() == isFolder(loc))) {
                sublocations.add(loc);
            }
        }
        return sublocations;
    }

    public IResourceProperties getResourceProperties(ILocation location) throws DriverException {
        assert exists(location);
        return ((Entry) getRep(location).get(location)).prop;
    }

    public void setContent(String activityId, ILocation location, InputStream contentStream) throws DriverException {
        // Accepts any existing entry, folders included. The size stored in its properties is
        // updated through Entry.setContent.
        Entry entry = (Entry) getRep(location).get(location);
        if (entry == null) {
            throw new DriverException(Localization
                    .getString("core.repository.message.resourceLocationDoesntExist", new String[] { location
                            .toString() }));
        }

        try {
            // Reads the whole stream into a new array that replaces the old content.
            entry.setContent(StreamUtils.suckStream(contentStream, false));
        } catch (IOException e) {
            throw new DriverException(e);
        }
    }

    public InputStream getContent(ILocation loc) throws DriverException {
        // Also thrown for a location that does not exist, since isFile is then false.
        if (!isFile(loc)) {
            throw new DriverException(Localization.getString("core.repository.message.folderCantHaveContent",
                    new String[] { loc.toString() }));
        }
        byte[] content = ((Entry) getRep(loc).get(loc)).content;
        return new ByteArrayInputStream(content);
    }

    public String getCustomProperty(ILocation location, String name) throws DriverException {
        return null;
    }

    public Map getCustomProperties(ILocation location) throws DriverException {
        return new HashMap();
    }

    public String startActivity(String log) throws DriverException {
        return "0";
    }

    public String endActivity(String activityId) throws DriverException {
        // Each completed activity advances the shared state by one and returns the new value, for
        // example "1" after the first call in the JVM.
        return String.valueOf(state.incrementAndGet());
    }

    public List getRevisionsMetaData(ILocation location, String toRevision) throws DriverException {
        // Returns a single revision entry for toRevision, whatever the location.
        return Collections.singletonList(createrevisionMetadata(toRevision));
    }

    public IRevisionMetaData getRevisionMetaData(ILocation location) throws DriverException {
        // Unlike createrevisionMetadata, no default name is applied here, so a location without a
        // revision is rejected.
        if (location.getRevision() == null) {
            throw new IllegalArgumentException("The location must have revision, loc: " + location);
        }
        return createrevisionMetadata(location.getRevision());

    }

    public List getRevisionLocationChanges(ILocation location, String toRevision) throws DriverException {
        return Collections.EMPTY_LIST;
    }

    public String getLastRevision(ILocation loc) throws DriverException {
        // Current counter value, matching the revision stamped on entries created since the last
        // endActivity.
        return String.valueOf(state);
    }

    public String getFirstRevision(ILocation loc) throws DriverException {
        return "0";
    }

    public void setCustomFileProperty(String activityId, ILocation location, String name, String value)
            throws DriverException {
    }

    public void setCustomFolderProperty(String activityId, ILocation location, String name, String value)
            throws DriverException {
    }

    public void removeCustomFileProperty(String activityId, ILocation location, String name) throws DriverException {
    }

    public void removeCustomFolderProperty(String activityId, ILocation location, String name) throws DriverException {
    }

    public String getRepositoryState(Date date) {
        return "0";
    }

    public void setTransactionState(boolean activeTransaction) {
    }

    public Map getChanges(Collection locations, String startRepositoryState, String endRepositoryState)
            throws DriverException {
        if (locations.isEmpty()) {
            return Collections.EMPTY_MAP;
        }
        // Apart from the empty check, the locations and startRepositoryState do not shape the
        // result. Any non-empty request yields one revision, named by endRepositoryState or the
        // default, with a single change record for root marked removed.
        RevisionMetaData metaData = createrevisionMetadata(endRepositoryState);
        LocationChangeMetaData locationMetadata = new LocationChangeMetaData();
        locationMetadata.setToLoc(root);
        locationMetadata.setFromLoc(root);
        locationMetadata.setRemoved(true);
        return Collections.singletonMap(metaData, Collections.singletonList(locationMetadata));
    }

    private RevisionMetaData createrevisionMetadata(String revisionName) {
        if (revisionName == null) {
            // Default name applied when no revision is given, as by getRevisionsMetaData with a
            // null toRevision or getChanges with a null end state.
            revisionName = "10000000";
        }
        return new RevisionMetaData(revisionName, AUTHOR, "fake", new Date());
    }

    @NotNull
    public Iterator<Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>>> iterateChanges(
            Collection<ILocation> locations, String startRepositoryState, String endRepositoryState)
            throws DriverException {

        // Same data as getChanges, so an empty locations collection gives an empty iterator.
        return getChanges(locations, startRepositoryState, endRepositoryState).entrySet().iterator();
    }

    public String getPreviousState(String stateString) throws DriverException {
        try {
            int rev = Integer.parseInt(stateString);
            // Steps back one state but stops at 0: "5" gives "4" and "0" gives "0". Non-numeric
            // text also gives "0", while a negative value such as "-2" gives "-3".
            if (rev == 0) {
                return "0";
            }
            rev--;
            return String.valueOf(rev);
        } catch (NumberFormatException e) {
            return "0";
        }        
    }

    public String getNextState(String stateString) throws DriverException {
        try {
            int rev = Integer.parseInt(stateString);
            // No upper bound is checked, so "2147483647" wraps to "-2147483648". Non-numeric text
            // throws DriverException here, unlike in getPreviousState.
            rev++;
            return String.valueOf(rev);
        } catch (NumberFormatException e) {
            throw new DriverException(Localization.getString("core.repository.message.invalidState",
                    new String[] { stateString }), e);
        }
    }

    public List<IRevisionMetaData> getMergedRevisionsMetaData(String state) throws DriverException {
        return Collections.emptyList();
    }

    public void checkout(File checkoutDir, Collection<ILocation> locs) {
        throw new UnsupportedOperationException();
    }

}
