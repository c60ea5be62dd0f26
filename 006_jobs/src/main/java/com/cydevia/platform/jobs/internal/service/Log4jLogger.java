/*
 * Keeps a per-job log in two forms: a text file named "log", written through a log4j file
 * appender, and a list of event objects stored in disk-backed files. Each job gets its own log4j
 * root category inside a private Hierarchy, so its output does not pass through the shared log4j
 * loggers. The job's directory comes from getLogDir, where child jobs nest under their parent's
 * directory. Every enabled event is written to the text file, added to the event list and then
 * handed to the parent job's logger. The parent repeats these steps, so an ancestor's list also
 * holds the events of all its descendants.
 */
package com.cydevia.platform.jobs.internal.service;

import com.cydevia.core.util.ObjectMarshaller;
import com.cydevia.core.util.ThrowableUtils;
import com.cydevia.core.util.collection.buffered.ObjectList;
import com.cydevia.core.util.collection.buffered.RAFStorageFactory;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobLogEvent;
import com.cydevia.platform.jobs.ILogEvent;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.spi.service.IInternalRootJob;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.RootCategory;

public class Log4jLogger implements ILogger
{
   private static final String PARENT_LOGGER = "com.cydevia.platform.jobs.logging";

   private static final String LOG_FILE_NAME = "log";

   private static final String BIN_LOG_FILE_NAME = "log.bin";

   private static final String BIN_IX_LOG_FILE_NAME = "log.bin.ix";

   private static final String LOG_LAYOUT = "%d [%t] %-5p %c %x - %m%n";

   private static final String CHILDREN_LOG_DIR = "ch";

   /**
    * Resolves the log directory recursively: a root job uses its work dir, and any other job uses
    * "<parent dir>/ch/<hex of id hash>". A null job yields null, and so does a chain of parents
    * that ends without a root job.
    */
   private static File getLogDir(IJob job)
   {
      File workDir = null;

      if (job instanceof IInternalRootJob)
      {
         workDir = ((IInternalRootJob) job).getWorkDir();
      }
      else if (job != null)
      {
         // For example, an id whose hashCode is 255 gives the sub-directory "ff". Two ids with the
         // same hash share one directory.
         String path = Integer.toHexString(job.getId().hashCode());
         workDir = new File(new File(getLogDir(job.getParent()), CHILDREN_LOG_DIR), path);
      }

      return workDir;
   }

   /**
    * A private RootCategory, so its level and appender are separate from the global log4j tree.
    */
   private final Logger log4j;

   private final IJob job;

   private final File logFile;

   private final Hierarchy logHierarchy;

   /**
    * Disk-backed list of ILogEvent objects. Each access goes through the locking wrapper built in
    * the constructor.
    */
   private final List logEvents;

   public Log4jLogger(IJob job) throws IOException
   {
      if (job == null)
      {
         throw new IllegalArgumentException("job is null");
      }

      this.job = job;
      Logger parentLogger = Logger.getLogger(PARENT_LOGGER);
      File logDir = getLogDir(job);

      // If the directory cannot be created, the error is only logged and construction goes on to
      // open the appender in it.
      if (!logDir.exists() && !logDir.mkdirs() && parentLogger.isEnabledFor(Priority.ERROR))
      {
         parentLogger.error("Unable to create log dir: " + logDir);
      }

      Layout logLayout = new PatternLayout(LOG_LAYOUT);

      logFile = new File(logDir, LOG_FILE_NAME);

      FileAppender buildLogAppender = new FileAppender(logLayout, logFile.getAbsolutePath());

      buildLogAppender.setEncoding("UTF-8");
      buildLogAppender.activateOptions();
      // The level is copied once from the shared parent logger's effective level. Later changes to
      // that logger do not reach this job.
      log4j = new RootCategory(parentLogger.getEffectiveLevel());
      logHierarchy = new Hierarchy(log4j);
      log4j.addAppender(buildLogAppender);

      // The first storage holds the index file "log.bin.ix" and the second the data file
      // "log.bin", both in the job's log directory.
      final ObjectList log = new ObjectList(new RAFStorageFactory(2, new File(logDir, BIN_IX_LOG_FILE_NAME), 0), new RAFStorageFactory(4,
              new File(logDir, BIN_LOG_FILE_NAME), 0));

      // Each operation locks on the list, wakes it, runs, and puts it back to sleep in finally,
      // even when the operation fails. AbstractList builds iteration and add(Object) from these
      // methods, so every element access is locked on its own.
      logEvents = new AbstractList()
      {

         public int size()
         {
            synchronized (log)
            {
               try
               {
                  log.wakeup();

                  return log.size();
               }
               catch (Exception ex)
               {
                  Logger.getLogger(PARENT_LOGGER).error("Cannot log", ex);

                  return 0;
               }
               finally
               {
                  log.sleep();
               }
            }
         }

         public Object get(int index)
         {
            synchronized (log)
            {
               try
               {
                  log.wakeup();

                  return log.get(index);
               }
               catch (Exception ex)
               {
                  Logger.getLogger(PARENT_LOGGER).error("Cannot log", ex);

                  return null;
               }
               finally
               {
                  log.sleep();
               }
            }
         }

         public void add(int index, Object o)
         {
            synchronized (log)
            {
               try
               {
                  log.wakeup();
                  log.add(index, o);
               }
               catch (Exception ex)
               {
                  Logger.getLogger(PARENT_LOGGER).error("Cannot log", ex);
               }
               finally
               {
                  log.sleep();
               }
            }
         }

         public Object set(int index, Object o)
         {
            synchronized (log)
            {
               try
               {
                  log.wakeup();

                  return log.set(index, o);
               }
               catch (Exception ex)
               {
                  Logger.getLogger(PARENT_LOGGER).error("Cannot log", ex);

                  return null;
               }
               finally
               {
                  log.sleep();
               }
            }
         }

         public Object remove(int index)
         {
            synchronized (log)
            {
               try
               {
                  log.wakeup();

                  return log.remove(index);
               }
               catch (Exception ex)
               {
                  Logger.getLogger(PARENT_LOGGER).error("Cannot log", ex);

                  return null;
               }
               finally
               {
                  log.sleep();
               }
            }
         }

      };
      // The list starts out asleep, the state every wrapper method returns it to.
      log.sleep();
   }

