/*
 * Holds the four parts of a local id (optional container id, prototype name, object name, optional
 * revision) and converts between them and one string. toString writes the container, then
 * "${prototype}object", then "%revision". parse reads that form back from the right end and
 * recurses into the container, so nested containers survive a round trip. Instances never change:
 * removeRevision and setRevision return new ids. equals and hashCode use all four parts, so two
 * ids that differ only in revision are distinct.
 */
package com.cydevia.subterra.base.data.identification;

import com.cydevia.core.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable value implementation of {@link ILocalId}. Its string form is
 * <code>[container "/"] "${" prototype "}" name ["%" revision]</code>, for example
 * "${Folder}_default/${WikiPage}Home%42".
 */
public final class LocalId implements ILocalId
{
    private static final long serialVersionUID = 1L;

    /**
     * Starts the object name of a temporary id.
     */
    public static final String TEMPORARY_PREFIX = "~";

    /**
     * Package-visible so that ObjectId can find where the local id starts inside an object id
     * string.
     */
    static final String PROTOTYPE_START = "${";
    private static final String PROTOTYPE_END = "}";
    private static final String CONTAINER_SEPARATOR = "/";
    private static final String REVISION_SEPARATOR = "%";

    /**
     * Itself a local id, so containers nest; null for a top-level id.
     */
    @Nullable
    private final ILocalId containerId;

    @NotNull
    private final String prototypeName;

    @NotNull
    private final String objectName;

    @Nullable
    private final String revision;

    private LocalId(@Nullable ILocalId containerId, @NotNull String prototypeName, @NotNull String objectName, @Nullable String revision)
    {
        this.containerId = containerId;
        this.prototypeName = prototypeName;
        this.objectName = objectName;
        this.revision = revision;
    }

    @NotNull
    public static ILocalId getLocalId(@NotNull String prototypeName, @NotNull String objectName)
    {
        return new LocalId(null, prototypeName, objectName, null);
    }

    /**
     * Reads the form written by {@link #toString()}. The revision follows the last '%', the own
     * part follows the last "/${", and whatever stands before it is the container.
     */
    @NotNull
    static ILocalId parse(@NotNull String str)
    {
        String revision = null;
        int rev = str.lastIndexOf(REVISION_SEPARATOR);
        // A '%' counts as the revision separator only after the last '}', so one inside an earlier
        // part is left alone; for "${Folder}_default/${WikiPage}Home%42" the revision is "42".
        if (rev >= 0 && rev > str.lastIndexOf(PROTOTYPE_END))
        {
            revision = str.substring(rev + 1);
            str = str.substring(0, rev);
        }
        ILocalId container = null;
        // Searching for "/${" from the right splits off everything before the own part as the
        // container, which is parsed recursively; in the example the container is
        // "${Folder}_default" and str becomes "${WikiPage}Home".
        int own = str.lastIndexOf(CONTAINER_SEPARATOR + PROTOTYPE_START);
        if (own >= 0)
        {
            container = parse(str.substring(0, own));
            str = str.substring(own + 1);
        }
        // The first '}' ends the prototype name, so "${WikiPage}Home" gives prototype "WikiPage"
        // and object "Home"; text without a leading "${" or without any '}' is rejected.
        int end = str.indexOf(PROTOTYPE_END);
        if (!str.startsWith(PROTOTYPE_START) || end < 0)
        {
            throw new IllegalArgumentException("Not a local id: " + str);
        }
        return new LocalId(container, str.substring(PROTOTYPE_START.length(), end), str.substring(end + 1), revision);
    }

    @Override
    @NotNull
    public String getPrototypeName()
    {
        return prototypeName;
    }

    @Override
    @NotNull
    public String getObjectName()
    {
        return objectName;
    }

    @Override
    @Nullable
    public String getRevision()
    {
        return revision;
    }

    @Override
    @Nullable
    public ILocalId getContainerId()
    {
        return containerId;
    }

    @Override
    public boolean isTemporary()
    {
        return objectName.startsWith(TEMPORARY_PREFIX);
    }

    @Override
    @NotNull
    public ILocalId removeRevision()
    {
        // Returns this when there is no revision, so no new object is made.
        return revision == null ? this : new LocalId(containerId, prototypeName, objectName, null);
    }

    @Override
    @NotNull
    public ILocalId setRevision(@Nullable String revision)
    {
        return new LocalId(containerId, prototypeName, objectName, revision);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof LocalId))
        {
            return false;
        }
        LocalId other = (LocalId) obj;
        return prototypeName.equals(other.prototypeName) && objectName.equals(other.objectName)
                && ObjectUtils.equalsWithNull(revision, other.revision)
                && ObjectUtils.equalsWithNull(containerId, other.containerId);
    }

    @Override
    public int hashCode()
    {
        int result = prototypeName.hashCode();
        result = 31 * result + objectName.hashCode();
        result = 31 * result + (revision == null ? 0 : revision.hashCode());
        // Uses the same four fields as equals, so equal ids hash alike.
        return 31 * result + (containerId == null ? 0 : containerId.hashCode());
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        if (containerId != null)
        {
            // The container's revision is dropped here, so the only revision written is this id's
            // own, which is the one parse reads back.
            sb.append(containerId.removeRevision()).append(CONTAINER_SEPARATOR);
        }
        sb.append(PROTOTYPE_START).append(prototypeName).append(PROTOTYPE_END).append(objectName);
        if (revision != null)
        {
            sb.append(REVISION_SEPARATOR).append(revision);
        }
        return sb.toString();
    }
}
