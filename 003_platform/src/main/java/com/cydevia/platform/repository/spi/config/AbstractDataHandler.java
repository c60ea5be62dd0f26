/*
 * Reads configuration data from repository locations, merges several of them into one result, and
 * writes a result back. readLocations passes each location to readLocation, which opens its
 * content and hands it to processData, then folds the objects together with mergeData.
 * writeLocation turns data into a stream with processConfig and stores it. Subclasses fix the data
 * format through these three hooks.
 */
package com.cydevia.platform.repository.spi.config;

import com.cydevia.platform.repository.config.IConfigProblemCatcher;
import com.cydevia.platform.repository.config.IDataHandler;
import com.cydevia.platform.repository.config.IDataHandlerContext;
import com.cydevia.platform.repository.config.RepositoryConfigurationException;
import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractDataHandler implements IDataHandler
{
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public Object readLocations(List locations, IDataHandlerContext context)
    {
        Object result = null;
        ILocation location = null;
        try
        {
            // Reverses the caller's list in place, so the last listed location is read first and
            // becomes the base the others merge into: [A, B] is read as B, then A.
            Collections.reverse(locations);
            for (Iterator iter = locations.iterator(); iter.hasNext();)
            {
                location = (ILocation) iter.next();
                try
                {
                    Object object = readLocation(location, context);
                    // Until a non-null object arrives it simply becomes the result, so an empty
                    // list or only failing locations give null.
                    result = result == null ? object : mergeData(result, object);
                }
                catch (Exception e)
                {
                    // A failing location is reported as an error and skipped, so one bad file does
                    // not stop the rest from being merged.
                    context.getProblemCatcher().reportProblem(location, IConfigProblemCatcher.Severity.ERROR, e.getLocalizedMessage(), e);
                }
            }
            return result;
        }
        catch (RepositoryConfigurationException en)
        {
            throw en;
        }
        catch (Exception e)
        {
            // Failures outside the per-location block, such as reversing an unmodifiable list, are
            // wrapped with the last location reached, which is null before the first.
            throw new RepositoryConfigurationException(location, e);
        }
    }

    public Object readLocation(ILocation location, IDataHandlerContext context)
    {
        InputStream content = null;
        try
        {
            IRepositoryReadOnlyConnection connection = context.getRepositoryService().getReadOnlyConnection(location);
            content = connection.getContent(location);
            return processData(content, location);
        }
        catch (RepositoryConfigurationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RepositoryConfigurationException(location, e);
        }
        finally
        {
            if (content != null)
            {
                try
                {
                    content.close();
                }
                catch (IOException e)
                {
                    // Ignore
                }
            }
        }
    }

    public void writeLocation(ILocation location, Object data, IDataHandlerContext context)
    {
        try
        {
            // Asks for a writable connection by repository name; every failure, even a
            // RepositoryConfigurationException, is wrapped again with the location.
            IRepositoryConnection connection = context.getRepositoryService().getConnection(location.getRepositoryName());
            InputStream content = processConfig(data);
            connection.setContent(location, content);
        }
        catch (Exception e)
        {
            throw new RepositoryConfigurationException(location, e);
        }
    }

    protected abstract Object processData(InputStream content, ILocation location) throws Exception;

    protected abstract Object mergeData(Object previousResult, Object singleConf) throws Exception;

    protected abstract InputStream processConfig(Object data) throws Exception;

    /**
     * For example, /.cydevia/a.xml is global, but a file under /.cydevia/user-management/users/
     * is not.
     */
    protected boolean isGlobalConfiguration(ILocation location)
    {
        // just exclude user-management
        if (location.getLocationPath().startsWith("/.cydevia/") && !isUserConfiguration(location))
            return true;
        return false;
    }

    /**
     * A plain path prefix test: any depth below the users folder matches, but the users folder
     * path without a trailing slash does not.
     */
    protected boolean isUserConfiguration(ILocation location)
    {
        return location.getLocationPath().startsWith("/.cydevia/user-management/users/");
    }
}
