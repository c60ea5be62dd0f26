/*
 * Declares hook registration, shutdown with or without a message, and a planned-shutdown query.
 */
package com.cydevia.platform.shutdown;

public interface IShutdownService {

  public void registerShutdownHook(Runnable hook);

  public void unregisterShutdownHook(Runnable hook);

  public void shutdown();

  public void shutdown(String msg);

  public boolean isPlannedShutdown();

}
