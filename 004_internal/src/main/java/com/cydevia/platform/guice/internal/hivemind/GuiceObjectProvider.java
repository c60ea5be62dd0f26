package com.cydevia.platform.guice.internal.hivemind;

import com.cydevia.platform.guice.internal.GuicePlatform;

import org.apache.hivemind.ApplicationRuntimeException;
import org.apache.hivemind.Location;
import org.apache.hivemind.internal.Module;
import org.apache.hivemind.service.ObjectProvider;

/**
 * HiveMind object provider "guice:": gives the object the Guice platform binds to the named type, so that
 * HiveMind services can be handed what a Guice module binds (e.g. the SQL databases). The HiveMind service
 * is built after the Guice platform is.
 */
public class GuiceObjectProvider implements ObjectProvider
{
    @Override
    public Object provideObject(Module contributingModule, Class propertyType, String locator, Location location)
    {
        if (GuicePlatform.getGlobalInjector() == null)
        {
            throw new ApplicationRuntimeException("The Guice platform is not built yet: no " + locator, location, null);
        }
        return GuicePlatform.getGlobalInjector().getInstance(contributingModule.resolveType(locator));
    }
}
