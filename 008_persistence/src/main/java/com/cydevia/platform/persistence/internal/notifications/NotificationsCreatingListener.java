/*
 * Turns persistence events into per-receiver announcements and sends them. The constructor groups
 * the configured creators by prototype name. In cluster mode, handleEvent first decides whether
 * this node processes the event at all. handlePersistenceEvent then builds notifications inside a
 * transaction, collecting them in a map keyed by notification id, where the higher priority wins.
 * Creation changes come first, then modifications and deletions, and creators get a final
 * filtering pass. The surviving announcements are sent over the "smtp" channel after the
 * transaction has ended, and are logged grouped by subject.
 */
package com.cydevia.platform.persistence.internal.notifications;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.store.EventStoreManager;
import com.cydevia.core.boot.StatusFile;
import com.cydevia.core.util.SHA1;
import com.cydevia.core.util.ThrowableUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.announce.IAnnouncement;
import com.cydevia.platform.announce.IAnnouncerService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.events.IPersistenceEvent;
import com.cydevia.platform.persistence.events.IPersistenceListener;
import com.cydevia.platform.persistence.internal.events.EventManager;
import com.cydevia.platform.persistence.internal.events.EventPropertiesManager;
import com.cydevia.platform.persistence.internal.events.PersistenceEvent;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.INotificationCreator;
import com.cydevia.platform.persistence.notifications.INotificationCreator.IChangeNotification;
import com.cydevia.platform.persistence.notifications.Notification;
import com.cydevia.platform.spi.cache.DoNotSearchInBaselineContext;
import com.cydevia.platform.spi.cache.ExpectInvalidContentContext;
import com.cydevia.subterra.base.data.identification.IObjectId;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.Status;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements IPersistenceListener, so handleEvent(IPersistenceEvent) is the entry point. The
 * private two-argument handleEvent is a separate overload used during transactional processing.
 */
public class NotificationsCreatingListener implements IPersistenceListener {
	static private Logger log = Logger.getLogger(NotificationsCreatingListener.class);
	
	private final IAnnouncerService announcer;
	private final ITransactionService tx;
	/**
	 * A key exists only once a creator has been added for it, so every stored collection is
	 * non-empty. isProtoHandled tests key presence alone.
	 */
	private final Map<String, Collection<INotificationCreator>> proto2creators = new HashMap<String, Collection<INotificationCreator>>();
    private ClusterService clusterService;
    /**
     * Assigned only when the cluster service reports cluster mode and stays null otherwise.
     * handleEvent reads it only inside the same isCluster branch.
     */
    private EventStoreManager storeManager;

    public NotificationsCreatingListener(IAnnouncerService announcer, ITransactionService tx, ClusterService clusterService,
            Collection<ConfigurationNotificationCreator> creatorsConfig) {
		this.announcer = announcer;
		this.tx = tx;
        this.clusterService = clusterService;
		
		// Several configurations with the same prototype append to one list in configuration
		// order. The same service configured under two prototypes is stored twice and later called
		// twice by filterGroupedNotifications.
		for (ConfigurationNotificationCreator creatorConfig : creatorsConfig) {
			String proto = creatorConfig.getPrototype();
			Collection<INotificationCreator> creators = proto2creators.get(proto);
			if (creators == null) {
				creators = new ArrayList<INotificationCreator>();
				proto2creators.put(proto, creators);
			}
			creators.add(creatorConfig.getService());
		}

        if (clusterService.isCluster()) {
            String clusterId = clusterService.info().getCluster().getId();
            storeManager  = EventStoreManager.getInstance(
                    clusterService.store(), clusterService.location().cluster(clusterId).toLocation());
        }

		log.debug("Notification Events processing listener created");
	}
	
	private Collection<INotificationCreator> getCreators(String prototype) {
		return proto2creators.get(prototype);
	}

