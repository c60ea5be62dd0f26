package com.cydevia.platform.repository.config;

import com.cydevia.platform.service.repository.IRepositoryService;

/**
 * This context object is created for every save/read operation and passed to every
 * data handler. It collects utility methods for those operations. More can be added
 * as necessary.
 * 
 */
public interface IDataHandlerContext {

    /**
     * @return the repository service instance.
     */
    IRepositoryService getRepositoryService();

    /**
     * @return the problem catcher object for reporting problems
     */
    IConfigProblemCatcher getProblemCatcher();
    
}
