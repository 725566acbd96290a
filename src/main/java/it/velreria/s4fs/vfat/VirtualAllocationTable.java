package it.velreria.s4fs.vfat;

import it.velreria.database.dbconnect.ConnectionManager;
import it.velreria.database.dbconnect.DatabaseStatementUnplugged;
import it.velreria.kahuna.util.calendar.EnterpriseCalendar;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * The VFAT table (s4_010_vfat): one record for each file, by context, nesting and name.
 * A lock is the locking time and the locker of a record.
 */
class VirtualAllocationTable extends Autocreate {

	private final String NAME = "s4_010_vfat";

	private ConnectionManager cm;

	/**
	 * SQL literals
	 */
	static class Format {

		/**
		 * @return datetime literal, NULL for null
		 */
		static String toString(Timestamp value) {
			if (value == null)
				return "NULL";

			// Milliseconds are kept because locking is datetime(3) and lock times are compared by
			// equality in acquireLock and lockRelease. The JVM default time zone applies.
			return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(value) + "'";
		}

		/**
		 * @return quoted string literal, NULL for null
		 */
		static String toString(String value) {
			if (value == null)
				return "NULL";

			// MariaDB reads a backslash as an escape inside literals, so it is doubled; quotes are
			// doubled too. Example: it's becomes 'it''s'.
			return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
		}

		static String toString(boolean value) {
			return value ? "1" : "0";
		}
	}

	VirtualAllocationTable(ConnectionManager cm) {
		this.cm = cm;
	}

	@Override
	public String getTableName() {
		return NAME;
	}

	@Override
	String createSQL() {
		// The unique coordinate key allows at most one record per context, nesting and name.
		return createSQL(" AUTO_INCREMENT", ", unique key coordinate (context, nesting, name)", "Virtual file allocation table");
	}

	/**
	 * Shared with the garbage table so that both keep the same columns in the same order, which
	 * INSERT ... SELECT * in moveToGarbage requires.
	 */
	String createSQL(String uidOption, String keys, String comment) {
		StringBuilder sql = new StringBuilder(1200);

		sql.append("CREATE TABLE ").append(getTableName()).append(" (");
		sql.append(" uid int(10) UNSIGNED NOT NULL").append(uidOption).append(",");
		sql.append(" context varchar(64) NOT NULL,");
		sql.append(" nesting varchar(128) NOT NULL,");
		sql.append(" name varchar(128) NOT NULL,");
		sql.append(" draft tinyint(1) UNSIGNED NOT NULL DEFAULT 1,");
		sql.append(" creation datetime NULL,");
		sql.append(" owner int(10) UNSIGNED NOT NULL,");
		sql.append(" modify datetime NULL,");
		sql.append(" modifier int(10) UNSIGNED NULL,");
		sql.append(" size bigint(20) UNSIGNED NULL,");
		sql.append(" locking datetime(3) NULL,");
		sql.append(" locker int(10) UNSIGNED NULL,");
		sql.append(" storage_local tinyint(1) UNSIGNED NOT NULL DEFAULT 0,");
		sql.append(" storage_s3 tinyint(1) UNSIGNED NOT NULL DEFAULT 0,");
		sql.append(" storage_cache tinyint(1) UNSIGNED NOT NULL DEFAULT 0,");
		sql.append(" timeout_local int(10) NOT NULL DEFAULT 0,");
		sql.append(" timeout_s3 int(10) NOT NULL DEFAULT 0,");
		sql.append(" timeout_cache int(10) NOT NULL DEFAULT 0,");
		sql.append(" s3_bucket int(10) UNSIGNED NULL,");
		sql.append(" s3_grant varchar(10) NULL,");
		sql.append(" s3_etag varchar(64) NULL,");
		sql.append(" s3_version_id varchar(255) NULL,");
		sql.append(" s3_status int(10) NOT NULL DEFAULT 0,");
		sql.append(" s3_status_message text NULL,");
		sql.append(" timerecord timestamp DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,");
		sql.append(" primary key (uid)").append(keys);
		// utf8_bin compares names byte by byte, so names differing only in case are different
		// records.
		sql.append(" ) ENGINE = MyISAM DEFAULT CHARSET = utf8 COLLATE = utf8_bin");
		sql.append(" COMMENT = '").append(comment).append("'");

		return sql.toString();
	}

