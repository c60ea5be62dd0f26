package com.cydevia.platform.jobs.internal.guice;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.jobs.spi.IJobContextService;

import org.jetbrains.annotations.Nullable;

/**
 * Job context service of a program without the persistence part: a job's work runs in the context of
 * its worker thread, so there is no payload to carry.
 */
public class CurrentContextJobContextService implements IJobContextService<Object>
{
    @Override
    @Nullable
    public Object getPayload()
    {
        return null;
    }

    @Override
    public <T> T doInContext(@Nullable Object payload, RunnableWEx<T> work)
    {
        return work.runWRet();
    }
}