    @Override
    public void handleEvent(IPersistenceEvent event) {
        // A single created external revision is handled here only when tryPut on the notification
        // store returns true. Any other event is handled only if the store reports that this node
        // processed it locally.
        if (clusterService.isCluster()) {
            String externalRepositoryRevision = getExternalRepositoryRevision(event);
            if (externalRepositoryRevision != null &&
                    storeManager.getExternalStore(EventStoreManager.Usage.NOTIFICATION).tryPut(externalRepositoryRevision, null)) {
                handlePersistenceEvent(event);
            } else { // otherwise handle the event only if it was processed locally
                String revision;
                // For EventManager's own event type, the unmodified revision is used as the key
                // for the local-processing check instead of getRevision().
                if (event instanceof EventManager.PersistenceEvent) {
                    revision = ((EventManager.PersistenceEvent) event).getUnmodifiedRevision();
                } else {
                    revision = event.getRevision();
                }
                // If computing the content checksum fails, codeValue keeps its initial value and
                // the failure is logged at info level only.
                String codeValue = "";
                try {
                    codeValue = SHA1.checksum(EventManager.getContent(event), null);
                } catch (UnsupportedEncodingException e) {
                    log.info(e);
                }

                // The null check means an external revision whose tryPut returned false is dropped
                // entirely and never reaches the local check.
                if (externalRepositoryRevision == null && storeManager.isLocallyProcessed(revision,
                        EventStoreManager.Usage.NOTIFICATION, codeValue)) {
                    handlePersistenceEvent(event);
                }
            }
        } else {
            handlePersistenceEvent(event);
        }
    }

    @Nullable
    private String getExternalRepositoryRevision(IPersistenceEvent event) {
        List<?> created = event.getCreated();
        if (created.size() == 1 && created.get(0) instanceof IRevision) {
            IRevision revision = (IRevision) created.get(0);
            if (revision.isExternal()) {
                return revision.getName();
            }
        }
        return null;
    }

    /**
     * Events marked as having no user notification return before any transaction starts.
     */
    protected void handlePersistenceEvent(IPersistenceEvent event) {
		if (EventPropertiesManager.isWithNoUserNotification(event)) {
			return;
		}

		Map<String, IChangeNotification> notifMap = new HashMap<String, IChangeNotification>();

		// A retry is allowed only while the status file does not read "Started OK", that is,
		// before startup has completed.
		boolean canBeTimeouted = !"Started OK".equals(StatusFile.getInstance().getStatus());

		boolean timeouted = false;

		// failed stays true if handleEvent throws, so endTx(true) runs in the finally block and
		// the exception still propagates.
		boolean failed = true;
		try {
			tx.beginTx();
			handleEvent(event, notifMap);
			failed = false;
		} finally {
			try {
				// A transaction marked rollback-only without any exception also counts as a
				// failure. It leads to a second attempt only when canBeTimeouted holds.
				if (!failed && Status.STATUS_MARKED_ROLLBACK == tx.getTransaction().getStatus()) {
					failed = true;
					timeouted = canBeTimeouted;
				}
				tx.endTx(failed);
			} catch (Exception ex) {
				// Checked exceptions from ending the transaction are rethrown as unchecked ones.
				ThrowableUtils.rethrowAsUnchecked(ex, new RuntimeException(ex));
			}
		}
		if (timeouted) {
			// The first attempt's results came from a rolled-back transaction, so they are
			// discarded before the single retry. The retry's rollback status is not checked again.
			notifMap.clear();

			failed = true;
			try {
				tx.beginTx();
				handleEvent(event, notifMap);
				failed = false;
			} finally {
				try {
					tx.endTx(failed);
				} catch (Exception ex) {
					ThrowableUtils.rethrowAsUnchecked(ex, new RuntimeException(ex));
				}
			}
		}

		// Announcements are sent only after the transaction has ended, in the map's iteration
		// order, which HashMap does not define.
		if (!notifMap.isEmpty()) {
			IAnnouncement[] announces = new IAnnouncement[notifMap.size()];
			int i = 0;
			for (IChangeNotification value : notifMap.values()) {
				announces[i++] = value.getNotification().getAnnouncement();
			}
			sendAnnounces(announces);
			logAnnounces(announces);
		}
	}

