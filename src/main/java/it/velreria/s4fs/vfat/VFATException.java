/*
 * Signals engine and allocation-table failures as a Throwable subclass; coordinate formats a
 * record's uid, context, nesting and name for messages.
 */
package it.velreria.s4fs.vfat;

import java.sql.SQLException;

public class VFATException extends Throwable {

	public VFATException(String message) {
		super(message);
	}
	
	public VFATException(SQLException e) {
		super(e);
	}
	
	public VFATException(String message, Exception e) {
		super(message, e);
	}

	static String coordinate(FileAllocation vfile) {
		return "coordinate > (" + vfile.getUid() + "), '" + vfile.getContext() + "', '" + vfile.getNesting() + "', '" + vfile.getName() + "'";
	}
}
