/*
 * Holds one file record of the virtual allocation table: its context, nesting and name, its owner
 * and modifier stamps, its lock holder, its storage policy with per-storage expirations, and its
 * S3 bucket, grant, ETag, version and status. readRow fills these fields from a JDBC row and then
 * snapshots the grant, ETag, policy and expirations into the compare_ fields. Later code can
 * compare against that snapshot, and resetS3Grant can roll the grant back to it. Setters are
 * package-private and getters public. The grant is a string of '0'/'1' flags, addressed by grantee
 * base plus permission index.
 */
package it.velreria.s4fs.vfat;

import it.velreria.kahuna.lang.XString;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class FileAllocation {
	
	/**
	 * Instance logger named after the runtime class, so a subclass logs under its own name; FileS4
	 * does use it, for its update-marker messages.
	 */
	@SuppressWarnings("unused")
	Logger log = Logger.getLogger(this.getClass());

	/**
	 * Serves both as the path separator and as the context value that marks the root context.
	 */
	public static final String ROOT = "/";

	protected Integer uid;

	protected String context;

	/**
	 * Relative directory under the context; after setNesting it is either empty or has no leading
	 * slash and ends with one.
	 */
	protected String nesting;
	
	protected String name;

	protected boolean draft;

	protected Timestamp creation;

	protected Integer ownerUid;

	protected Timestamp modify;

	protected Integer modifierUid;

	protected Long size;
	
	protected Timestamp locking;

	protected Integer lockerUid;

	protected FilesystemPolicy fsPolicy;

	/**
	 * One timeout per storage, indexed by Storage.index() for LOCAL, S3 and CACHE.
	 */
	protected int[] fsExpiration = new int[3];

	/**
	 * Ten '0' flags, all grants off: two grantee blocks (bases 0 and 5) times five permission
	 * indices.
	 */
	String S3GRANT_DEFAULT = "0000000000";
	
	protected Integer bucketUid;

	protected String s3Grant;

	protected String s3ETag;
	
	protected String s3VersionId;

	int s3Status;

	String s3StatusMessage;

	/*
	 * the next variables are used to restore the initial status of object read from the datastore
	 */

	protected String compare_s3Grant;
		
	/**
	 * Values captured at the end of readRow; they stay null when the record was never read from a
	 * row.
	 */
	protected String compare_s3ETag;
	
	protected FilesystemPolicy compare_fsPolicy;
	
	protected int[] compare_fsExpiration;
	
	public String getContext() {
		return context;
	}
	
	void setContext(String context) {
		this.context = context;
	}
	
	public String getNesting() {
		return nesting;
	}
	
	/**
	 * Normalizes to the relative form; e.g. " \a\b " trims to "\a\b", becomes "/a/b", loses the
	 * leading slash to "a/b" and gains a trailing one to "a/b/". Null becomes "".
	 */
	void setNesting(String nesting) {
		
		if (nesting == null)
			nesting = "";
		
		nesting = nesting.trim();

		if (nesting.length() > 0) {
			nesting = XString.replaceAll(nesting, "\\", "/");
			
			if (nesting.startsWith(ROOT))
				nesting = nesting.substring(1);

			// The length check keeps an input of "/" as "" instead of turning it back into "/".
			if (nesting.length() > 0 && !nesting.endsWith(ROOT))
				nesting += ROOT;
		}
			
		this.nesting = nesting;
	}
	
	public String getName() {
		return name;
	}
	
	void setName(String name) {
		this.name = name;
	}
	
	public Timestamp getCreation() {
		return creation;
	}
	
	void setCreation(Timestamp creation) {
		this.creation = creation;
	}
	
	public Integer getOwnerUid() {
		return ownerUid;
	}
	
	void setOwnerUid(Integer owner) {
		this.ownerUid = owner;
	}
	
	public Timestamp getModify() {
		return modify;
	}
	
	void setModify(Timestamp modify) {
		this.modify = modify;
	}
	
	public Integer getModifierUid() {
		return modifierUid;
	}
	
	void setModifierUid(Integer modifier) {
		this.modifierUid = modifier;
	}
	
	/**
	 * Null-aware column readers: JDBC getInt/getLong return 0 for SQL NULL, so each helper first
	 * checks getString to tell NULL from a real zero.
	 */
	private static class If {
		
		public static Integer integerNull(ResultSet res, String field) throws SQLException {
			return (res.getString(field) == null) ? null : new Integer(res.getInt(field));
		}
		
		public static Long longNull(ResultSet res, String field) throws SQLException {
			return (res.getString(field) == null) ? null : new Long(res.getLong(field));
		}

		/**
		 * Only a stored 1 is true; NULL and any other number give false.
		 */
		public static boolean toBoolean(ResultSet res, String field) throws SQLException {
			return (res.getString(field) != null) ?
				(1 == res.getInt(field)) ? true : false
			:
				false;
		}
	}
	
	/**
	 * Nesting is read raw rather than through setNesting, so it keeps whatever form the row holds.
	 * Owner is read without the null check, so a NULL owner becomes 0.
	 */
	protected void readRow(ResultSet res) throws SQLException, VFATException {
		
		uid = res.getInt("uid");
		context = res.getString("context");
		nesting = res.getString("nesting");
		name = res.getString("name");
		creation = res.getTimestamp("creation");
		ownerUid = new Integer(res.getInt("owner"));
		modify = res.getTimestamp("modify");
		modifierUid = If.integerNull(res, "modifier");
		size = If.longNull(res, "size");
		locking = res.getTimestamp("locking");
		lockerUid = If.integerNull(res, "locker");
		
		// The policy is rebuilt from the three storage flags, each of which reads false when the
		// column is NULL.
		fsPolicy = FilesystemPolicy.rigenerate(
				If.toBoolean(res, "storage_local"),
				If.toBoolean(res, "storage_s3"),
				If.toBoolean(res, "storage_cache"));

		fsExpiration[Storage.LOCAL.index()] = res.getInt("timeout_local");
		fsExpiration[Storage.S3.index()] = res.getInt("timeout_s3");
		fsExpiration[Storage.CACHE.index()] = res.getInt("timeout_cache");
		
		bucketUid = If.integerNull(res, "s3_bucket");
		s3Grant = res.getString("s3_grant");
		s3ETag = res.getString("s3_etag");
		s3VersionId = res.getString("s3_version_id");

		draft = If.toBoolean(res, "draft");
		
		s3Status = res.getInt("s3_status");
		s3StatusMessage = res.getString("s3_status_message");

		/*
		 * save the initial status of some values read from th Datastore
		 */
		compare_s3Grant = (s3Grant != null) ? new String(s3Grant) : null;
		compare_fsPolicy = fsPolicy;
		compare_s3ETag = (s3ETag != null) ? new String(s3ETag) : null;
		// The array is copied rather than shared, so later writes to fsExpiration leave the
		// snapshot unchanged.
		compare_fsExpiration = new int[fsExpiration.length];
		System.arraycopy(fsExpiration, 0, compare_fsExpiration, 0, fsExpiration.length);
	}

	public Integer getUid() {
		return uid;
	}

	void setUid(Integer uid) {
		this.uid = uid;
	}
	
	public boolean isDraft() {
		return draft;
	}

	void setDraft(boolean draft) {
		this.draft = draft;
	}

	/**
	 * A missing policy defaults lazily to BUFFER, and that default is stored, not just returned.
	 */
	public FilesystemPolicy getFSPolicy() {
		if (fsPolicy == null)
			fsPolicy = FilesystemPolicy.BUFFER;
		
		return fsPolicy;
	}

	void setFSPolicy(FilesystemPolicy value) {
		fsPolicy = value;
	}

	

	/**
	 * Returns the live array, so a caller's writes change this record.
	 */
	public int[] getFSExpiration() {
		return fsExpiration;
	}
	
	public int getFSExpirationLocal() {
		return fsExpiration[Storage.LOCAL.index()];
	}

	public int getFSExpirationCache() {
		return fsExpiration[Storage.CACHE.index()];
	}
	
	public int getFSExpirationS3() {
		return fsExpiration[Storage.S3.index()];
	}
	
	/**
	 * Lazily stores the all-off default, so later direct reads of s3Grant see it too.
	 */
	public String getS3Grant() {
		if (s3Grant == null) {
			s3Grant = S3GRANT_DEFAULT;
		}
		
		return s3Grant;
	}

	/**
	 * Restores the grant read by readRow; on a record not read from a row this sets null, which
	 * the next getS3Grant turns back into the default.
	 */
	public void resetS3Grant() {
		s3Grant = compare_s3Grant;
	}
	
	void setS3Grant(String s3grant) {
		this.s3Grant = s3grant;
	}
	
	/**
	 * Reads the field directly, so a null grant means false rather than the default. Example:
	 * ALL_USERS with READ gives index 5 + 1 = 6, and the result is true only if character 6 is
	 * '1'. A string too short for the index gives false.
	 */
	public boolean isS3Grant(GroupGrantee grantee, Permission permission) {
		
		if (s3Grant == null)
			return false;
	
		int index = grantee.base() + permission.index();
		
		if (s3Grant.length() <= index)
			return false;
		
		return ('1' == s3Grant.charAt(index)) ? true : false;
	}

	public Integer getBucketUid() {
		return bucketUid;
	}
	
	void setBucketUid(Integer bucket) {
		this.bucketUid = bucket;
	}
	
	public Timestamp getLock() {
		return locking;
	}
	
	void setLock(Timestamp lock) {
		this.locking = lock;
	}
	
	/**
	 * Lock state is judged only by the locking timestamp; lockerUid plays no part.
	 */
	public boolean isLocked() {
		if (locking != null)
			return true;
		
		return false;
	}
	
	public Integer getLockerUid() {
		return lockerUid;
	}
	
	void setLockerUid(Integer lockerUid) {
		this.lockerUid = lockerUid;
	}
	
	public Long getSize() {
		return size;
	}

	void setSize(Long size) {
		this.size = size;
	}
	
	public String getS3ETag() {
		return s3ETag;
	}
	
	void setS3ETag(String s3eTagt) {
		this.s3ETag = s3eTagt;
	}
	
	public String getS3VersionId() {
		return s3VersionId;
	}
	
	void setS3VersionId(String s3VersionId) {
		this.s3VersionId = s3VersionId;
	}
	
	public int getS3Status() {
		return s3Status;
	}
	
	void setS3Status(int status) {
		this.s3Status = status;
	}
	
	public String getS3StatusMessage() {
		return s3StatusMessage;
	}
	
	void setS3StatusMessage(String statusMessage) {
		this.s3StatusMessage = statusMessage;
	}
	
	protected String getCompareS3Grant() {
		return compare_s3Grant;
	}
	
	protected String getCompareS3ETag() {
		return compare_s3ETag;
	}

	protected FilesystemPolicy getCompareFSPolicy() {
		return compare_fsPolicy;
	}
	
	/**
	 * Without a snapshot, a zero-filled array sized to the Storage values is created and kept, so
	 * the caller compares against all-zero timeouts.
	 */
	protected int[] getCompareFSExpiration() {
		if (compare_fsExpiration == null) {
			compare_fsExpiration = new int[Storage.values().length];
		}

		return compare_fsExpiration;
	}
}
