/*
 * Keeps per-owner expiry rows in s4_015_expire_fs, keyed by file uid and owner, and removes local
 * copies of files once those rows fall due. Rows are written by save, which inserts and falls back
 * to an update on a duplicate key, or by expireNowWithExclude, which replaces every row of a uid
 * with one row per owner except one. The inherited deleteExpired runs selectSQLExpired, then calls
 * removeFile, deleteSQL and terminator for each due row. Any statement that fails because the
 * table is missing goes through checkAndCreate, which builds it from createSQL, and is then run
 * once more.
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
 * 
 * Mark as delete table s4_015_expire_fs
 * 
 *
 */
public class ExpireAllocationFS extends ExpireAllocation {

	/**
	 * Used by every statement here and returned by getTableName for the log messages of
	 * checkAndCreate.
	 */
	private final String NAME = "s4_015_expire_fs";
	private Integer ownerUid;
	/**
	 * The column order must match the VALUES list in save and the SELECT list in
	 * saveAllExcludeOwner; deleteExpired reads "uid" and "deleted" from rows selected with this
	 * list.
	 */
	private final String COLUMNS = "uid, owner, expire, deleted";

	/**
	 * @param uid  uid
	 * @param ownerUid
	 * @param delay days before expiration
	 */
	ExpireAllocationFS(Integer uid, Integer ownerUid, int delay) {
		// expire stays null, so getExpire fills it with now plus delay days on first call; for
		// example, delay 7 gives one week from that call. With delay 0 it stays null and update
		// deletes instead of saving.
		this.uid = uid;
		this.ownerUid = ownerUid;
		this.delay = delay;
	}

	/**
	 * @param ownerUid
	 * @param expire
	 */
	ExpireAllocationFS(Integer ownerUid, Timestamp expire) {
		// Holder for a sweep: uid is left null because selectSQLExpired needs only owner and
		// expire, and deleteExpired sets uid from each row.
		this.ownerUid = ownerUid;
		this.expire = expire;
	}

	/**
	 * @param uid  uid
	 * @param ownerUid
	 * @param expire
	 * @param deleted
	 */
	ExpireAllocationFS(Integer uid, Integer ownerUid, Timestamp expire, boolean deleted) {
		this.uid = uid;
		this.ownerUid = ownerUid;
		this.expire = expire;
		this.deleted = deleted;
	}

	/**
	 * 
	 * Table to mark as deleted
	 * 
	 * @param file Associated file record
	 * @param deleted the deleted flag of the record
	 * @param cm
	 * @param exclude owner not to be marked
	 * @throws VFATException
	 */
	static void expireNowWithExclude(FileS4 file, boolean deleted, ConnectionManager cm, Owner exclude) throws VFATException {
		// expire is set to the current time, so the new rows are already due at the next sweep.
		ExpireAllocationFS expire = new ExpireAllocationFS(file.getUid(), file.getOwnerUid(), EnterpriseCalendar.now().getTimestamp(), deleted);
		expire.saveAllExcludeOwner(cm, exclude, deleted);
	}

