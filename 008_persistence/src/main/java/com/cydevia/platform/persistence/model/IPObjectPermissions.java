package com.cydevia.platform.persistence.model;

import org.jetbrains.annotations.NotNull;

/**
 * Access Control info for a PObject.
 * 
 */
public interface IPObjectPermissions
{
    /**
     * Permission to read this object, including all fields. Note that even if &quot;true&quot; is
     * returned, a partial readKey might fail if a restriction has been made.
     * 
     * @return <code>true</code> if the object can be read by current user.
     * @see {@link #readKey(String)}
     */
    boolean read();

    /**
     * Permission to modify fields in this object. Note that even if &quot;true&quot; is returned, a
     * partial modifyKey might fail if a restriction has been made.
     * 
     * @return <code>true</code> if the object can be modified by current user.
     * @see #modifyKey(String)
     */
    boolean modify();
    
    /**
     * Permission to delete this object.
     * 
     * @return <code>true</code> if the object can be deleted by this user.
     */
    boolean delete();

    /**
     * Permission to read a certain field/state
     * 
     * @return <code>true</code> if the field can be read by current user.
     */
    boolean readKey(@NotNull String key);

    /**
     * Permission to modify a certain field/state
     * 
     * @return <code>true</code> if the field can be modified by current user.
     */
    boolean modifyKey(@NotNull String key);
}
