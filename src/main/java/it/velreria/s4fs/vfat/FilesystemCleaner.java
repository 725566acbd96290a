/*
 * Background task that purges expired files. After a one-minute startup delay it loops forever,
 * running one cleaning pass and then sleeping for the configured cleaner delay in seconds. Each
 * pass cleans expired local files, cleans expired S3 files of the engine's bucket when S3 is in
 * use, and expires draft records. An interrupt ends the loop at the next sleep.
 */
package it.velreria.s4fs.vfat;

import it.velreria.kahuna.util.calendar.EnterpriseCalendar;
import it.velreria.s4fs.S4Config;
import it.velreria.s4fs.S4Engine;

import java.util.Calendar;

import org.apache.log4j.Logger;

public class FilesystemCleaner implements Runnable {
	
	private Logger log = Logger.getLogger(this.getClass());
	
	private S4Config config;
	private S4Engine engine;
	
	/**
	 * Captured in run, so stop has nothing to interrupt before the thread starts.
	 */
	private Thread iThread;

	public FilesystemCleaner(S4Engine engine) {
		this.engine = engine;
		this.config = engine.getConfig();

		log.info("Cleaner thread ready to start");
	}
	
	public void run() {
		
		iThread = Thread.currentThread();

		log.info("Cleaner startup sleep (60 seconds)");
		
		try {
			Thread.sleep(1 * 60 * 1000L);	//1 minuti
		} catch (InterruptedException e) {
			log.error("Thread interrupted with exception", e);
			stop();
			return;
		}
		
		while (true) {
			
			execute();
			
			// The delay is configured in seconds; e.g. 300 becomes 300000 ms.
			long millis = config.getCleanerDelay() * 1000;
			
			if (log.isDebugEnabled()) {
				EnterpriseCalendar sveglia = EnterpriseCalendar.now();
				sveglia.add(Calendar.SECOND, config.getCleanerDelay());

				log.debug("Cleaner thread sleep until " + sveglia.formatISO8601withTimezone() );
			}
			
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				log.error("Thread interrupted with exception", e);
				stop();
				return;
			}
			
			if (log.isDebugEnabled()) {
				log.debug("Cleaner thread is awake");
			}
		}
	}
	
	/**
	 * Synchronized on this cleaner, so two passes through the same instance never overlap.
	 */
	private synchronized void execute() {
		
		if (log.isDebugEnabled())
			log.debug("Cleaning in progress....");
		
		VFATEngine vfat = engine.getVFAT();
		
		if (log.isDebugEnabled())
			log.debug("Cleaning file on " + Storage.LOCAL + " storage");
		vfat.cleaningExpiredFilesLOCAL();
		
		if (engine.useS3Service()) {
			if (log.isDebugEnabled())
				log.debug("Cleaning file on " + Storage.S3 + " storage");

			vfat.cleaningExpiredFilesS3(vfat.getBucket().getUid() );
		}

		if (log.isDebugEnabled())
			log.debug("Expire DRAFT record");
		
		// Returns how many draft records were marked expired.
		int ret = vfat.expireDraftRecord(1);

		if (log.isDebugEnabled())
			log.debug("Marked " + ret + " records");
		
		if (log.isDebugEnabled())
			log.debug("Cleaning finished!");
	}
	
	/**
	 * Interrupting wakes a sleeping run, which then calls stop again and returns.
	 */
	public void stop() {
		if (iThread == null)
			return;
		
		try {
			iThread.interrupt();
		} catch (Exception e) {
			log.error(e.getClass().getSimpleName() + " interrupting cleaner thread", e);
		}
	
		log.info("Cleaner thread stopped");
	}
	
}
