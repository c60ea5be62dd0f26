/*
 * Fills placeholder tokens in external repository URL templates with values from a repository
 * location: revision, head revision, path, action, position and branch. Both public
 * expandVariables variants go through one private method for the shared tokens. The
 * change-metadata variant also derives an action through getAction, and the extended-location
 * variant then adds position and branch. A token whose value is null stays in the URL unchanged.
 */
package com.cydevia.platform.repository.external;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.subterra.base.location.IExtendedLocation;
import com.cydevia.subterra.base.location.ILocation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExternalRepositoryUtils {

    /**
     * Change kinds, each with the id that replaces the action token and a localized label read
     * once when the enum is initialized.
     */
    public static enum Action {
        ADDED("add", Localization.getString("activity.revision.label.added")),
        MODIFIED("modify", Localization.getString("activity.revision.label.modified")),
        RENAMED("rename", Localization.getString("activity.revision.label.renamed")),
        DELETED("delete", Localization.getString("activity.revision.label.deleted"));

        public String id;
        public String label;
        
        private Action(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    private ExternalRepositoryUtils() {
        // utility class
    }

    /**
     * Replaces the variables in the specified URL
     * 
     * @param url an union <code>String</code>
     * @param locationChangeMetaData a <code>ILocationChangeMetaData</code>
     * @param headRevision the head revision of the external repository
     * @return a new <code>String</code> with replaced variables
     */
    @Nullable
    public static String expandVariables(@Nullable String url, @NotNull ILocationChangeMetaData locationChangeMetaData, @Nullable String headRevision) {
        // Uses the location the change leads to and the action worked out from the change flags;
        // if that action is null, the action token is left as it is.
        return expandVariables(url, locationChangeMetaData.getChangeLocationTo(), headRevision, getAction(locationChangeMetaData));
    }

    @Nullable
    public static String expandVariables(@Nullable String url, @NotNull IExtendedLocation location, @Nullable String headRevision) {
        // A plain location has no known action, so the action token is not replaced here.
        url = expandVariables(url, location.getLocation(), headRevision, null);
        // A null template stays null, and position and branch are not applied.
        if (url == null) {
            return null;
        }
        final String position = location.getPosition();
        url = checkAndReplace(url, position, IExternalRepositoryProvider.POSITION);
        final String branch = location.getBranch();
        url = checkAndReplace(url, branch, IExternalRepositoryProvider.BRANCH);
        return url;
    }
    
    @Nullable
    private static String expandVariables(@Nullable String url, @NotNull ILocation location, @Nullable String headRevision, @Nullable Action action) {
        if (url == null) {
            return null;
        }

        @NotNull
        String urlChecked = ObjectUtils.notNull(url);

        // Revision and head revision are replaced first; if either is null, its token stays in the
        // URL.
        final String revision = location.getRevision();
        urlChecked = checkAndReplace(urlChecked, revision, IExternalRepositoryProvider.REVISION_CONSTANT);
        urlChecked = checkAndReplace(urlChecked, headRevision, IExternalRepositoryProvider.HEAD_REVISION_CONSTANT);

        String locationPath = location.getLocationPath();
        if (locationPath != null) {
            // the path is inserted without its leading slash
            if (locationPath.startsWith("/")) {
                locationPath = locationPath.substring(1);
            }
            urlChecked = urlChecked.replace(IExternalRepositoryProvider.LOCATION_CONSTANT, locationPath);
            // The escaped token gets the path URL-encoded as UTF-8. For example, "/trunk/a b"
            // becomes "trunk/a b" for the plain token and "trunk%2Fa+b" for this one.
            try {
                urlChecked = urlChecked.replace(IExternalRepositoryProvider.LOCATION_ESCAPED_CONSTANT, URLEncoder.encode(locationPath, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        return checkAndReplace(urlChecked, action != null ? action.id : null, IExternalRepositoryProvider.ACTION_CONSTANT);
    }

    /**
     * Flags are tested in priority order, so a copy that is also created or removed counts as
     * RENAMED rather than ADDED or DELETED. A plain copy or creation is ADDED, then removal is
     * DELETED, then modification is MODIFIED, and the result is null when no flag is set.
     */
    public static Action getAction(ILocationChangeMetaData locationChangeMetaData) {
        if (locationChangeMetaData.isCopied() && (locationChangeMetaData.isRemoved() || locationChangeMetaData.isCreated())) {
            return Action.RENAMED;
        }
        if (locationChangeMetaData.isCreated() || locationChangeMetaData.isCopied()) {
            return Action.ADDED;
        }
        if (locationChangeMetaData.isRemoved()) {
            return Action.DELETED;
        }
        if (locationChangeMetaData.isModified()) {
            return Action.MODIFIED;
        }
        return null;
    }
    
    /**
     * Replaces every occurrence of key, but only when value is non-null.
     */
    private static String checkAndReplace(String url, String value, String key) {
        if (value != null) {
            url = url.replace(key, value);
        }
        return url;
    }

}