	/**
	 * The baseline-suppressing context is closed by try-with-resources even when processing
	 * throws.
	 */
	private void handleEvent(IPersistenceEvent event, Map<String, IChangeNotification> notifMap) {
		// do not search in baselines while the notifications are created
		try (DoNotSearchInBaselineContext context = new DoNotSearchInBaselineContext()) {
			handleEventImpl(event, notifMap);
		}
	}

	private void handleEventImpl(IPersistenceEvent event, Map<String, IChangeNotification> notifMap) {
		if (log.isDebugEnabled()) {
			log.debug("Processing event " + event);
		}

		// A moved module turns the event into one that lists only that module as modified, so the
		// created and deleted loops below see empty lists.
		event = adjustEventForModuleMoves(event);

		String rev = event.getRevision();
		String prevRev = event.getPreviousRevision();

		//add new objects
		for (Iterator iter = event.getCreated().iterator(); iter.hasNext();) {
			IPObject obj = (IPObject) iter.next();
			if (isProtoHandled(obj)) {
				try {
					ChangeInfo change = ChangeInfo.create(obj, rev, prevRev, false, true);
					List<IChangeNotification> notifs = createNotifications(change);
					sortAndCreateSeparateNotifications(notifMap, notifs);
					change.forget();
				} catch (Throwable e) {
					log.error("Error while getting announces.", e);
				}
			}
		}

		//drop Work Item notifications if notification about its container module also exists
		dropWINotificationsWhenAlsoContainerModuleNotification(notifMap);

		//process modifications
		for (Iterator iter = event.getModified().iterator(); iter.hasNext();) {
			IPObject obj = (IPObject) iter.next();
			if (isProtoHandled(obj)) {
				try {
					ChangeInfo change = ChangeInfo.create(obj, rev, prevRev, true, true);
					List<IChangeNotification> notifs = createNotifications(change);
					sortAndCreateSeparateNotifications(notifMap, notifs);
					change.forget();
				} catch (Throwable e) {
					log.error("Error while getting announces.", e);
				}
			}
		}

		//finally, look at deletions
		for (Iterator iter = event.getDeleted().iterator(); iter.hasNext();) {
			IPObject obj = (IPObject) iter.next();
			if (isProtoHandled(obj)) {
				try {
					ChangeInfo change = ChangeInfo.create(obj, rev, prevRev, true, false);
					List<IChangeNotification> notifs = createNotifications(change);
					sortAndCreateSeparateNotifications(notifMap, notifs);
					change.forget();
				} catch (Throwable e) {
					log.error("Error while getting announces.", e);
				}
			}
		}

		// Runs after all three loops, so creators see the fully merged and split set.
		filterGroupedNotifications(notifMap);
	}

	/**
	 * Lets every notification creator filter the grouped notifications.
	 *
	 * @param notifMap - map of notifications for whole group.
	 **/
	private void filterGroupedNotifications(Map<String, IChangeNotification> notifMap) {
		// This is the live values view of notifMap, so removals a creator makes through it are
		// seen by later creators and by the sending step.
		final Collection<IChangeNotification> changeNotifications = notifMap.values();
		for (Collection<INotificationCreator> creastors : proto2creators.values()) {
			for (INotificationCreator creator : creastors) {
				creator.filterGroupedNotifications(changeNotifications);
			}
		}
	}

	/**
	 * If the event contains a moved module (deleted and created again), replaces the event
	 * by one that reports only the module as modified.
	 *
	 * @param event The original event
	 * @return Event to process
	 */
	private IPersistenceEvent adjustEventForModuleMoves(IPersistenceEvent event) {
		IPObject moved = findMovedModule(event);
		if (moved == null) {
			return event;
		}

		// The data service is taken from the original event's created collection and reused for
		// the replacement event.
		IDataService dataService = event.getCreated().getDataService();
		String rev = event.getRevision();
		String prevRev = event.getPreviousRevision();

		//we must change the original event to drop notifications about module deletion.
		return new PersistenceEvent(dataService, Collections.emptyList(),
				Collections.singletonList(moved.getUri()), Collections.emptyList(), rev, prevRev);
	}

