/*
 * Identifies an element inside a fact base by build artifact, fact base id, tag and element id,
 * written as "artifact:id:tag:elementId". parse splits such a string. The instance methods pass
 * the three fact-base parts, plus false as the last flag, to an IFactBaseRepository to load the
 * fact base, its modification time or the element. Lookups report a missing fact base or an
 * IOException as null or 0 instead of throwing. Static helpers fold modification times over an
 * array of URIs.
 */
package com.cydevia.qcentre.factbase;

import com.cydevia.qcentre.factbase.serialization.IFactBaseRepository;

import java.io.IOException;

public class FactBaseURI {

    private String fb_id;
    private String fb_tag;
    private String buildArtifact;
    private String elementId;
    
    public FactBaseURI(String factBaseId, String factBaseTag, String buildArtifact, String elementId) {
        this.fb_id=factBaseId;
        this.fb_tag=factBaseTag;
        this.buildArtifact=buildArtifact;
        this.elementId=elementId;
    }
    
    /**
     * Needs at least four colon-separated parts; otherwise every field stays "". Because split
     * drops trailing empty strings, "a:f:t:" also yields all-empty fields.
     */
    public static FactBaseURI parse(String uri) {
        String[] splited_uri = uri.split(":");
        String fb_id = "";
        String fb_tag = "";
        String buildArtifact="";
        String elementId="";
        if(splited_uri.length>3) {
            buildArtifact=splited_uri[0];
            fb_id=splited_uri[1];
            fb_tag=splited_uri[2];
            // Takes everything after the third colon, so the element id may itself contain colons:
            // "art:fb:t1:e:9" skips 3+2+2+3=10 characters and gives "e:9".
            elementId=uri.substring(buildArtifact.length()+fb_id.length()+fb_tag.length()+3);
        }
        
        return new FactBaseURI(fb_id, fb_tag, buildArtifact, elementId);
    }

    public String getBuildArtifact() {
        return buildArtifact;
    }
    
    public String getElementId() {
        return elementId;
    }
    
    public String getFactBaseId() {
        return fb_id;
    }
    
    public String getFactBaseTag() {
        return fb_tag;
    }
    
    /**
     * A null or blank tag becomes "", so the result ends with a colon. The element id is left out,
     * and String.valueOf writes a null artifact as "null".
     */
    public String getFactBaseURI() {
    	String tagSuffix = getFactBaseTag();
    	if(tagSuffix==null || tagSuffix.trim().length()==0) tagSuffix="";
        return new StringBuilder(String.valueOf(getBuildArtifact()))
                .append(":")
                .append(getFactBaseId())
                .append(":")
                .append(tagSuffix)
                .toString();
    }
    
    /**
     * Returns null when the fact base does not exist or loading throws IOException.
     */
    public IFactBase getFactBase(IFactBaseRepository factBaseRepository) {
        IFactBase factBase=null;
        if(factBaseRepository.exists(fb_id, buildArtifact, fb_tag, false)) {
            try {
                factBase = factBaseRepository.loadFactBase(fb_id, buildArtifact, fb_tag, false);
            } catch (IOException e) {
                
            }
        }   
        
        return factBase;
    }
    
    /**
     * Returns 0 when the fact base does not exist.
     */
    public long getFactBaseModificationTime(IFactBaseRepository factBaseRepository) {
        if(factBaseRepository.exists(fb_id, buildArtifact, fb_tag, false)) {
            return factBaseRepository.getLastModificationTime(fb_id, buildArtifact, fb_tag, false);
        }else {
            return 0;
        }
    }
  
    /**
     * Returns null when the fact base is missing, loads as null or throws IOException; otherwise
     * it returns the result of findElement.
     */
    public IBaseElement getElement(IFactBaseRepository factBaseRepository) {
        if(factBaseRepository.exists(fb_id, buildArtifact, fb_tag, false)) {
            try {
                IFactBase factBase = factBaseRepository.loadFactBase(fb_id, buildArtifact, fb_tag, false);
                if(factBase==null) {
                    return null;
                }
                return factBase.findElement(elementId);
            } catch (IOException e) {
                return null;
            }
        }else {
            return null;
        }
    }

    /**
     * Starts at 0, so an empty array, or one whose fact bases are all missing, yields 0.
     */
    public static long getNewestModificationTime(FactBaseURI[] factBaseURIs, IFactBaseRepository factBaseRepository) {
        long newest=0L;
        for(FactBaseURI factBaseURI : factBaseURIs) {
            long lmt = factBaseURI.getFactBaseModificationTime(factBaseRepository);
            newest = Math.max(newest, lmt);
        }
        
        return newest;
    }

    /**
     * Starts at the current time, so an empty array yields now; any missing fact base contributes
     * 0 and makes the result 0.
     */
    public static long getOldestModificationTime(FactBaseURI[] factBaseURIs, IFactBaseRepository factBaseRepository) {
        long oldest=System.currentTimeMillis();
        for(FactBaseURI factBaseURI : factBaseURIs) {
            long lmt = factBaseURI.getFactBaseModificationTime(factBaseRepository);
            oldest = Math.min(oldest, lmt);
        }
        
        return oldest;
    }
    
}
