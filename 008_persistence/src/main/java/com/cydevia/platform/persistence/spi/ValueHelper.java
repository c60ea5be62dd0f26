/*
 * Converts field values between their stored raw form and the objects handed out to callers,
 * choosing the conversion from the declared IType of the field. wrap and wrapCustomField turn raw
 * values such as SubterraURI, option id strings, maps and lists into objects resolved or built
 * through the owning object's IDataService. unwrap and unwrapCustomField reverse this into URIs,
 * option ids and raw maps or lists. The custom-field variants also accept Text for enum ids, build
 * a CustomTypedList instead of a service collection, handle ICodeType, and coerce Text and Date on
 * the way back. Date, DateOnly and DurationTime values are cloned in both directions, so stored
 * data and caller-held values never share those instances.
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

public class ValueHelper {

    /**
     * No instances are created; every method is static and keeps no state.
     */
    private ValueHelper() {

    }

    /**
     * Reads the value of the enumeration's control field from the same object, which wrapOption
     * receives alongside the option id. Returns null when there is no object, when the enumeration
     * has no control key, or when the field being wrapped is the control field itself, so a field
     * is never controlled by itself.
     */
    private static Object getControlValue(IEnumeration enumeration, IPObject pobject, String key) {
        if (pobject == null) {
            return null;
        }

        String controlKey = enumeration.getControlKey();
        if (controlKey == null) {
            return null;
        }

        if (controlKey.equals(key)) {
            return null;
        }

        IPrototype prototype = pobject.getPrototype();
        // The control field is read only if the prototype defines it or the prototype accepts
        // custom fields; otherwise null is used as the control value.
        if (!prototype.isKeyDefined(controlKey) && !prototype.allowsCustomFields()) {
            return null;
        }

        return pobject.getValue(controlKey);
    }

    /**
     * A null value matches none of the instanceof checks and is returned as null. Strings, numbers
     * and other values are returned unchanged.
     */
    private static Object clonePrimitiveValueIfMutable(Object value) {
        if (value instanceof Date) {
            Date date = (Date) value;
            return date.clone();
        } else if (value instanceof DateOnly) {
            DateOnly dateOnly = (DateOnly) value;
            return dateOnly.clone();
        } else if (value instanceof DurationTime) {
            DurationTime durationTime = (DurationTime) value;
            return durationTime.clone();
        } else {
            return value;
        }
    }

    /**
     * Wraps a raw value of a model-defined field. pobject must be non-null, because its data
     * service and context are read before the type is examined. For reference, enum and struct
     * types a null value stays null, but a null list throws. A type that is none of the handled
     * kinds throws UnsupportedOperationException.
     */
    public static Object wrap(IPObject pobject, String key, IType targetType, Object value) {
        IDataService dataSvc = pobject.getDataSvc();
        IContextId contextId = pobject.getContextId();

        if (targetType instanceof IPrimitiveType) {
            return clonePrimitiveValueIfMutable(value);
        } else if (targetType instanceof IReferenceType) {
            if (value == null) {
                return null;
            } else {
                // An already resolved object passes through unchanged; any other non-null value
                // must be a SubterraURI, or the cast throws ClassCastException.
                if (value instanceof IPObject) {
                    return value;
                }
                SubterraURI uri = (SubterraURI) value;
                return dataSvc.getInstance(uri);
            }
        } else if (targetType instanceof IEnumType) {
            // This assert runs only when assertions are enabled; otherwise a null context is
            // passed on to getEnumerationForEnumId.
            assert contextId != null : "Can't wrap enum type without context: pobject=" + pobject + ", key=" + key;
            if (value == null) {
                return null;
            } else {
                IEnumeration factory = dataSvc.getEnumerationForEnumId((IEnumType) targetType, contextId);
                // Here the raw option id must be a String. wrapCustomField also accepts Text and
                // other objects.
                return factory.wrapOption((String) value, getControlValue(factory, pobject, key));
            }
        } else if (targetType instanceof IStructType) {
            if (value == null) {
                return null;
            } else {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) value;
                IStructType structType = ((IStructType) targetType);
                return dataSvc.createStructureForTypeId(pobject, structType.getStructTypeId(), map);
            }
        } else if (targetType instanceof IListType) {
            @SuppressWarnings("unchecked")
            List<Object> collection = (List<Object>) value;
            // The caller must supply an empty list rather than null for a list field with no
            // items.
            if (collection == null) {
                throw new NullPointerException("The collection must not be null (has to be handled" +
                        "by caller).");
            } else {
                IListType listType = (IListType) targetType;
                return dataSvc.createCollectionForTypeId(pobject, listType.getListTypeId(), collection);
            }
        } else {
            throw new UnsupportedOperationException("Unknown key type: " + targetType.getClass());
        }
    }

    /**
     * Wraps a raw custom-field value. The result matches wrap except for four cases. References
     * must arrive as a SubterraURI, with no pass-through of objects. Enum ids may be any object,
     * converted by getValueAsString. Lists become a CustomTypedList. ICodeType values are
     * transformed for editing.
     */
    public static Object wrapCustomField(IPObject pobject, String key, IType targetType, Object value) {
        IDataService dataSvc = pobject.getDataSvc();
        IContextId contextId = pobject.getContextId();

        if (targetType instanceof IPrimitiveType) {
            return clonePrimitiveValueIfMutable(value);
        } else if (targetType instanceof IReferenceType) {
            if (value == null) {
                return null;
            } else {
                SubterraURI uri = (SubterraURI) value;
                return dataSvc.getInstance(uri);
            }
        } else if (targetType instanceof IEnumType) {
            assert contextId != null : "Can't wrap enum type without context";
            if (value == null) {
                return null;
            } else {
                IEnumeration factory = dataSvc.getEnumerationForEnumId((IEnumType) targetType, contextId);
                return factory.wrapOption(getValueAsString(value), getControlValue(factory, pobject, key));
            }
        } else if (targetType instanceof IStructType) {
            if (value == null) {
                return null;
            } else {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) value;
                IStructType structType = ((IStructType) targetType);
                return dataSvc.createStructureForTypeId(pobject, structType.getStructTypeId(), map);
            }
        } else if (targetType instanceof IListType) {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) value;
            if (list == null) {
                throw new NullPointerException("The collection must not be null (has to be handled" +
                        "by caller).");
            } else {
                // The list wrapper is created here directly instead of through the data service,
                // and unwrapCustomField expects this CustomTypedList type back.
                return new CustomTypedList(pobject, (IListType) targetType, false, list);
            }
        } else if (targetType instanceof ICodeType) {
            // Only persisted objects have a revision to pass on; an unsaved object passes null.
            String revision = pobject.isPersisted() ? pobject.getRevision() : null;
            return ((ICodeType) targetType).transformForEditor((Text) value, revision, pobject.getContextId());
        } else {
            throw new UnsupportedOperationException("Unknown key type: " + targetType.getClass());
        }

    }

    /**
     * Turns a Text into its plain-text content, returns a String unchanged, and falls back to
     * toString for anything else. A null value would throw, so the only caller checks for null
     * first.
     */
    private static String getValueAsString(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Text) {
            Text text = (Text) value;
            return text.convertToPlainText().getContent();
        }
        return value.toString();
    }

    /**
     * Reverses wrap for model-defined fields. A persisted referenced object becomes its URI, while
     * an unsaved one is returned as the object itself. An enum option becomes its id. For a
     * structure or a list, the value's prototype must equal sourceType, or InvalidKeyTypeException
     * is thrown, and then its raw data is returned.
     */
    public static Object unwrap(IDataService dataSvc, IType sourceType, Object value) {
        if (sourceType instanceof IPrimitiveType) {
            // This primitive type check runs only with assertions enabled; without them a
            // mismatched value is cloned and returned.
            assert isAssignableFrom(value, (IPrimitiveType) sourceType);
            return clonePrimitiveValueIfMutable(value);
        } else if (sourceType instanceof IReferenceType) {
            if (value == null) {
                return null;
            } else {
                IPObject object = (IPObject) value;
                return object.isPersisted() ? object.getUri() : object;
            }
        } else if (sourceType instanceof IEnumType) {
            if (value == null) {
                return null;
            } else {
                IEnumOption option = (IEnumOption) value;
                return option.getId();
            }
        } else if (sourceType instanceof IStructType) {
            if (value == null) {
                return null;
            } else {
                Structure struct = (Structure) value;
                // This check rejects a structure whose prototype is a different struct type from
                // the key's declared type.
                if (!sourceType.equals(struct.getPrototype())) {
                    throw new InvalidKeyTypeException();
                }
                return struct.getRawData();
            }
        } else if (sourceType instanceof IListType) {
            if (value == null) {
                throw new NullPointerException("Collection field can't be null");
            } else {
                // Model list fields must hold a ModelTypedList; a CustomTypedList here fails the
                // cast.
                ModelTypedList collection = (ModelTypedList) value;
                if (!sourceType.equals(collection.getPrototype())) {
                    throw new InvalidKeyTypeException();
                }
                return collection.getRawData();
            }
        } else {
            throw new UnsupportedOperationException("Unknown key type: " + sourceType.getClass());
        }
    }

    /**
     * Reverses wrapCustomField. Unlike unwrap, a primitive type mismatch always throws
     * IllegalArgumentException. A reference always becomes its URI, even when the object is not
     * persisted. An ICodeType value is returned unchanged.
     */
    public static Object unwrapCustomField(IDataService dataSvc, IType sourceType, Object value) {
        if (sourceType instanceof IPrimitiveType) {
            String typeName = ((IPrimitiveType) sourceType).getTypeName();
            // For example, a Text given to a field typed java.lang.String is stored as its
            // plain-text content, so the instance check below does not reject it.
            if (String.class.getName().equals(typeName) && value instanceof Text) {
                return ((Text) value).convertToPlainText().getContent();
            }
            // A java.util.Date given to a DateOnly field is converted with the DateOnly(Date)
            // constructor before the type check.
            if (DateOnly.class.getName().equals(typeName) && value instanceof Date) {
                return new DateOnly((Date) value);
            }
            if (!isAssignableFrom(value, (IPrimitiveType) sourceType)) {
                throw new IllegalArgumentException(value + " is not instance of " + typeName);
            }
            return clonePrimitiveValueIfMutable(value);
        } else if (sourceType instanceof IReferenceType) {
            if (value == null) {
                return null;
            } else {
                IPObject object = (IPObject) value;
                return object.getUri();
            }
        } else if (sourceType instanceof IEnumType) {
            if (value == null) {
                return null;
            } else {
                IEnumOption option = (IEnumOption) value;
                return option.getId();
            }
        } else if (sourceType instanceof IStructType) {
            if (value == null) {
                return null;
            } else {
                Structure struct = (Structure) value;
                if (!sourceType.equals(struct.getPrototype())) {
                    throw new InvalidKeyTypeException();
                }
                return struct.getRawData();
            }
        } else if (sourceType instanceof IListType) {
            if (value == null) {
                throw new NullPointerException("Collection field can't be null");
            } else {
                CustomTypedList collection = (CustomTypedList) value;
                if (!sourceType.equals(collection.getPrototype())) {
                    throw new InvalidKeyTypeException();
                }
                return collection.getRawData();
            }
        } else if (sourceType instanceof ICodeType) {
            return value;
        } else {
            throw new UnsupportedOperationException("Unknown key type: " + sourceType.getClass());
        }
    }

    /**
     * Null counts as assignable to every primitive type. Otherwise the type name is loaded as a
     * class through the value's class loader and checked with isInstance. For example, an Integer
     * 5 against "java.lang.Integer" gives true. If the class cannot be loaded, only an exact
     * class-name match counts, so subclasses are then rejected.
     */
    private static boolean isAssignableFrom(Object value, IPrimitiveType type) {
        assert type != null;

        if (value == null) {
            return true;
        }

        String typeName = type.getTypeName();
        try {
            Class clazz = Class.forName(typeName, true, value.getClass().getClassLoader());
            return clazz.isInstance(value);
        } catch (ClassNotFoundException e) {
            return value.getClass().getName().equals(typeName);
        }
    }
}
