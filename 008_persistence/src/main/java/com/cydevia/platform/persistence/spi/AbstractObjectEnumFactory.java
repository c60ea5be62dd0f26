package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumObjectFactory;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.Properties;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract superclass for object based enumeration factories.
 * Object based enums are those where spi needs to interract with repository.
 * 
 */
public abstract class AbstractObjectEnumFactory implements IEnumObjectFactory
{
    /**
     * Captures the text inside the first pair of square brackets, matched reluctantly. For
     * example, "users[admin]" gives "admin", "[]" gives "" and no brackets means no match.
     */
    protected static final Pattern rolePattern = Pattern.compile( "\\[(.*?)\\]" );
    
    /**
     * Name of the icon resource.
     */
    public static final String DEFAULT_LINK_ICON = "/cydevia/ria/images/actions/open_link.png";
    
    
    /**
     * A phantom option is a plain EnumOption built without checking whether the option exists.
     */
    @NotNull
    protected static IEnumOption createPhantomOption( String enumId, String optionId ) {
        return new EnumOption( enumId, optionId );
    }
    
    public @Nullable String extractValueFromEnumId( @NotNull String enumId ) {
        return AbstractObjectEnumeration.extractArgumentFromEnumId( enumId );
    }
    
    /**
     * Each key ("uri", "iconURL", "uiLink") is set only when its value is available, because
     * Properties rejects null values.
     */
    public @NotNull static Properties getExtendedProperties( @Nullable IPObject pObject, @Nullable String iconUrl, 
            @Nullable String uiLink ) {
        Properties properties = new Properties();
        
        if ( pObject != null ) {
            properties.setProperty( "uri", pObject.getUri().toString() );
        }
        
        if ( iconUrl != null ) {
            properties.setProperty( "iconURL", iconUrl );
        }
        
        if ( uiLink != null ) {
            properties.setProperty( "uiLink", uiLink );
        }
        
        return properties;
    }
    
    /**
     * Checks if a provided object is either null, or cannot be resolved
     * (i.e. references an object that no longer exists).
     */
    public static boolean isNullOrUnresolvable( @Nullable IPObject pObject ) {
        if ( pObject == null || pObject.isUnresolvable() ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets a filtered query that has a project.id:<projectId> condition ANDed to it.
     * @param projectId the project id; if null or empty, the query is returned unchanged
     * @param query the query to filter (may be null)
     */
    protected @Nullable static String getProjectQuery( @Nullable String projectId, @Nullable String query ) {

        // For example, projectId "p1" and query "a OR b" give project.id:"p1" AND (a OR b). The
        // parentheses keep an OR in the query inside the AND.
        if ( projectId == null || projectId.isEmpty() ) {
            return query;
        } else {
            if ( query == null ) {
                return "project.id:\"" + projectId + "\"";
            } else {
                return "project.id:\"" + projectId + "\" AND (" + query + ")";
            }
        }
    }
    
    /**
     * Returns the localized word 'Home' in brackets, to be appended to the enum option name,
     * if the id equals "Home"; otherwise an empty string.
     */
    protected static @NotNull String appendHome(@NotNull String id) {
    	// The comparison is case-sensitive, so only "Home" exactly gets the suffix.
    	if ( "Home".equals( id ) ) {
            return " " + Localization.getString("definition.openBracket") +
                    Localization.getString("definition.home") + 
                    Localization.getString("definition.closeBracket");
        } else {
            return "";
        }
    }
    
}
