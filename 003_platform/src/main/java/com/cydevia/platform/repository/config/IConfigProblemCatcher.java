package com.cydevia.platform.repository.config;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.Date;

/**
 * Interface of repository configuration errors/problems catcher.
 * <p>
 * All methods must be called in the data handler context, otherwise they have no effect.
 * They accept locations of the configurations that are being read.
 * If multiple locations are involved in reading the configuration,
 * use the location of the main directory, i.e. the one whose direct children
 * are configuration files.
 * 
 */
public interface IConfigProblemCatcher {
    
    /**
     * Problems are classed only as WARNING or ERROR; there is no informational level.
     */
    public enum Severity {
        WARNING,
        ERROR
    }
    
    public interface IProblem {
        Date getDate();
        ILocation getLocation();
        Severity getSeverity();
        String getMessage();
        Throwable getThrowable();
    }

    /**
     * startCatching and finishCatching take the main directory location; like every method here,
     * they have no effect outside the data handler context.
     */
    void startCatching(ILocation location);
    void reportProblem(ILocation location, Severity severity, String message, Throwable throwable);
    void finishCatching(ILocation location);
    
    /**
     * The no-argument form is not limited to one location, unlike the overload taking one.
     */
    void clearProblems();
    void clearProblems(ILocation location);

    Collection<ILocation> getProblematicLocations();
    Collection<IProblem> getProblems(ILocation location);
}
