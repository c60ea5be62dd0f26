package com.cydevia.qcentre.factbase.assemble;

import com.cydevia.qcentre.factbase.IFactBase;

/**
 * Assemble a new fact base model 
 * 
 */
public interface IFactBaseAssembler {

	
	/**
	 * Builds a new fact base model from the configuration, baseline and reference strings.
	 */
	IFactBase assemble(String configuration, String baseline, String reference);

}
