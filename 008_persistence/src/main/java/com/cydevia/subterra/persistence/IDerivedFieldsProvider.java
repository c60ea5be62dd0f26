package com.cydevia.subterra.persistence;

/**
 * All derived fields the engine knows: the union of its contributors.
 */
public interface IDerivedFieldsProvider extends IDerivedFieldsContributor
{
}
