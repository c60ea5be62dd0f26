/*
 * Static access to startup settings. The four worker counts are read from the core configuration
 * on every call, while the reindex flag is computed once and then kept.
 */
package com.cydevia.platform.internal.startup;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.properties.PropertiesResolver;

public class StartupConfig {

    /**
     * Stays null until setIsReindex runs; isReindex reports false while it is unset.
     */
    private static Boolean isReindex;

    public static int getNumOfWorkersContextInit() {
        return Configuration.getInstance().platform().numOfWorkersContextInit();
    }

    public static int getNumOfWorkersObjectIndexing() {
        return Configuration.getInstance().platform().numOfWorkersObjectIndexing();
    }

    public static int getNumOfWorkersAttachmentIndexer() {
        return Configuration.getInstance().platform().numOfWorkersAttachmentIndexer();
    }

    public static int getNumOfWorkersDbHistory() {
        return Configuration.getInstance().platform().numOfWorkersDbHistory();
    }

    public static void setIsReindex() {
        if (isReindex == null) {
            // Reindexing is wanted when PropertiesResolver reports no existing data. Later calls
            // keep the first answer, so this must run before data is created.
            isReindex = !PropertiesResolver.cydeviaDataExists();
        }
    }

    public static boolean isReindex() {
        return Boolean.TRUE.equals(isReindex);
    }

    private StartupConfig() {
    }
}