	private void saveAllExcludeOwner(ConnectionManager cm, Owner exclude, boolean deleted) throws VFATException {

		try {
			DatabaseStatementUnplugged dbsu = DatabaseStatementUnplugged.getInstanceAUTOCOMMIT(cm);
			try {
				// Removes the rows of this uid for all owners first, so the insert below cannot
				// collide with the (uid, owner) primary key.
				StringBuilder sql = new StringBuilder(50);
				sql.append("DELETE");
				sql.append(" FROM ").append(NAME);
				sql.append(" WHERE uid = ").append(this.getUid());
				
				try {
					dbsu.execute(sql.toString());
				} catch (SQLException e1) {
					this.checkAndCreate(dbsu, e1);
					dbsu.execute(sql.toString());
				} 

				// One row per owner in s4_001_owner except the excluded one; for example, owners
				// 1, 2 and 3 with 2 excluded give rows (uid, 1) and (uid, 3). The ownerUid of this
				// instance plays no part here.
				sql = new StringBuilder(50);
				sql.append("INSERT INTO ").append(NAME).append("(").append(COLUMNS).append(")");
				sql.append(" SELECT ").append(this.getUid()).append(" AS 'uid'");
				sql.append(", uid AS 'owner'");
				sql.append(", ").append(VirtualAllocationTable.Format.toString(this.getExpire())).append(" AS 'expire'");
				sql.append(", ").append(deleted ?  "1"  : "0" ).append(" AS 'deleted'");
				sql.append(" FROM ").append("s4_001_owner");
				sql.append(" WHERE uid <> ").append(exclude.getUid());

				try {
					dbsu.execute(sql.toString());
				} catch (SQLException e1) {
					this.checkAndCreate(dbsu, e1);
					dbsu.execute(sql.toString());
				} 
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
		// A duplicate key from either the first insert or the retry after table creation reaches
		// the outer catch.
		try {
			StringBuilder sql = new StringBuilder(200);
			sql.append("INSERT INTO ").append(NAME).append(" (").append(this.COLUMNS).append(")");
			sql.append(" VALUES (");
			sql.append("  ").append(this.getUid());
			sql.append(", ").append(this.getOwnerUid());
			sql.append(", " ).append(VirtualAllocationTable.Format.toString(this.getExpire()));
			sql.append(", 0");
			sql.append(")");
			try {
				dbsu.execute(sql.toString());
			} catch (SQLException e1) {
				this.checkAndCreate(dbsu, e1);
				dbsu.execute(sql.toString());
			} 
		} catch (SQLException e2) {
			// On a duplicate only expire of the existing (uid, owner) row is moved; any other
			// error is rethrown to the caller.
			if (e2.getErrorCode() == 1062 || e2.getErrorCode() == 1022) {
				//Duplicate entry or duplicate key
				StringBuilder sql = new StringBuilder(200);
				sql.append("UPDATE ").append(NAME).append(" SET");
				sql.append("  expire = ").append(VirtualAllocationTable.Format.toString(this.getExpire()));
				sql.append(" WHERE uid = ").append(this.getUid());
				sql.append(" AND owner = ").append(this.getOwnerUid());

				dbsu.execute(sql.toString());
			} else {
				throw e2;
			} 
		}
	}


	@Override
	String createSQL() {
		// The primary key allows one pending expiry per file per owner; timerecord is kept by the
		// database on insert and update.
		StringBuilder sql = new StringBuilder(200);

		sql.append("CREATE TABLE ").append(NAME).append(" (");
		sql.append(" uid int(10) UNSIGNED NOT NULL,");
		sql.append(" owner int(10) UNSIGNED NOT NULL,");
		sql.append(" expire datetime NOT NULL,");
		sql.append(" deleted tinyint(1) UNSIGNED NOT NULL DEFAULT 0,");
		sql.append(" timerecord timestamp DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,");
		sql.append(" primary key (uid, owner)");
		sql.append(" ) ENGINE = MyISAM");
		sql.append(" COMMENT = 'Scheduled delete for filesystem record'");

		return sql.toString();
	}

	@Override
	public String getTableName() {
		return NAME;
	}

	/**
	 * @return the ownerUid
	 */
	public Integer getOwnerUid() {
		return ownerUid;
	}

	/**
	 * @param ownerUid the ownerUid to set
	 */
	void setOwnerUid(Integer ownerUid) {
		this.ownerUid = ownerUid;
	}

	@Override
	String deleteSQL() {
		// The expire bound is the instance's expire, which in a sweep is the select cutoff, so a
		// row whose expire was moved past that cutoff is kept.
		StringBuilder sql = new StringBuilder(100);
		sql.append("DELETE FROM ").append(NAME);
		sql.append(" WHERE uid = ").append(this.getUid());
		sql.append(" AND owner = ").append(this.getOwnerUid());
		sql.append(new StringBuilder(" AND expire <= ").append(VirtualAllocationTable.Format.toString(this.getExpire())).toString());
		return sql.toString();
	}

	@Override
	boolean removeFile(FileS4 file) throws VFATException {
		// Returns true whenever the local delete does not throw, so deleteExpired then drops the
		// row; a failure raises VFATException and the row stays for a later sweep.
		VFATEngine.deleteLocalFylesystem(file);
		return true;
	}

	@Override
	String selectSQLExpired() {
		StringBuilder sql = new StringBuilder(100);
		sql.append("SELECT ").append(COLUMNS);
		sql.append(" FROM ").append(NAME);
		sql.append(" WHERE owner = ").append(this.getOwnerUid());
		sql.append(new StringBuilder(" AND expire <= ").append(VirtualAllocationTable.Format.toString(this.getExpire())).toString());
		return sql.toString();
	}

	@Override
	void terminator(FileS4 file) throws S4Exception {
		// Only ONLY_LOCAL files that belong to this owner lose their file record, which is deleted
		// on behalf of the engine's current owner.
		if (file.getFSPolicy() == FilesystemPolicy.ONLY_LOCAL && file.getOwnerUid().equals(this.getOwnerUid())) {
			//delete the file record
			S4Engine engine = S4Engine.getInstance();
			VFATEngine vfat = engine.getVFAT();
			vfat.deleteFile(engine.getOwner(), file);
		}
	}
}
