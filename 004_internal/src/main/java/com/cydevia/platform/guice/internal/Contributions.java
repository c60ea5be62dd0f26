/*
 * Wraps a Guice Multibinder so modules can add bindings to the set of T; constructing one declares
 * that set even when nothing is added.
 */
package com.cydevia.platform.guice.internal;

import com.google.inject.Binder;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.multibindings.Multibinder;

public class Contributions<T> {
    private Multibinder<T> contributions;
    
    public Contributions(Binder binder, Class<T> clazz) {
        contributions = Multibinder.newSetBinder(binder, clazz);
    }

    public LinkedBindingBuilder<T> addBinding() {
        return contributions.addBinding();
    }
}
