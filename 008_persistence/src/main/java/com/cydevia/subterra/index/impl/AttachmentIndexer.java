package com.cydevia.subterra.index.impl;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.file.IFileStorage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the text of the files an object refers to by location (its attachments), for full-text
 * search: the first megabyte of each file, read as UTF-8.
 */
public class AttachmentIndexer
{
    private static final Logger log = Logger.getLogger(AttachmentIndexer.class);

    private static final int MAX_BYTES = 1024 * 1024;

    private static final ThreadLocal<Boolean> running = new ThreadLocal<>();

    @NotNull
    private final IFileStorage fileStorage;

    public AttachmentIndexer(@NotNull IFileStorage fileStorage)
    {
        this.fileStorage = fileStorage;
    }

    /**
     * @return true while this thread reads attachments, so that the objects read are not cached
     */
    public static boolean isRunningOnCurrentThread()
    {
        return running.get() != null;
    }

    /**
     * @return the text of the object's attachments, one block per file, or "" when it has none
     */
    @NotNull
    public String getText(@NotNull IDataObject dao)
    {
        running.set(Boolean.TRUE);
        try
        {
            StringBuilder text = new StringBuilder();
            for (String key : dao.getKeySet())
            {
                if (!"location".equals(key))
                {
                    collect(dao.getValue(key), text);
                }
            }
            return text.toString();
        }
        finally
        {
            running.remove();
        }
    }

    private void collect(@Nullable Object value, @NotNull StringBuilder text)
    {
        if (value instanceof Collection)
        {
            for (Object item : (Collection<?>) value)
            {
                collect(item, text);
            }
        }
        else if (value instanceof java.util.Map)
        {
            for (Object item : ((java.util.Map<?, ?>) value).values())
            {
                collect(item, text);
            }
        }
        else if (value instanceof ILocation)
        {
            ILocation loc = (ILocation) value;
            try
            {
                if (fileStorage.exists(loc) && fileStorage.isFile(loc))
                {
                    try (InputStream in = fileStorage.getContent(loc))
                    {
                        text.append(new String(in.readNBytes(MAX_BYTES), StandardCharsets.UTF_8)).append('\n');
                    }
                }
            }
            catch (PersistenceException | IOException e)
            {
                log.debug("Cannot read the attachment " + loc, e);
            }
        }
    }
}
