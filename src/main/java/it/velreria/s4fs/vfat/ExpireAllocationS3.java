/*
 * Keeps expiry rows for Amazon S3 copies in s4_016_expire_s3, one per file uid and bucket, and
 * deletes the S3 objects once those rows fall due. expireNow writes a row due at once on its own
 * autocommit connection. save inserts a row and falls back to an update of expire and deleted on a
 * duplicate entry. The inherited deleteExpired selects the due rows of one bucket, removes each
 * object, deletes the row and calls terminator. A missing table is built from createSQL by
 * checkAndCreate, and the failed statement is then run again.
 */
package it.velreria.s4fs.vfat;

import it.velreria.database.dbconnect.ConnectionManager;
import it.velreria.database.dbconnect.DatabaseStatementUnplugged;
import it.velreria.kahuna.util.calendar.EnterpriseCalendar;
import it.velreria.s4fs.S4Engine;
import it.velreria.s4fs.S4Exception;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Mark as deletable Table S3
 * 
 *
 */
public class ExpireAllocationS3 extends ExpireAllocation {

	/**
	 * Used by every statement here and returned by getTableName for the log messages of
	 * checkAndCreate.
	 */
	private final String NAME = "s4_016_expire_s3";
	private Integer bucketUid;
	/**
	 * deleteExpired reads "uid" and "deleted" from rows selected with this list; the order must
	 * match the VALUES list in save.
	 */
	private final String COLUMNS = "uid, bucket, expire, deleted";

	/**
	 * @param uid  uid
	 * @param bucketUid
	 * @param delay days before expiration
	 */
	ExpireAllocationS3(Integer uid, Integer bucketUid, int delay) {
		// expire stays null until getExpire sets it to now plus delay days; with delay 0 it stays
		// null, so update removes the row instead of saving it.
		this.uid = uid;
		this.bucketUid = bucketUid;
		this.delay = delay;
	}

	/**
	 * @param bucketUid
	 * @param expire
	 */
	ExpireAllocationS3(Integer bucketUid, Timestamp expire) {
		// Holder for a sweep: uid is null because selectSQLExpired filters only on bucket and
		// expire.
		this.bucketUid = bucketUid;
		this.expire = expire;
	}

	/**
	 * @param uid  uid
	 * @param bucketUid
	 * @param expire
	 * @param deleted
	 */
	ExpireAllocationS3(Integer uid, Integer bucketUid, Timestamp expire, boolean deleted) {
		this.uid = uid;
		this.bucketUid = bucketUid;
		this.expire = expire;
		this.deleted = deleted;
	}

	/**
	 * Table to mark as deleted
	 * 
	 * @param file
	 * @param deleted
	 * @param cm
	 * @throws VFATException
	 */
	public static void expireNow(FileS4 file, boolean deleted, ConnectionManager cm) throws VFATException {
		// Only the single (uid, bucket) row is written, and rows of other buckets are not touched.
		try {
			DatabaseStatementUnplugged dbsu = DatabaseStatementUnplugged.getInstanceAUTOCOMMIT(cm);
			try {

				ExpireAllocation expire = new ExpireAllocationS3(file.getUid(), file.getBucketUid(), EnterpriseCalendar.now().getTimestamp(), deleted);
				expire.save(dbsu);
			} catch (SQLException sqe) {
				throw new VFATException(sqe);
			} finally {
				dbsu.free();
			}
		} catch (SQLException se) {
			throw new VFATException(se);
		} catch (Exception se) {
			throw new VFATException("Unhandled exception", se);
		}
	}

