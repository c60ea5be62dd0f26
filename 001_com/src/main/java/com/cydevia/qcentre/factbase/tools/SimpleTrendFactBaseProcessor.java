/*
 * Merges facts from a static fact base into a trend fact base, one trend fact per fact id. The
 * array overload does the work for each fact, and the second overload feeds it the facts of each
 * requested type found at the given level below the static root.
 */
package com.cydevia.qcentre.factbase.tools;

import com.cydevia.qcentre.factbase.IBaseElement;
import com.cydevia.qcentre.factbase.IFactBase;
import com.cydevia.qcentre.factbase.IFactElement;
import com.cydevia.qcentre.factbase.ITrendValueFactElement;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.assemble.FactBaseFactory;

import org.apache.log4j.Logger;

public class SimpleTrendFactBaseProcessor {
    private static Logger log = Logger.getLogger(SimpleTrendFactBaseProcessor.class);
    public static void updateTrend(IFactElement[] facts, IFactBase trendFB) {
        for (IFactElement factElement : facts){
            // Every fact must be a value fact, or this cast fails.
            IValueFactElement fact = (IValueFactElement) factElement;
            IBaseElement trendElement = trendFB.findElement(fact.getId());
            if (trendElement!=null){
                if (!(trendElement instanceof ITrendValueFactElement)){
                    // An existing element with the same id that is not a trend fact is logged and
                    // skipped rather than overwritten.
                    log.warn("Skipping non-trend value with id: "+trendElement.getId()+" from trend fact base - wrong configuration");
                    continue;
                }
            }
            ITrendValueFactElement trendFact = (ITrendValueFactElement) trendElement;
            if (trendFact == null){
                // The fact's parent is imported first so the new trend fact can sit under it.
                // Properties are copied only when the trend fact is created, while merge runs for
                // every fact.
                IBaseElement parent = trendFB.importElement(fact.getParent(),false);
                trendFact = FactBaseFactory.getInstance().createTrendValueFactElement(fact.getId(), fact.getProvider(), fact.getType(), fact.getTag(), parent);
                trendFact.addProperties(fact.getProperties());
            }
            trendFact.merge(fact);
        }
    }
    
    public static void updateTrend(IFactBase staticFB, String factTypes[], int level, IFactBase trendFB){
        for (String factType : factTypes){
            updateTrend(staticFB.getRootElement().listFactsOfType(level, factType, null),trendFB);
        }
    }
}
