/*
 * Converts field values between the raw form stored for a persistent object and the Java objects
 * that callers see, choosing the conversion from the field's declared type. wrap and unwrap handle
 * model-defined fields; wrapCustomField and unwrapCustomField handle custom fields, which also
 * accept code types and convert more loosely between strings, Text and dates. Primitives pass
 * through, but Date, DateOnly and DurationTime are cloned in both directions. References are
 * stored as URIs, enum options as their ids, structures as maps and lists as raw lists. To wrap an
 * enum, the data service's enumeration is given the value of the enumeration's control field.
 */
package com.cydevia.platform.persistence.spi;

import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.InvalidKeyTypeException;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICodeType;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Utility methods to transform values to its raw format and vice versa.
 */
public class ValueHelper
{
    private ValueHelper()
    {
        // prohibits instantiation
    }

    /**
     * Returns null whenever no control value applies: no object, an enumeration without a control
     * key, a field that is its own control key, or a prototype that neither defines the key nor
     * allows custom fields. For example, with control key "type" and field key "status", the
     * object's "type" value is returned.
     */
    private static Object getControlValue(IEnumeration enumeration, IPObject pobject, String key)
    {
        if (pobject == null)
        {
            return null;
        }
        String controlKey = enumeration.getControlKey();
        if (controlKey == null)
        {
            return null;
        }
        if (controlKey.equals(key))
        {
            // the field controls itself; no control value is used
            return null;
        }

        IPrototype prototype = pobject.getPrototype();
        // Both conditions must hold to give up, so a key missing from the prototype is still read
        // when the prototype allows custom fields.
        if (!prototype.isKeyDefined(controlKey) && !prototype.allowsCustomFields())
        {
            // the control key is not defined for this prototype
            return null;
        }
        
        return pobject.getValue(controlKey);
    }

    /**
     * Cloning keeps the stored value and the caller's copy from sharing one mutable instance, so
     * editing a returned Date can't change the stored field.
     */
    private static Object clonePrimitiveValueIfMutable(Object value)
    {
        if (value instanceof Date)
        {
            // Date is mutable --> un-share it
            Date date = (Date) value;
            return date.clone();
        }
        else if (value instanceof DateOnly)
        {
            // DateOnly is mutable --> un-share it
            DateOnly dateOnly = (DateOnly) value;
            return dateOnly.clone();
        }
        else if (value instanceof DurationTime)
        {
            // DurationTime is mutable --> un-share it
            DurationTime durationTime = (DurationTime) value;
            return durationTime.clone();
        }
        else
        {
            // other values are returned as they are
            return value;
        }
    }

    /**
     * Wraps the field value into a Java object.
     */
    public static Object wrap(IPObject pobject, String key, IType targetType, Object value)
    {
        IDataService dataSvc = pobject.getDataSvc();
        IContextId contextId = pobject.getContextId();
        if (targetType instanceof IPrimitiveType)
        {
            return clonePrimitiveValueIfMutable(value);
        }
        else if (targetType instanceof IReferenceType)
        {
            if (value == null)
            {
                return null;
            }
            else
            {
                // A reference may already hold an object, because unwrap keeps unpersisted objects
                // as themselves; only a SubterraURI is resolved through the data service.
                if (value instanceof IPObject)
                {
                    return value;
                }
                else
                {
                    SubterraURI uri = (SubterraURI) value;
                    return dataSvc.getInstance(uri);
                }
            }
        }
        else if (targetType instanceof IEnumType)
        {
            // With assertions enabled, a missing context fails here with the object and key in the
            // message; without assertions, the null context is passed to the enumeration lookup.
            assert contextId != null : "Can't wrap enum type without context: pobject=" + pobject + ", key=" + key;
            if (value == null)
            {
                return null;
            }
            IEnumeration factory = dataSvc.getEnumerationForEnumId((IEnumType) targetType, contextId);
            // The raw value must be a String id; the enumeration matches it among the options
            // available for the control value, or builds a wrapper for an unknown id.
            return factory.wrapOption((String) value, getControlValue(factory, pobject, key));
        }
        else if (targetType instanceof IStructType)
        {
            if (value == null)
            {
                return null;
            }
            else
            {
                Map map = (Map) value;
                IStructType structType = (IStructType) targetType;
                return dataSvc.createStructureForTypeId(pobject, structType.getStructTypeId(), map);
            }
        }
        else if (targetType instanceof IListType)
        {
            // Unlike the other types, null is not mapped to null here; the raw list is handed to
            // the data service, which builds the typed collection for the list type id.
            List collection = (List) value;
            if (collection == null)
            {
                throw new NullPointerException(
                        "The collection must not be null (has to be handled" + "by caller).");
            }
            IListType listType = (IListType) targetType;
            return dataSvc.createCollectionForTypeId(pobject, listType.getListTypeId(), collection);
        }
        else
        {
            throw new UnsupportedOperationException("Unknown key type: " + targetType.getClass());
        }
    }

