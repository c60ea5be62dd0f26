/*
 * Role names are copied into a TreeSet, which sorts them in natural string order and drops
 * duplicates, and that set is then wrapped as unmodifiable. Membership, iteration, equality,
 * hashing and text form all read from that one collection.
 */
package com.cydevia.platform.internal.security;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An immutable, sorted set of role names.
 * <p>
 * The roles are kept in an unmodifiable collection; {@link #addAll} returns
 * a new instance when roles are actually added, otherwise this instance.
 */
public class SetOfRoles implements Iterable<String> {

    @NotNull
    private final Collection<String> roles;

    public SetOfRoles(@Nullable Collection<String> roles) {
        // A null argument gives an empty set; a collection that holds a null name fails in the
        // TreeSet copy.
        this.roles = roles != null ? Collections.unmodifiableCollection(new TreeSet<String>(roles)) : Collections.<String>emptySet();
    }
    
    public boolean contains(@Nullable String role) {
        // A null role is never contained and is rejected before the lookup.
        return role != null && roles.contains(role);
    }
    
    @NotNull
    public SetOfRoles addAll(@Nullable SetOfRoles other) {
        return addAll(other != null ? other.roles : null);
    }

    @NotNull
    public SetOfRoles addAll(@Nullable Collection<String> other) {
        // Nothing new would be added, for example {a, b} plus [b], so the same instance comes
        // back.
        if (other == null || other.isEmpty() || roles.containsAll(other)) {
            return this;
        }
        // The list may hold duplicates; the constructor's TreeSet removes them: {a, b} plus [b, c]
        // gives [a, b, b, c], which becomes [a, b, c].
        Collection<String> tmp = new LinkedList<String>(roles);
        tmp.addAll(other);
        return new SetOfRoles(tmp);
    }
    
    @Override
    @NotNull
    public Iterator<String> iterator() {
        return roles.iterator();
    }
    
    @Override
    public boolean equals(Object o) {
        if (o instanceof SetOfRoles && ((SetOfRoles) o).roles.equals(roles))
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        return roles.hashCode();
    }

    @Override
    public String toString() {
        return roles.toString();
    }

}
