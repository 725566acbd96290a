package it.velreria.s4fs.vfat;

import it.velreria.database.dbconnect.ConnectionManager;
import it.velreria.database.dbconnect.DatabaseStatementUnplugged;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * 
 * Offer the common methods for the autocreation of tables
 * 
 *
 */
abstract class Autocreate {

	Logger log = Logger.getLogger(this.getClass());

	/**
	 * 
	 * @return table name
	 */
	public abstract String getTableName();

	/**
	 * @return SQL instruction for table creation
	 */
	abstract String createSQL();

	/**
	 * 
	 * Create table  
	 * 
	 * @param dbsu
	 * @param e
	 * @throws SQLException
	 */
	void checkAndCreate(DatabaseStatementUnplugged dbsu, SQLException e) throws SQLException {
		int code = e.getErrorCode();
		// 1146 is the MySQL "table doesn't exist" code. Only that error creates the table; any
		// other error is rethrown unchanged.
		if (code == 1146) {

			try {
				dbsu.execute(this.createSQL());
				log.info("New table '" + this.getTableName() + "' created");
			} catch (SQLException ec) {
				log.fatal("Problem in create table '" + this.getTableName() + "': " + ec.toString());
				// The caller gets the original error, not the creation failure. The creation
				// failure is only logged.
				throw e;
			}
		} else {
			throw e;
		}
	}

	/**
	 * Execute an instruction, creating the table if it is missing
	 * @return the number of rows changed
	 */
	int execute(DatabaseStatementUnplugged dbsu, String sql) throws SQLException {
		try {
			return dbsu.execute(sql);
		} catch (SQLException e) {
			// Retries once after the table is created. A second failure propagates, so this never
			// loops.
			checkAndCreate(dbsu, e);
			return dbsu.execute(sql);
		}
	}

	/**
	 * Execute a query, creating the table if it is missing
	 */
	ResultSet getResultSet(DatabaseStatementUnplugged dbsu, String sql) throws SQLException {
		try {
			return dbsu.getResultSet(sql);
		} catch (SQLException e) {
			checkAndCreate(dbsu, e);
			return dbsu.getResultSet(sql);
		}
	}

	/**
	 * Work on one autocommit connection
	 */
	interface Work<T> {
		T run(DatabaseStatementUnplugged dbsu) throws SQLException, VFATException;
	}

	/**
	 * Run the work on a new autocommit connection, freed after
	 * @throws VFATException on a database problem
	 */
	<T> T work(ConnectionManager cm, Work<T> work) throws VFATException {
		try {
			DatabaseStatementUnplugged dbsu = DatabaseStatementUnplugged.getInstanceAUTOCOMMIT(cm);
			try {
				return work.run(dbsu);
			} finally {
				// The connection is freed in finally, so it is released even when the work throws.
				dbsu.free();
			}
		} catch (SQLException e) {
			throw new VFATException(e);
		}
	}

}
