package com.cydevia.platform.persistence;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.spi.security.AuthenticationSourcePermission;

/**
 * Looks up the permission one authentication source holds on one platform object, keyed by the
 * source identifier.
 */
public interface IAuthSrcPermissionService {
    /**
     * Returns {@link AuthenticationSourcePermission} for the given authentication source identifier on given platform object.
     * @param authSrc - authentication source identifier.
     * @param object - the object<br>
     * @return the permission of the authentication source on the object.
     */
    AuthenticationSourcePermission getAuthSrcPermission(
            String authSrc,
            IPObject object
    );
}
