package com.cydevia.qcentre.factbase.serialization;

import com.cydevia.qcentre.factbase.IFactBase;

import java.io.IOException;

/**
 * A repository that keeps loaded and stored factbases in memory on top of a given
 * repository implementation. Queries about existence, modification time and tags
 * are answered by the underlying repository when one is given.
 */
public class CachedFactBaseRepository extends MemoryFactBaseRepository implements IFactBaseRepository {
	/**
	 * May be null; then every method behaves as the plain in-memory repository.
	 */
	private IFactBaseRepository repository;
	
	/**
	 * Creates a cached repository
	 * @param repository the underlying repository implementation
	 */
	public CachedFactBaseRepository(IFactBaseRepository repository) {
		this.repository = repository;
	}
	
	@Override
	public boolean exists(String factBaseId, String buildArtifact, String tag, boolean snapshot) {
		// When an underlying repository is set, existence, modification time and tags come only
		// from it, so entries held only in memory are not reported here.
		if (repository != null) {
			return repository.exists(factBaseId, buildArtifact, tag, snapshot);
		}
		return super.exists(factBaseId, buildArtifact, tag, snapshot);
	}
	
	@Override
	public long getLastModificationTime(String factBaseId, String buildArtifact, String tag, boolean snapshot) {
		if (repository != null) {
			return repository.getLastModificationTime(factBaseId, buildArtifact, tag, snapshot);
		}
		return super.getLastModificationTime(factBaseId, buildArtifact, tag, snapshot);
	}
	
	@Override
	public IFactBase loadFactBase(String factBaseId, String buildArtifact, String tag,	boolean snapshot) throws IOException {
		IFactBase result = super.loadFactBase(factBaseId, buildArtifact, tag, snapshot);
		if (result == null && repository != null) {
			// On a memory miss the factbase is fetched once and then kept in memory. It is stored
			// under its tag only when a tag was asked for.
			result = repository.loadFactBase(factBaseId, buildArtifact, tag, snapshot);
			if (result != null) {
				super.storeFactBase(result, tag != null, snapshot);
			}
		}
		return result;
	}

	@Override
	public void storeFactBase(IFactBase factBase, boolean appendTag, boolean makeSnapshot) throws IOException {
		if (repository != null) {
			// Written through first, so an IOException here leaves the memory copy unchanged.
			repository.storeFactBase(factBase, appendTag, makeSnapshot);
		}
		super.storeFactBase(factBase, appendTag, makeSnapshot);
	}
	
	@Override
	public String[] getStoredTags(String factBaseId, String buildArtifact) {
		if (repository != null) {
			return repository.getStoredTags(factBaseId, buildArtifact);
		}
		return super.getStoredTags(factBaseId, buildArtifact);
	}
	
	/**
	 * Clears the cache. All cache content is lost.
	 */
	public void clearCache() {
		super.clearStorage();
	}
}