    /**
     * Wraps the custom field value into a Java object.
     */
    public static Object wrapCustomField(IPObject pobject, String key, IType targetType, Object value)
    {
        IDataService dataSvc = pobject.getDataSvc();
        IContextId contextId = pobject.getContextId();
        if (targetType instanceof IPrimitiveType)
        {
            return clonePrimitiveValueIfMutable(value);
        }
        else if (targetType instanceof IReferenceType)
        {
            if (value == null)
            {
                return null;
            }
            else
            {
                // Custom references are always expected as URIs here, with no IPObject
                // pass-through, which matches unwrapCustomField always returning the URI.
                SubterraURI uri = (SubterraURI) value;
                return dataSvc.getInstance(uri);
            }
        }
        else if (targetType instanceof IEnumType)
        {
            assert contextId != null : "Can't wrap enum type without context";
            if (value == null)
            {
                return null;
            }
            IEnumeration factory = dataSvc.getEnumerationForEnumId((IEnumType) targetType, contextId);
            // getValueAsString lets a custom enum field hold its id as a String, as Text or as any
            // other object's toString form.
            return factory.wrapOption(getValueAsString(value), getControlValue(factory, pobject, key));
        }
        else if (targetType instanceof IStructType)
        {
            if (value == null)
            {
                return null;
            }
            else
            {
                Map map = (Map) value;
                IStructType structType = (IStructType) targetType;
                return dataSvc.createStructureForTypeId(pobject, structType.getStructTypeId(), map);
            }
        }
        else if (targetType instanceof IListType)
        {
            List list = (List) value;
            if (list == null)
            {
                throw new NullPointerException(
                        "The collection must not be null (has to be handled" + "by caller).");
            }
            // Custom lists are always built as editable CustomTypedList instances rather than
            // through the data service's collection factory.
            return new CustomTypedList(pobject, (IListType) targetType, false, list);
        }
        else if (targetType instanceof ICodeType)
        {
            // Only a persisted object passes its revision to the editor transform; a new object
            // passes null.
            String revision = pobject.isPersisted() ? pobject.getRevision() : null;
            return ((ICodeType) targetType).transformForEditor((Text) value, revision, pobject.getContextId());
        }
        else
        {
            throw new UnsupportedOperationException("Unknown key type: " + targetType.getClass());
        }
    }

    /**
     * Text is reduced to its plain-text content and other values use toString, so value must be
     * non-null; the caller checks this first.
     */
    private static String getValueAsString(Object value)
    {
        if (value instanceof String)
        {
            return (String) value;
        }
        else if (value instanceof Text)
        {
            return ((Text) value).convertToPlainText().getContent();
        }
        else
        {
            return value.toString();
        }
    }

    /**
     * Unwraps the field value from a Java object into a raw value.
     */
    public static Object unwrap(IDataService dataSvc, IType sourceType, Object value)
    {

        if (sourceType instanceof IPrimitiveType)
        {
            // This type check runs only with assertions enabled, whereas unwrapCustomField always
            // checks and throws.
            assert isAssignableFrom(value, (IPrimitiveType) sourceType);
            return clonePrimitiveValueIfMutable(value);
        }
        else if (sourceType instanceof IReferenceType)
        {
            if (value == null)
            {
                return null;
            }
            IPObject object = (IPObject) value;
            // A persisted object is stored as its URI and an unpersisted one as the object itself,
            // which the IPObject branch of wrap accepts back unchanged.
            return object.isPersisted() ? object.getUri() : object;
        }
        else if (sourceType instanceof IEnumType)
        {
            if (value == null)
            {
                return null;
            }
            IEnumOption option = (IEnumOption) value;
            return option.getId();
        }
        else if (sourceType instanceof IStructType)
        {
            if (value == null)
            {
                return null;
            }
            else
            {
                // The structure's prototype must equal the declared type; a structure of another
                // type throws InvalidKeyTypeException instead of yielding mismatched raw data.
                Structure struct = (Structure) value;
                if (sourceType.equals(struct.getPrototype()))
                {
                    return struct.getRawData();
                }
                throw new InvalidKeyTypeException();
            }
        }
        else if (sourceType instanceof IListType)
        {
            if (value == null)
            {
                throw new NullPointerException("Collection field can't be null");
            }
            // Only ModelTypedList values are accepted, and their prototype must equal the declared
            // list type, or InvalidKeyTypeException is thrown.
            ModelTypedList collection = (ModelTypedList) value;
            if (sourceType.equals(collection.getPrototype()))
            {
                return collection.getRawData();
            }
            throw new InvalidKeyTypeException();
        }
        else
        {
            throw new UnsupportedOperationException("Unknown key type: " + sourceType.getClass());
        }
    }