	/**
	 * All three parts must match exactly; an empty nesting matches only an empty nesting.
	 */
	private static String coordinate(FileAllocation allocation) {
		StringBuilder sql = new StringBuilder(100);
		sql.append("context = ").append(Format.toString(allocation.getContext()));
		sql.append(" AND nesting = ").append(Format.toString(allocation.getNesting()));
		sql.append(" AND name = ").append(Format.toString(allocation.getName()));
		return sql.toString();
	}

	/**
	 * @param allocation FileAllocation : by uid when set, else by context, nesting and name
	 * @return FileS4 : null if no record
	 * @throws VFATException
	 */
	FileS4 load(FileAllocation allocation) throws VFATException {
		StringBuilder sql = new StringBuilder(200);
		sql.append("SELECT * FROM ").append(getTableName()).append(" WHERE ");
		// A set uid wins, and the coordinate is then ignored.
		sql.append((allocation.getUid() != null) ? "uid = " + allocation.getUid() : coordinate(allocation));

		return work(cm, dbsu -> {
			ResultSet res = getResultSet(dbsu, sql.toString());
			return res.next() ? new FileS4(res) : null;
		});
	}

	/**
	 * @return the existing record as it is, else a new draft of the allocation's owner and policy
	 * @throws VFATException
	 */
	FileS4 create(FileAllocation allocation) throws VFATException {
		// An existing record is returned as it is, even a draft or one of another owner.
		FileS4 file = load(allocation);
		if (file != null)
			return file;

		// The unique coordinate key rejects this insert if a record for the name appeared since
		// the load.
		insert(new FileS4(allocation, true));
		// Reloaded to get the AUTO_INCREMENT uid and the column defaults.
		return load(allocation);
	}

	private void insert(FileS4 draft) throws VFATException {
		StringBuilder sql = new StringBuilder(400);
		sql.append("INSERT INTO ").append(getTableName());
		sql.append(" (context, nesting, name, draft, creation, owner, locking, locker");
		sql.append(", storage_local, storage_s3, storage_cache, s3_status_message)");
		sql.append(" VALUES (").append(Format.toString(draft.getContext()));
		sql.append(", ").append(Format.toString(draft.getNesting()));
		sql.append(", ").append(Format.toString(draft.getName()));
		// New records always start as drafts; creation is set now, while modify and size are set
		// only by save.
		sql.append(", 1");
		sql.append(", ").append(Format.toString(EnterpriseCalendar.now().getTimestamp()));
		sql.append(", ").append(draft.getOwnerUid());
		sql.append(", ").append(Format.toString(draft.getLock()));
		sql.append(", ").append(draft.getLockerUid());
		sql.append(", ").append(Format.toString(draft.getFSPolicy().useLocal()));
		sql.append(", ").append(Format.toString(draft.getFSPolicy().useS3()));
		sql.append(", ").append(Format.toString(draft.getFSPolicy().useCache()));
		// Stored so that lockRelease can recognise a draft that only a lock created by this same
		// message.
		sql.append(", ").append(Format.toString(draft.getS3StatusMessage()));
		sql.append(")");

		work(cm, dbsu -> execute(dbsu, sql.toString()));
	}

	void save(FileS4 file) throws VFATException {
		StringBuilder sql = new StringBuilder(600);
		// Rewrites every mutable column by uid; coordinate, owner and lock are not touched, so a
		// save leaves a lock in place.
		sql.append("UPDATE ").append(getTableName()).append(" SET");
		sql.append("  draft = ").append(Format.toString(file.isDraft()));
		sql.append(", creation = ").append(Format.toString(file.getCreation()));
		sql.append(", modify = ").append(Format.toString(file.getModify()));
		sql.append(", modifier = ").append(file.getModifierUid());
		sql.append(", size = ").append(file.getSize());
		sql.append(", storage_local = ").append(Format.toString(file.getFSPolicy().useLocal()));
		sql.append(", storage_s3 = ").append(Format.toString(file.getFSPolicy().useS3()));
		sql.append(", storage_cache = ").append(Format.toString(file.getFSPolicy().useCache()));
		sql.append(", timeout_local = ").append(file.getFSExpirationLocal());
		sql.append(", timeout_s3 = ").append(file.getFSExpirationS3());
		sql.append(", timeout_cache = ").append(file.getFSExpirationCache());
		sql.append(", s3_bucket = ").append(file.getBucketUid());
		sql.append(", s3_grant = ").append(Format.toString(file.getS3Grant()));
		sql.append(", s3_etag = ").append(Format.toString(file.getS3ETag()));
		sql.append(", s3_version_id = ").append(Format.toString(file.getS3VersionId()));
		sql.append(", s3_status = ").append(file.getS3Status());
		sql.append(", s3_status_message = ").append(Format.toString(file.getS3StatusMessage()));
		sql.append(" WHERE uid = ").append(file.getUid());

		work(cm, dbsu -> execute(dbsu, sql.toString()));
	}

