/*
 * Coordinates files between a database allocation table, the local filesystem and an S3 volume,
 * through a single process-wide engine made by newInstance. Callers look files up with existsFile,
 * fileInfo or loadFile, or reserve one with createFile, which returns an open, updatable FileS4.
 * closeFile then stamps times and size, saves the record, sets expirations, uploads when the
 * policy uses S3, and removes the local copy when the policy keeps none. loadFile fetches a
 * missing local copy through syncronizeFile. The engine's owner is stamped on created records and
 * passed to expiration and lock calls; locks use LockerS4 handles from getLockHandle, acquired and
 * released here.
 */
package it.velreria.s4fs.vfat;

import it.velreria.database.dbconnect.ConnectionManager;
import it.velreria.kahuna.util.calendar.EnterpriseCalendar;
import it.velreria.s4fs.S4Bucket;
import it.velreria.s4fs.S4Exception;
import it.velreria.s4fs.S4Status;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class VFATEngine {

	/**
	 * Manage VFAT unique Engine
	 */
	private static VFATEngine instance;
	
	/**
	 * Set VFAT Engine
	 * @param cmWritable ConnectionManager
	 * @param owner Owner : VFAT Engine owner/executor
	 * @param bucket S4Bucket
	 */
	public synchronized static VFATEngine newInstance(ConnectionManager cmWritable, Owner owner, S4Bucket bucket) {
		
		// Only the first call's connection manager, owner and bucket are used; later calls return
		// the existing engine and ignore their arguments.
		if(instance == null)
			instance = new VFATEngine(cmWritable, owner, bucket);
		
		return instance;
	}
	
	private Logger log = Logger.getLogger(this.getClass());
	private Owner owner;
	private S4Bucket bucket;
	
	/**
	 * Live file records; lookups, creation, saves, expirations, cleaning and locks all go through
	 * this table.
	 */
	private VirtualAllocationTable at;
	/**
	 * Garbage table, read only by fileInfo when garbage is true.
	 */
	private GarbageAllocationTable atd;
	
	/**
	 * Create new VFAT Manager
	 * @param cm ConnectionManager
	 * @param owner Owner
	 * @param bucket S4Bucket
	 */
	private VFATEngine(ConnectionManager cm, Owner owner, S4Bucket bucket) {

		synchronized(VFATEngine.class) {
			// Fields are assigned only when no engine is registered yet; newInstance holds the
			// same class lock, so the check and assignment cannot interleave with another call.
			if(instance == null) {
				
				instance = this;
		
				at = new VirtualAllocationTable(cm);
				atd = new GarbageAllocationTable(cm);
				
				this.owner = owner;
				this.bucket = bucket;
				log.info(VFATEngine.class.getSimpleName() + " instance is starting!");
			}
		}
	}
	
	/**
	 * Check if file exists
	 * @param context String
	 * @param nesting String
	 * @param name String
	 * @return True if file found in VFAT
	 * @throws VFATException
	 */
	public boolean existsFile(String context, String nesting, String name) throws VFATException {
		
		if(log.isDebugEnabled())
			log.debug("Check if file exists on VFAT");

		// The key is context, nesting and name; the uid is left unset.
		FileAllocation allocation = new FileAllocation();
		allocation.setContext(context);
		allocation.setNesting(nesting);
		allocation.setName(name);
		FileS4 file = at.load(allocation);
		
		// Any record counts, including draft or locked ones that loadFile would reject.
		if(file != null)
			return true;
		else
			return false;
	}
	
	public FileS4 loadFile(String filesystemRoot, String context, String nesting, String name) 
			throws VFATException, S4Exception {
		// The write policy defaults to READONLY.
		return loadFile(filesystemRoot, context, nesting, name, WritePolicy.READONLY);
	}
	/**
	 * Load file from VFAT
	 * @param context String
	 * @param nesting String
	 * @param name String
	 * @param writable WritePolicy : write policy to set on the loaded file
	 * @return FileS4 : null if file do not exist
	 * @throws VFATException if file is in draft mode or locked
	 * @throws S4Exception if file system has problems
	 */
	public FileS4 loadFile(String filesystemRoot, String context, String nesting, String name, WritePolicy writable) 
			throws VFATException, S4Exception {
		
		if(log.isDebugEnabled())
			log.debug("Load file from VFAT");

		FileAllocation allocation = new FileAllocation();
		allocation.setContext(context);
		allocation.setNesting(nesting);
		allocation.setName(name);

		FileS4 file = at.load(allocation);

		// A missing record gives null rather than an exception, so callers must check for it.
		if(file == null)
			return null;
		
		// closeFile clears the draft flag, so a draft here is a file reserved by createFile but
		// not yet closed.
		if(file.isDraft())
			throw new VFATException("File in draft mode; open with create: " + VFATException.coordinate(file));

		if(file.isLocked())
			throw new VFATException("File in draft mode; open with create: " + VFATException.coordinate(file));
		
		// Resolves the local path under filesystemRoot before syncronizeFile tests whether it
		// exists.
		file.createRealFile(filesystemRoot);
		
		syncronizeFile(filesystemRoot, file);

		file.setWritePolicy(writable);
		// Starts unchanged, so closeFile uploads to S3 only if something later sets changed or the
		// S3 status is nonzero.
		file.setChanged(false);
		file.setOpen(true);
		
		return file;
	}
	
	/**
	 * Recovery FileS4 information record from VFAT by context.nesting.name key.
	 * Not S3 or filesystem support 
	 * @param filesystemRoot
	 * @param context String
	 * @param nesting String
	 * @param name String
	 * @return FileS4
	 * @throws VFATException
	 */
	public FileS4 fileInfo(String filesystemRoot, String context, String nesting, String name) 
			throws VFATException {
		
		if(log.isDebugEnabled())
			log.debug("Load file info from VFAT by name");

		FileAllocation allocation = new FileAllocation();
		allocation.setContext(context);
		allocation.setNesting(nesting);
		allocation.setName(name);
		FileS4 file = at.load(allocation);
		
		if(file == null)
			return null;
		
		// Only resolves the local path; unlike loadFile it skips the draft and lock checks and
		// never downloads.
		file.createRealFile(filesystemRoot);
		
		return file;
	}
	
	/**
	 * Recovery FileS4 information record from VFAT by primary key UID.
	 * Not S3 or filesystem support 
	 * @param filesystemRoot
	 * @param uid Integer
	 * @param garbage boolean : true if info is recovered from garbage
	 * @return FileS4
	 * @throws VFATException
	 */
	public FileS4 fileInfo(String filesystemRoot, Integer uid, boolean garbage) 
			throws VFATException {
		
		if(log.isDebugEnabled())
			log.debug("Load file info from VFAT by uid");

		FileAllocation allocation = new FileAllocation();
		allocation.setUid(uid);
		FileS4 file = null;
		// The same uid is looked up in the garbage table atd instead of the live table.
		if(garbage)
			file = atd.load(allocation);
		else
			file = at.load(allocation);
		
		if(file == null)
			return null;
		
		file.createRealFile(filesystemRoot);
		
		return file;
	}
	
	/**
	 * Return VFAT owner
	 * @return Owner
	 */
	public Owner getOwner() {
		return owner;
	}

	/**
	 * Check VFAT (currently only logs the request)
	 * @throws VFATException
	 */
	public void check() throws VFATException {
		
		if(log.isDebugEnabled())
			log.debug("Check VFAT");
		
	}
	
	/**
	 * Return record number and size of files of a single context
	 * @param context String
	 * @return VFATStatistics
	 */
	public VFATStatistics contextStatistic(String context) throws VFATException {
		
		if(log.isDebugEnabled())
			log.debug("Recovery context VFAT statistics");
		
		return at.statistics(context);
	}

	/**
	 * Create a new file
	 * @param filesystemRoot String
	 * @param context String
	 * @param parent String
	 * @param name String
	 * @param fsPolicy FilesystemPolicy
	 * @param wp WritePolicy
	 * @return FileS4
	 * @throws VFATException if file already exist in context/nesting on VFAT
	 */
	public synchronized FileS4 createFile(String filesystemRoot, String context, String parent, String name, 
			FilesystemPolicy fsPolicy, WritePolicy wp) 
			throws VFATException {
		
		if(log.isDebugEnabled())
			log.debug("Create new file");
		
		// overwriteLocal is true here, so a leftover local file is deleted when wp is UPDATABLE.
		return manageFile(filesystemRoot, context, parent, name, fsPolicy, wp, true);
	}
	
	private synchronized FileS4 manageFile(String filesystemRoot, String context, String nesting, String name, 
			FilesystemPolicy fsPolicy, WritePolicy wp, boolean overwriteLocal) 
			throws VFATException {

		// Names are rejected before any database work.
		checkFileName(name);
		
		FileAllocation allocation = new FileAllocation();
		// The owner uid is stamped so a draft can be matched to its creator below.
		allocation.setOwnerUid(owner.getUid());
		allocation.setContext(context);
		allocation.setNesting(nesting);
		allocation.setName(name);
		allocation.setFSPolicy(fsPolicy);
		
		FileS4 file = at.create(allocation);
		
		// Non-draft with UPDATABLE reuses the existing record for rewriting; non-draft otherwise
		// is a duplicate. A draft must belong to this engine's owner, e.g. draft owner 7 against
		// engine owner 3 throws.
		if(!file.isDraft())
			if(wp.equals(WritePolicy.UPDATABLE)) {
				;
			} else {
				throw new VFATException("VFAT duplicate creation request: " + VFATException.coordinate(file));
			}
		else
			if(!file.getOwnerUid().equals(owner.getUid()))
				throw new VFATException("Different draft owner (" + file.getOwnerUid() + " vs " + owner.getUid() + "): " + VFATException.coordinate(file));

		file.createRealFile(filesystemRoot);

		// With READONLY, or without overwriteLocal, any file already at the local path makes
		// creation fail.
		if(file.getRealFile().exists()) {
			if(overwriteLocal && wp.equals(WritePolicy.UPDATABLE)) {
				deleteLocalFylesystem(file);
			} else {
				throw new VFATException("File duplicated on local filesystem: '" + file.getRealFile().getPath() + "'");
			}
		}
		
		file.setWritePolicy(WritePolicy.UPDATABLE); /* next rows are correct, second time file exist and is updatable */
		// changed set to true makes closeFile upload when the policy uses S3.
		file.setChanged(true);
		file.setOpen(true);
		return file;
	}
	
	/**
	 * Each character is tested separately so the message names it; an empty name passes, and a
	 * null name throws NullPointerException from indexOf.
	 */
	public void checkFileName(String name) throws VFATException {
		
		if(name.indexOf("/") >= 0)
			throw new VFATException("Character / (slash) is not valid in file name");

		if(name.indexOf("\\") >= 0)
			throw new VFATException("Character \\ (backslash) is not valid in file name");
		
		if(name.indexOf("*") >= 0)
			throw new VFATException("Character * (asterix) is not valid in file name");

		if(name.indexOf("!") >= 0)
			throw new VFATException("Character ! is not valid in file name");
		
		if(name.indexOf("?") >= 0)
			throw new VFATException("Character ? is not valid in file name");

		if(name.indexOf(" ") >= 0)
			throw new VFATException("Character blank is not valid in file name");
		
		if(name.indexOf("'") >= 0)
			throw new VFATException("Character ' is not valid in file name");

		if(name.indexOf("\"") >= 0)
			throw new VFATException("Character \" is not valid in file name");
		
	}
	
	protected static void deleteLocalFylesystem(FileS4 file) 
			throws VFATException {

		try {
		
			// A false return from delete is turned into an error. VFATException extends Throwable,
			// not Exception, so this throw is not caught by the catch blocks below.
			if(!file.getRealFile().delete()) {
				throw new VFATException("Existent file do not deleted: '" + file.getRealFile().getPath() + "'");
			}

		} catch (SecurityException e) {
			throw new VFATException("Security exception in delete overwritable file: '" + file.getRealFile().getPath() + "'", e);
		} catch (Exception e) {
			throw new VFATException("Unhandled exception in delete overwritable file: '" + file.getRealFile().getPath() + "'", e);
		}
	}
	
	/**
	 * Sync with database
	 * @param file FileS4
	 * @throws VFATException
	 */
	private void store(FileS4 file) 
			throws VFATException {
		
		// Null is rejected before locking on the file.
		if(file == null)
			throw new NullPointerException();
		
		// Locks on the file object, as closeFile and deleteFile do; the lock is reentrant, so
		// calls from closeFile do not block.
		synchronized(file) {

			if(log.isDebugEnabled())
				log.debug("Store data on VFAT record");
			
			at.save(file);
			
		}
	}

	/**
	 * Update status of file on VFAT/Permanent
	 * @param file FileS4
	 * @throws VFATException
	 */
	private void status(FileS4 file, int status, String message) 
			throws VFATException {
		
		if(log.isDebugEnabled())
			log.debug("Update status of VFAT record");
		
		// The outcome is recorded on the object before at.status persists it; a nonzero status
		// makes the next closeFile upload again even if the file is unchanged.
		file.setS3Status(status);
		file.setS3StatusMessage(message);
		at.status(file);
	}

	/**
	 * Download file if needed
	 * @param filesystemRoot
	 * @param file
	 * @throws VFATException
	 * @throws S4Exception
	 */
	public synchronized void syncronizeFile(String filesystemRoot, FileS4 file) 
			throws VFATException, S4Exception {
		
		if(log.isDebugEnabled())
			log.debug("Synchronize file from delocalizated filesystem");
		
		boolean download = false;
		
		// A download is needed only when the policy keeps a local or cache copy that is missing; a
		// missing copy without S3 is an error.
		if(file.getFSPolicy().useLocal() || file.getFSPolicy().useCache()) /* update from S3 required if not exist */
			if(!file.getRealFile().exists()) {
				if(file.getFSPolicy().useS3()) {
					download = true;
				} else {
					throw new VFATException("File not found on local filesystem: " + VFATException.coordinate(file));
				}
			}
		
		if(download) {
			
			// Even under an S3 policy, a file not marked shared has no remote copy to fetch.
			if(!file.isS3Shared())
				throw new VFATException("File not found on local filesystem (not shared): " + VFATException.coordinate(file));

			log.info("Download file from Amazon S3 volume to " + file.getRealFile().getPath());
			S3FileAction s3Action = new S3FileAction(file);
			s3Action.downloadFile();
		}
		
		// A positive cache expiration is refreshed on every synchronization, not only after a
		// download.
		if(file.getFSExpirationCache() > 0)
			at.updateExpireCACHE(file, owner);

	}
	
	/**
	 * Save record on database and update file storage
	 * @param file FileS4
	 * @throws S4Exception
	 */
	public synchronized void closeFile(FileS4 file) 
			throws S4Exception {
		
		if(log.isDebugEnabled())
			log.debug("Close file on VFAT");
		
		if(file == null)
			throw new NullPointerException();
		
		synchronized(file) {

			// Needs a resolved path that exists, because the size is read from it.
			if(file.getRealFile() == null)
				throw new S4Exception(S4Status.REAL_FILE_NULL);
			
			if(!file.getRealFile().exists())
				throw new S4Exception(S4Status.REAL_FILE_NOT_EXIST, ": '" + file.getRealFile().getPath() + "'");

			// The first close turns a draft into a file, and creation and modify get the same
			// timestamp. Later closes move only modify. Both cases set the modifier to the file's
			// owner uid.
			if(file.isDraft()) {
				file.setCreation(EnterpriseCalendar.now().getTimestamp());
				file.setModifierUid(file.getOwnerUid());
				file.setModify(file.getCreation());
				file.setDraft(false);
			} else {
				file.setModifierUid(file.getOwnerUid());
				file.setModify(EnterpriseCalendar.now().getTimestamp());
			}
			// Size comes from disk at close time.
			file.setSize(file.getRealFile().length());

			try {
				// Saved before expirations and upload, so the record reflects the close even if
				// the upload later fails.
				store(file); 	/* sync-store on VFAT */
			} catch (VFATException e) {
				throw new S4Exception(S4Status.VFAT_EXCEPTION, e);
			}
			
			// Expiration errors from the table are only logged; any other exception aborts the
			// close.
			try {
				if(log.isDebugEnabled())
					log.debug("Check and set storage expiration policy (" + Storage.LOCAL + " and " + Storage.CACHE + ")");
				at.updateExpire(Storage.LOCAL, owner, file);
				at.updateExpire(Storage.CACHE, owner, file);
			} catch (VFATException e) {
				log.error(S4Status.FILE_EXPIRATION_SETUP.toString(), e);
			} catch (Exception e) {
				throw new S4Exception(S4Status.UNHANDLED_EXCEPTION, e);
			}
			
			if(file.getFSPolicy().useS3()) {
	
				if(log.isDebugEnabled())
					log.debug("File has to be stored on Amazon S3 volume");
				
				// Uploads when content changed or an earlier upload left a nonzero status, e.g. an
				// unchanged file whose last upload failed is sent again.
				if(file.isChanged() || file.getS3Status() != 0) {
				
					try {
						
						S3FileAction s3Action = new S3FileAction(file);
						s3Action.uploadFile();
						
					} catch (S4Exception e) {
						try {
							// The failure status is persisted before rethrowing, so the next close
							// retries; the method leaves here with the file still open and
							// updatable.
							status(file, e.getStatusCode(), e.getMessage());
						} catch (VFATException e1) {
							throw new S4Exception(S4Status.VFAT_EXCEPTION, e);
						}
						throw e;
					}
					
					try {
						if(log.isDebugEnabled())
							log.debug("Check and set storage expiration policy (" + Storage.S3 + ")");
						at.updateExpire(Storage.S3, owner, file);
					} catch (VFATException e) {
						log.error(S4Status.FILE_EXPIRATION_SETUP.toString(), e);
					} catch (Exception e) {
						throw new S4Exception(S4Status.UNHANDLED_EXCEPTION, e);
					}
					
					try {
						// A second save records the state after the upload and the S3 expiration.
						store(file); 	/* sync-store on VFAT */
					} catch(VFATException e) {
						throw new S4Exception(S4Status.VFAT_EXCEPTION, e);
					}
					
				} else {
				
					if(log.isDebugEnabled())
						log.debug("No change found in file, no upload on Amazon S3 volume");
				}
			}
			
			// Runs after any upload, so a policy without a local copy still sends the file before
			// removing it.
			if(!file.getFSPolicy().useLocal()) {
				if(log.isDebugEnabled())
					log.debug("File has to be delete from local filesystem");
				file.removeFile();
			}
			
			// BUFFER records are removed from the table at the end of every close.
			if(file.getFSPolicy() == FilesystemPolicy.BUFFER) {
				try {
					if(log.isDebugEnabled())
						log.debug("Delete file from VFAT (Garbage)");
					at.delete(file, true);
				} catch(VFATException e) {
					throw new S4Exception(S4Status.VFAT_EXCEPTION, e);
				}
			}
			
			// Resets the object so it reads as closed and unchanged.
			file.setWritePolicy(WritePolicy.READONLY);
			file.setChanged(false);
			file.setOpen(false);
		}
	}

	public boolean cleaningExpiredFilesS3(int bucketUid) {
		
		if(log.isDebugEnabled())
			log.debug("Cleaning expired file from " + Storage.S3 + " storage");

		try {
			// S3 cleaning is scoped by bucket uid, while LOCAL cleaning below is scoped by the
			// engine owner; both report failure only as false.
			at.cleaningExpiredS3(bucketUid, EnterpriseCalendar.now().getTimestamp());

			return true;
		} catch (VFATException e) {
			log.error("Unthrowable VFATException cleaning expired files from " + Storage.S3 + " storage");
			return false;
		}
	}
	
	public boolean cleaningExpiredFilesLOCAL() {
		
		if(log.isDebugEnabled())
			log.debug("Cleaning expired file from " + Storage.LOCAL + " storage");

		try {
			at.cleaningExpiredLOCAL(owner, EnterpriseCalendar.now().getTimestamp());

			return true;
		} catch (VFATException e) {
			log.error("Unthrowable VFATException cleaning expired files from " + Storage.LOCAL + " storage");
			return false;
		}
	}

	public S4Bucket getBucket() {
		return bucket;
	}

	public void setBucket(S4Bucket bucket) {
		this.bucket = bucket;
	}
	
	/**
	 * The order is table record, then the remote copy if shared, then the local file, then
	 * distributed copies; a table failure stops before any storage is touched. executor is used
	 * only for the distributed expiry.
	 */
	public void deleteFile(Owner executor, FileS4 file) 
			throws S4Exception {

		if(file == null)
			throw new NullPointerException();

		synchronized(file) {
			
			try {
				if(log.isDebugEnabled())
					log.debug("Delete file from VFAT (Garbage)");
				at.delete(file, true);
			} catch(VFATException e) {
				throw new S4Exception(S4Status.VFAT_EXCEPTION, e);
			}
			
			if(file.isS3Shared()) {

				S3FileAction action = new S3FileAction(file);
				action.deleteFile();
				
			}
			
			file.removeFile();
			
			if(file.getFSPolicy().isDistributable())
				try {
					at.expireNowDistributedFiles(executor, file);
				} catch (VFATException e) {
					throw new S4Exception(S4Status.VFAT_EXCEPTION, e);
				}
		}
	}
	
	// *************************
	// Locker section
	// *************************
	
	public LockerS4 getLockHandle(String context, String nesting, String name, String reference) {

		// Names this engine's owner as both owner and locker and keeps the reference in the status
		// message field; nothing is written until lockAcquire.
		FileAllocation vfile = new FileAllocation();
		vfile.setOwnerUid(owner.getUid());
		vfile.setContext(context);
		vfile.setNesting(nesting);
		vfile.setName(name);
		vfile.setLockerUid(owner.getUid());
		vfile.setS3StatusMessage("Lock reference: " + reference);
		
		return new LockerS4(this, vfile, reference);
	}
	
	public void lockAcquire(LockerS4 locker) {
		
		if(log.isDebugEnabled())
			log.debug("(" + locker.getReference() + ") Acquire lock with key '" + locker.getLockName() + "' now!");
		
		try {
			
			// getTimeInMillis gives the same instant whatever the calendar's zone.
			Timestamp timestamp = new Timestamp(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis());
			at.acquireLock(locker, timestamp);
			
		} catch (VFATException e) {
			// Failures are only logged, so the caller cannot tell from this method whether the
			// lock was taken.
			log.error("(" + locker.getReference() + ") Unthrowable VFATException acquiring with key '" + locker.getLockName() + "'");
		}
	}
	
	public boolean releaseLock(LockerS4 locker) {

		if(log.isDebugEnabled())
			log.debug("(" + locker.getReference() + ") Release lock with key '" + locker.getLockName() + "' now!");
				
		try {
			at.lockRelease(locker.getLock());
			// The handle's lock is cleared only after a successful release; on failure it stays
			// set and false is returned.
			locker.setLock(null);
			return true;
		} catch (VFATException e) {
			log.error("(" + locker.getReference() + ") Unthrowable VFATException relearing with key '" + locker.getLockName() + "'", e);
		}
		return false;
	}

	int expireDraftRecord(int dayDelay) {

		if(log.isDebugEnabled())
			log.debug("Expire DRAFT record insert " + dayDelay + " days ago");
		
		try {
			Calendar limitTime = Calendar.getInstance();
			// dayDelay 3 run on day 10 gives a limit of day 7 at the current time of day; the
			// count comes from expireDraft, or 0 on failure.
			limitTime.add(Calendar.DATE, -dayDelay);
			return at.expireDraft(owner, new Timestamp(limitTime.getTimeInMillis()));
		} catch (VFATException e) {
			log.error("Unthrowable VFATException expiring draft record", e);
			
			return 0;
		}

	}
	
}
