/*
 * Pairs a file's properties with an input stream of its content.
 */
package com.siemens.cydevia.rt.collectors.api.model;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

public interface RtFile {

    @NotNull
    RtFileProperties getFileProperties();

    @NotNull
    InputStream getContent();
}
