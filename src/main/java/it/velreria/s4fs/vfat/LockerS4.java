package it.velreria.s4fs.vfat;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class LockerS4 {
	
	private Logger log = Logger.getLogger(this.getClass());
	
	private String reference;
	
	private VFATEngine vfat;
	
	private FileAllocation vfile;
	
	private FileS4 lock;
	
	public static final String PATTERN_UTC_ZULU = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * 3,600,000 ms, i.e. 60 minutes. The short check below is 1,200,000 ms, i.e. 20 minutes.
	 */
	private final long DEFAULT_LONG_CHECK = 1000 * 60 * 60;		//valore in millisecondi 
	private final long DEFAULT_SHORT_CHECK = 1000 * 60 * 20;		//valore in millisecondi
	
	private long longTimeout;
	private long shortTimeout;
	
	LockerS4(VFATEngine vfat,FileAllocation vfile, String reference) {
		this.vfat = vfat;
		this.vfile = vfile;
		this.reference = reference;
	}
	
	
	/**
	 * rilascia il lock preso sul file.
	 * ritorna subito se il lock è inesistente. Effettua una sincronizzazione
	 * sull'oggeto, per garantire che un reacquire non si metta tra l'operazione
	 * stessa. Accediamo direttamente al datastore solamente in caso di reale
	 * rilascio del lock.
	 * 
	 * @return true se il lock è stato rilasciato, altrimenti false
	 */
	public boolean release() {
		
		// With no lock held, returns at once without touching the datastore.
		if (lock == null) 
			return true;
		
		// Class-wide monitor, so release and acquire are serialised across every locker in the
		// JVM.
		synchronized (LockerS4.class) {
			return vfat.releaseLock(this);
		}
		
	}
		
	/**
	 * prende un lock di verifica sul file.
	 * 
	 * @return true se il lock è stato preso, altrimenti false
	 */
	public synchronized boolean acquire() {
	
		return acquire(DEFAULT_SHORT_CHECK, DEFAULT_LONG_CHECK);
	}
	
	
	/**
	 * prende un lock di verifica sul file.
	 * i log su questa funzione possono essere configurati secondo la necessità
	 * allungano i timeout.
	 * 
	 * Se vengono mantenuti i timeout di default consigliati , non vale la pena aumentare 
	 * questi valori , ma ci si deve preoccupare solamente di correggere la frequenza 
	 * con cui si richiama acquire() all'interno del codice. 
	 * 
	 * @param shortTimeout: we consider a suspicious time interval when this time is exceeded 
	 * (defaults to 20 minutes)
	 *  
	 * @param longTimeout: we strongly consider that there is a problem with the lock , and eventually 
	 * release it, if this time is exceeded (defaults to 60 minutes)
	 * 
	 * @return true se il lock è stato preso, altrimenti false
	 */
	public synchronized boolean acquire(long shortTimeout, long longTimeout) {
		
		synchronized (LockerS4.class) {
			
			// Set before lockAcquire, because the timestamp checks it may run read these fields.
			this.shortTimeout = shortTimeout;
			this.longTimeout = longTimeout;
			
			vfat.lockAcquire(this);

			return (lock != null) ? true : false;

		}
		
	}
	
	
	private boolean compareTimestamp(Timestamp value1, Timestamp value2, long check, String note) {
		
		// Absolute difference, so argument order does not matter. A gap equal to the check counts
		// as exceeded. Needs the file's lock timestamp to be non-null.
		long differenza = value1.getTime() - value2.getTime();
		
		differenza = Math.abs(differenza);
		
		boolean ret = (differenza >= check);
		
		if (ret) {
			
			// The timeout is logged in seconds, e.g. 1,200,000 ms is shown as 1200.
			String localString = "[" + getLockName() +"]" + " Waiting time too long (timeout " + (check/1000) + " seconds)";
			localString += " " + note;

			log.warn(localString);
		} 
		
		return ret;
		
	}
	
	/**
	 * @param timestamp the timestamp to compare to the current lock
	 * @return true if the difference between the two timestamps is at least the short timeout.
	 */
	boolean checkShortTimestamp(Timestamp timestamp) {

		return compareTimestamp(vfile.getLock(), timestamp, shortTimeout, "'short timeout'");
	
	}
	
	boolean checkLongTimestamp(Timestamp timestamp) {

		return compareTimestamp(vfile.getLock(), timestamp, longTimeout, "'long timeout'");
	
	}
	
	
	String getLockName() {
		return vfile.getContext() + vfile.getNesting() + vfile.getName();
	}
	
	public boolean isLocked() {
		
		if (lock != null)
			return true;
		
		return false;
	}
	
	public FileAllocation getCoordinate() {
		return vfile;
	}
	
	public FileS4 getLock() {
		return lock;
	}
	
	void setLock(FileS4 lock) {
		this.lock = lock;
	}
	
	public String getReference() {
		return reference;
	}
	
	static String formatTimestamp(Timestamp value) {

		if (value == null)
			return "";

		// A new formatter on each call, since SimpleDateFormat is not thread-safe. Output is UTC,
		// and a null timestamp gives "".
		SimpleDateFormat dateParser = new SimpleDateFormat(
				PATTERN_UTC_ZULU);
		dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return dateParser.format(value.getTime());
	}

}
