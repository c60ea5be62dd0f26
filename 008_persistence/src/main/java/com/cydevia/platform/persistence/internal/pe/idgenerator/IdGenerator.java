/*
 * Hands out increasing integer IDs per directory and prototype. generateNewId picks the last-ID
 * storage for the directory plus a lower-cased ".idgen-" name and locks it. It starts one above
 * the stored last ID, steps past every ID the checker reports as taken, stores the result and
 * unlocks. Storages are created once per location and cached: a clustered storage when running in
 * a cluster, a local one otherwise. When the configuration says not to skip holes, the storage
 * reports 0 and ignores writes, so each search starts at 1 and finds the lowest free ID.
 */
package com.cydevia.platform.persistence.internal.pe.idgenerator;

import com.cydevia.cluster.ClusterService;
import com.cydevia.core.config.Configuration;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.file.IFileStorage;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IdGenerator {
    interface ILastIdStorage {
        void lock();
        void unlock();
        int getLastId();
        void setLastId(int id);
    }

    @NotNull
    private static final String FILE_NAME = ".idgen-";
    @NotNull
    private final IFileStorage fileStorage;
    @NotNull
    private final Map<ILocation, ILastIdStorage> registry = new HashMap<>();
    @NotNull
    private final ClusterService clusterService = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);

    public IdGenerator(@NotNull IFileStorage fileStorage) {
        this.fileStorage = fileStorage;
    }

    public int generateNewId(@NotNull ILocation directoryLocation, @NotNull String prototype, @Nullable IIdChecker checker) throws Exception {
        boolean skipGaps = !Configuration.getInstance().platform().idgenDoNotSkipHoles();
        ILastIdStorage lis = getLastIdStorage(directoryLocation.append(FILE_NAME + prototype.toLowerCase()), skipGaps);

        lis.lock();
        try {
            // For example, with last ID 41 and the checker reporting 42 taken and 43 free, the
            // loop ends at 43, which is stored and returned.
            int lastId = lis.getLastId() + 1;
            // With a null checker no ID is tested, and the first candidate is used as is.
            while(checker!=null && !checker.isIdFree(lastId, skipGaps, fileStorage))
                ++lastId;

            lis.setLastId(lastId);
            return lastId;
        } finally {
            lis.unlock();
        }
    }

    @NotNull
    private synchronized ILastIdStorage getLastIdStorage(@NotNull ILocation location, boolean skipGaps){
        ILastIdStorage lis = registry.get(location);
        if (lis == null)
            registry.put(location, lis = createLastIdStorage(location, skipGaps));
        return lis;
    }

    @NotNull
    private ILastIdStorage createLastIdStorage(@NotNull ILocation location, boolean skipGaps) {
        LocalLastIdStorage localStorage = new LocalLastIdStorage();
        // The clustered storage wraps the local one and keeps both updated.
        ILastIdStorage lis = clusterService.isCluster() ?
                (new ClusteredLastIdStorage(clusterService, location, localStorage)) :
                localStorage;

        // The wrapper always reports 0 so the checker decides every ID from 1 upward. Locking
        // still goes to the real storage, so concurrent generations stay serialized.
        if(!skipGaps){
            return new ILastIdStorage() {


                @Override
                public int getLastId() {
                    return 0;
                }

                @Override
                public void setLastId(int lastId) {
                }

                @Override
                public void lock() {
                    lis.lock();
                }

                @Override
                public void unlock() {
                    lis.unlock();
                }
            };
        } else
            return lis;
    }
}
