/*
 * Supplies the "default" external repository provider, which binds a context to the
 * repository-service repository named by the configuration id. Each repository owns a
 * StorageListener that the service feeds with revisions, either once from a chosen start revision
 * through poll or continuously between startAutoPolling and stopAutoPolling. The listener reports
 * each revision to the callback and stores it as the remembered state that a later CONTINUE poll
 * resumes from. The repository also builds browser URLs by resolving the context that owns a
 * location and trimming that context's path.
 */
package com.cydevia.platform.persistence.internal.pe;

import com.google.inject.Inject;
import com.cydevia.platform.context.ContextNature;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.repository.external.AbstractExternalRepositoryConfiguration;
import com.cydevia.platform.repository.external.ExternalRepositoryUtils;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IExternalRtRepository;
import com.cydevia.platform.repository.external.IResourceTraceabilityRepositoryConfiguration;
import com.cydevia.platform.service.repository.IExtendedFileChangesListener;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.IExtendedLocation;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.index.IDb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultExternalRepositoryProvider implements IExternalRepositoryProvider {
    
    public static final String ID = "default";
    
    private IRepositoryService repoService;
    private IContextService contextService;
    private IDb db;
    
    public DefaultExternalRepositoryProvider(IRepositoryService repoService, IContextService contextService) {
        this.repoService = repoService;
        this.contextService = contextService;
        // Guice fills the @Inject members of this object, which calls setDB. As a result db is set
        // when the constructor returns, and every repository made by getRepository receives it.
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }
    
    @Inject
    public void setDB(IDb db) {
        this.db = db;
    }

    public String getProviderId() {
        return ID;
    }

    public IExternalRepositoryConfiguration createEmptyConfiguration() {
        // Returns a fresh configuration on each call; its provider id is ID, so it maps back to
        // this provider.
        return new DefaultRepositoryConfiguration();
    }

    public IExternalRepository getRepository(IContextId contextId,
                                             IExternalRepositoryConfiguration configuration,
                                             IExternalRepositoryCallback callback) {
        return new DefaultExternalRepository(contextId, configuration, callback, repoService, contextService, db);
    }
    
    public static class DefaultRepositoryConfiguration extends AbstractExternalRepositoryConfiguration implements
        IResourceTraceabilityRepositoryConfiguration {
        
        private static final long serialVersionUID = 1L;

        public DefaultRepositoryConfiguration() {
            // The display name is the localized string under the key definition.default.
            setName(Localization.getString("definition.default"));
        }

        @Override
        @NotNull
        public String getProviderId() {
            return ID;
        }

    }
    
    private static class DefaultExternalRepository implements IExternalRtRepository {
        
        private IContextId contextId;
        /**
         * Fixed from config.getId() at construction. reconfigure replaces config but leaves this
         * name, so polling and URLs keep using the first repository name.
         */
        private final String repoName;
        private IExternalRepositoryConfiguration config;
        private final IExternalRepositoryCallback callback;
        private final IRepositoryService repoService;
        /**
         * One listener per repository instance, so stopAutoPolling removes the same object that
         * poll and startAutoPolling hand to the service.
         */
        private final IExtendedFileChangesListener storageListener;
        private final IContextService contextService;
        private final IDb db;
        
        public DefaultExternalRepository(IContextId contextId,
                                         IExternalRepositoryConfiguration config,
                                         IExternalRepositoryCallback callback,
                                         IRepositoryService repoService, 
                                         IContextService contextService,
                                         IDb db) {
            this.contextId = contextId;
            this.config = config;
            this.repoName = config.getId();
            this.callback = callback;
            this.repoService = repoService;
            this.contextService = contextService;
            this.storageListener = new StorageListener(this, callback);
            this.db = db;
        }

        public IContextId getContextId() {
            return contextId;
        }

        public String getRevisionViewURL(String revision) {
            IContext context = contextService.getContextforId(contextId);
            String urlStart = getURLStart(context);
            // For example, revision "42" on a project named P gives
            // "/cydevia/#/project/P/repository/browser?rev=42&tab=revisionDetails".
            return urlStart + "?rev=" + revision + "&tab=revisionDetails";
        }
        
        public void poll(PollMode mode) {
            // For a context with a cluster name the whole method is skipped before mode is
            // checked, so a null mode is rejected only for polled contexts.
            if (isNotFake()) {
                if (mode == null) {
                    throw new IllegalArgumentException("mode is null");
                }
    
                String fromRevision = null;
                // CONTINUE resumes from the revision last stored through the callback,
                // FROM_CURRENT starts at the repository's current state, and FROM_FIRST starts at
                // revision "0".
                switch (mode) {
                case CONTINUE:
                    fromRevision = callback.getRememberedState(this);
                    break;
                case FROM_CURRENT:
                    fromRevision = repoService.getReadOnlyConnection(repoName).getCurrentRepositoryState();
                    break;
                case FROM_FIRST:
                    fromRevision = "0";
                    break;
                }
                
                // The start revision is recorded in db under the repository name before the
                // listener is fed.
                db.setStartupRevision(repoName, fromRevision);
                
                // The listener covers the whole repository through its root location and is fed
                // from fromRevision onward.
                repoService.stuffFileChangesListener(storageListener, Collections.singleton(getRootLocation()), fromRevision);
            }
        }

        public boolean allowsAutoPolling() {
            return true;
        }

        public void startAutoPolling() {
            if (isNotFake()) {
                // The same listener object that poll uses, watching only the root location.
                repoService.addFileChangesListener(storageListener, Collections.singleton(getRootLocation()));
            }
        }

        public void stopAutoPolling() {
            if (isNotFake()) {
                repoService.removeFileChangesListener(storageListener);
            }
        }
        
        private boolean isNotFake() {
            // only contexts without a cluster name are polled
            if (contextId.getClusterName() == null) {
                return true;
            }
            return false;
        }

        public IRevisionMetaData getRevisionMetaData(String revision) {
            // The root location is pinned to the requested revision, and the connection is
            // obtained for that pinned location.
            ILocation loc = getRootLocation().setRevision(revision);
            return repoService.getReadOnlyConnection(loc).getRevisionMetaData(loc, false);
        }
        
        private ILocation getRootLocation() {
            // The root "/" of the repository named repoName, which poll, metadata and URL lookups
            // all share.
            return Location.getLocationWithRepository(repoName, "/");
        }

        public IExternalRepositoryConfiguration getConfiguration() {
            return config;
        }

        public void reconfigure(IExternalRepositoryConfiguration newConfiguration) {
            // Only getConfiguration and toString see the new value; repoName stays as it was.
            this.config = newConfiguration;
        }
        
        public String getViewLocationDiffURL(ILocationChangeMetaData locationChangeMetaData) {
            ILocation location = locationChangeMetaData.getChangeLocationTo();
            // For example, a change to /grp/P/src/A.java in project P whose context location is
            // /grp/P gives P's browser start followed by
            // /src/A.java?rev=$revision$&action=$action$&tab=changedResource, before
            // expandVariables fills the placeholders from the metadata.
            String urlStart = getURLStart(location);
            // get complete context location to be cut from the rest since we do not specify context in URL
            String contextStart = getContextStart(location);
            String cutLocation = location.getLocationPath();
            // A context at "/" or without a location is not trimmed, which keeps the path's
            // leading slash.
            if (contextStart != null && !"/".equals(contextStart)) {
                cutLocation = cutLocation.substring(contextStart.length());
            }
            String url = urlStart + cutLocation + "?rev=" + "$revision$" + "&action=" + "$action$" + "&tab=changedResource";
            return ExternalRepositoryUtils.expandVariables(url, locationChangeMetaData, null);
        }
        
        private String getURLStart(ILocation location) {
            IContext context = contextService.getLocationContext(location, true);
            return getURLStart(context);
        }

        private String getURLStart(IContext context) {
            String urlStart = "";
            // A project gives "/cydevia/#/project/<name>/repository/browser" and a group gives
            // "/cydevia/#/group<path>/repository/browser". Any other nature, or a group without a
            // location, gives "/cydevia/#/repository/browser".
            if (ContextNature.PROJECT_NATURE.equals(context.getNature())) {
                urlStart = "/project/" + context.getId().getContextName();
            } else if (ContextNature.PROJECT_GROUP_NATURE.equals(context.getNature())) {
                ILocation location = context.getLocation();
                if (location != null) {
                    urlStart = "/group" + location.getLocationPath();
                }
            }
            return "/cydevia/#" + urlStart + "/repository/browser";
        }

        private String getContextStart(ILocation location) {
            IContext context = contextService.getLocationContext(location, true);
            ILocation contextLocation = context.getLocation();
            return contextLocation == null ? null : contextLocation.getLocationPath();
        }

        public String getViewLocationURL(ILocationChangeMetaData locationChangeMetaData) {
            // The root location's last revision is passed to expandVariables together with the
            // change metadata.
            String lastRevision = repoService.getReadOnlyConnection(getRootLocation()).getLastRevision(getRootLocation());
            String url = getViewLocationPattern(locationChangeMetaData.getChangeLocationTo());
            url = url + "&crev=" + "$revision$";
            return ExternalRepositoryUtils.expandVariables(url, locationChangeMetaData, lastRevision);
        }

        public List<ILocationChangeMetaData> getChangedLocations(String revision) {
            ILocation loc = getRootLocation().setRevision(revision);
            Map changes = repoService.getReadOnlyConnection(loc).getChanges(revision, revision);
            if (changes.size() > 0) {
                // Only the values of the first map entry are copied into a new list. An empty map
                // yields an immutable empty list.
                Collection values = (Collection) changes.values().iterator().next();
                return new ArrayList(values);
            }
            return Collections.emptyList();
        }

        /**
         * {@inheritDoc}
         */
        @Nullable
        public String getViewResourceLocationURL(@NotNull IExtendedLocation location) {
            String lastRevision = repoService.getReadOnlyConnection(getRootLocation()).getLastRevision(getRootLocation());
            String viewLocationPattern = getViewLocationPattern(location.getLocation());
            viewLocationPattern = viewLocationPattern + "&line=" + "$position$";
            return ExternalRepositoryUtils.expandVariables(viewLocationPattern, location, lastRevision);
        }

        @NotNull
        private String getViewLocationPattern(@NotNull ILocation location) {
            String urlStart = getURLStart(location);
            String contextStart = getContextStart(location);
            // For a context at "/" and the path /a.txt, the substring drops the slash and gives
            // a.txt, which the next step restores to /a.txt. Without a context location the full
            // path is kept.
            String cutLocation = contextStart == null ? location.getLocationPath() : location.getLocationPath().substring(contextStart.length());
            if (!cutLocation.startsWith("/")) {
                cutLocation = "/" + cutLocation;
            }
            return urlStart + cutLocation + "?pegrev=" + "$headRevision$" + "&tab=fileContent";
        }
    }
    
    private static class StorageListener implements IExtendedFileChangesListener {

        private final IExternalRepositoryCallback callback;
        private final IExternalRepository externalRepo;
        
        public StorageListener(IExternalRepository externalRepo, IExternalRepositoryCallback callback) {
            this.externalRepo = externalRepo;
            this.callback = callback;
        }
    
        public void revisionAdded(String repoName, String revision) {
            // The callback is told first and the state is stored second. If revisionAdded throws,
            // the remembered state stays at the earlier revision, and a CONTINUE poll starts from
            // there.
            callback.revisionAdded(externalRepo, revision);
            callback.setRememberedState(externalRepo, revision);
        }

        public boolean ignoresResourceChanges() {
            return true;
        }
        
        /**
         * The resource callbacks are left empty, so this listener acts only through revisionAdded.
         */
        public void resourceCreated(ILocation loc) {
        }

        public void resourceCopied(ILocation oldLoc, ILocation newLoc) {
        }

        public void resourceRemoved(ILocation loc) {
        }

        public void resourceModified(ILocation loc) {
        }

        public void resourceMoved(ILocation oldLoc, ILocation newLoc) {
        }
        
        @Override
        public String toString() {
            // Reads the repository's current configuration id, which after reconfigure can differ
            // from the repository name in use.
            return "StorageListener[" + externalRepo.getConfiguration().getId() + ","
                    + externalRepo.getContextId() + "]";
        }
    }
}
