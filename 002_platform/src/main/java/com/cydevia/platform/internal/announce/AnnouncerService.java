/*
 * Builds one announcer per transport from the configured contributions and routes each
 * announcement to the announcer registered for its transport. The map is filled once, in the
 * constructor, and is only read afterwards.
 */
package com.cydevia.platform.internal.announce;

import com.cydevia.platform.announce.IAnnouncement;
import com.cydevia.platform.announce.IAnnouncerService;
import com.cydevia.platform.announce.spi.IAnnouncer;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AnnouncerService implements IAnnouncerService {

	@NotNull
	private static Logger log = Logger.getLogger(AnnouncerService.class);
	
	@NotNull
	private final Map<String, IAnnouncer> announcers = new HashMap<String, IAnnouncer>();

	/**
	 * Each class is created through its public no-argument constructor and initialized before
	 * registration. Any failure is logged and that contribution skipped, so a bad entry never
	 * stops the others. A later contribution with the same transport replaces the earlier one.
	 */
	public AnnouncerService(@NotNull List<AnnouncerContribution> contributions) {
		for (AnnouncerContribution ac : contributions) {
			Class announcerClass = ac.getAnnouncerClass();
			try {
				Constructor constructor = announcerClass.getConstructor();
				IAnnouncer announcer = (IAnnouncer) constructor.newInstance();
				announcer.initialize(ac.getProperties());
				
				announcers.put(ac.getTransport(), announcer);
			} catch (Exception e) {
				log.error("Unable to initialize announcer for transport " + ac.getTransport() + ", skipping", e);
			}
		}
	}
	
	/**
	 * An unregistered transport throws rather than dropping the announcement silently.
	 */
	@Override
	public void sendAnnouncement(@NotNull String transport, @NotNull IAnnouncement announcement) throws Exception {
		IAnnouncer announcer = announcers.get(transport);
		if (announcer == null) {
			throw new Exception("No announcer found for transport: " + transport);
		}
		
		announcer.sendAnnouncement(announcement);
	}

	@Override
	public boolean hasAnnouncerForTransport(@NotNull String transport) {
		return announcers.containsKey(transport);
	}
}
