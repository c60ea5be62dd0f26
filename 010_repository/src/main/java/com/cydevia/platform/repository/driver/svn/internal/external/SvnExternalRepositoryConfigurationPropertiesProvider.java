/*
 * Converts the credentials of an SVN external repository configuration to and from a string map
 * under the keys userName and password. The map holds the password in encrypted form. No other
 * configuration field is read or written.
 */
package com.cydevia.platform.repository.driver.svn.internal.external;

import com.cydevia.platform.internal.security.PasswordEncryptor;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SvnExternalRepositoryConfigurationPropertiesProvider {

    public static final String keyUserName = "userName";

    public static final String keyPassword = "password";

    @NotNull
    private PasswordEncryptor encryptor = PasswordEncryptor.getInstance("<ENCRYPTION_KEY_PLACEHOLDER>");

    @NotNull
    private final SvnExternalRepositoryProvider.SvnRepositoryConfiguration configuration;

    public SvnExternalRepositoryConfigurationPropertiesProvider(@NotNull SvnExternalRepositoryProvider.SvnRepositoryConfiguration configuration) {
        this.configuration = configuration;
    }

    @NotNull
    public Map<String, String> getProperties() {
        Map<String, String> props = new HashMap<>();
        // A null name or password leaves its key out of the map entirely.
        if (configuration.getUserName() != null) {
            props.put(keyUserName, configuration.getUserName());
        }
        if (configuration.getUserPassword() != null) {
            props.put(keyPassword, encryptor.encrypt(configuration.getUserPassword()));
        }
        return props;
    }

    public void setProperties(@NotNull Map<String, String> properties) {
        // A missing key sets the field to null and overwrites any earlier value; a map holding
        // only userName clears the password.
        configuration.setUserName(properties.get(keyUserName));
        String encryptedPassword = properties.get(keyPassword);
        configuration.setUserPassword(encryptedPassword == null ? null : encryptor.decrypt(encryptedPassword));
    }


}
