/*
 * Registers SVNKit's DAV and svn-protocol repository factories, which SVNRepositoryFactory.create
 * relies on. The volatile flag is set after both setups, so later calls skip the work.
 */
package com.cydevia.platform.repository.driver.svn.internal;

import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;

public class SVNRepositoryFactoryInitializer {
    private static volatile boolean factoryInitialized = false;


    public static void init() {
        if (!factoryInitialized) {
            DAVRepositoryFactory.setup();
            SVNRepositoryFactoryImpl.setup();
            factoryInitialized = true;
        }
    }
}
