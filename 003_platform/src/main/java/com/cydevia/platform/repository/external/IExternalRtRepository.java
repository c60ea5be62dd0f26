package com.cydevia.platform.repository.external;

import com.cydevia.platform.repository.external.IExternalRepositoryProvider.IExternalRepository;
import com.cydevia.subterra.base.location.IExtendedLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds a viewing URL for an extended location, which carries position and branch; the URL may be
 * null, for example when no URL template is configured.
 */
public interface IExternalRtRepository extends IExternalRepository {
    
    /**
     * Get URL for showing location in the specified revision of an external repository used by IExternalRtRepositoryProvider
     * 
     * @param location related extended location
     * @return an union <code>String</code>
     */    
    @Nullable
    public String getViewResourceLocationURL(@NotNull IExtendedLocation location);
    
}
