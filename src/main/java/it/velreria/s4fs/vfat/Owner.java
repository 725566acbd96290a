/*
 * Registers the engine's owner name in the s4_001_owner table and keeps the uid the database
 * assigned to it. register first runs INSERT IGNORE, which the unique key on name turns into a
 * no-op for a known name, and then selects the uid by name, so a name keeps one uid across runs.
 * createSQL supplies the table's definition.
 */
package it.velreria.s4fs.vfat;

import it.velreria.database.dbconnect.ConnectionManager;

import java.sql.ResultSet;

/**
 * The VFAT engine's owner/executor, a row of s4_001_owner
 */
public class Owner extends Autocreate {

	private final String NAME = "s4_001_owner";

	private Integer uid;

	/**
	 * Register the owner name, if new, and take its uid
	 * @param cm ConnectionManager
	 * @param name String : owner name
	 * @return Owner
	 * @throws VFATException
	 */
	public static Owner register(ConnectionManager cm, String name) throws VFATException {

		Owner owner = new Owner();

		StringBuilder insert = new StringBuilder(100);
		insert.append("INSERT IGNORE INTO ").append(owner.NAME).append(" (name)");
		// Format.toString quotes and escapes the name, so a quote inside it is doubled.
		insert.append(" VALUES (").append(VirtualAllocationTable.Format.toString(name)).append(")");

		StringBuilder select = new StringBuilder(100);
		select.append("SELECT uid FROM ").append(owner.NAME);
		select.append(" WHERE name = ").append(VirtualAllocationTable.Format.toString(name));

		// Both statements run inside one work call on the same statement handle, so the select
		// sees the row the insert made or left in place.
		owner.uid = owner.work(cm, dbsu -> {
			owner.execute(dbsu, insert.toString());
			ResultSet res = dbsu.getResultSet(select.toString());
			res.next();
			return res.getInt("uid");
		});

		return owner;
	}

	public Integer getUid() {
		return uid;
	}

	@Override
	public String getTableName() {
		return NAME;
	}

	@Override
	String createSQL() {
		StringBuilder sql = new StringBuilder(200);

		sql.append("CREATE TABLE ").append(NAME).append(" (");
		sql.append(" uid int(10) UNSIGNED NOT NULL AUTO_INCREMENT,");
		sql.append(" name varchar(100) NOT NULL,");
		sql.append(" timerecord timestamp DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,");
		sql.append(" primary key (uid),");
		sql.append(" unique key name (name)");
		sql.append(" ) ENGINE = MyISAM");
		sql.append(" COMMENT = 'VFAT engine owners'");

		return sql.toString();
	}
}
