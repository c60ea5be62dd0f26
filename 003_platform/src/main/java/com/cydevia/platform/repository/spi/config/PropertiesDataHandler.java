/*
 * Handles configuration stored as Java properties files: each file is loaded into a Properties
 * object, and later files are folded into the first with putAll.
 */
package com.cydevia.platform.repository.spi.config;

import com.cydevia.subterra.base.location.ILocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

public class PropertiesDataHandler extends AbstractDataHandler
{
    @SuppressWarnings("unchecked")
    @Override
    protected Object mergeData(Object previousResult, Object singleConf) throws Exception
    {
        Properties sum = (Properties)previousResult;
        if (sum == null)
            return singleConf;

        Properties last = (Properties)singleConf;
        // Incoming keys replace equal keys already in the sum, so with readLocations' reversed
        // order the first listed location wins.
        sum.putAll(last);
        return sum;
    }

    @Override
    protected InputStream processConfig(Object data) throws Exception
    {
        Properties props = (Properties)data;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The header line carries the current date, so the written bytes change with the time of
        // writing even for the same properties.
        props.store(baos, "Properties config " + new Date());

        return new ByteArrayInputStream(baos.toByteArray());
    }

    @Override
    protected Object processData(InputStream content, ILocation location) throws Exception
    {
        Properties props = new Properties();
        props.load(content);
        return props;
    }
}
