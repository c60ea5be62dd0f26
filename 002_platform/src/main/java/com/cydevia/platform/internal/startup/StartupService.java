/*
 * Walks a list of startup contributors under the system user, touching each and logging the
 * outcome. Each contributor has its own catch, so one failure does not stop the rest. An exception
 * from the privileged run itself is logged rather than rethrown.
 */
package com.cydevia.platform.internal.startup;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.startup.IStartupService;

import java.security.PrivilegedExceptionAction;
import java.util.List;

import org.apache.log4j.Logger;

@SuppressWarnings("rawtypes")
public class StartupService implements IStartupService {

    /**
     * Raw list whose entries may be of any type; null entries are skipped.
     */
    private List contributors;
    private static final Logger log = Logger.getLogger(StartupService.class);

    public StartupService(List contributors) {
        this.contributors = contributors;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void start() {
        if (log.isDebugEnabled()) {
            log.debug("Starting startup contributors ...");
        }

        // The security service is looked up on each start call, outside the try block.
        ISecurityService ss = PlatformContext.getPlatform().lookupService(ISecurityService.class);

        try {
            ss.doAsSystemUser(new PrivilegedExceptionAction() {
                @Override
                public Object run() throws Exception {
                    for (Object contributor : contributors) {
                        try {
                            if (contributor != null) {
                                // toString is the only call made on a contributor. Its returning
                                // normally is what gets logged as successful initialization.
                                contributor.toString();
                                log.info("Startup contributor " + contributor.getClass() + " successfully initialized");
                            }
                        } catch (Exception e) {
                            // The warning keeps the stack trace and names the contributor's class,
                            // then the loop moves on.
                            log.warn("Exception when initializing startup contributor " + contributor.getClass() + ": " + e.getLocalizedMessage(), e);
                        }
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            log.warn("Exception when initializing startup contributors: " + e.getLocalizedMessage(), e);
        }
    }
}
