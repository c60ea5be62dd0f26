/*
 * Defines the shared state behind the users pool: maps of users, concurrent pools, configured
 * slots, named-license statistics, add-on configuration and group peaks. It also covers paired
 * read/write lock calls, an initialized flag, reload notification to registered listeners and the
 * cluster node id, which may be null.
 */
package com.cydevia.platform.internal;

import com.cydevia.subterra.base.internal.ClusterNodeId;

import org.jetbrains.annotations.Nullable;

public interface UsersPoolDataStore
{

	SimpleMap<String, User> getUsersMap();
	
	SimpleMap<LicenseType, ConcurrentPool> getPoolsMap();
	
	SimpleMap<LicenseType, Integer> getConfiguredConcurrentSlots();
	
	SimpleMap<LicenseType, NamedLicenseStatistics> getNamedLicenseStatisticsMap();
	
	SimpleMap<AddonLicense, AddonConfiguration> getAddonConfigurationMap();
	
	SimpleMap<String, Integer> getPoolGroupPeaksMap();

	void writeLock();
	void writeUnlock();
	
	void readLock();
	void readUnlock();

	boolean isInitialized();
	void setInitialized(boolean value);

	Long dataReloaded(boolean success);
	
	void registerDataReloadedListener(UsersPool.DataReloadedListener listener);

	@Nullable ClusterNodeId getNodeId();
}
