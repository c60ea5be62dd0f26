package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;

import org.apache.log4j.Logger;

/**
 * Startup contributor of the persistence part: starts the data service, which boots the low-level
 * persistence (the document storages of the contexts, the index, the repository pulling), the
 * processing of persistence events and the calculated fields. The data service is registered
 * without proxy, so its lookup gives the service itself.
 */
public class DataServiceStart
{
    private static final Logger log = Logger.getLogger(DataServiceStart.class);

    public DataServiceStart()
    {
        ((DataService) PlatformContext.getPlatform().lookupService(IDataService.class)).start();
        log.info("Data service started");
    }
}
