package com.cydevia.platform.persistence.diff;

import java.util.Date;
import java.util.List;

/**
 * Represent change in the Persistent Object
 * 
 */
public interface IChange {
    /**
     * The if is user identified by property "user" of object. If change was do
     * by anonymous user or is user information is unknown return null.
     * 
     * This field is not composed to field list because of design of revision
     * history in Subterra.
     * 
     * @return User, can be anonymous
     */
    String getUser();

    /**
     * @return The time of transaction when change was done.
     */
    Date getTime();

    /**
     * @return Represent Persistence Object state. This can be <code>null</code>
     *         if current state of Object is requested.
     */
    String getRevision();

    /**
     * Indicate if <b>change</b> is part of invalid object history. In this case
     * field history is not claimed. Other method do not work than
     * <code>isInvalid</code> and <code>toString</code>.
     * 
     * @return invalid state
     * 
     */
    boolean isInvalid();
    
    /**
     * Only isInvalid and toString are meaningful for an invalid change, so check isInvalid before
     * relying on this.
     */
    boolean isEmpty();
    
    /**
     * @return true for first change which causes POobject creation
     */
    boolean isCreation();

    /**
     * For an invalid change the result is not to be relied on, as with every method except
     * isInvalid and toString.
     */
    IFieldDiff[] getDiffs();
    
    /**
     * Same rule as getDiffs: check isInvalid first.
     */
    List<String> getChangedFields();
}
