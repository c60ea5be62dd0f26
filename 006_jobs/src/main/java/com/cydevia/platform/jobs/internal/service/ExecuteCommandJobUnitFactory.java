/*
 * Provides job units that run one external command with arguments in the job's working directory.
 * The factory describes the job with a required command string and an optional argument array, and
 * creates units that need setCommand before activate. On each run a unit checks configuration,
 * expands $[...] placeholders in the command and every argument, runs the process through
 * ProcessExecutor with its output logged, and turns the exit value or any exception into a job
 * status.
 */
package com.cydevia.platform.jobs.internal.service;

import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.process.ProcessExecutor;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IExecuteCommandJobUnit;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.ArrayJobParameter;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.platform.jobs.spi.SimpleJobParameter;
import com.cydevia.platform.jobs.spi.service.JobStatus;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class ExecuteCommandJobUnitFactory implements IJobUnitFactory {

	/**
	 * Looked up once, when the class initializes, and shared by every descriptor this factory
	 * builds.
	 */
	private static final String JOB_LABEL = Localization
			.getString("cydevia.jobs.execute.command");

	/**
	 * Executes an external command in the job's working directory.
	 */
	private final class ExecuteCommandJobUnit extends AbstractJobUnit
			implements IExecuteCommandJobUnit {

		/**
		 * @param name
		 * @param creator
		 */
		public ExecuteCommandJobUnit(String name, IJobUnitFactory creator) {
			super(name, creator);
		}

		/**
		 * Null until setCommand runs; activate refuses to proceed while it is still null.
		 */
		private String command;

		/**
		 * Starts as an empty array, so a unit without setArguments still activates and runs the
		 * command with no arguments.
		 */
		@NotNull
		private String[] arguments = new String[0];

		/* (non-Javadoc)
		 * @see com.cydevia.platform.jobs.IExecuteCommandJobUnit#setCommand(java.lang.String)
		 */
		@Override
		public void setCommand(@NotNull String command) {
			this.command = command;
		}

		/* (non-Javadoc)
		 * @see com.cydevia.platform.jobs.IExecuteCommandJobUnit#setArguments(java.lang.String)
		 */
		@Override
		public void setArguments(@NotNull String... arguments) {
			this.arguments = arguments;
		}

		/* (non-Javadoc)
		 * @see com.cydevia.platform.jobs.spi.AbstractJobUnit#activate()
		 */
		@Override
		public void activate() throws GenericJobException {
			// The parent's activation runs before the command check, so it has already happened
			// when the check throws.
			super.activate();
			if (this.command == null) {
				throw new GenericJobException("setCommand() was not called");
			}
			getLogger().info("Will execute command \"" + command + "\" with arguments " + Arrays.toString(arguments));
		}

		/**
		 * Matches $[name] where the name contains no '$' or ']'. For example, "$[jobDir]/out" becomes the
		 * absolute working folder followed by "/out".
		 */
		private final Pattern propertiesExpansionPattern = Pattern
				.compile("\\$\\[([^$\\]]+)\\]");

		@NotNull
		private String expandSystemProperties(@NotNull String s) {
			// appendReplacement copies the text between matches and appendTail adds what follows
			// the last one, so unmatched text survives; for example, "run$[shellExtension]"
			// becomes "run.sh" outside Windows.
			StringBuffer buf = new StringBuffer();

			Matcher m = propertiesExpansionPattern.matcher(s);
			while (m.find()) {
				String name = m.group(1);
				String value = m.group();
				if ("jobDir".equals(name)) {
					value = getWorkDir().getAbsolutePath();
				} else if ("shellExtension".equals(name)) {
					value = isWindows() ? ".bat" : ".sh";
				} else {
					// Any other name is read as a Java system property; an unset property gives
					// null and then an empty string, so "$[x]-y" becomes "-y" when x is unset.
					value = System.getProperty(name);
				}
				if (value == null)
					value = "";
				// quoteReplacement keeps backslashes and dollar signs in the value literal, as in
				// a Windows path, instead of letting appendReplacement read them as group
				// references.
				m.appendReplacement(buf, Matcher.quoteReplacement(value));
			}
			m.appendTail(buf);
			return buf.toString();
		}

		private boolean isWindows() {
			return System.getProperty("os.name").toLowerCase().contains(
					"windows");
		}

		@NotNull
		private String[] expandSystemProperties(@NotNull String[] strings) {
			// Builds a new array and leaves the stored arguments unexpanded, so each run expands
			// them again.
			String[] processed = new String[strings.length];
			for (int i = 0; i < strings.length; i++) {
				processed[i] = expandSystemProperties(strings[i]);
			}
			return processed;
		}

		/* (non-Javadoc)
		 * @see com.cydevia.platform.jobs.spi.AbstractJobUnit#runInternal(com.cydevia.platform.jobs.IProgressMonitor)
		 */
		@Override
		protected IJobStatus runInternal(IProgressMonitor progress) {
			// Potential security breach
        	if (!Configuration.getInstance().security().canRunExecuteCommandJob()) {
        		// This check comes before beginTask, so a refused run returns a failed status
        		// without starting or ending progress.
        		getLogger().info(Localization.getString("security.executeCommandDisabled.message"));
        		return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, null, Localization.getString("security.executeCommandDisabled"), null);
        	}
			progress.beginTask(getName(), 0);
			try {
				// Inside the try, so a cancelled run still reaches progress.done() in the finally
				// block.
				if (progress.isCanceled()) {
					return getStatusCancelled(null);
				}
				String expandedCommand = expandSystemProperties(command);
				String[] expandedArguments = expandSystemProperties(arguments);
				// A zero exit value gives an OK status; any other value gives a failed status
				// whose message includes it, so exit value 2 yields a message built with "2".
				int exitValue = ProcessExecutor.execute(expandedCommand, expandedArguments, null, getWorkDir(), new ProcessWatcher());
				if (exitValue != 0) {
					return getStatusFailed(Localization.getString("core.job.executeCommand.failed.nonZeroExitValue", new String[] {exitValue + ""}), null);						
				}
				return getStatusOK(null);
			} catch (Exception e) {
				// Any exception from expansion or process execution becomes a failed status
				// carrying that exception instead of leaving the job.
				return getStatusFailed(e.getLocalizedMessage(), e);
			} finally {
				progress.done();
			}
		}
		
		/**
		 * A non-static inner class, so it logs through the enclosing unit's logger: standard
		 * output at info, error output at error.
		 */
		private class ProcessWatcher implements ProcessExecutor.IProcessWatcher {

			@Override
			public void output(String line) {
				getLogger().info(line);
			}

			@Override
			public void error(String line) {
				getLogger().error(line);
			}

			@Override
			public void arguments(String command, String[] args, String[] env,
					File dir) {
				getLogger().info("Executing " + command + "\n  -- args " +
							Arrays.toString(args) + "\n  -- env " + Arrays.toString(env)
							+ "\n  -- dir " + dir);
			}
			
		}
	}

	/* (non-Javadoc)
	 * @see com.cydevia.platform.jobs.IJobUnitFactory#getName()
	 */
	@Override
	public String getName() {
		// Not the key JobsRegistration uses, which registers factories under the contribution's
		// name.
		return "execute.command";
	}

	/* (non-Javadoc)
	 * @see com.cydevia.platform.jobs.IJobUnitFactory#getJobDescriptor(com.cydevia.platform.jobs.IJobUnit)
	 */
	@Override
	public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
		BasicJobDescriptor desc = new BasicJobDescriptor(JOB_LABEL, jobUnit);
		JobParameterPrimitiveType stringType = new JobParameterPrimitiveType(
				"String of characters", String.class);
		desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(),
				"command", "Executable command name", stringType)
				.setRequired(true));
		desc.addParameter(new ArrayJobParameter(desc.getRootParameterGroup(),
				"arguments", "Executable command arguments", stringType)
				.setRequired(false));
		return desc;
	}

	/* (non-Javadoc)
	 * @see com.cydevia.platform.jobs.IJobUnitFactory#createJobUnit(java.lang.String)
	 */
	@Override
	public IJobUnit createJobUnit(String name) throws GenericJobException {
		return new ExecuteCommandJobUnit(name, this);
	}
}
