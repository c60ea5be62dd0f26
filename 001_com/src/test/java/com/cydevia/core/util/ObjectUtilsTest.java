/*
 * Checks that ObjectUtils reads and writes a private field by name on an object whose class only
 * inherits it, so the lookup must search superclasses, not just the object's own class.
 */
package com.cydevia.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ObjectUtilsTest
{
    static class Base
    {
        private Object session = "first";
    }

    static class Derived extends Base
    {
    }

    @Test
    void readsAndWritesPrivateFieldOfSuperclass()
    {
        Derived object = new Derived();

        assertEquals("first", ObjectUtils.getValue(object, "session"));

        ObjectUtils.setValue(object, "session", "second");
        assertEquals("second", ObjectUtils.getValue(object, "session"));
    }
}