	void status(FileS4 file) throws VFATException {
		StringBuilder sql = new StringBuilder(200);
		// Only the S3 status columns, so a status can be recorded without writing the rest of the
		// record.
		sql.append("UPDATE ").append(getTableName()).append(" SET");
		sql.append("  s3_status = ").append(file.getS3Status());
		sql.append(", s3_status_message = ").append(Format.toString(file.getS3StatusMessage()));
		sql.append(" WHERE uid = ").append(file.getUid());

		work(cm, dbsu -> execute(dbsu, sql.toString()));
	}

	/**
	 * Schedule (or unschedule) the file's removal from the storage after its timeout
	 * @param storage Storage : LOCAL and CACHE for the owner's filesystem, S3 for the file's bucket
	 * @param owner Owner : owner of the local copy
	 * @param file FileS4
	 * @throws VFATException
	 */
	void updateExpire(Storage storage, Owner owner, FileS4 file) throws VFATException {
		int timeout = file.getFSExpiration()[storage.index()];

		// S3 schedules are kept per bucket, local and cache ones per owner, because each owner
		// holds its own local copy.
		if (storage == Storage.S3)
			new ExpireAllocationS3(file.getUid(), file.getBucketUid(), timeout).update(cm);
		else
			new ExpireAllocationFS(file.getUid(), owner.getUid(), timeout).update(cm);
	}

	void updateExpireCACHE(FileS4 file, Owner owner) throws VFATException {
		updateExpire(Storage.CACHE, owner, file);
	}

	/**
	 * Delete the record
	 * @param garbage boolean : true to move the record to the garbage table
	 * @throws VFATException
	 */
	void delete(FileS4 file, boolean garbage) throws VFATException {
		String where = "uid = " + file.getUid();

		work(cm, dbsu -> garbage ? moveToGarbage(dbsu, where) : execute(dbsu, "DELETE FROM " + getTableName() + " WHERE " + where));
	}

	/**
	 * @return the number of records moved
	 */
	private int moveToGarbage(DatabaseStatementUnplugged dbsu, String where) throws SQLException {
		GarbageAllocationTable garbage = new GarbageAllocationTable(cm);

		StringBuilder sql = new StringBuilder(200);
		sql.append("INSERT INTO ").append(garbage.getTableName());
		sql.append(" SELECT * FROM ").append(getTableName()).append(" WHERE ").append(where);
		// The copy runs first, so a failing copy throws before the delete and the record stays.
		garbage.execute(dbsu, sql.toString());

		return execute(dbsu, "DELETE FROM " + getTableName() + " WHERE " + where);
	}

	void cleaningExpiredLOCAL(Owner owner, Timestamp now) throws VFATException {
		new ExpireAllocationFS(owner.getUid(), now).deleteExpired(cm);
	}

	void cleaningExpiredS3(int bucketUid, Timestamp now) throws VFATException {
		new ExpireAllocationS3(bucketUid, now).deleteExpired(cm);
	}

	/**
	 * Schedule for removal now the local copies of the (deleted) file of every owner but the executor
	 */
	void expireNowDistributedFiles(Owner executor, FileS4 file) throws VFATException {
		ExpireAllocationFS.expireNowWithExclude(file, true, cm, executor);
	}

	/**
	 * Move to the garbage the owner's unlocked drafts created before the limit
	 * @return the number of records moved
	 */
	int expireDraft(Owner owner, Timestamp limit) throws VFATException {
		StringBuilder where = new StringBuilder(100);
		where.append("owner = ").append(owner.getUid());
		where.append(" AND draft = 1 AND locking IS NULL");
		where.append(" AND creation < ").append(Format.toString(limit));

		return work(cm, dbsu -> moveToGarbage(dbsu, where.toString()));
	}

