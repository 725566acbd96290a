package it.velreria.s4fs.vfat;

import it.velreria.database.dbconnect.ConnectionManager;

/**
 * The garbage table (s4_011_garbage): records of deleted files, with the VFAT table's columns
 */
class GarbageAllocationTable extends VirtualAllocationTable {

	private final String NAME = "s4_011_garbage";

	GarbageAllocationTable(ConnectionManager cm) {
		super(cm);
	}

	@Override
	public String getTableName() {
		return NAME;
	}

	@Override
	String createSQL() {
		// There is no AUTO_INCREMENT and no coordinate key: uids are copied from the VFAT table,
		// and the same name may be deleted many times.
		return createSQL("", "", "Deleted file records");
	}
}
