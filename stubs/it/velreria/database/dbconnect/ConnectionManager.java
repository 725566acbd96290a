/*
 * Stand-in for the maker's library it.velreria.database.dbconnect (not available):
 * only the members that s4fs calls. Connections come from JDBC's DriverManager.
 */
package it.velreria.database.dbconnect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionManager {

	private String url;
	private String user;
	private String password;

	public ConnectionManager(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}
}