	/**
	 * @return number and total size of the context's files (drafts left out)
	 */
	VFATStatistics statistics(String context) throws VFATException {
		StringBuilder sql = new StringBuilder(200);
		// COALESCE turns the NULL sum of an empty context into 0, and records with a NULL size add
		// nothing. Example: files of 3 and 4 bytes plus a draft give 2 files and 7 bytes.
		sql.append("SELECT COUNT(*) AS files, COALESCE(SUM(size), 0) AS size");
		sql.append(" FROM ").append(getTableName());
		sql.append(" WHERE context = ").append(Format.toString(context));
		sql.append(" AND draft = 0");

		return work(cm, dbsu -> {
			ResultSet res = getResultSet(dbsu, sql.toString());
			res.next();
			return new VFATStatistics(res.getLong("files"), res.getLong("size"));
		});
	}

	/**
	 * Take the lock of the handle's coordinate: a new draft record for a name that has none, an
	 * unlocked record, a refresh of the handle's own lock, or another's lock found stale.
	 * Each change is conditional on the lock time read, so two handles never both win.
	 * The handle gets the locked record, or null when the lock is not taken.
	 * @throws VFATException
	 */
	void acquireLock(LockerS4 locker, Timestamp time) throws VFATException {
		FileAllocation coordinate = locker.getCoordinate();
		FileS4 current = load(coordinate);
		FileS4 lock = null;

		if (current == null) {
			// No record yet: a draft claims the name, with the lock time already set.
			FileS4 draft = new FileS4(coordinate, true);
			draft.setLock(time);
			// If another handle inserts first, the unique coordinate key makes this insert fail
			// instead of creating a second lock.
			insert(draft);
			lock = load(coordinate);
		} else {
			// The record is free, or this is a refresh: the handle holds a lock and the record
			// still carries that exact time.
			boolean take = !current.isLocked()
					|| (locker.isLocked() && current.getLock().equals(coordinate.getLock()));

			if (!take) {
				// The stale checks see the other holder's lock time; the coordinate gets the new
				// time only if this call wins.
				coordinate.setLock(current.getLock());
				locker.checkShortTimestamp(time);
				take = locker.checkLongTimestamp(time);
			}

			StringBuilder sql = new StringBuilder(200);
			sql.append("UPDATE ").append(getTableName()).append(" SET");
			sql.append("  locking = ").append(Format.toString(time));
			sql.append(", locker = ").append(coordinate.getLockerUid());
			sql.append(" WHERE uid = ").append(current.getUid());
			// Compare-and-set: the update matches only while locking is still the value read, NULL
			// included.
			sql.append(" AND locking ").append(current.isLocked() ? "= " + Format.toString(current.getLock()) : "IS NULL");

			// One affected row means this handle won; zero means someone changed the lock in
			// between, so lock stays null.
			if (take && work(cm, dbsu -> execute(dbsu, sql.toString())) == 1) {
				current.setLock(time);
				current.setLockerUid(coordinate.getLockerUid());
				lock = current;
			}
		}

		if (lock != null)
			coordinate.setLock(time);
		locker.setLock(lock);
	}

	/**
	 * Release the lock: delete the draft record that only the lock created, else clear the lock
	 * @param lock FileS4 : the locked record
	 * @throws VFATException
	 */
	void lockRelease(FileS4 lock) throws VFATException {
		StringBuilder where = new StringBuilder(200);
		where.append(" WHERE uid = ").append(lock.getUid());
		where.append(" AND locking = ").append(Format.toString(lock.getLock()));

		StringBuilder delete = new StringBuilder(200);
		delete.append("DELETE FROM ").append(getTableName()).append(where);
		// Deletes only a draft still holding the status message written at insert, that is, one
		// the lock alone created.
		delete.append(" AND draft = 1 AND s3_status_message = ").append(Format.toString(lock.getS3StatusMessage()));

		String clear = "UPDATE " + getTableName() + " SET locking = NULL, locker = NULL" + where;

		// Clears the lock only when nothing was deleted; 1 stands for the deleted draft.
		work(cm, dbsu -> (execute(dbsu, delete.toString()) == 0) ? execute(dbsu, clear) : 1);
	}
}
