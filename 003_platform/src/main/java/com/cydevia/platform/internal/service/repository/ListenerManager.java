/*
 * Keeps one PullingJob per repository and passes listener registration on to every job. The
 * constructor builds each job and seeds it with the repository's current state, and startPulling
 * then puts each job on its own daemon timer. Because it is registered as a transaction
 * synchronization, the manager forces an immediate pull of all jobs after a commit.
 * stuffFileChangesListener does not use the jobs: it replays past changes directly to a single
 * listener.
 */
package com.cydevia.platform.internal.service.repository;

import com.cydevia.core.util.DisposableContext;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.internal.service.repository.listeners.job.PullingJob;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IFileChangesListener;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.platform.shutdown.IShutdownService;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * Includes pulling job for each repository, listeners manipulation
 * 
 * 
 * 
 */
public class ListenerManager implements Synchronization {

	private static final Logger log = Logger.getLogger(ListenerManager.class);
	
	/**
	 * Filled only in the constructor and only read afterwards, so the set of repositories this
	 * manager handles is fixed once it is built.
	 */
	private final Map<IRepositoryInfo, PullingJob> jobs = new HashMap<>();
	
	private final IRepositoryService repService;
	
	private final IShutdownService shutdownService;
	

	public ListenerManager(IRepositoryService repService, Collection<IRepositoryInfo> repositories, IShutdownService shutdownService, ISecurityService service) {
		this.repService = repService;
		this.shutdownService = shutdownService;
		// A missing current user is only logged with a stack trace; construction continues, and
		// the same security service is still handed to every job.
		if (service.getCurrentUser() == null) {
			log.warn("[INTERNAL ERROR] initialization without user", new Exception());
		}
		for (IRepositoryInfo info : repositories) {
			PullingJob pullingJob = new PullingJob(repService, info, service);
			// The state read here becomes the job's starting point, so each job begins from the
			// repository state at construction time.
			IRepositoryReadOnlyConnection connection = repService.getReadOnlyConnection(info.getRepositoryName());
			String currentRevision = connection.getCurrentRepositoryState();
			pullingJob.setLastSeenState(currentRevision);
			jobs.put(info, pullingJob);
		}
	}

	
	/**
	 * Every job receives the same listener; a job that throws is logged and skipped, so the
	 * listener may end up registered with only some repositories.
	 */
	public void addFileChangesListener(IFileChangesListener l) {
		for (PullingJob job : jobs.values()) {
			try {
				job.addFileChangesListener(l);
			} catch (RepositoryException e) {
				log.warn("Can't add listener to the pulling job", e);
			}
		}
	}

	
	/**
	 * The same locations collection is passed unchanged to every job, whichever repository its
	 * locations belong to.
	 */
	public void addFileChangesListener(IFileChangesListener l,
			Collection locations) {
		for (PullingJob job : jobs.values()) {
			try {
				job.addFileChangesListener(l, locations);
			} catch (RepositoryException e) {
				log.warn("Can't add listener to the pulling job", e);
			}
		}
	}

	/**
	 * Removal mirrors registration: a failure in one job is logged and the remaining jobs are
	 * still processed.
	 */
	public void removeFileChangesListener(IFileChangesListener l) {
		for (PullingJob job : jobs.values()) {
			try {
				job.removeFileChangesListener(l);
			} catch (RepositoryException e) {
				log.warn("Can't remove listener from the pulling job", e);
			}
		}
	}

	/**
	 * Replays past changes to one listener only, grouped by the repository of each location;
	 * locations without a repository are dropped. The changes come from the repository's driver,
	 * inside a transaction too.
	 */
	public void stuffFileChangesListener(IFileChangesListener l,
			Collection locations, String repositoryState) throws RepositoryException {
		// Locations are grouped into sets per repository name, so duplicate locations collapse
		// before the replay.
		Map rep2Loc = new HashMap();
		Iterator iter = locations.iterator();
		while (iter.hasNext()) {
			ILocation localion = (ILocation) iter.next();
			addLocation(rep2Loc, localion);
		}
		for (iter = rep2Loc.entrySet().iterator(); iter.hasNext();) {			
			Map.Entry entry = (Map.Entry) iter.next();
			String rep = (String) entry.getKey();
			// The replay starts from the state the connection reports as previous to
			// repositoryState, not from repositoryState itself.
			IRepositoryReadOnlyConnection connection = repService.getReadOnlyConnection(rep);
			Set repLocations = (Set) entry.getValue();
			// get changes for those locations since the specified revision
			// and iterate them
			String startRepState = connection.getPreviousState(repositoryState);
            // The context is closed when iteration over this repository's changes ends, including
            // when a notification throws.
            try (DisposableContext context = new DisposableContext()) {
    			// Changes arrive grouped by revision, and each group is passed to
    			// PullingJob.fireNotifications with l as the only target, so no other registered
    			// listener is called.
    			for (Iterator<Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>>> i = 
                        Connection.iterateChanges(repLocations, startRepState, ((RepositoryInfo) repService.getRepository(rep)).getRepositoryDriver(), rep); i.hasNext();) {                        
    				Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>> change = i.next();
    				PullingJob.fireNotifications(rep, l, repLocations, change.getKey(), 
    				        change.getValue());
    			}
            }
		}
	}

	/**
	 * For example, two locations in repository a and one in b give {a: two locations, b: one
	 * location}; a location with a null repository name is logged and dropped.
	 */
	private void addLocation(Map rep2Loc, ILocation localion) {
		String repositoryName = localion.getRepositoryName();
		if (repositoryName == null) {
			log.info("Stuff Listener: Location without repository - ignore");
			return;			
		}
		Set locs = (Set) rep2Loc.get(repositoryName);
		if (locs == null) {
			locs = new HashSet();
			rep2Loc.put(repositoryName, locs);
		}
		locs.add(localion);
	}

	/**
	 * Requests an out-of-schedule run from every job; afterCompletion calls this after a commit.
	 */
	public void forcePulling() {
		for (PullingJob job : jobs.values()) {
			job.forcedRun();
		}
	}

	/**
	 * Inits the pulling job for all repositories this manager handles
	 */
	public void startPulling() {
		for (Map.Entry<IRepositoryInfo, PullingJob> e : jobs.entrySet()) {
			final String repoName = e.getKey().getRepositoryName();
			// we demand that thread name is repository-specific
			final Timer timer = new Timer("PullingJob-" + repoName, true);
			// schedule the pulling job to be fired
			// initial delay
			long delay = 3000;
			// fixed pull period
			long period = PullingJob.PERIOD;
			// The first run comes after 3000 ms, then one every PullingJob.PERIOD ms. Timer
			// accepts a task only once, so a second startPulling call throws
			// IllegalStateException.
			timer.schedule(e.getValue(), delay, period);
			// On shutdown the timer is cancelled, which stops further runs of this repository's
			// job.
			shutdownService.registerShutdownHook(new Runnable() { public void run() { timer.cancel(); } });
			log.info("Starting the pulling job for repository: " + repoName);
		}
		
	}
	
	@Override
	public void afterCompletion(int status) {
		// ConnectionManager registers this manager on each transaction that opens a new
		// connection; only a committed outcome triggers a pull, and a rollback or any other status
		// does nothing.
		if (Status.STATUS_COMMITTED == status) {
			// force Cydevia to read the diff between the last and the new revision
			forcePulling();
		}
	}

	@Override
	public void beforeCompletion() {
		// nothing
		
	}
	
}
