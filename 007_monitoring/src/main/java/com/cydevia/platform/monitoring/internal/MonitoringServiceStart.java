package com.cydevia.platform.monitoring.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.monitoring.IMonitoringService;

public class MonitoringServiceStart {
    
    /**
     * Starts timer for periodic monitoring actions.
     * <p>
     * Executing startTimer method is not the same as to execute these actions immediately,
     * they would be executed only according to their configuration.
     */
    public MonitoringServiceStart() {
        IMonitoringService monitoringService = (IMonitoringService) PlatformContext.getPlatform().lookupService(IMonitoringService.class);
        // Calling this again would create another timer and schedule every periodic task a second
        // time.
        monitoringService.startTimer();
    }
    
}
