/*
 * Provides Subversion as an external repository type. The provider, identified as subversion,
 * creates empty configurations and wraps a configuration and callback in an SvnRepository. That
 * repository tracks revisions under the configured root URL: poll lists log messages through a
 * JavaHL client, reports each revision newer than the callback's remembered state, and writes the
 * newest reported one back as that state, which CONTINUE polls and view URL expansion then read.
 * getRevisionMetaData and getChangedLocations inspect a single revision; the second works through
 * SVNKit and maps each changed path to location change metadata.
 */
package com.cydevia.platform.repository.driver.svn.internal.external;

import com.cydevia.platform.internal.service.repository.LocationChangeMetaData;
import com.cydevia.platform.repository.driver.svn.ISvnRtRepositoryConfiguration;
import com.cydevia.platform.repository.external.AbstractExternalRepositoryConfiguration;
import com.cydevia.platform.repository.external.ExternalRepositoryCredentials;
import com.cydevia.platform.repository.external.ExternalRepositoryUtils;
import com.cydevia.platform.repository.external.IExternalRepositoryProvider;
import com.cydevia.platform.repository.external.IExternalRtRepository;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.IExtendedLocation;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tigris.subversion.javahl.LogMessage;
import org.tigris.subversion.javahl.Revision;
import org.tigris.subversion.javahl.SVNClient;
import org.tigris.subversion.javahl.SVNClientInterface;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SvnExternalRepositoryProvider implements IExternalRepositoryProvider {

    /**
     * Returned both by the provider and by its configurations, tying each configuration to this
     * provider.
     */
    private static final String ID = "subversion";

    public String getProviderId() {
        return ID;
    }

    public IExternalRepositoryConfiguration createEmptyConfiguration() {
        return new SvnRepositoryConfiguration();
    }

    /**
     * The configuration must be an SvnRepositoryConfiguration; any other type fails the cast with
     * ClassCastException.
     */
    public IExternalRepository getRepository(IContextId contextId, IExternalRepositoryConfiguration configuration, IExternalRepositoryCallback callback) {
        return new SvnRepository(contextId, callback, (SvnRepositoryConfiguration) configuration);
    }

    private static class SvnRepository implements IExternalRtRepository {

        /**
         * Shared empty result for a log call whose failure was suppressed.
         */
        private static final LogMessage[] EMPTY = {};
        private final IContextId contextId;
        private final IExternalRepositoryCallback callback;
        private SvnRepositoryConfiguration config;
        /**
         * Failure of the latest log call that was rethrown; a successful call sets it back to
         * null, so it marks an ongoing run of failures.
         */
        private Exception lastThrownConnectException = null;

        public SvnRepository(IContextId contextId, IExternalRepositoryCallback callback, SvnRepositoryConfiguration config) {
            super();
            this.contextId = contextId;
            this.callback = callback;
            this.config = config;
        }

        /**
         * Builds a new JavaHL client for each operation and sets the name and password only when
         * configured; callers dispose of it in a finally block.
         */
        private static SVNClientInterface getSVNClient(SvnRepositoryConfiguration config) {
            SVNClientInterface client = new SVNClient();
            if (config.getUserName() != null) {
                client.username(config.getUserName());
            }
            if (config.getUserPassword() != null) {
                client.password(config.getUserPassword());
            }
            return client;
        }

        public IContextId getContextId() {
            return contextId;
        }

        public String getRevisionViewURL(String revision) {
            if (config.getViewURL() != null) {
                // Every "$revision$" in the template is replaced; for example,
                // "/view?rev=$revision$" with "42" gives "/view?rev=42". Without a template the
                // result is null.
                return config.getViewURL().replace("$revision$", revision);
            }
            return null;
        }

        public String getViewLocationDiffURL(ILocationChangeMetaData locationChangeMetaData) {
            String locationDiffViewURL = config.getViewLocationDiffURL();
            if (locationDiffViewURL != null) {
                // The diff template is expanded from the change metadata and the remembered last
                // revision.
                return ExternalRepositoryUtils.expandVariables(locationDiffViewURL, locationChangeMetaData, callback.getRememberedState(this));
            }
            return null;
        }

        public String getViewLocationURL(ILocationChangeMetaData locationChangeMetaData) {
            String locationViewURL = config.getViewLocationURL();
            if (locationViewURL != null) {
                return ExternalRepositoryUtils.expandVariables(locationViewURL, locationChangeMetaData, callback.getRememberedState(this));
            }
            return null;
        }

        public boolean allowsAutoPolling() {
            // Auto polling is refused and its start and stop hooks do nothing, so revisions arrive
            // only through explicit poll calls.
            return false;
        }

        public void startAutoPolling() {
        }

        public void stopAutoPolling() {
        }

        public void poll(PollMode mode) {
            if (mode == null) {
                throw new IllegalArgumentException("mode is null");
            }
            String lastRevision = callback.getRememberedState(this);
            // CONTINUE starts at the remembered revision, or 0 if none; FROM_CURRENT reads HEAD
            // only; any other mode starts at 0. Example: with "41" remembered, CONTINUE reads
            // 41..HEAD, say 41, 42 and 43. The check against lastProcessed skips 41, 42 and 43 are
            // reported, and the state becomes "43".
            Revision fromRevision = Revision.getInstance(0L);
            switch (mode) {
                case CONTINUE:
                    if (lastRevision != null) {
                        fromRevision = Revision.getInstance(Long.valueOf(lastRevision));
                    }
                    break;
                case FROM_CURRENT:
                    fromRevision = Revision.HEAD;
                    break;
            }
            SVNClientInterface client = getSVNClient(config);

            try {
                LogMessage[] messages = logMessagesGuarded(client, fromRevision);
                // The remembered revision is compared whatever the mode, so revision 0 is never
                // reported and FROM_CURRENT does not report a HEAD that was already reported.
                long lastProcessed = lastRevision != null ? Long.valueOf(lastRevision) : 0l;
                for (LogMessage message : messages) {
                    if (message.getRevisionNumber() > lastProcessed) {
                        String revision = String.valueOf(message.getRevisionNumber());
                        callback.revisionAdded(this, revision);
                        // lastRevision follows the last reported message, so with messages in
                        // ascending order it ends at the newest revision.
                        lastRevision = revision;
                    }
                }
            } catch (Exception e) {
                // Any failure, including one rethrown by logMessagesGuarded, reaches the caller as
                // RepositoryException.
                throw new RepositoryException(e);
            } finally {
                // Runs on failure too: revisions whose callback completed before an exception are
                // saved and not reported again, and the client is released.
                callback.setRememberedState(this, lastRevision);
                client.dispose();
            }
        }

        /**
         * While failures are suppressed, the EMPTY result makes poll report nothing and save its
         * state unchanged, so repeated polls against an unreachable server raise one exception per
         * run of failures.
         */
        private LogMessage[] logMessagesGuarded(SVNClientInterface client, Revision fromRevision) throws Exception {
            LogMessage[] result = EMPTY;
            try {
                result = client.logMessages(config.getRootURL(), fromRevision, Revision.HEAD);
                lastThrownConnectException = null;
            } catch (Exception e) {
                // only the first failure is rethrown; later ones are suppressed until a call succeeds
                if (lastThrownConnectException == null) {
                    lastThrownConnectException = e;
                    throw e;
                }
            }
            return result;
        }

        public IRevisionMetaData getRevisionMetaData(String revision) {
            SVNClientInterface client = getSVNClient(config);
            try {
                // A non-numeric revision throws NumberFormatException inside the try, so it too is
                // wrapped in RepositoryException.
                Revision revisionNum = Revision.getInstance(Long.parseLong(revision));
                // Using the same revision as start and end asks for that single revision's log
                // message.
                LogMessage[] messages = client.logMessages(config.getRootURL(), revisionNum, revisionNum);
                if (messages != null && messages.length > 0) {
                    final LogMessage message = messages[0];
                    // The metadata reads name, message, date and author from the log message on
                    // each call.
                    return new IRevisionMetaData() {
                        public String getName() {
                            return String.valueOf(message.getRevisionNumber());
                        }

                        public String getDescription() {
                            return message.getMessage();
                        }

                        public Date getDate() {
                            return message.getDate();
                        }

                        public String getAuthor() {
                            return message.getAuthor();
                        }
                    };
                }
            } catch (Exception e) {
                throw new RepositoryException(e);
            } finally {
                client.dispose();
            }
            // Reached when the log holds no message for the revision.
            return null;
        }

        public IExternalRepositoryConfiguration getConfiguration() {
            return config;
        }

        public void reconfigure(IExternalRepositoryConfiguration newConfig) {
            // Later calls use the new URL, credentials and templates; the suppressed-failure
            // marker is not reset.
            this.config = (SvnRepositoryConfiguration) newConfig;
        }


        public List<ILocationChangeMetaData> getChangedLocations(String revision) {
            List<ILocationChangeMetaData> result = new ArrayList<ILocationChangeMetaData>();
            SVNRepository repository = null;
            try {
                // SVNRepositoryFactory.create needs the protocol factories registered, as
                // SVNRepositoryFactoryInitializer.init does.
                repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(config.getRootURL()));
                // Credentials here come straight from the configuration, not from the security
                // service.
                ISVNAuthenticationManager authManager = SVNWCUtil.
                        createDefaultAuthenticationManager(config.getUserName(), config.getUserPassword());
                repository.setAuthenticationManager(authManager);
                // Logs the root path "" relative to the URL for just this revision; the two true
                // arguments ask for changed paths and stop at copy history.
                Collection logEntries = repository.log(new String[]{""}, null, Long.parseLong(revision), Long.parseLong(revision), true, true);
                if (logEntries.size() > 0) {
                    SVNLogEntry logEntry = ((SVNLogEntry)logEntries.iterator().next());
                    Map changedPaths = logEntry.getChangedPaths();
                    // Each changed path becomes one metadata entry; with no log entry or no
                    // changed paths the list stays empty.
                    if (changedPaths.size() > 0) {
                        Collection changedPathsSet = logEntry.getChangedPaths().values();
                        for (Iterator pathIterator = changedPathsSet.iterator(); pathIterator.hasNext();) {
                            SVNLogEntryPath logEntryPath = (SVNLogEntryPath)pathIterator.next();
                            result.add(getLocMetadata(logEntryPath, Long.parseLong(revision)));
                        }
                    }
                }
            } catch (Exception e) {
                throw new RepositoryException(e);
            } finally {
                // The session is closed whether the lookup succeeded or failed; a failure during
                // creation leaves repository null.
                if (repository != null) {
                    repository.closeSession();
                }
            }
            return result;
        }

        /**
         * Maps the SVN change letters: M sets the new location and modified; A sets it and marks
         * it copied from the copy source and revision when one exists, otherwise created; D sets
         * it and removed; R combines removed with the A handling. Other letters or a null entry
         * leave the metadata empty.
         */
        private ILocationChangeMetaData getLocMetadata(SVNLogEntryPath entry, long rev) {
            LocationChangeMetaData data = new LocationChangeMetaData();
            if (entry != null) {
                char type = entry.getType();
                if ('M' == type) {
                    data.setToLoc(getLocation(entry.getPath(), rev));
                    data.setModified(true);
                } else {
                    if ('A' == type) {
                        data.setToLoc(getLocation(entry.getPath(), rev));
                        if (entry.getCopyPath() != null) {
                            data.setCopied(true);
                            data.setFromLoc(getLocation(entry.getCopyPath(), entry.getCopyRevision()));

                        } else {
                            data.setCreated(true);
                        }
                    } else if ('D' == type) {
                        data.setToLoc(getLocation(entry.getPath(), rev));
                        data.setRemoved(true);
                    } else if ('R' == type) {
                        data.setRemoved(true);
                        data.setToLoc(getLocation(entry.getPath(), rev));
                        if (entry.getCopyPath() != null) {
                            data.setCopied(true);
                            data.setFromLoc(getLocation(entry.getCopyPath(), entry.getCopyRevision()));

                        } else {
                            data.setCreated(true);
                        }
                    }
                }
            }
            return data;
        }

        private ILocation getLocation(String path, long revision) {
            // A revision of -1 yields a location without a revision; otherwise, for example, path
            // "/trunk/a" at 42 becomes that path in the repository with this configuration's id,
            // at revision "42".
            if (revision == -1) {
                return Location.getLocationWithRepository(config.getId(), path);
            }
            return Location.getLocationWithRepositoryAndRevision(config.getId(), path, String.valueOf(revision));
        }

        @Nullable
        @Override
        public String getViewResourceLocationURL(@NotNull IExtendedLocation location) {
            // Same template expansion as the other view URLs, but driven by an extended location;
            // null when no template is set.
            String locationViewURL = config.getViewResourceLocationURL();
            if (locationViewURL != null) {
                return ExternalRepositoryUtils.expandVariables(locationViewURL, location, callback.getRememberedState(this));
            }
            return null;
        }
    }

    /**
     * Settings for one Subversion external repository; the provider and every SvnRepository read
     * them through the getters.
     */
    public static class SvnRepositoryConfiguration extends AbstractExternalRepositoryConfiguration implements ISvnRtRepositoryConfiguration {

        private static final long serialVersionUID = 1L;

        /**
         * Defaults to the empty string, so the non-null constraints hold before a URL is set.
         */
        @javax.validation.constraints.NotNull
        @NotNull
        private String rootURL = "";

        /**
         * userName and userPassword are declared as the two halves of one credential with the id
         * "credentials".
         */
        @ExternalRepositoryCredentials(fieldType = ExternalRepositoryCredentials.FieldType.USERNAME, credentialId = "credentials")
        private String userName;

        @ExternalRepositoryCredentials(fieldType = ExternalRepositoryCredentials.FieldType.PASSWORD, credentialId = "credentials")
        private String userPassword;

        /**
         * View link templates: viewURL takes $revision$, and the other three are expanded by
         * ExternalRepositoryUtils.expandVariables.
         */
        private String viewURL;
        private String viewLocationURL;
        private String viewLocationDiffURL;
        @Nullable
        private String viewResourceLocationURL;


        @NotNull
        @Override
        public String getProviderId() {
            return ID;
        }

        @NotNull
        @Override
        public String getRootURL() {
            return rootURL;
        }

        public void setRootURL(@NotNull String rootURL) {
            this.rootURL = rootURL;
        }

        @Nullable
        @Override
        public String getUserName() {
            return userName;
        }

        public void setUserName(@Nullable String user) {
            this.userName = user;
        }

        @Nullable
        @Override
        public String getUserPassword() {
            return userPassword;
        }

        public void setUserPassword(@Nullable String password) {
            this.userPassword = password;
        }

        public String getViewURL() {
            return viewURL;
        }

        public void setViewURL(String viewURL) {
            this.viewURL = viewURL;
        }

        public String getViewLocationURL() {
            return this.viewLocationURL;
        }

        public void setViewLocationURL(String viewLocationURL) {
            this.viewLocationURL = viewLocationURL;
        }

        public String getViewLocationDiffURL() {
            return this.viewLocationDiffURL;
        }

        public void setViewLocationDiffURL(String viewLocationDiffURL) {
            this.viewLocationDiffURL = viewLocationDiffURL;
        }

        @Nullable
        public String getViewResourceLocationURL() {
            return viewResourceLocationURL;
        }

        public void setViewResourceLocationURL(@Nullable String viewResourceLocationURL) {
            this.viewResourceLocationURL = viewResourceLocationURL;
        }
    }

}
