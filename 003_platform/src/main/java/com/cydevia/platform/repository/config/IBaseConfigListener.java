package com.cydevia.platform.repository.config;

/**
 * Configuration listener marker interface.
 * Concrete listeners implemented by clients must implement one of
 * the sub-interfaces instead.
 */
public interface IBaseConfigListener {
}
