/*
 * Holds an immutable status record made of a type, a job, a message and an error, plus a growable
 * list of nested statuses, so one result can group others. The error is left out of default
 * serialization. It is written separately after passing through a serializability helper, then
 * read back in the same order.
 */
package com.cydevia.platform.jobs.spi.service;

import com.cydevia.core.util.ThrowableUtils;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobMultiStatus;
import com.cydevia.platform.jobs.IJobStatus;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Basic implementation of the <code>IJobMultiStatus</code>
 */
public class JobStatus implements IJobMultiStatus
{

	private static final long serialVersionUID = -3413332048354397250L;

	private final JobStatusType type;
	private final IJob job;
	private final String message;
	/**
	 * Transient so default serialization skips it; writeObject and readObject carry it instead,
	 * and it is not final because readObject reassigns it.
	 */
	private transient Throwable error;

	public JobStatus(JobStatusType type, IJob job, String message, Throwable error)
	{
		// Only the type is required; job, message and error may be null.
		if (type == null)
			throw new IllegalArgumentException("type is null");
		this.type = type;
		this.job = job;
		this.message = message;
		this.error = error;
	}

	/**
	 * Raw, unsynchronized list that is filled only through addNestedStatus, which rejects null
	 * entries.
	 */
	private final Collection nested = new ArrayList();

	public JobStatusType getType()
	{
		return type;
	}

	public IJob getJob()
	{
		return job;
	}

	public String getMessage()
	{
		return message;
	}

	public Throwable getError()
	{
		return error;
	}

	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder("JobStatus[\n\ttype: ");
		stringBuilder.append(type);
		stringBuilder.append("\n\tjob: ");
		stringBuilder.append(job);
		stringBuilder.append("\n\tmessage: ");
		stringBuilder.append(message);
		stringBuilder.append("\n\terror: ");
		stringBuilder.append(error);
		stringBuilder.append("\n\tnested: ");
		stringBuilder.append(nested);
		stringBuilder.append("\n]");
		return stringBuilder.toString();
	}

	public void addNestedStatus(IJobStatus status)
	{
		if (status == null)
			throw new IllegalArgumentException("status is null");
		nested.add(status);
	}

	public Collection getNestedStatuses()
	{

		// Copies before wrapping, so callers get a snapshot that later additions do not change.
		return Collections.unmodifiableCollection(new ArrayList(nested));
	}

	// Special serializing to handle possible serialization issues with the throwable
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
		// Must come after defaultWriteObject, because readObject reads the default fields first
		// and the error second.
		out.writeObject(ThrowableUtils.makeSerializable(error));
	}

	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
	{
		in.defaultReadObject();
		error = (Throwable) in.readObject();
	}

}