   /**
    * Shuts down the private hierarchy, which closes the text-file appender. The event list is not
    * touched here.
    */
   public void shutdown()
   {
      if (this.logHierarchy != null)
      {
         this.logHierarchy.shutdown();
      }
   }

   protected Logger getLogger()
   {
      return log4j;
   }

   /**
    * Serializable event record. It is built by the severity methods, or rebuilt when an incoming
    * event cannot be serialized.
    */
   private static final class LogEvent implements IJobLogEvent, Serializable
   {
      /**
       * Transient: after deserialization getJob returns null.
       */
      private final transient IJob job;

      private final long timestamp;

      private final ILogEvent.LogEventSeverity severity;

      private final Object message;

      private final Throwable throwable;

      private final String threadName;

      public LogEvent(IJob job, ILogEvent.LogEventSeverity severity, Object message, Throwable throwable)
      {
         if (severity == null)
         {
            throw new IllegalArgumentException("severity is null");
         }

         this.job = job;
         // Time and thread name are taken when the event is created, on the logging thread.
         timestamp = System.currentTimeMillis();
         this.severity = severity;
         this.message = message;
         this.throwable = throwable;
         threadName = Thread.currentThread().getName();
      }

      public IJob getJob()
      {
         return job;
      }

      public long getTimestamp()
      {
         return timestamp;
      }

      public ILogEvent.LogEventSeverity getSeverity()
      {
         return severity;
      }

      public Object getMessage()
      {
         return message;
      }

      public String getThreadName()
      {
         return threadName;
      }

      public Throwable getThrowable()
      {
         return throwable;
      }
   }

   public void debug(Object message)
   {
      addLogEvent(ILogEvent.LogEventSeverity.SEVERITY_DEBUG, message, null);
   }

   public void debug(Object message, Throwable exception)
   {
      addLogEvent(ILogEvent.LogEventSeverity.SEVERITY_DEBUG, message, exception);
   }

   public boolean isDebugEnabled()
   {
      return getLogger().isDebugEnabled();
   }

   public void info(Object message)
   {
      addLogEvent(ILogEvent.LogEventSeverity.SEVERITY_INFO, message, null);
   }

   public void info(Object message, Throwable exception)
   {
      addLogEvent(ILogEvent.LogEventSeverity.SEVERITY_INFO, message, exception);
   }

   public boolean isInfoEnabled()
   {
      return getLogger().isInfoEnabled();
   }

   public void warn(Object message)
   {
      addLogEvent(ILogEvent.LogEventSeverity.SEVERITY_WARN, message, null);
   }

   public void warn(Object message, Throwable exception)
   {
      addLogEvent(ILogEvent.LogEventSeverity.SEVERITY_WARN, message, exception);
   }

   public boolean isWarnEnabled()
   {
      return getLogger().isEnabledFor(Level.WARN);
   }

