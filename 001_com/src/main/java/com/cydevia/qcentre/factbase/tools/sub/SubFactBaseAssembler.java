/*
 * Builds or refreshes a combined fact base from the source fact bases named by FactBaseURI
 * entries. It loads the stored combined base, or creates an empty one dated at epoch zero. Each
 * entry whose source changed after that date is rebuilt: its old copy is disposed, then the source
 * element is cloned back in under a structure element named by the entry's URI. Removal of all
 * stale entries happens before any cloning. The result is stamped with the current time.
 */
package com.cydevia.qcentre.factbase.tools.sub;

import com.cydevia.qcentre.factbase.FactBaseURI;
import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IFactElement;
import com.cydevia.qcentre.factbase.IStructureElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;
import com.cydevia.qcentre.factbase.assemble.IFactBaseAssembler;
import com.cydevia.qcentre.factbase.serialization.CachedFactBaseRepository;
import com.cydevia.qcentre.factbase.serialization.IFactBaseRepository;

import java.io.IOException;
import java.util.Date;

public class SubFactBaseAssembler implements IFactBaseAssembler {
    
    private static FactBaseFactory factory = FactBaseFactory.getInstance();
    private FactBaseURI[] entries;
    private IFactBaseRepository factBaseRepository;

    public SubFactBaseAssembler(IFactBaseRepository factBaseRepository, FactBaseURI[] entries) {
        this.entries = entries;
        // Both passes read every entry through this one cache wrapper.
        this.factBaseRepository = new CachedFactBaseRepository(factBaseRepository);
    }
    
    
    private long getLastModificationTime(FactBaseURI entry) {
        return factBaseRepository.getLastModificationTime(entry.getFactBaseId(), entry.getBuildArtifact(), entry.getFactBaseTag(),false);
    }
    
    public IFactBase assemble(String id,String artifactId,String tag) {
        IFactBase factBase = null;
        try {
            factBase = factBaseRepository.loadFactBase(id, artifactId, tag,false);
        } catch (IOException e) {
            // A read failure is only printed and is handled like a missing base, which leads to a
            // full rebuild.
            e.printStackTrace();
        }
        if (factBase==null) {
            factBase = factory.createFactBase(id,artifactId,tag);
            // Epoch zero makes every entry with a positive modification time count as newer.
            factBase.setLastModificationTime(new Date(0));
        }
            
        // delete updated
        for (FactBaseURI entry:entries) {
            // we rebuild this one
            if (factBase.getLastModificationTime().getTime()<getLastModificationTime(entry)) {
                entry.getFactBase(factBaseRepository);
                // remove all existing entries for this factbase
                IStructureElement fbEntry = (IStructureElement) factBase.findElement(entry.getElementId());
                if (fbEntry!=null) fbEntry.dispose();
            }
        }
        
        
        for (FactBaseURI entry:entries) {
            // we rebuild this one
            if (factBase.getLastModificationTime().getTime()<getLastModificationTime(entry)) {
                IFactBase fb = entry.getFactBase(factBaseRepository);
                IStructureElement fbEntry = (IStructureElement) factBase.findElement(entry.getElementId());
                String prefix = entry.getFactBaseURI();
                // add all new entries
                IBaseElement baseElement = fb.findElement(entry.getElementId());
                if (baseElement!=null) {
                    if (fbEntry==null) {
                    // we create a new one
                        fbEntry = factory.createStructureElement(prefix, baseElement.getProvider(), "factbase", fb.getTag(), factBase.getRootElement());
                    }
                    
                    if (baseElement instanceof IFactElement) {
                        // Cloned ids get the URI plus ":" as a prefix. Fact elements pass true as
                        // the last argument; others pass false.
                        baseElement.clone(fbEntry,prefix+":",true);
                    } else {
                        baseElement.clone(fbEntry,prefix+":",false);
                    }
                }
            }
        }
        // Stamping after cloning means the next run rebuilds only entries modified after this
        // moment.
        factBase.setLastModificationTime(new Date());
        return factBase;
    }    
}
