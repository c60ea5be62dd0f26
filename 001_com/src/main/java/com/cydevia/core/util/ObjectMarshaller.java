package com.cydevia.core.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;

/**
 * Java serialization helpers.
 */
public final class ObjectMarshaller
{
    private ObjectMarshaller()
    {
    }

    /**
     * Tells whether the object, with everything it references, can be written by Java
     * serialization. The object is actually serialized into a sink that keeps nothing. Null is
     * serializable.
     */
    public static boolean isSerializable(@Nullable Object object)
    {
        try (ObjectOutputStream out = new ObjectOutputStream(OutputStream.nullOutputStream()))
        {
            out.writeObject(object);
            return true;
        }
        catch (IOException | RuntimeException e)
        {
            return false;
        }
    }
}
