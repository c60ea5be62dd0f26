/*
 * Checks that the type factory returns one shared instance per type id and that Java serialization
 * resolves a written type back to that registered instance. The list and struct created here stay
 * registered in the instance returned by getInstance, as the later lookups by name alone show.
 */
package com.cydevia.subterra.base.data.model;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TypeFactoryTest
{
    private final TypeFactory tf = TypeFactory.getInstance();

    @Test
    void eachTypeIdGivesOneInstance()
    {
        // A primitive type is found the same way by its class or by its class name.
        assertSame(tf.getPrimitiveType(String.class), tf.getPrimitiveType(String.class.getName()));
        assertSame(tf.getReferenceType("User"), tf.getReferenceType("User"));
        assertSame(tf.getEnumType("severity"), tf.getEnumType("severity"));
        assertNotEquals(tf.getPrimitiveType(String.class), tf.getPrimitiveType(Boolean.class));

        IListType list = tf.getListType("tfTestList", tf.getPrimitiveType(String.class));
        assertSame(list, tf.getListType("tfTestList"));
        // Once a list name is registered, a call with another element type still returns the first
        // list, not a new one.
        assertSame(list, tf.getListType("tfTestList", tf.getPrimitiveType(Integer.class)));

        // A struct lookup by name alone gives null until the struct has been made with a key map;
        // after that, a different map is ignored.
        assertNull(tf.getStructType("TfTestStruct"));
        Map<String, IType> keys = new LinkedHashMap<>();
        IStructType struct = tf.getStructType("TfTestStruct", keys);
        assertSame(struct, tf.getStructType("TfTestStruct"));
        assertSame(struct, tf.getStructType("TfTestStruct", new LinkedHashMap<>()));
    }

    @Test
    void aDeserializedTypeIsTheCanonicalInstance() throws Exception
    {
        IType[] types = { tf.getPrimitiveType(Boolean.class), tf.getReferenceType("User"), tf.getEnumType("severity"),
                tf.getListType("tfSerialList", tf.getEnumType("severity")) };
        for (IType type : types)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes))
            {
                out.writeObject(type);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
            {
                // assertSame, not equals: reading the bytes back must give the registered instance
                // itself.
                assertSame(type, in.readObject());
            }
        }
    }
}
