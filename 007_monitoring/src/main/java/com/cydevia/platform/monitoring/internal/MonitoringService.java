/*
 * Runs monitoring actions, keeps each action's last result in storage and sends an HTML alert mail
 * when any result is a failure. The constructor keeps the enabled actions in a map by id and in a
 * tree of ActionGroup built from their dot-separated ids. startTimer must be called before any
 * periodic runs happen; it starts a daemon Timer that runs the fast periodic stage every N minutes
 * and the slow stage once a day at a set clock time. Both executeAction and executeStage go
 * through executeActionInternal, and RUNNING results are finished later by a job listener that
 * stores the final result and triggers notification again.
 */
package com.cydevia.platform.monitoring.internal;

import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.announce.IAnnouncerService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.monitoring.IAction;
import com.cydevia.platform.monitoring.IActionContext;
import com.cydevia.platform.monitoring.IActionGroup;
import com.cydevia.platform.monitoring.IMonitoringActionJobUnit;
import com.cydevia.platform.monitoring.IMonitoringService;
import com.cydevia.platform.monitoring.IReadOnlyStorage;
import com.cydevia.platform.monitoring.IStorage;
import com.cydevia.platform.monitoring.Result;
import com.cydevia.platform.monitoring.TimestampedValue;
import com.cydevia.platform.monitoring.internal.data.IResultData;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class MonitoringService implements IMonitoringService {
    
    /**
     * When this system property is true, executeStage returns an empty list without running
     * anything; executeAction does not check it.
     */
    private static final String PROP_MONITORING_DISABLED = "com.cydevia.platform.monitoring.disabled";
    
    /**
     * Interval in minutes; the default 10 becomes 10 * 60000 = 600000 ms, and a value of zero or
     * below turns fast runs off.
     */
    private static final String PROP_MONITORING_FAST_PERIODIC_INTERVAL = "com.cydevia.platform.monitoring.fast.periodic.interval";
    private static final int DEF_MONITORING_FAST_PERIODIC_INTERVAL = 10;
    private static final int FAST_PERIODIC_INTERVAL_TO_MS = 60 * 1000;
    
    /**
     * Clock time in HH:mm for the daily slow run; the word DISABLED, in any letter case, turns
     * slow runs off.
     */
    private static final String PROP_MONITORING_SLOW_PERIODIC_TIME = "com.cydevia.platform.monitoring.slow.periodic.time";
    private static final String DEF_MONITORING_SLOW_PERIODIC_TIME = "01:00";
    private static final String DISABLED_MONITORING_SLOW_PERIODIC_TIME = "DISABLED";
    /**
     * Parsing gives a date on the epoch day; only its hour and minute are copied into the real
     * schedule.
     */
    private static final DateFormat SLOW_PERIODIC_TIME_DATE_FORMAT = new SimpleDateFormat("HH:mm");
    
    private Logger log = Logger.getLogger("com.cydevia.platform.monitoring");
    
    /**
     * Null until startTimer runs; one daemon thread runs both fast and slow tasks one after
     * another, so a long stage delays the other.
     */
    private Timer periodicTimer;
    /**
     * Next slow run time, changed in place by scheduleSlowPeriodic each time it moves the run
     * forward a day.
     */
    private Calendar scheduledSlowPeriodic;
    
    /**
     * Only enabled actions are kept. A later duplicate id replaces the earlier one here, while the
     * action group keeps the first, because its sorted set treats equal ids as one.
     */
    private Map<String, IAction> actions = new HashMap<String, IAction>();
    private final IActionGroup rootActionGroup;
    private final StorageFactory storageFactory;
    
    private final IAnnouncerService announcerService;
    /**
     * Looked up when the object is built; used only to add this node's id to the alert summary.
     */
    private ClusterService clusterService = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);
    
    public MonitoringService(String storageFolder, List<IAction> actions, IAnnouncerService announcerService) {
        this.storageFactory = new StorageFactory(new File(storageFolder));
        
        List<IAction> filteredActions = new ArrayList<IAction>();
        for (IAction action : actions) {
            if (action.isEnabled()) {
                this.actions.put(action.getId(), action);
                filteredActions.add(action);
            } else {
                // Disabled actions are logged with their reason and left out of both the map and
                // the group tree, so getAction returns null for them.
                log.error(Localization.getString("monitoring.actionDisabled", new String[] { action.getName() }) + "\n" + action.getDisabledReason());
            }
        }
        
        // The root group has an empty id, so every action id is split into groups from its first
        // character.
        this.rootActionGroup = new ActionGroup("", "", filteredActions);
        if (LoggerFacade.log.isDebugEnabled()) {
            LoggerFacade.log.debug("rootActionGroup:\n" + rootActionGroup);
        }
        this.announcerService = announcerService;
    }
    
    @Override
    public void startTimer() {
        periodicTimer = new Timer("Monitoring", true);
        initFastPeriodicMonitoring();
        initSlowPeriodicMonitoring();
    }
    
    private void initFastPeriodicMonitoring() {
        int fastPeriodicInterval = Integer.getInteger(PROP_MONITORING_FAST_PERIODIC_INTERVAL, DEF_MONITORING_FAST_PERIODIC_INTERVAL);
        // The first fast run comes one full interval after startup, not at once.
        fastPeriodicInterval = fastPeriodicInterval * FAST_PERIODIC_INTERVAL_TO_MS;
        if (fastPeriodicInterval > 0) {
            periodicTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    executeStage(IAction.Stage.PERIODIC, IAction.Speed.FAST);
                }
            }, fastPeriodicInterval, fastPeriodicInterval);
        }
    }
    
    /**
     * Fast runs are scheduled first, so a bad slow-run time still leaves fast runs active.
     */
    private void initSlowPeriodicMonitoring() {
        String slowPeriodicTimeStr = System.getProperty(PROP_MONITORING_SLOW_PERIODIC_TIME, DEF_MONITORING_SLOW_PERIODIC_TIME);
        if (DISABLED_MONITORING_SLOW_PERIODIC_TIME.equalsIgnoreCase(slowPeriodicTimeStr)) {
            return;
        }
        
        try {
            Date slowPeriodicTime = SLOW_PERIODIC_TIME_DATE_FORMAT.parse(slowPeriodicTimeStr);
            Calendar slowPeriodicTimeCalendar = Calendar.getInstance();
            slowPeriodicTimeCalendar.setTime(slowPeriodicTime);
            
            // Starts from now, so seconds and milliseconds stay as they are; at 14:30:25 with
            // "01:00" this gives 01:00:25 today, which is before now, so the run moves to 01:00:25
            // tomorrow.
            scheduledSlowPeriodic = Calendar.getInstance();
            scheduledSlowPeriodic.set(Calendar.HOUR_OF_DAY, slowPeriodicTimeCalendar.get(Calendar.HOUR_OF_DAY));
            scheduledSlowPeriodic.set(Calendar.MINUTE, slowPeriodicTimeCalendar.get(Calendar.MINUTE));
            scheduleSlowPeriodic(scheduledSlowPeriodic.before(Calendar.getInstance()));
        } catch (ParseException e) {
            LoggerFacade.log.error("Slow periodic monitoring is disabled, because of invalid configuration '" + PROP_MONITORING_SLOW_PERIODIC_TIME + "': " + e.getLocalizedMessage(), e);
        }
    }
    
    /**
     * Each one-shot task schedules the next after its stage finishes, so there is always at most
     * one pending slow task; advance adds one day to the same clock time.
     */
    void scheduleSlowPeriodic(boolean advance) {
        if (advance) {
            scheduledSlowPeriodic.add(Calendar.DAY_OF_MONTH, 1);
        }
        LoggerFacade.log.info("Next slow periodic actions will be executed on " + scheduledSlowPeriodic.getTime());
        periodicTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                executeStage(IAction.Stage.PERIODIC, IAction.Speed.SLOW);
                scheduleSlowPeriodic(true);
            }
        }, scheduledSlowPeriodic.getTime());
    }
    
    public IAction getAction(String id) {
        return actions.get(id);
    }
    
    /**
     * Storage is looked up per action and context id; executeActionInternal casts it to the
     * writable IStorage.
     */
    public IReadOnlyStorage getStorage(IAction action, IContextId contextId) {
        return storageFactory.getStorage(action, contextId);
    }
    
    public IActionGroup getRootActionGroup() {
        return rootActionGroup;
    }
    
    /**
     * Runs one action and sends its own alert, using the caller's logger for a mail error.
     */
    public Result executeAction(final IAction action, IContextId contextId, ILogger logger) {
        Result result = executeActionInternal(action, contextId, logger);
        notifyResults(Collections.singletonList(result), logger);
        return result;
    }
    
    /**
     * Stage runs pass a null context id and a null logger; the logger is always wrapped in
     * LoggerFacade before use.
     */
    private Result executeActionInternal(final IAction action, final IContextId contextId, ILogger logger) {
        final IStorage storage = (IStorage) getStorage(action, contextId);
        final ILogger loggerFacade = new LoggerFacade(logger);
        loggerFacade.info("Executing action '" + action.getId() + "'");
        Result result = action.execute(new IActionContext() {
            @Override
            public IStorage getStorage() {
                return storage;
            }
            
            @Override
            public ILogger getLogger() {
                return loggerFacade;
            }
            
            @Override
            public IContextId getContextId() {
                return contextId;
            }
        });
        // Logged before the null check, so a missing result is logged as unavailable and then
        // stored as FAILURE.
        logResult(result, loggerFacade);
        if (result == null) {
            // An action that returns no result is recorded as a failure.
            result = new Result(action, Result.Status.FAILURE, null, null, null, null);
        }
        // Stored even while RUNNING; the job listener replaces it with the final result later.
        storage.setLastResult(result);
        if (result.getStatus() == Result.Status.RUNNING) {
            // A RUNNING result without a job unit gets no listener, so the stored RUNNING result
            // is never updated.
            registerJobListener(action, result.getJobUnit(), storage, loggerFacade);
        }
        return result;
    }
    
    /**
     * Builds a line such as "id (name) = value [FAILURE]" and logs it at a level picked from the
     * status.
     */
    void logResult(Result result, ILogger loggerFacade) {
        if (result == null) {
            loggerFacade.error("Monitoring action result is unavailable.");
            return;
        }
        IAction action = result.getAction();
        StringBuilder buf = new StringBuilder();
        buf.append(action.getId());
        buf.append(" (");
        buf.append(action.getName());
        buf.append(")");
        if (result.getValue() != null) {
            buf.append(" = ");
            buf.append(StorageFactory.getUserFriendlyResultValue(result));
        }
        // OK shows no bracket, and PREDICTED_FAILURE shows one only when a prediction is present,
        // as "[PREDICTED_FAILURE prediction]".
        if (result.getStatus() != Result.Status.OK && (result.getStatus() != Result.Status.PREDICTED_FAILURE || result.getPrediction() != null)) {
            buf.append(" [");
            buf.append(result.getStatus());
            if (result.getStatus() == Result.Status.PREDICTED_FAILURE) {
                buf.append(' ');
                buf.append(result.getPrediction());
            }
            buf.append("]");
        }
        switch (result.getStatus()) {
        case OK:
        case RUNNING:
            loggerFacade.info(buf);
            break;
        case FATAL_FAILURE:
            loggerFacade.fatal(buf);
            break;
        case FAILURE:
            loggerFacade.error(buf);
            break;
        case PREDICTED_FAILURE:
            loggerFacade.warn(buf);
            break;
        // Statuses not listed here are not logged at all.
        default:
            break;
        }
    }
    
    /**
     * The listener removes itself once the job finishes or aborts, so each job unit gets its final
     * result stored and notified once.
     */
    private void registerJobListener(final IAction action, final IMonitoringActionJobUnit jobUnit, final IStorage storage, final ILogger logger) {
        if (jobUnit == null) {
            return;
        }
        jobUnit.getJob().addJobStateListener(new IJobStateListener() {
            @Override
            public void stateChanged(IJob job, JobState state) {
                // A job may report changes for other units; only events for this action's unit are
                // handled.
                if (!jobUnit.equals(job.getJobUnit())) {
                    return;
                }
                if (state == JobState.STATE_FINISHED || state == JobState.STATE_ABORTED) {
                    job.removeJobStateListener(this);
                    Result result = jobUnit.getMonitoringResult();
                    if (result == null) {
                        // A finished job with no monitoring result is logged with the job's status
                        // and stored as FATAL_FAILURE.
                        LoggerFacade.log.error("Problem executing action '" + action.getId() + "': " + job.getStatus().getMessage(), job.getStatus().getError());
                        result = new Result(action, Result.Status.FATAL_FAILURE, null, null, null, null);
                    }
                    logResult(result, logger);
                    storage.setLastResult(result);
                    notifyResults(Collections.singletonList(result), logger);
                }
            }
        });
    }
    
    /**
     * Matches when the stage is one of the action's stages; speed is checked only for the PERIODIC
     * stage and only when a speed is given.
     */
    private boolean shouldExecute(IAction action, IAction.Stage stage, IAction.Speed speed) {
        for (int i = 0; i < action.getStages().length; i++) {
            IAction.Stage actionStage = action.getStages()[i];
            if (stage == actionStage) {
                // do not check speed for event and start up actions
                if (stage != IAction.Stage.PERIODIC || speed == null || action.getSpeed() == speed) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Runs every matching action, notifies once for the whole stage and returns results in group
     * order.
     */
    public List<Result> executeStage(IAction.Stage stage, IAction.Speed speed) {
        LoggerFacade.log.info("Executing actions from stage " + stage + (speed != null ? " with speed " + speed : ""));
        if (Boolean.getBoolean(PROP_MONITORING_DISABLED)) {
            LoggerFacade.log.info("Monitoring is disabled via configuration '" + PROP_MONITORING_DISABLED + "'");
            return Collections.emptyList();
        }
        Map<Result.Status, Integer> stats = new TreeMap<Result.Status, Integer>();
        List<Result> results = new ArrayList<Result>();
        // In order: the root's direct actions by id, then each subgroup's actions in group name
        // order.
        List<IAction> actions = getRootActionGroup().getChildActions(true);
        for (IAction action : actions) {
            if (!shouldExecute(action, stage, speed)) {
                continue;
            }
            Result result;
            try {
                result = executeActionInternal(action, null, null);
            } catch (Throwable t) {
                LoggerFacade.log.error("Failed to execute action '" + action.getId() + "': " + t.getLocalizedMessage(), t);
                result = new Result(action, Result.Status.FAILURE, null, null, null, null);
            }
            Result.Status status = result.getStatus();
            // Counts results per status in a TreeMap, so the log lists statuses in enum order, for
            // example {OK=2, FAILURE=1}.
            stats.put(status, (stats.containsKey(status) ? stats.get(status) : 0) + 1);
            results.add(result);
        }
        LoggerFacade.log.info("Finished with actions from stage " + stage + ": " + stats);
        // Runs through the same failure check and mail path as a single action, but sends one mail
        // for the whole stage.
        notifyResults(results, null);
        return results;
    }
    
    void notifyResults(List<Result> results, ILogger logger) {
        // Mail stays off while this system property is true.
        if (Boolean.getBoolean("com.cydevia.platform.monitoring.notifications.disabled")) {
            return;
        }
        
        if (logger == null) {
            logger = new LoggerFacade(null);
        }
        
        // One failing result, actual or predicted, is enough to send; with none, nothing is built.
        boolean shouldSend = false;        
        for (Result result : results) {
            if (result.getStatus().isFailure()) {
                shouldSend = true;
                break;
            }
        }
        if (!shouldSend) {
            return;
        }
        
        // Receivers come from a system property; an empty list means no mail.
        List<String> receivers = CollectionsUtil.fromString(System.getProperty("com.cydevia.platform.monitoring.notifications.receivers"));
        if (receivers.isEmpty()) {
            return;
        }
        
        String sender = System.getProperty("com.cydevia.platform.monitoring.notifications.sender");
        String subjectPrefix = System.getProperty("com.cydevia.platform.monitoring.notifications.subject.prefix");
        // A prefix is followed by one space before the fixed subject text.
        if (subjectPrefix != null) {
            subjectPrefix += " ";
        } else {
            subjectPrefix = "";
        }
        
        Announcement ann = new Announcement();
        ann.setSender(sender);
        ann.setReceivers(receivers.toArray(new String[receivers.size()]));
        ann.setContentType("text/html");
        ann.setSubject(subjectPrefix + "Monitoring Alert for Cydevia Administrator");
        
        String content = generateResultsNotificationContent(results);
        ann.setContent(content);
        
        // A mail error is logged, not thrown, so stage and job listener callers carry on.
        try {
            announcerService.sendAnnouncement("smtp", ann);
        } catch (Exception e) {
            logger.error("Unable to send notification mail: " + e.getLocalizedMessage(), e);
        }
    }
    
    /**
     * Counts every failing result but writes details only for results whose value is result data.
     */
    private String generateResultsNotificationContent(List<Result> results) {
        int failures = 0;
        StringBuilder details = new StringBuilder();
        for (Result result : results) {
            if (!result.getStatus().isFailure()) {
                continue;
            }
            ++failures;
            TimestampedValue value = result.getValue();
            if (value != null && value.isResultData()) {
                IResultData resultData = value.asResultData();
                details.append("<br/>");
                // The title is escaped for HTML, while advice text is converted to HTML and added
                // as is.
                details.append("<u>" + EscapeChars.forHTMLTag(resultData.getResultTitle()) + "</u><br/>");
                if (result.getAdvice() != null) {
                    Text text = result.getAdvice().getText();
                    if (text != null) {
                        details.append(text.convertToHTML().getContent());
                        details.append("<br/>");
                    }
                    // Lists the advised action ids joined by commas without spaces, for example
                    // "a,b.".
                    IAction[] actions = result.getAdvice().getActions();
                    if (actions.length > 0) {
                        details.append("You can also run monitoring actions ");
                        boolean comma = false;
                        for (IAction action : actions) {
                            if (comma) {
                                details.append(',');
                            }
                            details.append(action.getId());
                            comma = true;
                        }
                        details.append('.');
                        details.append("<br/>");
                    }
                } else {
                    // Without advice, the raw result content is escaped and shown in its place.
                    details.append(EscapeChars.forHTMLTag(resultData.getResultContent()) + "<br/>");
                }
            }
        }
        StringBuilder summary = new StringBuilder();
        summary.append(failures + " actual or predicted failures");
        // In a cluster the summary names this node, for example "3 actual or predicted failures on
        // " plus the node's full id.
        if (clusterService.isCluster()) {
            summary.append(" on " + clusterService.info().getThisNode().getFullId());
        }
        return "<html><body>Dear Cydevia Administrator,<br/>" +
            "This is an automated Administrator Alert generated by your Cydevia system monitoring.<br/><br/>" +
            "<b>Summary:</b><br/><br/>" + EscapeChars.forHTMLTag(summary.toString()) + "<br/><br/>\r\n" +
            "<b>Details:</b><br/>" + details.toString() + "</body></html>";
    }
    
    /**
     * Tree of actions from dotted ids. Adding "db.size.check" to the root makes group "db", then
     * inside it group "db.size" (named "size"), where "check" has no dot left and stays as a
     * direct action; "cpu" stays directly in the root.
     */
    private static final class ActionGroup implements IActionGroup {
        
        private final String id;
        private final String name;
        
        public ActionGroup(String id, String name, List<IAction> actions) {
            this.id = id;
            this.name = name;
            
            for (IAction action : actions) {
                addAction(action);
            }
        }
        
        /**
         * Sorts by id, so listings are in id order and actions with equal ids count as one.
         */
        private static final Comparator<IAction> actionComparator = new Comparator<IAction>() {
            @Override
            public int compare(IAction o1, IAction o2) {
                return o1.getId().compareTo(o2.getId());
            }
        };
        private SortedSet<IAction> actions = new TreeSet<IAction>(actionComparator);
        /**
         * Subgroups keyed by their relative name, so they are visited in name order.
         */
        private SortedMap<String, ActionGroup> groups = new TreeMap<String, ActionGroup>();
        
        @Override
        public String getId() {
            return id;
        }
        
        @Override
        public String getName() {
            return name;
        }
        
        @Override
        public List<IAction> getChildActions(boolean deep) {
            // A copy is returned, so callers cannot change the group's set; with deep, subgroup
            // lists follow the direct actions.
            List<IAction> ret = new ArrayList<IAction>(actions);
            if (deep) {
                for (IActionGroup group : groups.values()) {
                    ret.addAll(group.getChildActions(deep));
                }
                return ret;
            } else {
                return ret;
            }
        }
        
        @Override
        public List<IActionGroup> getChildGroups(boolean deep) {
            // With deep, the direct subgroups come first and then all descendants of each, not
            // interleaved depth-first.
            List<IActionGroup> ret = new ArrayList<IActionGroup>(groups.values());
            if (deep) {
                for (IActionGroup group : groups.values()) {
                    ret.addAll(group.getChildGroups(deep));
                }
                return ret;
            } else {
                return ret;
            }
        }
        
        private void addAction(IAction action) {
            String relGroupId = getRelativeGroupId(action);
            if (relGroupId == null) {
                actions.add(action);
                return;
            }
            
            ActionGroup group = groups.get(relGroupId);
            if (group == null) {
                // A new subgroup starts empty and gets a full id from this group's id plus its
                // relative name.
                group = new ActionGroup(getFullGroupId(relGroupId), relGroupId, Collections.<IAction> emptyList());
                groups.put(relGroupId, group);
            }
            
            group.addAction(action);
        }
        
        private String getFullGroupId(String relGroupId) {
            // The root's empty id gives no leading dot, so top-level groups have ids like "db".
            if (id.length() > 0) {
                return id + '.' + relGroupId;
            } else {
                return relGroupId;
            }
        }
        
        /**
         * Gets the relative group id for a specified action, relative to this group.
         * 
         * @param action action, which group id is queried, not {@code null}
         * @return the relative group id of the specified action, or {@code null} if the action belongs to this group directly
         */
        private String getRelativeGroupId(IAction action) {
            String actionId = action.getId();
            // Cuts this group's id off the front by length; in group "db", "db.size.check" becomes
            // ".size.check", then "size.check", so the result is "size".
            String relActionId = actionId.substring(id.length());
            if (relActionId.startsWith(".")) {
                relActionId = relActionId.substring(1);
            }
            int i = relActionId.indexOf('.');
            if (i < 0) {
                return null;
            } else {
                return relActionId.substring(0, i);
            }
        }
        
        @Override
        public String toString() {
            // Nests the subgroups' own text, giving the tree dump written in debug mode by the
            // constructor.
            return getId() + " [name=" + name + ",\nactions=" + actions + ",\ngroups=" + groups + "\n]";
        }
    }
    
}
