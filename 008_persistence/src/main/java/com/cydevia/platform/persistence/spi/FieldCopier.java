/*
 * Copies the field data of one persistent object onto another of the same prototype, set up by
 * chained includeKeys, excludeKeys and includeAllCustomFields calls before a final call to to.
 * That call rejects objects with different prototype names, resolves persisted objects, clones the
 * underlying data, then copies Java-side fields through copyToInternal and runs the customCopy
 * hook. Copied custom fields whose type differs between source and dest are re-set with the source
 * definition and reported in the returned Result. Subclasses can widen the exclusions in
 * modifyExcludeKeysForCopy and add copying in customCopy.
 */
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.internal.model.IFieldCopier;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.object.DataObjectUtils;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
public class FieldCopier<T extends IPObject> implements IFieldCopier<T> {

    /**
     * Object read from; it is cast to PObject internally, so at runtime it must be a PObject.
     */
    @NotNull
    protected T source;

    /**
     * When null, the Java-field copy covers every key name of the source prototype.
     */
    private Set<String> includeKeys;

    /**
     * Replaced inside to by a widened copy, so after a call it also holds id, nxid, revision,
     * location and any keys the hook added.
     */
    private Set<String> excludeKeys;

    protected class Result implements IResult {
        @NotNull
        protected LinkedHashSet<String> convertedCopiedCustomFields = new LinkedHashSet<String>();

        @Override
        @NotNull
        public Set<String> convertedCopiedCustomFields() {
            return convertedCopiedCustomFields;
        }
    }

    /**
     * Defaults to true, so custom fields are copied unless this is turned off.
     */
    private boolean includeAllCustomFields = true;

    /**
     * Set by to, so customCopy overrides can reach the target.
     */
    protected T dest;

    public FieldCopier(@NotNull T source) {
        this.source = source;
    }

    @NotNull
    private PObject sourceAsPObject() {
        return (PObject) source;
    }

    @Override
    @NotNull
    public IFieldCopier includeKeys(@Nullable Set<String> includeKeys) {
        this.includeKeys = includeKeys;
        return this;
    }

    @Override
    @NotNull
    public IFieldCopier excludeKeys(@Nullable Set<String> excludeKeys) {
        this.excludeKeys = excludeKeys;
        return this;
    }

    @Override
    @NotNull
    public IFieldCopier includeAllCustomFields(boolean includeAllCustomFields) {
        this.includeAllCustomFields = includeAllCustomFields;
        return this;
    }

    @Override
    @NotNull
    public IResult to(@NotNull T dest) {
        this.dest = dest;
        if (!source.getPrototype().getName().equals(dest.getPrototype().getName())) {
            throw new IllegalArgumentException("Different prototypes: "
                    + source.getPrototype().getName() + " != " + dest.getPrototype().getName());
        }

        // The caller's own set is kept so the Java-field copy below removes only those keys, not
        // the fixed ones added next.
        final Set<String> originalExcludeKeys = excludeKeys;
        if (excludeKeys == null) {
            excludeKeys = new HashSet<String>();
        } else {
            excludeKeys = new HashSet<String>(excludeKeys);
        }
        excludeKeys.add("id");
        excludeKeys.add("nxid");
        excludeKeys.add("revision");
        excludeKeys.add("location");
        // Lets the source object add its own keys to the exclusions before the data clone.
        modifyExcludeKeysForCopy(excludeKeys);

        // ensure resolved to be able to copy the data and copy fields too
        if (source.isPersisted()) {
            source.resolve();
        }

        if (dest.isPersisted()) {
            dest.resolve();
        }

        boolean changed;
        try {
            changed = DataObjectUtils.cloneDataObjectContent(
                    sourceAsPObject().getData(),
                    ((PObject) dest).getData(), includeKeys, excludeKeys,
                    includeAllCustomFields);
        } catch (Exception e) {
            // Checked failures from the clone are rethrown unchecked with the original as cause.
            throw new RuntimeException("INTERNAL ERROR: " + e.getLocalizedMessage(), e);
        }

        // the quick way how to update dest
        ((PObject) dest).highData.clear();

        // copy other Java fields -- simply copy them all
        final Set<String> keysForCustomCopy = new HashSet<String>();
        // Example: include {a, b} with caller exclude {b} gives {a}; with no include set, every
        // prototype key except {b} is copied.
        if (includeKeys != null) {
            keysForCustomCopy.addAll(includeKeys);
        } else {
            keysForCustomCopy.addAll(source.getPrototype().getKeyNames());
        }

        if (originalExcludeKeys != null) {
            // only the keys excluded by the caller are removed here, not the fixed ones added above
            keysForCustomCopy.removeAll(originalExcludeKeys);
        }

        sourceAsPObject().copyToInternal(dest, keysForCustomCopy);

        // The hook sees the Java-field keys plus, when all custom fields are included, every
        // source custom key.
        final HashSet<String> allCopiedKeys = new HashSet<String>(keysForCustomCopy);
        if (includeAllCustomFields) {
            allCopiedKeys.addAll(sourceAsPObject().getData().getCustomKeySet());
        }
        customCopy(allCopiedKeys);

        final Result result = new Result();

        // convert copied custom fields incompatible with dest
        // resolve these fields only, which were copied and only if it is necessary
        final LinkedHashSet<String> includedCustomFields = includeKeys != null ?
                new LinkedHashSet<String>(includeKeys) : new LinkedHashSet<String>();

        // Keeps only included keys that are source custom keys, e.g. include {title, cf1} with
        // source customs {cf1, cf2} gives {cf1}.
        includedCustomFields.retainAll(sourceAsPObject().getData().getCustomKeySet());

        // Skipped entirely when custom fields are not all included and no included key is a custom
        // field.
        if (includeAllCustomFields || !includedCustomFields.isEmpty()) {
            for (String customFieldKey : includeAllCustomFields
                    ? sourceAsPObject().getData().getCustomKeySet() : includedCustomFields) {
                ICustomField scf = source.getCustomFieldPrototype(customFieldKey);
                ICustomField dcf = dest.getCustomFieldPrototype(customFieldKey);
                // When the field types differ, the cached wrapped value is dropped and the raw
                // value is re-set using the source field definition. The key is recorded in the
                // order the copied custom fields are visited.
                if (!scf.getType().equals(dcf.getType())) {
                    result.convertedCopiedCustomFields.add(customFieldKey);
                    ((PObject) dest).highData.remove(customFieldKey);
                    ((PObject) dest).getData().setCustomValue(customFieldKey, ((PObject) dest).getData().getCustomValue(customFieldKey), scf);
                }
            }
        }

        // Only the data clone decides this; the Java-field copy and type conversions do not mark
        // dest changed.
        if (changed) {
            dest.markChanged();
        }

        return result;
    }

    protected void modifyExcludeKeysForCopy(@NotNull Set<String> excludeKeys) {
        sourceAsPObject().modifyExcludeKeysForCopyTo(excludeKeys);
    }

    /**
     * Does nothing by default.
     */
    protected void customCopy(@NotNull Set<String> copiedKeys) {
    }
}
