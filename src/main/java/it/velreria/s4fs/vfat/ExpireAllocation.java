package it.velreria.s4fs.vfat;

import it.velreria.database.dbconnect.ConnectionManager;
import it.velreria.database.dbconnect.DatabaseStatementUnplugged;
import it.velreria.s4fs.S4Engine;
import it.velreria.s4fs.S4Exception;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * 
 * Manage the mark as delete against the expire tables (s4_015_expire_fs and s4_016_expire_s3) 
 * 
 *
 */
public abstract class ExpireAllocation extends Autocreate {
	Integer uid;
	Timestamp expire;
	boolean deleted;
	int delay;

	abstract void save(DatabaseStatementUnplugged dbsu) throws SQLException;

	abstract String deleteSQL();

	abstract boolean removeFile(FileS4 file) throws S4Exception, VFATException;

	/**
	 * @return SQL instruction for data selection. Table, outer key (ownerUid or bucketUid), start expire 
	 */
	abstract String selectSQLExpired();

	/**
	 * 
	 * Delete the record
	 * 
	 * @param cm
	 * @throws VFATException
	 */
	void delete(ConnectionManager cm) throws VFATException {


		try {
			DatabaseStatementUnplugged dbsu = DatabaseStatementUnplugged.getInstanceAUTOCOMMIT(cm);
			try {
				this.delete(dbsu);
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


	private void delete(DatabaseStatementUnplugged dbsu) throws SQLException {
		String sql = this.deleteSQL();
		try {
			dbsu.execute(sql);
		} catch (SQLException sqe) {
			this.checkAndCreate(dbsu, sqe);
			dbsu.execute(sql);
		}

	}

	/**
	 * 
	 * @param cm
	 * @throws VFATException
	 */
	void deleteExpired(ConnectionManager cm) throws VFATException {
		S4Engine engine = S4Engine.getInstance();
		try {
			DatabaseStatementUnplugged dbsu = DatabaseStatementUnplugged.getInstanceAUTOCOMMIT(cm);
			try {

				String sql = this.selectSQLExpired();
				ResultSet res = null;
				try {
					res = dbsu.getResultSet(sql);
				} catch (SQLException sqe) {
					this.checkAndCreate(dbsu, sqe);
					res = dbsu.getResultSet(sql);
				}

				// Each row overwrites uid and deleted on this object. Owner or bucket and the
				// expire cut-off stay fixed, so delete(dbsu) removes the row just read.
				while (res.next()) {
					
					setUid(res.getInt("uid"));
					setDeleted(res.getInt("deleted"));

					// A failing file is logged and skipped and the loop goes on. Only a database
					// error on the result set itself ends the run.
					try {
						FileS4 file = engine.fileInfo(this.getUid(), this.isDeleted());

						if (file == null) {
							//File already deleted. Delete from list.
							this.delete(dbsu);
						} else if (!file.getRealFile().exists()) {
							//physical file not found. Delete from list.
							this.delete(dbsu);
						} else {
							//physical file exists: remove it
							if (this.removeFile(file)) {
								// file succefully deleted
								this.delete(dbsu);
							}
						}

						// Runs after every branch above, whether or not the expire record was
						// removed.
						this.terminator(file);

					} catch (VFATException ve) {
						log.warn(ve.toString() + " deleting file file", ve);
					} catch (S4Exception se) {
						log.warn(se.toString() + " deleting file file", se);
					} catch (Exception e) {
						log.warn("Unhandled exception (" + e.getClass().getSimpleName()+ ") deleting file", e);
					}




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

	/**
	 * Virtual method to terminate the process of physical file deletion. 
	 * It allows to perform specific actions depending on the extended class.
	 * 
	 * @param file
	 * @throws S4Exception
	 */
	abstract void terminator(FileS4 file) throws S4Exception;

	/**
	 * 
	 * @param dbsu
	 * @throws SQLException
	 */
	void update(DatabaseStatementUnplugged dbsu) throws SQLException {
		// getExpire is null only when no expire was set and delay is zero or negative. In that
		// case the record is removed instead of saved.
		if (this.getExpire() != null) {
			this.save(dbsu);
		} else {
			this.delete(dbsu);
		}
	}

	/**
	 * 
	 * If expire is not null save, otherwise delete
	 * 
	 * @param cm
	 * @throws VFATException
	 */
	void update(ConnectionManager cm) throws VFATException {

		try {
			DatabaseStatementUnplugged dbsu = DatabaseStatementUnplugged.getInstanceAUTOCOMMIT(cm);
			try {
				this.update(dbsu);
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

	/**
	 * @return the fsUid
	 */
	public Integer getUid() {
		return uid;
	}

	/**
	 * @param fsUid the fsUid to set
	 */
	public void setUid(Integer fsUid) {
		this.uid = fsUid;
	}

	/**
	 * @return the expire
	 */
	public Timestamp getExpire() {
		// Computed once and then kept. With delay 3 this gives a timestamp three days after the
		// first call, and later calls return that same value.
		if ((expire == null) && (delay > 0)) {
			Calendar now = Calendar.getInstance();
			now.add(Calendar.DAY_OF_MONTH, delay);

			expire = new Timestamp(now.getTimeInMillis());
		}
		return expire;
	}

	/**
	 * @param expire the expire to set
	 */
	public void setExpire(Timestamp expire) {
		this.expire = expire;
	}

	/**
	 * @return the deleted
	 */
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * @param delete the deleted to set
	 */
	public void setDeleted(int delete) {
		// Any non-zero value counts as deleted.
		this.deleted = delete != 0;
	}
}
