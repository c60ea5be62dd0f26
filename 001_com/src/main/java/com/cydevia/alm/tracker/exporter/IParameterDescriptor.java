package com.cydevia.alm.tracker.exporter;

/**
 * Describes one parameter an importer or exporter accepts.
 */
public interface IParameterDescriptor
{
}
