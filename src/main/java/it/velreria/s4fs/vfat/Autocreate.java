package it.velreria.s4fs.vfat;

import it.velreria.database.dbconnect.DatabaseStatementUnplugged;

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
		if (code == 1146) {

			try {
				dbsu.execute(this.createSQL());
				log.info("New table '" + this.getTableName() + "' created");
			} catch (SQLException ec) {
				log.fatal("Problem in create table '" + this.getTableName() + "': " + ec.toString());
				throw e;
			}
		} else {
			throw e;
		}
	}

}
