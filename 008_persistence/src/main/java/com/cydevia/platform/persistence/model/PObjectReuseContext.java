package com.cydevia.platform.persistence.model;

import com.cydevia.core.util.threads.ThreadContext;
import com.cydevia.subterra.base.SubterraURI;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calling {@link IDataService#getInstance(SubterraURI)} creates a new 
 * PObject every time, even if it was created before. In code that calls
 * getInstance() many times for the same URI, reincarnating a PObject 
 * object every time is a performance-waste. If {@link PObjectReuseContext}
 * is on, getInstance() will only incarnate a PObject once, and then 
 * reuse it if the same PObject is requested again. <br>
 * Since getInstance() might potentially be called from any point in the system
 * most of the methods in PObject need to be prepared for objects that
 * are being returned to multiple callers.
 **/
public class PObjectReuseContext extends ThreadContext {
	/**
	 * One URI-to-object map per thread; null means no reuse context is open on this thread.
	 */
	private final static @NotNull ThreadLocal<Map<SubterraURI, IPObject>> objectReuseMapTL = new ThreadLocal<>();
	private final boolean rootContext;

	public PObjectReuseContext() {
		super();
		// Only the outermost context on a thread creates the map; nested contexts share it, so
		// objects are reused across all nesting levels.
		rootContext = !isIn();
		if (rootContext) {
			objectReuseMapTL.set(new HashMap<>());
		}
	}

	@Override
	public void close() {
		// Only the outermost context removes the map, so closing a nested context keeps reuse
		// active for the enclosing one.
		if (rootContext) {
			objectReuseMapTL.remove();
		}
		super.close();
	}

	private static boolean isIn() {
		if (objectReuseMapTL.get() != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * used by {@link DataService} only!
	 */
	public static @Nullable Map<SubterraURI, IPObject> getValue() {
		// Null when no context is open on this thread; then every getInstance call incarnates a
		// new object.
		return objectReuseMapTL.get();
	}
}
