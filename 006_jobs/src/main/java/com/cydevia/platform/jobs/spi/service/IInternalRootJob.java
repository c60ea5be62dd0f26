/*
 * Extends the internal job contract with a working directory that can be set and read back.
 */
package com.cydevia.platform.jobs.spi.service;

import java.io.File;

public interface IInternalRootJob extends IInternalJob
{

	public void setWorkDir(File dir);

	public File getWorkDir();

}
