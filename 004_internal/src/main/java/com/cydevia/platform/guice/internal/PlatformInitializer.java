package com.cydevia.platform.guice.internal;

/**
 * Interface marker for Guice-initialized platform classes,
 * which will be automatically invoked upon platform startup
 *
 */
public interface PlatformInitializer extends Runnable {
   
}
