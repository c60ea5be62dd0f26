package com.cydevia.platform.jobs.spi;

import com.cydevia.core.util.RunnableWEx;

/**
 * Execute work in the context provided by the payload.
 * 
 * @param <U> the type of payload.
 */
public interface IJobContextService<U> {
	/**
	 * Retrieves the payload.
	 * 
	 * @return the payload
	 */
	U getPayload();

	/**
	 * Executes work in the context determined by the payload.
	 * 
	 * @param <T>    type of the return value
	 * @param payload payload to resume context
	 * @param work work to be executed
	 *
	 * @return work return value
	 */
	<T> T doInContext(U payload, RunnableWEx<T> work);
}
