/*
 * JAAS configuration holding a single login context, named after the application ID read from the
 * core configuration at construction. Its only module is TcssLoginModule, marked REQUIRED with no
 * options.
 */
package com.cydevia.platform.internal.security.auth.tcss;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.jetbrains.annotations.NotNull;

public final class TcssLoginConfig extends Configuration {

    @NotNull
    private final Map<String, AppConfigurationEntry[]> entryMap = new HashMap<>();

    public TcssLoginConfig() {
        String loginContextName = com.cydevia.core.config.Configuration.getInstance().security().appId();
        AppConfigurationEntry entry = new AppConfigurationEntry(TcssLoginModule.class.getName(),
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<>());
        entryMap.put(loginContextName, new AppConfigurationEntry[] { entry });
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
        // Only the name captured at construction is known; any other name yields null.
        return entryMap.get(name);
    }
}