	@Override
	void save(DatabaseStatementUnplugged dbsu) throws SQLException {

		try {
			StringBuilder sql = new StringBuilder(100);
			sql.append("INSERT INTO ").append(NAME).append(" (").append(this.COLUMNS).append(")");
			sql.append(" VALUES (");
			sql.append("  ").append(this.getUid());
			sql.append(", ").append(this.getBucketUid());
			sql.append(", " ).append(VirtualAllocationTable.Format.toString(this.getExpire()));
			// The flag is stored as given, and deleteExpired later passes it back to fileInfo to
			// look the file up.
			sql.append(", ").append(VirtualAllocationTable.Format.toString(this.isDeleted()));
			sql.append(")");
			try {
				dbsu.execute(sql.toString());
			} catch (SQLException e1) {
				this.checkAndCreate(dbsu, e1);
				dbsu.execute(sql.toString());
			} 
		} catch (SQLException e2) {
			// The update rewrites both expire and deleted of the existing row; any other error is
			// rethrown.
			if (e2.getErrorCode() == 1062) {
				//Duplicate entry 
				StringBuilder sql = new StringBuilder(100);
				sql.append("UPDATE ").append(NAME).append(" SET");
				sql.append("  expire = ").append(VirtualAllocationTable.Format.toString(this.getExpire()));
				sql.append(", deleted = ").append(VirtualAllocationTable.Format.toString(this.isDeleted()));
				sql.append(" WHERE uid = ").append(this.getUid());
				sql.append(" AND bucket = ").append(this.getBucketUid());

				dbsu.execute(sql.toString());
			} else {
				throw e2;
			} 
		}
	}

	@Override
	String createSQL()  {
		StringBuilder sql = new StringBuilder(200);

		sql.append("CREATE TABLE ").append(NAME).append(" (");
		sql.append(" uid int(10) UNSIGNED NOT NULL,");
		sql.append(" bucket int(10) UNSIGNED NOT NULL,");
		sql.append(" expire datetime NOT NULL,");
		sql.append(" deleted tinyint(1) UNSIGNED NOT NULL DEFAULT 0,");
		sql.append(" timerecord timestamp DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,");
		// One pending expiry per file per bucket; timerecord is kept by the database on insert and
		// update.
		sql.append(" primary key (uid, bucket)");
		sql.append(" ) ENGINE = MyISAM");
		sql.append(" COMMENT = 'Scheduled delete for Amazon S3 record'");

		return sql.toString();
	}

	@Override
	public String getTableName() {
		return NAME;
	}

	/**
	 * @return the bucketUid
	 */
	public Integer getBucketUid() {
		return bucketUid;
	}

	/**
	 * @param bucketUid the bucketUid to set
	 */
	void setBucketUid(Integer bucketUid) {
		this.bucketUid = bucketUid;
	}

	@Override
	String deleteSQL() {

		StringBuilder sql = new StringBuilder(100);
		sql.append("DELETE FROM ").append(NAME);
		sql.append(" WHERE uid = ").append(this.getUid());
		sql.append(" AND bucket = ").append(this.getBucketUid());
		// In a sweep, expire is the select cutoff, so a row whose expire was pushed past that
		// cutoff survives.
		sql.append(new StringBuilder(" AND expire <= ").append(VirtualAllocationTable.Format.toString(this.getExpire())).toString());
		return sql.toString();
	}

	@Override
	boolean removeFile(FileS4 file) throws S4Exception {
		// A failure in deleteFile raises S4Exception before the row is removed, so deleteExpired
		// logs it and the row is retried on the next sweep.
		S3FileAction s3 = new S3FileAction(file);
		s3.deleteFile();
		return true;
	}

	@Override
	String selectSQLExpired() {
		StringBuilder sql = new StringBuilder(100);
		sql.append("SELECT ").append(COLUMNS);
		sql.append(" FROM ").append(NAME);
		sql.append(" WHERE bucket = ").append(this.getBucketUid());
		sql.append(new StringBuilder(" AND expire <= ").append(VirtualAllocationTable.Format.toString(this.getExpire())).toString());
		return sql.toString();
	}

	@Override
	void terminator(FileS4 file) throws S4Exception {
		// Only ONLY_S3 files lose their file record here, with no check on owner, unlike the local
		// filesystem variant.
		if (file.getFSPolicy() != FilesystemPolicy.ONLY_S3) {
			return;
		}

		//delete the file record
		S4Engine engine = S4Engine.getInstance();
		VFATEngine vfat = engine.getVFAT();
		vfat.deleteFile(engine.getOwner(), file);
	}	
}
