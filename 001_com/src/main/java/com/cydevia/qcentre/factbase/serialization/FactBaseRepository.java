package com.cydevia.qcentre.factbase.serialization;

/**
 * This class serves as singleton for retrieving global factbase repository
 * implementation. IMPORTANT: the implementation should be initialized by using
 * {@link FactBaseRepository#init(IFactBaseRepository)} before using it anywhere in the
 * system.
 *
 */
public class FactBaseRepository {
	/**
	 * Null until init is called. Calling init again replaces it for all later callers.
	 */
	private static IFactBaseRepository factBaseRepository;
	
	/**
	 * This method initializes the factbase repository
	 * @param repository the repository to use from now on within the whole system
	 */
	public static void init(IFactBaseRepository repository) {
		factBaseRepository = repository;
	}
	
	/**
	 * Returns the factbase repository to use
	 * @return the factbase repository to use
	 */
	public static IFactBaseRepository getFactBaseRepository() {
		return factBaseRepository;
	}
	
	/**
	 * Clears the local factbase cache if the repository is a {@link CachedFactBaseRepository};
	 * does nothing otherwise.
	 */
	public static void clearCache()
	{
		// Also false for a null repository, so calling this before init does nothing.
		if(factBaseRepository instanceof CachedFactBaseRepository)
		{
			((CachedFactBaseRepository)factBaseRepository).clearCache();
		}
	}
}
