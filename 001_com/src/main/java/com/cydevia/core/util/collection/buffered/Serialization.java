/*
 * Converts stored values to and from Java serialization bytes, and packs ints and longs big-endian
 * into byte arrays at an offset; the static methods share no state.
 */
package com.cydevia.core.util.collection.buffered;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Java serialization of the values that the buffered collections store.
 */
final class Serialization
{
    private Serialization()
    {
    }

    @NotNull
    static byte[] toBytes(@Nullable Object value)
    {
        // Null passes this check and serializes as a null record.
        if (value != null && !(value instanceof Serializable))
        {
            throw new IllegalArgumentException("Not serializable: " + value.getClass().getName());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(value);
        }
        catch (IOException e)
        {
            // A byte array stream does not fail itself, so this IOException comes from the value's
            // object graph.
            throw new IllegalArgumentException("Unable to serialize " + value, e);
        }
        return bytes.toByteArray();
    }

    /**
     * @param loader the class loader of the stored classes, null for the default
     * @throws IllegalStateException if the bytes are no serialized object (a corrupted file)
     */
    @Nullable
    static Object fromBytes(@NotNull byte[] bytes, @Nullable final ClassLoader loader)
    {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))
        {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                // With a loader, classes are looked up there without running their static
                // initializers; without one, the stream's default lookup is used.
                return loader != null ? Class.forName(desc.getName(), false, loader) : super.resolveClass(desc);
            }
        })
        {
            return in.readObject();
        }
        catch (IOException | ClassNotFoundException | RuntimeException e)
        {
            // Runtime failures of readObject are wrapped too, so callers see an unreadable record
            // as one IllegalStateException.
            throw new IllegalStateException("Corrupted record: " + e, e);
        }
    }

    static void putInt(@NotNull byte[] b, int off, int value)
    {
        b[off] = (byte) (value >>> 24);
        b[off + 1] = (byte) (value >>> 16);
        b[off + 2] = (byte) (value >>> 8);
        b[off + 3] = (byte) value;
    }

    static void putLong(@NotNull byte[] b, int off, long value)
    {
        putInt(b, off, (int) (value >>> 32));
        putInt(b, off + 4, (int) value);
    }

    static int getInt(@NotNull byte[] b, int off)
    {
        // The & 0xFF masks stop sign extension: byte 0x80 would otherwise widen to 0xFFFFFF80 and
        // overwrite the higher bytes.
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    static long getLong(@NotNull byte[] b, int off)
    {
        // The low half is masked to 32 bits so that a negative low int, e.g. -1, does not fill the
        // high half with ones.
        return ((long) getInt(b, off) << 32) | (getInt(b, off + 4) & 0xFFFFFFFFL);
    }
}
