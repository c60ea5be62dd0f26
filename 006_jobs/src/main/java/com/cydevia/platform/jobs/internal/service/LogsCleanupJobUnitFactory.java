/*
 * Provides a job unit that deletes old log files. Each configured entry has the form
 * "folder|regex", and files are grouped by the name prefix the regex matches. setFilePatterns and
 * setMaxFileAgeDays must be called before activate. activate checks both and computes a cutoff
 * time. runInternal then walks each entry and, for every prefix group, keeps the newest file and
 * deletes the other files older than the cutoff. Malformed entries and failed deletions are
 * counted and turn the final status into a failure.
 */
package com.cydevia.platform.jobs.internal.service;

import com.cydevia.core.util.FileHelper;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.ILogsCleanupJobUnit;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.ArrayJobParameter;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.platform.jobs.spi.SimpleJobParameter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogsCleanupJobUnitFactory implements IJobUnitFactory
{
   private final static String JOB_LABEL = Localization.getString("cydevia.jobs.logs.cleanup");

   public IJobUnit createJobUnit(String name) throws GenericJobException
   {
      return new LogsCleanupJobUnit(name, this);
   }

   /**
    * Declares the two required parameters: maxFileAgeDays as an Integer and filePatterns as an
    * array of Strings.
    */
   public IJobDescriptor getJobDescriptor(IJobUnit jobUnit)
   {
      BasicJobDescriptor desc = new BasicJobDescriptor(JOB_LABEL, jobUnit);

      JobParameterPrimitiveType integerType = new JobParameterPrimitiveType("Integer", Integer.class);
      JobParameterPrimitiveType stringType = new JobParameterPrimitiveType("String", String.class);

      desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "maxFileAgeDays", "Max. log file age (in days)", integerType).setRequired(true));
      desc.addParameter(new ArrayJobParameter(desc.getRootParameterGroup(), "filePatterns", "Log file patterns", stringType).setRequired(true));

      return desc;
   }

   public String getName()
   {
      return "logs.cleanup";
   }

   private final class LogsCleanupJobUnit extends AbstractJobUnit implements ILogsCleanupJobUnit
   {

      public LogsCleanupJobUnit(String name, IJobUnitFactory creator)
      {
         super(name, creator);
      }

      private String[] filePatterns = null;

      private int ageInDays = 0;

      /**
       * Cutoff in epoch milliseconds. Only files modified before it can be deleted.
       */
      private long limit;

      public void activate() throws GenericJobException
      {
         super.activate();
         if (filePatterns == null)
         {
            throw new GenericJobException("setFilePatterns() was not called");
         }
         // Also catches a missing call, since ageInDays starts at 0.
         if (ageInDays <= 0)
         {
            throw new GenericJobException("setMaxFileAgeDays() was not called or with negative or zero value");
         }
         // The long cast comes first so the product cannot overflow an int. For 30 days it is
         // 2,592,000,000 ms, which is above Integer.MAX_VALUE. For 7 days it is 604,800,000 ms.
         limit = System.currentTimeMillis() - ((long) ageInDays) * 24 * 3600 * 1000l;
      }

      /**
       * One unit per pattern entry; runInternal reports a unit only for entries that contain '|'.
       */
      public int getWorkLength()
      {
         return filePatterns.length;
      }

      /**
       * Groups the regular files in dir (sub-directories are skipped) by the text the regex
       * matches at the start of each name.
       */
      private Map<String, List<File>> collectFiles(File dir, Pattern regex)
      {
         Map<String, List<File>> ret = new HashMap<String, List<File>>();
         File[] files = dir.listFiles(new FileFilter()
         {
            public boolean accept(File pathname)
            {
               return pathname.isFile();
            }
         });
         // listFiles returns null for a missing or non-directory folder. The empty result means
         // nothing is deleted and no error is counted.
         if (files == null)
         {
            return ret;
         }

         for (File file : files)
         {
            String name = file.getName();
            Matcher matcher = regex.matcher(name);
            // lookingAt anchors the match at the start only. With regex "server", both
            // "server.log" and "server.log.1" fall into the group "server", and "old-server.log"
            // is skipped.
            if (matcher.lookingAt())
            {
               String prefix = name.substring(matcher.start(), matcher.end());
               List<File> fileSet = ret.get(prefix);
               if (fileSet == null)
               {
                  fileSet = new ArrayList<File>();
                  ret.put(prefix, fileSet);
               }
               fileSet.add(file);
            }
         }
         return ret;
      }

      @Override
      protected IJobStatus runInternal(IProgressMonitor progress)
      {
         progress.beginTask(getName(), 0);
         try
         {
            int errors = 0;
            for (String filePattern : filePatterns)
            {
               progress.setTaskName("File pattern " + filePattern);
               getLogger().info("File pattern " + filePattern);
               // Splits at the first '|', so the folder part cannot contain '|' but the regex part
               // can. An entry with no '|' is counted as an error.
               int idx = filePattern.indexOf('|');
               if (idx < 0)
               {
                  getLogger().error("Invalid pattern: " + filePattern);
                  errors++;
               }
               else
               {
                  File folder = new File(filePattern.substring(0, idx));
                  String pattern = filePattern.substring(idx + 1);
                  // An invalid regex throws PatternSyntaxException out of runInternal.
                  // progress.done still runs in finally.
                  Map<String, List<File>> files = collectFiles(folder, Pattern.compile(pattern));

                  for (Map.Entry<String, List<File>> entry : files.entrySet())
                  {
                     String computedPrefix = entry.getKey();
                     progress.setTaskName("Computed file prefix " + computedPrefix);
                     getLogger().info("Computed file prefix " + computedPrefix);
                     List<File> fileSet = entry.getValue();
                     // Sorts newest first by modification time, so index 0 is the file that is
                     // always kept.
                     Collections.sort(fileSet, new Comparator<File>()
                     {
                        public int compare(File o1, File o2)
                        {
                           return o1.lastModified() > o2.lastModified() ? -1 : o1.lastModified() < o2.lastModified() ? 1 : 0;
                        }

                     });

                     for (int index = 0; index < fileSet.size(); index++)
                     {
                        File f = fileSet.get(index);
                        // the newest file of each prefix is always kept
                        if (index > 0 && f.lastModified() < limit)
                        {
                           progress.setTaskName("Deleting file " + f.getAbsolutePath());
                           getLogger().info("Deleting file " + f.getAbsolutePath());
                           try
                           {
                              FileHelper.delete(f);
                           }
                           catch (IOException e)
                           {
                              getLogger().error("Unable to delete file " + f.getAbsolutePath());
                              errors++;
                           }
                        }
                        else
                        {
                           getLogger().info("Keeping file " + f.getAbsolutePath());
                        }
                     }
                  }
                  // Counted once per well-formed entry, even when its folder held no matching
                  // files.
                  progress.worked(1);
               }
            }
            // The failure message carries the total count of malformed entries and failed
            // deletions.
            if (errors > 0)
            {
               return getStatusFailed(Localization.getString("core.job.logsCleanup.failed.cleanup", new String[] { errors + "" }), null);
            }
            return getStatusOK(null);
         }
         finally
         {
            progress.done();
         }
      }

      /**
       * Must be called before activate, which rejects a null array.
       */
      public void setFilePatterns(String... filePatterns)
      {
         this.filePatterns = filePatterns;
      }

      public void setMaxFileAgeDays(int age)
      {
         this.ageInDays = age;
      }
   }
}
