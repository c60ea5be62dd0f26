/*
 * Runs a resolve callback inside a location-caching context tied to the current active
 * transaction, but only for the Project, ProjectGroup and User prototypes. A per-thread
 * one-element array acts as the cache reference. The first call in an active transaction registers
 * a synchronization that clears the array on completion and marks the array non-null, and later
 * calls on the same thread reuse it. While marked, the callback runs inside the repository config
 * service's data-handler caching context and a LocationCacheContext built on that array. Other
 * prototypes, and calls with no active transaction, run the callback directly.
 */
package com.cydevia.platform.persistence.internal.pobjects;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.internal.location.LocationCacheContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class ProjectsAwareResolver {
	
	/**
	 * Each thread gets its own one-element array, and the same array instance is handed to every
	 * LocationCacheContext on that thread.
	 */
	private static final ThreadLocal<Object[]> cacheRefTL = new ThreadLocal<Object[]>() {
		@Override protected Object[] initialValue() {
			return new Object[1];
		}
	};
	
	private static final Synchronization cacheRefEraser = new Synchronization() {
		public void beforeCompletion() {
		}
		
		public void afterCompletion(int status) {
			// Runs whatever the completion status, so a committed or rolled-back transaction
			// leaves the slot null and the next transaction registers again.
			cacheRefTL.get()[0] = null;
		}
	};
	
	private static final Set<String> allowedProtos = new HashSet<>(Arrays.asList("Project", "ProjectGroup", "User"));
	
	/**
	 *  Sets up cacheRef within the current transaction. Sets up cacheRefEraser so that it's cleared after
	 *  given transaction. 
	 */
	public static void resolve(String proto, final Runnable resolveCallback) {
		if (!allowedProtos.contains(proto)) {
			resolveCallback.run();
			return;
		}
		
		final Object[] cacheRef = cacheRefTL.get();
		// Non-null means the eraser is already registered for this thread's current transaction.
		boolean use = cacheRef[0] != null;
		if (!use) {
			try {
				ITransactionService ts = (ITransactionService)PlatformContext.getPlatform().lookupService(ITransactionService.class);
				Transaction t = ts.getTransaction();
				use = t != null && t.getStatus() == Status.STATUS_ACTIVE;
				if (use) {
					t.registerSynchronization(cacheRefEraser);
					cacheRef[0] = "foo";
				}
			} catch (SystemException se) {
				// Checked transaction exceptions are rethrown unchecked because resolve declares
				// none.
				throw new RuntimeException(se);
			} catch (RollbackException re) {
				throw new RuntimeException(re);
			}			
		}
		
		if (use) {
			IRepositoryConfigService configService = (IRepositoryConfigService)PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
			configService.executeInDataHandlerResultsCachingContext(new RunnableWEx() {
				@Override
				public Object runWEx() throws Exception {
					try (LocationCacheContext context = new LocationCacheContext(cacheRef, false)) {
						resolveCallback.run();
					}
					return null;
				}
			});
		} else {
			resolveCallback.run();
		}
	}

	private ProjectsAwareResolver() {
	}
}