	/**
	 * Tries to find the corresponding "deletion" of an object mentioned also as created.
	 *
	 * @param event The original event
	 * @return Created module whose previous version is among the deleted objects, or null
	 */
	private IPObject findMovedModule(IPersistenceEvent event) {
		// Collects the ids of deleted objects to compare against the revision-free ids of created
		// modules' previous instances.
		Set<IObjectId> deletedIds = new LinkedHashSet<>();
		for (Iterator iter = event.getDeleted().iterator(); iter.hasNext();) {
			IPObject po = (IPObject) iter.next();
			deletedIds.add(po.getObjectId());
		}

		for (Iterator iter = event.getCreated().iterator(); iter.hasNext();) {
			IPObject obj = (IPObject) iter.next();
			if (!isModule(obj)) {
				continue;
			}

			// Loads the created module as it was at the previous revision. A previous instance
			// that cannot be resolved means this created module is skipped.
			IPObject maybeDeleted = obj.getDataSvc().getVersionedInstance(obj.getObjectId(), event.getPreviousRevision());
			try (ExpectInvalidContentContext context = new ExpectInvalidContentContext()) {
				if (maybeDeleted.isUnresolvable()) {
					continue;
				}
			}
			IObjectId maybeDeletedId = maybeDeleted.getObjectId();
			// The revision part is stripped from the local id so the id can match the plain ids
			// collected from the deleted list.
			maybeDeletedId = maybeDeletedId.setLocalId(maybeDeletedId.getLocalId().removeRevision());
			if(deletedIds.contains(maybeDeletedId)) {
				// Returns the first match only, so at most one module per event is treated as
				// moved.
				return obj;
			}
		}
		return null;
	}
	
	/**
	 * Removes a single-receiver work item notification when the same receiver already gets a
	 * notification about that work item's module. For example, if alice is notified about module M
	 * and about work item W whose "module" value is M, the notification about W to alice is
	 * removed.
	 */
	private void dropWINotificationsWhenAlsoContainerModuleNotification(Map<String, IChangeNotification> notifMap) {
		Map<IPObject, Set<String>> usersReceivingNotifsAboutModules = getUsersReceivingNotifsAboutModules(notifMap);
		if (usersReceivingNotifsAboutModules.isEmpty()) {
			return;
		}
		
		for (Iterator<IChangeNotification> iterator = notifMap.values().iterator(); iterator.hasNext();) {
		    IChangeNotification value = iterator.next();
		    ChangeInfo change = value.getChange();
		    Notification notification = value.getNotification();
			
			if (change == null) {
				continue;
			}
			
			if (notification.getAnnouncement() == null || notification.getAnnouncement().getReceivers() == null) {
				continue;
			}
			
			if (notification.getAnnouncement().getReceivers().length != 1) {
				// only notifications with a single receiver are handled
				continue;
			}
			
			IPObject current = change.current;
			boolean isWorkItem = isWorkItem(current);
			if (!isWorkItem) {
				continue;
			}
			
			Object module = getWorkItemModule(current);
			// The lookup depends on the "module" value being equal, as a map key, to the module
			// object stored by getUsersReceivingNotifsAboutModules.
			Set<String> users = usersReceivingNotifsAboutModules.get(module);
			if (users != null && users.contains(notification.getAnnouncement().getReceivers()[0])) {
				// Removal goes through the values iterator, which removes the entry from notifMap
				// itself.
				iterator.remove();
			}
			
			current.forget();
		}
	}

