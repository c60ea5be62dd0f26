package com.cydevia.core.util.exceptions;

/**
 * Marker interface for user friendly exceptions.
 */
public interface IUserFriendlyException {

}
