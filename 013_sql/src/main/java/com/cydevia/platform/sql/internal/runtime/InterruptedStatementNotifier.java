/*
 * Decides when a repeatedly interrupted SQL statement should stop being retried, and sends an HTML
 * email about it. One instance serves one doInTxImpl call: its timer starts at construction, and
 * notify is called after each interruption with the attempt number. Thresholds and the give-up
 * switch are read from system properties when the class loads. The static test_mode flag, set by
 * InternalH2DB.doInTest, makes every notify call send.
 */
package com.cydevia.platform.sql.internal.runtime;

import com.cydevia.core.util.EscapeChars;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.threads.ThreadNDC;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.announce.IAnnouncerService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.ISecurityService;

import java.text.NumberFormat;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InterruptedStatementNotifier {

    private static final Logger log = Logger.getLogger(InterruptedStatementNotifier.class);

    /**
     * notify requires the attempt number to be strictly greater than this, 10 by default.
     */
    private static final int MINIMUM_ATTEMPTS = ObjectHelper.getInt(System.getProperty("com.cydevia.platform.sql.notifier.minAttempts"), 10); //$NON-NLS-1$
    /**
     * In seconds, 300 by default. The elapsed time must be strictly greater.
     */
    private static final int MINIMUM_TOTAL_TIME = ObjectHelper.getInt(System.getProperty("com.cydevia.platform.sql.notifier.minTotalTime"), 300); //$NON-NLS-1$
    /**
     * When false, the email is still sent, but notify returns false, so the caller keeps retrying.
     */
    private static final boolean KILL_AFTER_LIMIT = ObjectHelper.getPBoolean(System.getProperty("com.cydevia.platform.sql.notifier.killAfterLimit"), true); //$NON-NLS-1$

    private static final String UNKNOWN = "<unknown>"; //$NON-NLS-1$

    static boolean test_mode = false;

    /**
     * Sends nothing when the disabled flag is true or no receivers are configured. The body is
     * built from localized parts: user, query location, escaped SQL, then attemptNr - 1 and the
     * total time. At attempt 11 this reports 10.
     */
    private static void sendEmail(int attemptNr, @Nullable String sql, @NotNull String totalTime) throws Exception {
        if (Boolean.getBoolean("com.cydevia.platform.monitoring.notifications.disabled")) { //$NON-NLS-1$
            return;
        }
        List<String> receivers = CollectionsUtil.fromString(System.getProperty("com.cydevia.platform.monitoring.notifications.receivers")); //$NON-NLS-1$
        if (receivers.isEmpty()) {
            return;
        }
        String sender = System.getProperty("com.cydevia.platform.monitoring.notifications.sender"); //$NON-NLS-1$
        String subjectPrefix = System.getProperty("com.cydevia.platform.monitoring.notifications.subject.prefix"); //$NON-NLS-1$
        subjectPrefix = subjectPrefix != null ? subjectPrefix + " " : ""; //$NON-NLS-1$ //$NON-NLS-2$
        Announcement ann = new Announcement();
        ann.setSender(sender);
        ann.setReceivers(receivers.toArray(new String[receivers.size()]));
        ann.setContentType("text/html"); //$NON-NLS-1$
        ann.setSubject(subjectPrefix + (
                KILL_AFTER_LIMIT ? Localization.getString("sql.queryCanceled.subject.a") :
                        Localization.getString("sql.queryCanceled.subject.b")));
        String content = Localization.getString("sql.queryCanceled.content.1", new String[] { getCurrentUser(), escapeHtml(getQueryLocation()) });
        content = content + escapeHtml(sql);
        content = content + Localization.getString("sql.queryCanceled.content.2", new String[] { String.valueOf(attemptNr - 1), totalTime });
        content += KILL_AFTER_LIMIT ? Localization.getString("sql.queryCanceled.content.3a") : Localization.getString("sql.queryCanceled.content.3b");
        content += Localization.getString("sql.queryCanceled.content.4");
        ann.setContent(content);
        IAnnouncerService announcerService = (IAnnouncerService) PlatformContext.getPlatform().lookupService(IAnnouncerService.class);
        announcerService.sendAnnouncement("smtp", ann); //$NON-NLS-1$
    }

    @NotNull
    private static String escapeHtml(@Nullable String s) {
        // String.valueOf turns a null argument into "null" before escaping.
        return EscapeChars.forHTMLTag(String.valueOf(s));
    }

    private static String getCurrentUser() {
        ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
        String user = securityService.getCurrentUser();
        if (user == null) {
            user = UNKNOWN;
        }
        return user;
    }

    /**
     * Takes the first NDC entry starting with "wiki: ", then drops everything up to and including
     * the first space. "wiki: Main Home page" gives "Home page". With no space, indexOf gives -1,
     * so the whole remainder is kept.
     */
    private static String getQueryLocation() {
        String wiki = "wiki: "; //$NON-NLS-1$
        for (String ndcMessage : ThreadNDC.getAllNDCs()) {
            if (ndcMessage.startsWith(wiki)) {
                ndcMessage = ndcMessage.substring(wiki.length());
                return ndcMessage.substring(ndcMessage.indexOf(' ') + 1);
            }
        }
        return UNKNOWN;
    }

    //------------------- finished static stuff ----------

    @NotNull
    private final MeasureTime mt = new MeasureTime();
    /**
     * Once true, later calls send nothing more, and notify keeps returning KILL_AFTER_LIMIT.
     */
    private boolean notified = false;

    /**
     * Because && binds tighter than ||, test_mode alone sends on every call. notified is set
     * before sending, so a failed send still counts and is never repeated. Send errors are only
     * logged.
     */
    public boolean notify(int attemptNr, @Nullable String ndcMessage) {
        if (!notified && attemptNr > MINIMUM_ATTEMPTS && MeasureTime.getNumSeconds(mt.getElapsedTime()) > MINIMUM_TOTAL_TIME ||
                test_mode) {
            try {
                notified = true;
                sendEmail(attemptNr, ndcMessage, getTotalTimeRounded());
            } catch (Exception e) {
                log.error("Cannot send email: ", e); //$NON-NLS-1$
            }
        }
        return notified && KILL_AFTER_LIMIT;
    }

    @NotNull
    public String getTotalTime() {
        return mt.getSecondsString() + "s"; //$NON-NLS-1$
    }

    @NotNull
    private String getTotalTimeRounded() {
        // Whole seconds with locale grouping: 1234 s gives "1,234" in an English locale.
        return NumberFormat.getIntegerInstance().format(MeasureTime.getNumSeconds(mt.getElapsedTime()));
    }

}