	/**
	 * Collects for each module the receivers of its single-receiver notifications.
	 */
	protected Map<IPObject, Set<String>> getUsersReceivingNotifsAboutModules(Map<String, IChangeNotification> notifMap) {
		// Notifications are already split per receiver by the time this runs, so the
		// single-receiver rule matches entries produced by createSeparateNotifications.
		Map<IPObject, Set<String>> result = new LinkedHashMap<IPObject, Set<String>>();
		for (IChangeNotification value : notifMap.values()) {
			ChangeInfo change = value.getChange();
		    Notification notification = value.getNotification();
			if (change == null) {
				continue;
			}
			
			if (notification.getAnnouncement() == null || notification.getAnnouncement().getReceivers() == null) {
				continue;
			}
			
			if (notification.getAnnouncement().getReceivers().length != 1) {
				// only notifications with a single receiver are handled
				continue;
			}
			
			IPObject current = change.current;
			boolean isModule = isModule(current);
			if (!isModule) {
				continue;
			}
			
			Set<String> users = result.get(current);
			if (users == null) {
				users = new HashSet<String>();
				result.put(current, users);
			}
			
			users.add(notification.getAnnouncement().getReceivers()[0]);
		}
		
		return result;
	}

	private void logAnnounces(IAnnouncement[] announces) {
		// normalize announces - group by subject and omit duplicated receivers
		Map<String, List<String>> bundle = new HashMap<String, List<String>>();
		// Example: two announcements with subject S, to alice and to bob, plus a third with
		// subject S to alice, produce one log line "notification S sent to [alice, bob]".
		for (IAnnouncement announcement : announces) {
			String subject = announcement.getSubject();
			List<String> receivers = bundle.get(subject);
			if (receivers == null) {
				receivers = new ArrayList<String>();
				bundle.put(subject, receivers);
			}
			
			fillReceivers(receivers, announcement.getReceivers());
		}
		
		// format and log
		for (String subject : bundle.keySet()) {
			List<String> receivers = bundle.get(subject);
			log.info("notification " + subject + " sent to [" + getReceiversString(receivers) + "]");
		}
	}

	private String getReceiversString(List<String> receivers) {
		// Joins the receivers with ", ". An empty list gives an empty string inside the brackets.
		String result = "";
		for (String string : receivers) {
			if (!"".equals(result)) {
				result += ", " + string;
			}else {
				result += string;
			}
		}
		
		return result;
	}

	private void fillReceivers(List<String> receivers, String[] newReceivers) {
		// Keeps first-seen order and skips receivers already listed, using a linear contains
		// check.
		for (String element : newReceivers) {
			String receiver = element;
			if (!receivers.contains(receiver)) {
				receivers.add(receiver);
			}
		}
	}

	private boolean isProtoHandled(IPObject obj) {
		// Matching is by prototype name only, the same key the constructor used.
		return proto2creators.containsKey(obj.getPrototype().getName());
	}

	private static void addNotifications(Collection<IChangeNotification> col, ChangeInfo nfo, Notification[] array) {
		// A null result from a creator adds nothing, and each returned notification is paired with
		// the same ChangeInfo.
		if (array != null) {
			for (Notification notification : array) {
				col.add(new ChangeInfoAndNotification(nfo, notification));
			}
		}
	}
	
	private List<IChangeNotification> createNotifications(ChangeInfo nfo) {
		// Objects with a temporary local id produce no notifications.
		if (nfo.current.getObjectId().getLocalId().isTemporary()) {
			return new ArrayList<IChangeNotification>();
		}

		// The before/after pair selects the creator callback: both present calls the modification
		// method, only after calls creation, only before calls deletion. The prototype of
		// whichever version exists chooses the creators.
		if (nfo.before != null && nfo.after != null) {
			List<IChangeNotification> ret = new ArrayList<IChangeNotification>();
			Collection<INotificationCreator> creators = getCreators(nfo.before.getPrototype().getName());
			for (INotificationCreator creator : creators) {
				addNotifications(ret, nfo, creator.createModificationAnnounces(nfo));
			}
			return ret;
		} else if (nfo.before == null && nfo.after != null) {
			List<IChangeNotification> ret = new ArrayList<IChangeNotification>();
			Collection<INotificationCreator> creators = getCreators(nfo.after.getPrototype().getName());
			for (INotificationCreator creator : creators) {
				addNotifications(ret, nfo, creator.createCreationAnnounces(nfo));
			}
			return ret;
		} else if (nfo.before != null && nfo.after == null) {
			List<IChangeNotification> ret = new ArrayList<IChangeNotification>();
			Collection<INotificationCreator> creators = getCreators(nfo.before.getPrototype().getName());
			for (INotificationCreator creator : creators) {
				addNotifications(ret, nfo, creator.createDeletionAnnounces(nfo));
			}
			return ret;
		} else {
			log.warn("Unable to get any object version, uri = " + nfo.current.getUri());
			return new ArrayList<IChangeNotification>();
		}
	}

