package com.cydevia.platform.repository.external;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for marking username or password fields when implementing an IExternalRepositoryConfiguration.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExternalRepositoryCredentials {

    /**
     * @return the type of the field annotated, i.e. if the field is of a username or password credential  
     */
    FieldType fieldType();
    
    /**
     * @return the identifier of the specific credential used by the external repository.
     */
    String credentialId();

    /**
     * The type of the field annotated, i.e. if the field is of a username or password credential
     */
    public enum FieldType {
        /**
         * RUNTIME retention lets annotated credential fields be found by reflection; USERNAME and
         * PASSWORD are the only kinds.
         */
        USERNAME, PASSWORD
    };

}