   public void error(Object message)
   {
      addLogEvent(ILogEvent.LogEventSeverity.SEVERITY_ERROR, message, null);
   }

   public void error(Object message, Throwable exception)
   {
      addLogEvent(ILogEvent.LogEventSeverity.SEVERITY_ERROR, message, exception);
   }

   public boolean isErrorEnabled()
   {
      return getLogger().isEnabledFor(Level.ERROR);
   }

   public void fatal(Object message)
   {
      addLogEvent(ILogEvent.LogEventSeverity.SEVERITY_FATAL, message, null);
   }

   public void fatal(Object message, Throwable exception)
   {
      addLogEvent(ILogEvent.LogEventSeverity.SEVERITY_FATAL, message, exception);
   }

   public boolean isFatalEnabled()
   {
      return getLogger().isEnabledFor(Level.FATAL);
   }

   /**
    * Climbs to the root job and returns only its text log file. A child's own "log" file is not
    * part of the result.
    */
   public Collection getLogFiles()
   {
      IJob parent = job.getParent();
      if (parent != null)
      {
         return parent.getJobUnit().getLogger().getLogFiles();
      }
      else
      {
         return Collections.singleton(logFile);
      }
   }

   public File getLogFile()
   {
      return logFile;
   }

   /**
    * Read-only view. Reading it still goes through the locking wrapper and can return 0 or null on
    * storage errors.
    */
   public List getLogEvents()
   {
      return Collections.unmodifiableList(logEvents);
   }

   /**
    * Unlike the private overload, this path does not check isEnabledFor. An event forwarded from a
    * child is added to this list at any level, while log4j still filters the text line by this
    * logger's level.
    */
   protected void addLogEvent(ILogEvent event)
   {
      if (event == null)
      {
         throw new IllegalArgumentException("event is null");
      }

      getLogger().log(convertLogSeverity(event.getSeverity()), event.getMessage(), event.getThrowable());

      // The event must be serializable to go into the disk list. Otherwise it is rebuilt: a
      // message that cannot be serialized becomes its String.valueOf text, and the throwable goes
      // through ThrowableUtils.
      if (!ObjectMarshaller.isSerializable(event))
      {
         Object message = event.getMessage();

         if (!ObjectMarshaller.isSerializable(message))
         {
            message = String.valueOf(message);
         }

         Throwable th = ThrowableUtils.makeSerializable(event.getThrowable());

         // Only an IJobLogEvent keeps its job in the rebuilt event; any other event gets a null
         // job.
         event = new LogEvent(event instanceof IJobLogEvent ? ((IJobLogEvent) event).getJob() : null, event.getSeverity(), message, th);
      }

      logEvents.add(event);

      IJob parent = job.getParent();

      // Passes the event up to the parent. The parent's logger must be a Log4jLogger for the cast
      // to succeed, and the parent continues the chain to the root.
      if (parent != null)
      {
         ((Log4jLogger) parent.getJobUnit().getLogger()).addLogEvent(event);
      }
   }

   /**
    * Used by all the debug to fatal methods. A disabled severity produces neither a text line nor
    * a list entry.
    */
   private void addLogEvent(ILogEvent.LogEventSeverity severity, Object message, Throwable throwable)
   {
      if (isEnabledFor(severity))
      {
         ILogEvent evt = new LogEvent(job, severity, message, throwable);

         addLogEvent(evt);
      }
   }

   /**
    * Throws NullPointerException for a null severity and IllegalArgumentException for one that
    * convertLogSeverity does not map.
    */
   public boolean isEnabledFor(ILogEvent.LogEventSeverity severity)
   {
      return getLogger().isEnabledFor(convertLogSeverity(severity));
   }

   /**
    * One-to-one mapping of the five job severities to log4j priorities. Any other value is
    * rejected.
    */
   private Priority convertLogSeverity(ILogEvent.LogEventSeverity severity)
   {
      if (severity.equals(ILogEvent.LogEventSeverity.SEVERITY_DEBUG))
      {
         return Priority.DEBUG;
      }

      if (severity.equals(ILogEvent.LogEventSeverity.SEVERITY_ERROR))
      {
         return Priority.ERROR;
      }

      if (severity.equals(ILogEvent.LogEventSeverity.SEVERITY_FATAL))
      {
         return Priority.FATAL;
      }

      if (severity.equals(ILogEvent.LogEventSeverity.SEVERITY_INFO))
      {
         return Priority.INFO;
      }

      if (severity.equals(ILogEvent.LogEventSeverity.SEVERITY_WARN))
      {
         return Priority.WARN;
      }

      throw new IllegalArgumentException("unknown severity:" + severity);
   }
}
