package com.cydevia.subterra.base.location;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A path in a repository with an optional repository name and revision. Instances are immutable:
 * every change returns a new location.
 */
public interface ILocation
{
    boolean containsRepositoryName();

    boolean isRelative();

    /**
     * Resolves a relative location against the absolute root; an absolute one is returned as is.
     */
    ILocation getAbsoluteLocation(ILocation root);

    /**
     * The relative location that leads from the root to this location.
     */
    ILocation getRelativeLocation(ILocation root);

    boolean hasRootLocation(ILocation root);

    int getComponentCount();

    String getLastComponent();

    @Nullable
    String getLastComponentExtension();

    @Nullable
    String getLastComponentWithoutExtension();

    String getFirstComponent();

    String getComponent(int n);

    List getComponents();

    int findComponentSequence(List sequence);

    int findComponentSequence(String sequence);

    boolean containsComponentSequence(List sequence);

    boolean containsComponentSequence(String sequence);

    boolean containsComponent(String component);

    boolean startsWithComponentSequence(List sequence);

    boolean startsWithComponentSequence(String sequence);

    ILocation removeFirstComponents(int n);

    ILocation setComponent(int n, String newComponent);

    /**
     * Appends the next component of the given path, which must lie below this location.
     */
    ILocation addOneComponentTowards(String path);

    ILocation append(String locPath);

    ILocation append(ILocation loc);

    String getRepositoryName();

    ILocation removeRepositoryName();

    String getLocationPath();

    /**
     * Null when the path has no parent.
     */
    ILocation getParentLocation();

    String getRevision();

    ILocation removeRevision();

    ILocation setRevision(String revision);

    ILocation replaceLocationPath(String locPath);

    boolean hasRevision();

    /**
     * The form "[repository:]path[#revision]" that Location.deserializeLocation reads back.
     */
    String serialize();
}
