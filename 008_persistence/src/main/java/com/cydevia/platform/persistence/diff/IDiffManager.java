package com.cydevia.platform.persistence.diff;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;

import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This is the interface for diff manager It allow to generate difference between
 * 2 {@link com.cydevia.platform.persistence.model.IPObject IPOjects} for list
 * specified for fields of objects.
 * 
 * 
 */
public interface IDiffManager {
    
    /**
     * Generates an array of {@link IFieldDiff} between <b>oldObject</b> and
     * <b>newObject</b> from the list of fields passed in parameter list <b>fields</b>
     * 
     * @param oldObject
     * @param newObject
     * @param fieldList
     *            define list of fields where diffs will be generate
     * @param revisionToCompare 
     *          if passed not null revision History will be searched
     *           for oldest revision after it. If not found current object will
     *           be used        
     *           
     * @return  an array of {@link IFieldDiff} for fields listed   
     */
    @NotNull IFieldDiff[] generateDiff(@NotNull IPObject oldObject, @NotNull IPObject newObject,
            @NotNull Set<String> fieldList, @Nullable String[] fieldOrder);

    /**
     * Generates an array of {@link IFieldDiff} between <b>oldObject</b> and
     * <b>newObject</b> from the list of fields passed in parameter list <b>fields</b>
     * 
     * @param oldObject
     * @param newObject
     * @param fieldList
     *            define list of fields where diffs will be generate
     * @return 
     *          an array of {@link IFieldDiff} for fields listed
     */
    @NotNull IFieldDiff[] generateDiff(@NotNull IPObject oldObject, @NotNull IPObject newObject,
            @NotNull Set<String> fieldList);
    

    /**
     * Generates an {@link IChange} by computing the difference between
     * <b>oldObject</b> and <b>newObject</b> from the list of fields passed in
     * parameter list <b>fields</b>
     * 
     * @param user use name. For internal use <code>null</code> can be passed
     * @param time time of change
     * @param revision ID of revision of corresponding persistent object
     * @param oldObject
     *            container object for the current <b>state</b> of the data
     *            passed in parameter list <b>fields</b>.
     * @param newObject
     *            container object for the new <b>state</b> of the data passed
     *            in parameter list <b>fields</b>.
     * @param fieldList
     *            define list of fields where diffs will be generate
     * @param revisionToCompare if passed not <code>null</code> and <b>newChange </b> 
     *           is current object this revision history will be searched
     *           and change from it to this revision will be made. If
     *           not found exception will by thrown
     */
    @NotNull IChange generateChange(String user,
                    Date time,
                    String revision,
                    @NotNull IPObject oldObject,
                    @NotNull IPObject newObject,
                    @NotNull Set<String> fieldList,
                    @Nullable String[] fieldOrder);

    /**
     * This methods essentially calls
     * {@link IDiffManager#generateChange(String, Date, String, IPObject, IPObject, Set, String)}
     * with null revisionToCompare argument. See details of method for more info.
     * 
     * @param user
     * @param time
     * @param revision
     * @param oldObject
     * @param newObject
     * @param fieldList
     */
    @NotNull IChange generateChange(String user,
                    Date time,
                    String revision,
                    @NotNull IPObject oldObject,
                    @NotNull IPObject newObject,
                    @NotNull Set<String> fieldList);

    /**
     * Returns an array of {@link IChange}, which contains modifications to
     * the data in <b>fields</b> for <b>object</b> obtained using the underlying
     * revision history for the <b>object</b>.
     * 
     * <ol>
     * <li>revisionOnly != null&&revisionOnly.toString().lenght()!=0: <br>=>
     * last change of <b> filed </b> to <b>revisionOnly</b></li>
     * <li>revisionOnly= null&&persistentObject.getRevision() != null: <br>=>
     * all changes in <b>fields</b> for <b>persistentObject</b> to reivision
     * specified in <b>persistentObject</b></li>
     * <li>revisionOnly= null && persistentObject.getRevision() == null: <br>=>
     * all changes in <b>fields</b> for <b>persistentObject</b> in it's history</li>
     * </ol>
     * 
     * 
     * @param object
     * @param fields
     * @param revisionOnly
     *            This parameter can be
     *            <code>null</code> if current state is requested or history of
     *            revision is requested to persistentObject revision.
     * @param currentState  if <code> true </code> last unknow revision (for revisionOnly case)
     *                or last object change (for all history) will be 
     *                computed from current state
     * @return 
     *        array of IChange
     */
    @NotNull IChange[] generateHistory(@NotNull IPObject object,
                    @NotNull Set<String> fields, @Nullable String[] fieldOrder, boolean includeEmpty);

    /**
     * This methods essentially calls
     * {@link IDiffManager#generateHistory(IPObject, java.util.Set, String, boolean)}
     * with <code>true</code> as last defined argument.
     * 
     * @param object
     * @param fields
     * @param revisionOnly
     * @return array of IChanges.
     */
    @NotNull IChange[] generateHistory(@NotNull IPObject object,
                    @NotNull Set<String> fields, @Nullable String[] fieldOrder);
    
    /**
     * This methods essentially calls
     * {@link IDiffManager#generateHistory(IPObject, java.util.Set, String, boolean)}
     * with <code>true</code> as last defined argument.
     * 
     * @param object
     * @param fields
     * @return  array of ichanges
     */
    @NotNull IChange[] generateHistory(@NotNull IPObject object, @NotNull Set<String> fields);

    
    /**
     * Manager delegates to diff generator for certain field in certain POObject
     * if property IPrototype.diffGenerator is defined. Typed is choosen based
     * on field typeId.
     * 
     * @param typeId
     * @param prototype
     * @return generator for this type
     */
    @NotNull IDiffGenerator getDiffGenerator(@NotNull String typeId, @NotNull IPrototype prototype);
    
}