    /**
     * Unwraps the custom field value from a Java object into a raw value.
     */
    public static Object unwrapCustomField(IDataService dataSvc, IType sourceType, Object value)
    {
        if (sourceType instanceof IPrimitiveType)
        {
            // Custom primitive fields allow two conversions before the strict check: Text for a
            // String field becomes its plain text, and a Date for a DateOnly field becomes new
            // DateOnly(date).
            String typeName = ((IPrimitiveType) sourceType).getTypeName();
            if (String.class.getName().equals(typeName) && value instanceof Text)
            {
                return ((Text) value).convertToPlainText().getContent();
            }
            else if (DateOnly.class.getName().equals(typeName) && value instanceof Date)
            {
                return new DateOnly((Date) value);
            }
            else
            {
                // Any other value must be an instance of the named class, with null passing;
                // otherwise IllegalArgumentException is thrown.
                if (!isAssignableFrom(value, (IPrimitiveType) sourceType))
                {
                    throw new IllegalArgumentException(value + " is not instance of " + typeName);
                }
                return clonePrimitiveValueIfMutable(value);
            }
        }
        else if (sourceType instanceof IReferenceType)
        {
            if (value == null)
            {
                return null;
            }
            IPObject object = (IPObject) value;
            // Here the URI is returned even for an unpersisted object, unlike unwrap, because
            // wrapCustomField only resolves URIs.
            return object.getUri();
        }
        else if (sourceType instanceof IEnumType)
        {
            if (value == null)
            {
                return null;
            }
            IEnumOption option = (IEnumOption) value;
            return option.getId();
        }
        else if (sourceType instanceof IStructType)
        {
            if (value == null)
            {
                return null;
            }
            else
            {
                Structure struct = (Structure) value;
                if (sourceType.equals(struct.getPrototype()))
                {
                    return struct.getRawData();
                }
                throw new InvalidKeyTypeException();
            }
        }
        else if (sourceType instanceof IListType)
        {
            if (value == null)
            {
                throw new NullPointerException("Collection field can't be null");
            }
            // Only CustomTypedList values are accepted, which is the type wrapCustomField creates
            // for custom lists.
            CustomTypedList collection = (CustomTypedList) value;
            if (sourceType.equals(collection.getPrototype()))
            {
                return collection.getRawData();
            }
            throw new InvalidKeyTypeException();
        }
        else if (sourceType instanceof ICodeType)
        {
            // Code values are returned as given, with no reverse of the editor transform applied
            // in wrapCustomField.
            return value;
        }
        else
        {
            throw new UnsupportedOperationException("Unknown key type: " + sourceType.getClass());
        }
    }

    /**
     * Null counts as compatible with every primitive type. The type name is loaded through the
     * value's own class loader and tested with isInstance, so subclasses pass; for example, a
     * java.sql.Timestamp passes for java.util.Date. If the class can't be loaded, only an exact
     * class-name match counts.
     */
    private static boolean isAssignableFrom(Object value, IPrimitiveType type)
    {
        assert (type != null);
        if (value == null)
        {
            return true;
        }
        String typeName = type.getTypeName();
        try
        {
            Class valueClass = Class.forName(typeName, true, value.getClass().getClassLoader());
            return valueClass.isInstance(value);
        }
        catch (ClassNotFoundException e)
        {
            // check for exact match
            return value.getClass().getName().equals(typeName);
        }
    }
}
