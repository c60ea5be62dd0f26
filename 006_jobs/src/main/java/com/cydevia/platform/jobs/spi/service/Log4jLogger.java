/*
 * Adapts a log4j Logger to the ILogger interface, passing each call to the same-named logger
 * method after prepending an optional prefix to the message. Warn, error and fatal checks use
 * isEnabledFor with a Priority, while debug and info use the logger's own checks.
 */
package com.cydevia.platform.jobs.spi.service;

import com.cydevia.platform.jobs.ILogger;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class Log4jLogger implements ILogger
{

	private final Logger logger;

	/**
	 * When null, messages pass through unchanged.
	 */
	private final String prefix;

	public Log4jLogger(Logger logger)
	{
		this(logger, null);
	}

	public Log4jLogger(Logger logger, String prefix)
	{
		this.logger = logger;
		this.prefix = prefix;
	}

	/**
	 * With prefix "job1: " and message 42 the result is the String "job1: 42"; without a prefix
	 * the original object is returned, so log4j renders it itself.
	 */
	protected Object adjustMessage(Object message)
	{
		if (prefix == null)
			return message;

		return new StringBuilder(prefix).append(message).toString();
	}

	public void debug(Object message)
	{
		logger.debug(adjustMessage(message));
	}

	public void debug(Object message, Throwable throwable)
	{
		logger.debug(adjustMessage(message), throwable);
	}

	public boolean isDebugEnabled()
	{
		return logger.isDebugEnabled();
	}

	public void info(Object message)
	{
		logger.info(adjustMessage(message));
	}

	public void info(Object message, Throwable throwable)
	{
		logger.info(adjustMessage(message), throwable);
	}

	public boolean isInfoEnabled()
	{
		return logger.isInfoEnabled();
	}

	public void warn(Object message)
	{
		logger.warn(adjustMessage(message));
	}

	public void warn(Object message, Throwable throwable)
	{
		logger.warn(adjustMessage(message), throwable);
	}

	public boolean isWarnEnabled()
	{
		return logger.isEnabledFor(Priority.WARN);
	}

	public void error(Object message)
	{
		logger.error(adjustMessage(message));
	}

	public void error(Object message, Throwable throwable)
	{
		logger.error(adjustMessage(message), throwable);
	}

	public boolean isErrorEnabled()
	{
		return logger.isEnabledFor(Priority.ERROR);
	}

	public void fatal(Object message)
	{
		logger.fatal(adjustMessage(message));
	}

	public void fatal(Object message, Throwable throwable)
	{
		logger.fatal(adjustMessage(message), throwable);
	}

	public boolean isFatalEnabled()
	{
		return logger.isEnabledFor(Priority.FATAL);
	}

	/**
	 * No files or events are tracked here, so all three accessors return null rather than empty
	 * collections.
	 */
	public Collection getLogFiles()
	{
		return null;
	}

	public File getLogFile()
	{
		return null;
	}

	public List getLogEvents()
	{
		return null;
	}

}
