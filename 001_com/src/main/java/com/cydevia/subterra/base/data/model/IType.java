package com.cydevia.subterra.base.data.model;

import java.io.Serializable;

/**
 * The type of a prototype key or custom field. Types are compared with equals and used as map
 * keys; {@link TypeFactory} hands out one instance per type id.
 */
public interface IType extends Serializable
{
}
