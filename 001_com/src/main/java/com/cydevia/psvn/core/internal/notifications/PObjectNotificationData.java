package com.cydevia.psvn.core.internal.notifications;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.diff.IChange;
import com.cydevia.platform.persistence.diff.IDiffManager;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;

import java.util.Collections;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Notification data of a change of an object: the object, its versions before and after the change
 * (before alone for a deletion, after alone for a creation) and the author.
 */
public class PObjectNotificationData implements IPObjectNotificationData
{
    private final String author;
    @NotNull
    private final IPObject target;
    @Nullable
    private final IPObject before;
    @Nullable
    private final IPObject after;
    @Nullable
    private IChange change;

    public PObjectNotificationData(String author, @NotNull IPObject target, @Nullable IPObject before, @Nullable IPObject after)
    {
        this.author = author;
        this.target = target;
        this.before = before;
        this.after = after;
    }

    @Override
    @NotNull
    public IPObject getTargetObject()
    {
        return target;
    }

    @Override
    @Nullable
    public IPObject getBefore()
    {
        return before;
    }

    @Override
    @Nullable
    public IPObject getAfter()
    {
        return after;
    }

    @Override
    public boolean isCreate()
    {
        return before == null && after != null;
    }

    @Override
    public boolean isUpdate()
    {
        return before != null && after != null;
    }

    @Override
    public boolean isDelete()
    {
        return before != null && after == null;
    }

    /**
     * The project the target object adapts to, or null.
     */
    @Override
    @Nullable
    public IProject getProject()
    {
        return (IProject) target.adapt(IProject.class);
    }

    /**
     * The diff of before and after, made on the first call; null unless the data is an update. Its
     * time is that of the after revision, when that revision resolves.
     */
    @Override
    @Nullable
    public IChange getChange()
    {
        if (change == null && isUpdate())
        {
            String revision = after.getRevision();
            Date time = null;
            if (revision != null)
            {
                IRevision rev = after.getDataSvc().getRevision(after.getContextId(), revision);
                if (!rev.isUnresolvable())
                {
                    time = rev.getCreated();
                }
            }
            IDiffManager diffManager = PlatformContext.getPlatform().lookupService(IDiffManager.class);
            change = diffManager.generateChange(author, time, revision, before, after, Collections.<String>emptySet());
        }
        return change;
    }
}
