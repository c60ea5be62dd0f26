/*
 * Builds the set of allowed SASL mechanisms from the configured auth method. The method is
 * upper-cased to match the names SaslServerHandshake returns, so "ntlm" becomes the single
 * unmodifiable entry "NTLM".
 */
package com.cydevia.platform.internal.security.auth;

import com.cydevia.core.config.Configuration;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class SaslServerConfig {

    @NotNull
    public Set<String> getEnabledMechanisms() {
        String authMethod = Configuration.getInstance().security().authMethod();
        authMethod = authMethod.toUpperCase();
        Set<String> enabledMechanisms = Collections.unmodifiableSet(Collections.singleton(authMethod));
        if (enabledMechanisms.isEmpty()) {
            throw new IllegalArgumentException("No authentication mechanisms are enabled");
        } else {
            return enabledMechanisms;
        }
    }

}
