/*
 * Lets jobs carry a baseline as a string payload. getPayload captures the data service's current
 * baseline revision, and doInContext later runs work inside the baseline named by a payload, or
 * runs it directly when the payload is null.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.jobs.spi.IJobContextService;
import com.cydevia.platform.persistence.IDataService;

import javax.inject.Inject;

public class JobContextService implements IJobContextService<String>
{
  private final IDataService dataService;

  @Inject
  public JobContextService(IDataService dataService)
  {
    this.dataService = dataService;
  }

  public <T> T doInContext(String payload, RunnableWEx<T> runnable)
  {
    if (payload != null)
      return this.dataService.doInBaseline(payload, runnable);
    return (T)runnable.runWRet();
  }

  public String getPayload()
  {
    return this.dataService.getCurrentBaselineRevision();
  }
}