	/**
	 * @param map map of notifications.
	 * @param list new notifications.
	 */
	private void sortAndCreateSeparateNotifications(Map<String, IChangeNotification> map,
			List<IChangeNotification> list) {
		
		for(IChangeNotification item: list) {
			List<IChangeNotification> separate = createSeparateNotifications(item);
			for(IChangeNotification current : separate) {
				IChangeNotification other = map.get(current.getNotification().getId());
				// A new entry replaces an existing one only with strictly higher priority. With
				// existing priority 5 and new priority 3 the existing entry stays, and with equal
				// priorities the first one stays.
				if(other == null || other.getNotification().getPriority() < current.getNotification().getPriority()) {
					map.put(current.getNotification().getId(), current);
				}
			}
		}
	}

	/**
	 * Splits one announcement into one copy per receiver. Each copy gets content, type, sender,
	 * subject and properties, and an id made of the original id plus the receiver, so "n1" to bob
	 * becomes "n1bob". Missing notification, announcement or receivers give an empty list.
	 */
	private List<IChangeNotification> createSeparateNotifications(IChangeNotification item) {
		if (item == null) {
			return new ArrayList<IChangeNotification>();
		}

		Notification notif = item.getNotification();
		if (notif == null || notif.getAnnouncement() == null || notif.getAnnouncement().getReceivers() == null) {
			return new ArrayList<IChangeNotification>();
		}
		
		IAnnouncement announcement = notif.getAnnouncement();
		String[] receivers = announcement.getReceivers();
		List<IChangeNotification> result = new ArrayList<IChangeNotification>();
		for (String receiver : receivers) {
			Announcement announce = new Announcement();
			announce.setContent(announcement.getContent());
			announce.setContentType(announcement.getContentType());
			announce.setReceivers(new String[] { receiver });
			announce.setSender(announcement.getSender());
			announce.setSubject(announcement.getSubject());
			announce.getProperties().putAll(announcement.getProperties());
			Notification separateNotification = new Notification(notif.getId() + receiver, notif.getPriority(), announce);
			result.add(new ChangeInfoAndNotification(item.getChange(), separateNotification));
		}

		return result;
	}
	
	private void sendAnnounces(IAnnouncement[] announces) {
		// Each announcement is sent separately on the "smtp" channel. A failure is logged, and the
		// remaining announcements are still sent.
		for (IAnnouncement announce : announces) {
			try {
				announcer.sendAnnouncement("smtp", announce);
			} catch (Exception e) {
				log.error("Error while sending announce " + announce, e);
			}
		}
	}
	
	/**
	 * Pairs a change with one notification so filters and the work item drop can inspect the
	 * object that caused it.
	 */
	private static class ChangeInfoAndNotification implements IChangeNotification {
		private ChangeInfo change;
		private Notification notification;

		public ChangeInfoAndNotification(@NotNull ChangeInfo change, @NotNull Notification notification) {
			this.change = change;
			this.notification = notification;
		}

		@Override
		@NotNull
		public ChangeInfo getChange() {
			return change;
		}

		@Override
		@NotNull
		public Notification getNotification() {
			return notification;
		}
		
	}

	private Object getWorkItemModule(IPObject workItem) {
		// Reads the work item's "module" field. The result is used only as a map key in the module
		// lookup.
		return workItem.getValue("module");
	}
	
	private boolean isWorkItem(IPObject object) {
		return isPrototype("WorkItem", object);
	}
	
	private boolean isModule(IPObject object) {
		return isPrototype("Module", object);
	}
	
	private boolean isPrototype(String proto, IPObject object) {
		// A null object, or one whose prototype name differs, yields false.
		if (object != null && proto.equals(object.getPrototype().getName())) {
			return true;
		}
		return false;
	}
	
}
