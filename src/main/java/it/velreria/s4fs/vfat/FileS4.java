/*
 * Open handle on a file record: adds a local real file, an open flag, a write policy and a change
 * marker to FileAllocation. Handles are built from a result row, or copied from another record
 * with a chosen draft flag. createRealFile maps context and nesting onto a directory under a
 * filesystem root and creates its parent directories. Public mutators check the write policy and
 * the open state first. close and delete go through the VFATEngine of the configured S4Engine.
 */
package it.velreria.s4fs.vfat;

import it.velreria.kahuna.lang.XString;
import it.velreria.s4fs.S4Engine;
import it.velreria.s4fs.S4Exception;
import it.velreria.s4fs.S4Status;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FileS4 extends FileAllocation {

	private File realFile;

	private boolean open;

	private WritePolicy writePolicy;

	private boolean changed;

	protected FileS4() {
	}

	FileS4(ResultSet res) throws SQLException, VFATException {
		readRow(res);
	}

	/**
	 * Copies the record with a new draft flag. uid, size, ETag, version id and the compare_
	 * snapshots are not copied and keep their defaults.
	 */
	FileS4(FileAllocation vfile, boolean draft) {
		this.context = vfile.context;
		this.nesting = vfile.nesting;
		this.name = vfile.name;
		this.draft = draft;
		this.creation = vfile.creation;
		this.ownerUid = vfile.ownerUid;
		this.modify = vfile.modify;
		this.modifierUid = vfile.modifierUid;
		this.locking = vfile.locking;
		this.lockerUid = vfile.lockerUid;
		this.fsPolicy = vfile.fsPolicy;

		// Copies element by element, so the two records do not share one expiration array.
		for (int i = 0; i < fsExpiration.length; i++) {
			this.fsExpiration[i] = vfile.fsExpiration[i];
		}

		this.bucketUid = vfile.bucketUid;
		this.s3Grant = vfile.s3Grant;
		this.s3Status = vfile.s3Status;
		this.s3StatusMessage = vfile.s3StatusMessage;
	}

	/**
	 * Example: root "/data", context "/", nesting "a/" and name "f" build "/data/ROOT/a/", which
	 * is trimmed to "/data/ROOT/a", giving the file "/data/ROOT/a/f". The root context gets its
	 * own "ROOT" directory, so its files do not sit directly in the filesystem root.
	 */
	void createRealFile(String filesystemRoot) throws VFATException {

		String parent = filesystemRoot;

		if (context.equals(ROOT))
			parent = parent + ROOT + "ROOT";

		parent += getContext() + getNesting();

		realFile = new File(razionalizzaPath(parent), getName());

		if (realFile != null) {
			try {
				// Only the parent directories are created here; the file itself is not.
				realFile.getParentFile().mkdirs();
			} catch (SecurityException e) {
				throw new VFATException("Security exception in creation of real file path: '" + realFile.getParent() + "'", e);
			} catch (Exception e) {
				throw new VFATException( "Unhandled exception in creation of real file path: '" + realFile.getParent() + "'", e);
			}
		}

	}

	/**
	 * Null, blank or one-character paths give ROOT. Otherwise backslashes become slashes, doubled
	 * slashes are collapsed and one trailing slash is dropped; e.g. "/data//x/" becomes "/data/x".
	 */
	private String razionalizzaPath(String path) {

		if (path == null)
			return ROOT;
		
		path = path.trim();

		if (path.length() <= 1 )
			return ROOT;

		path = XString.replaceAll(path, "\\", "/");

		path = XString.replaceAll(path, "//", "/");

		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);

		return path;
	}

	public final File getRealFile() {
		return realFile;
	}

	/**
	 * Plain concatenation works because nesting is either empty or ends with a slash.
	 */
	public String getCompletePath() {
		return context + nesting + name;
	}

	/**
	 * Requires an open handle and a configured engine; the actual closing is done by
	 * VFATEngine.closeFile.
	 */
	public synchronized void close() throws S4Exception {

		if (isClosed())
			throw new S4Exception(S4Status.FILE_IS_CLOSED);

		S4Engine engine = S4Engine.getInstance();

		if (!engine.isConfigured())
			throw new S4Exception(S4Status.CONFIGURATION_PROBLEM);

		VFATEngine vfat = engine.getVFAT();

		vfat.closeFile(this);
	}

	/**
	 * Example: context "/c/", nesting "n/", uid 7 and name "f" give "/c/n/7-f", and dropping the
	 * first character yields "c/n/7-f". The uid keeps keys apart for records that share a path and
	 * name.
	 */
	protected final String getS3Key() {
		return (context + nesting + uid + "-" + name).substring(1);
	}

	/**
	 * Deletes the local copy through the static VFATEngine call without checking the open or write
	 * state, and reports failure as false instead of throwing.
	 */
	public boolean removeFile() {
		
		try {
			VFATEngine.deleteLocalFylesystem(this);
		}  catch (VFATException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Checks run in order: writable, then open, then engine configured. The method returns true or
	 * throws.
	 */
	public boolean delete() throws S4Exception {
		if (!isWritable())
			throw new S4Exception(S4Status.FILE_NOT_WRITABLE);

		if (isClosed())
			throw new S4Exception(S4Status.FILE_IS_CLOSED);

		S4Engine engine = S4Engine.getInstance();

		if (!engine.isConfigured())
			throw new S4Exception(S4Status.CONFIGURATION_PROBLEM);

		VFATEngine vfat = engine.getVFAT();

		vfat.deleteFile(engine.getOwner(), this);
		
		return true;
	}

	public boolean isClosed() {
		return !open;
	}

	void setOpen(boolean open) {
		this.open = open;
	}

	/**
	 * getS3Grant is called for its side effect: it fills the default, so toCharArray never sees
	 * null. Example: ALL_USERS with WRITE gives index 5 + 2 = 7, turning "0000000000" into
	 * "0000000100". Only the in-memory grant changes.
	 */
	public synchronized boolean changeS3Grant(GroupGrantee grantee, Permission permission, boolean value) throws S4Exception{
		
		if (!isWritable())
			throw new S4Exception(S4Status.FILE_NOT_WRITABLE);
		
		if (isClosed()) 
			throw new S4Exception(S4Status.FILE_IS_CLOSED);
		
		if (!getFSPolicy().useS3()) {
			throw new S4Exception(S4Status.REAL_FILE_NOT_USE_S3);
		}

		getS3Grant();
		
		char[] appo = s3Grant.toCharArray();
		
		int index = grantee.base() + permission.index();
		
		appo[index] = (value) ? '1' : '0'; 
		
		s3Grant = new String(appo);
			
		return true;
	}
	
	/**
	 * An S3 timeout is refused when the policy does not use S3; the other storages have no such
	 * check.
	 */
	public void setFsExpiration(Storage storage, int timeout) throws S4Exception {
		
		if (! isWritable() ) {
			throw new S4Exception(S4Status.FILE_NOT_WRITABLE);
		}
		
		if ( isClosed()) {
			throw new S4Exception(S4Status.FILE_IS_CLOSED);
		}
		
		if (storage.equals(Storage.S3) && (!getFSPolicy().useS3())  ) {
			throw new S4Exception(S4Status.REAL_FILE_NOT_USE_S3);
		}

		
		fsExpiration[storage.index()] = timeout;
		
	}

	/**
	 * Sets all three slots without the S3 policy check of the single-storage form.
	 */
	public void setFsExpiration(int localTimeout, int s3Timeout, int cacheTimeout) throws S4Exception {
		
		if (! isWritable() ) {
			throw new S4Exception(S4Status.FILE_NOT_WRITABLE);
		}
		
		if ( isClosed()) {
			throw new S4Exception(S4Status.FILE_IS_CLOSED);
		}

		fsExpiration[Storage.LOCAL.index()] = localTimeout;
		fsExpiration[Storage.S3.index()] = s3Timeout;
		fsExpiration[Storage.CACHE.index()] = cacheTimeout;
		
	}

	public WritePolicy getWritePolicy() {
		return writePolicy;
	}

	void setWritePolicy(WritePolicy value) {
		writePolicy = value;
	}

	/**
	 * Constant-first equals makes a null policy neither writable nor readonly.
	 */
	public boolean isWritable() {
		return WritePolicy.UPDATABLE.equals(writePolicy);
	}

	public boolean isReadonly() {

		return WritePolicy.READONLY.equals(writePolicy);
	}

	protected boolean isChanged() {
		return changed;
	}

	void setChanged(boolean changed) {
		this.changed = changed;
	}

	/**
	 * Draft records cannot be marked, and the marker only flips the in-memory flag.
	 */
	public void updateMarker() throws S4Exception {

		if (isDraft())
			throw new S4Exception(S4Status.FILE_IN_DRAFT_MODE);

		if (!isWritable())
			throw new S4Exception(S4Status.FILE_NOT_WRITABLE);

		if (isClosed())
			throw new S4Exception(S4Status.FILE_IS_CLOSED);

		log.info("File manually marked as updatable!");

		setChanged(true);
	}

	public void revokeUpdateMarker() throws S4Exception {

		if (isDraft())
			throw new S4Exception(S4Status.FILE_IN_DRAFT_MODE);

		if (!isWritable())
			throw new S4Exception(S4Status.FILE_NOT_WRITABLE);

		if (isClosed())
			throw new S4Exception(S4Status.FILE_IS_CLOSED);

		log.info("Revoke update marker!");

		setChanged(false);
	}
	
	/**
	 * Torna vero se la risorsa è posta sotto la responsabilità di Amazon S3 e quindi puo' esssere disponobile 
	 * a servizi di delivery 
	 * @return boolean
	 */
	public boolean isS3Shared() {
		// A record counts as shared as soon as it carries an S3 ETag.
		if (s3ETag != null) 
			return true;
		
		return false;
	}

}
