/*
 * Holds one field's change in one of two shapes: scalar before and after values, or added and
 * removed collections. The collection flag shows which shape applies, and the accessors of the
 * other shape return null. Equality and hashing depend only on the field name.
 */
package com.cydevia.platform.persistence.spi.diff;

import com.cydevia.platform.persistence.diff.IFieldDiff;

import java.util.Collection;

public class FieldDiff implements IFieldDiff {
    
    private final boolean collection;
    private final String key;
    private Object valueBefore;
    private Object valueAfter;
    private Collection added;
    private Collection removed;
    
    public FieldDiff(String key, Object valueBefore, Object valueAfter) {
        this.collection = false;
        this.key = key;
        this.valueBefore = valueBefore;
        this.valueAfter = valueAfter;
    }

    public FieldDiff(String key, Collection added, Collection removed) {
        this.collection = true;
        this.key = key;
        this.added = added;
        this.removed = removed;
    }

    @Override
    public String getFieldName() {
        return key;
    }

    @Override
    public boolean isCollection() {
        return collection;
    }

    @Override
    public Object getBefore() {
        return valueBefore;
    }

    @Override
    public Object getAfter() {
        return valueAfter;
    }
    
    @Override
    public Collection getAdded() {
        return added;
    }
    
    @Override
    public Collection getRemoved() {
        return removed;
    }

    /**
     * Two diffs of the same field are equal even when their values differ, and any IFieldDiff
     * implementation can match. Any other object falls back to identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IFieldDiff) {
            IFieldDiff delta = (IFieldDiff)obj;
            return key.equals(delta.getFieldName());
        }
        return super.equals(obj);
    }
    
    /**
     * Hashes the key through toString, so FieldDiffs that are equal by field name also share a
     * hash.
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }
    
    @Override
    public String toString() {
        return key;
    }
}
