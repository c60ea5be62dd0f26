package com.cydevia.platform.config;

import java.util.Properties;

/**
 * This interface provides service for accessing Subterra configuration parameters
 */
@Deprecated
public interface IConfigService {

     /**
      * Prefix of all environment properties
     */
    @Deprecated
    static final String ENVIROMENT_PREFIX = "env_";

    /**
    * Get all application properties
    *
    * @return properties
    */
    @Deprecated
    public Properties getApplicationProperties();

    /**
     * Get application property for the name. The name can include placeholder for environment variables (${env_*}) or another internal properties (${*})
     * These placeholders will be substituted with its values. Typical example is /usr/media/${instance} where ${instance} is substituted for the correspondent value.
     * Method returns all other text that are not part of placeholders ${} as is.
     *
     * @return properties
     */
    @Deprecated
    public Properties getApplicationProperties(String name);
    
    /**
     * @return all properties
     */
    public Properties getProperties();
    
    /**
     * @return public (i.e. visible from JS RTE as well) properties
     */
    public Properties getPublicProperties();
    
    /**
     * @param key the property key
     * @return true if the property is public
     */
    public boolean isPublicProperty(String key);
    
    /**
     * Typical use case: 
     * <code>String value = configService.getPropertyValue("${instance}");</code>
     */
    public String getPropertyValue(String key);
}
