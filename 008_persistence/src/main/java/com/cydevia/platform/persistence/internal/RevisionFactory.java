/*
 * Produces Revision objects in the three ways the factory interface asks for: by URI, from an
 * already loaded data object, or as a new object of a prototype. getCommonSuperclass reports
 * Revision as the class of every object it creates.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.Revision;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class RevisionFactory implements IPObjectFactory {

	public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
		Revision object = new Revision(persistence, uri);
		return object;
	}

	public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
		// The Revision is given the data object's own id along with the object itself.
		Revision object = new Revision(persistence, dao.getId(), dao);
		return object;
	}

	public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
		Revision object = new Revision(persistence, prototype);
		return object;
	}
	
	public Class getCommonSuperclass() {
		return Revision.class;
	}
}
