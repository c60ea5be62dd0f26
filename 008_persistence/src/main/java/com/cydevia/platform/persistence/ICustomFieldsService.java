package com.cydevia.platform.persistence;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.ICustomFieldsProvider;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides access to custom fields and their definitions. In this context custom
 * fields are fields surrounded with underscores like __field__ and spaces converted to
 * underscores. Custom field support has to be enabled for a prototype by annotation
 * "com.cydevia.platform.persistence.custom.fields.definition" providing a definition
 * file path relative to plugin root. Resources may be used to externalize the definition
 * of complex custom field structures in a separate file. The annotation
 * "com.cydevia.platform.persistence.custom.fields.control.field" on the other hand is
 * used to control access to custom fields groups.
 * <p>
 * The definition file contains the custom field id and type. The id will be
 * transformed by this service by surrounding with underscores and replacing
 * spaces with underscores. The type will be resolved to a prototype/structure,
 * see following snippet for details:
 * <pre>
 *  	&lt;?xml version="1.0" encoding="UTF-8"?&gt;
 *  	&lt;customFields
 *  		xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"&gt;
 *  	&lt;customField id="short text" type="short|10"/>              A "text" attribute may be added too
 *  	&lt;customField id="long text" type="long"/>                   A "text" attribute may be added too
 *  	&lt;customField id="single choice" type="enum|sap name"/>      A "text" attribute may be added too
 *  	&lt;customField id="double" type="double"/>
 *  	&lt;customField id="boolean" type="boolean"/>
 *  	&lt;customField id="problematic type" type="com.example.foo.CfgDevProcess"/>      Defaults to "Unable to load" prototype
 *  	&lt;customField id="problematic type" type="com.example.foo#CfgDevProcess"/>      Defaults to "Unable to load" prototype
 *  	&lt;customField id="list of something" type="list|com/example/foo.rq"/>           Defaults to default prototype for list
 *  	&lt;customField id="structure of something" type="struct|com/example/foo.rq"/>    Defaults to default prototype for struct
 *  	&lt;customField id="structure of a list" type="structlist|com/example/foo.rq"/>   Defaults to default prototype for struct
 *  		&lt;prototype/>   For this structure a special prototype to edit the structure may be provided. This may be partially
 *  		                 filled, missing attributes will be filled with defaults. Supports text, some automatic calculation like number
 *  		                 range and fixed attribute values
 *  	&lt;/prototype>
 *  	&lt;/customField>
 *  	&lt;/customFields>
 *  </pre>
 */
public interface ICustomFieldsService extends ICustomFieldsProvider
{
    /**
     * An annotation pointing to the definition file defining the custom fields for
     * a prototype. Same annotation must be used for structure.
     */
    @NotNull
    public static final String ANNOTATION_KEY_DEFINITION_FILE = "com.cydevia.platform.persistence.custom.fields.definition";

    /**
     * An annotation pointing to a field whose activity state controls access to the custom fields
     * of this prototype. If this is not provided none of these service methods have any effect,
     * that is no custom fields are available at all on objects or data schema level. The field
     * should point to an enumeration field, all enumerations are supported.
     */
    @NotNull
    public static final String ANNOTATION_KEY_CONTROL_FIELD = "com.cydevia.platform.persistence.custom.fields.control.field";

    /**
     * Get a list of all valid custom field ids for the prototype of the provided object.
     * Also custom fields for content and attachments are included, this is controlled by the definition
     * file. May return an empty collection if control field is not set or points to a disabled/non-inactive field
     * (either enum field with id 'disabled' or inactive).
     * @param object the object to get the ids for
     * @return list of custom field ids, never null but may be empty
     */
    @NotNull
    public Collection<String> getValidCustomFieldIds(@NotNull final IPObject object);

    /**
     * Get the proxy for a custom field id for the provided object.
     * @param object the object where the value resides/should reside
     * @param id the custom field id
     * @return the proxy
     */
    @NotNull
    public ICustomField getCustomField(@NotNull IPObject object, @NotNull String id);

    /**
     * Get custom fields for a prototype/structure. In order to do this the prototype control
     * field must be provided either by the prototype itself providing the annotation or by the prototype
     * of the target object where the custom fields are to be applied. Otherwise the control field has to be in the
     * custom field subprototype or deduction by enumeration is not possible (custom field values
     * are tied to enumeration values).
     * @param typeId the type id of the prototype/structure whose custom fields are requested
     * @param contextId the context in which the custom fields are defined
     * @param targetFieldKey the key from which the custom fields are defaulting, this is the custom field
     * pointing to the subprototype, provide null if the target object is of the same type as the
     * definition object
     * @return the custom fields
     */
    @NotNull
    public Collection<ICustomField> getCustomFields(@NotNull String typeId,
                                                @NotNull IContextId contextId,
                                                @Nullable String targetFieldKey);

    /**
     * Get a list of custom field types supported for a prototype. It will also return types
     * allowed for structure fields.
     * @param prototype the prototype whose field types are required, this may be a structure too.
     * @return the collection
     */
    @NotNull
    public Collection<ICustomFieldType> getCustomFieldTypesFor(@NotNull String prototype);
}
