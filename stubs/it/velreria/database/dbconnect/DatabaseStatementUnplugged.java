/*
 * Stand-in for the maker's library it.velreria.database.dbconnect (not available):
 * only the members that s4fs calls. One JDBC connection for each instance, released by free();
 * a SQLException carries the database's own error code.
 */
package it.velreria.database.dbconnect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseStatementUnplugged {

	private Connection connection;

	private DatabaseStatementUnplugged(Connection connection) {
		this.connection = connection;
	}

	public static DatabaseStatementUnplugged getInstanceAUTOCOMMIT(ConnectionManager cm) throws SQLException {
		Connection connection = cm.getConnection();
		connection.setAutoCommit(true);
		return new DatabaseStatementUnplugged(connection);
	}

	/**
	 * @return the number of rows changed (or found) by the statement
	 */
	public int execute(String sql) throws SQLException {
		return connection.createStatement().executeUpdate(sql);
	}

	public ResultSet getResultSet(String sql) throws SQLException {
		return connection.createStatement().executeQuery(sql);
	}

	public void free() throws SQLException {
		connection.close();
	}
}
