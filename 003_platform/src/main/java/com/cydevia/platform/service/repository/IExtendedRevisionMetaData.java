/*
 * Joins revision meta data and location change details in one type.
 */
package com.cydevia.platform.service.repository;

public interface IExtendedRevisionMetaData extends IRevisionMetaData,
		ILocationChangeMetaData {
}
