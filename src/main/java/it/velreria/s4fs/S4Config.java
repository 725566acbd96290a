package it.velreria.s4fs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * s4fs settings, read from a properties file on the classpath (s4fs.properties)
 */
public class S4Config {

	public static final String DEFAULT_RESOURCE = "s4fs.properties";

	private Properties properties = new Properties();

	/**
	 * @param resource String : properties file on the classpath
	 * @throws IOException if the file is missing or unreadable
	 */
	public S4Config(String resource) throws IOException {
		// The class loader resolves the name from the classpath root, so it takes no leading
		// slash.
		InputStream in = S4Config.class.getClassLoader().getResourceAsStream(resource);
		if (in == null)
			throw new IOException("Settings not found on classpath: '" + resource + "'");
		try {
			properties.load(in);
		} finally {
			in.close();
		}
	}

	private String get(String key) {
		// A missing key reads as an empty string, never null, and surrounding spaces are dropped.
		return properties.getProperty(key, "").trim();
	}

	public String getDatabaseUrl() {
		return "jdbc:mariadb://" + get("s4.db.host") + ":" + get("s4.db.port") + "/" + get("s4.db.name");
	}

	public String getDatabaseUser() {
		return get("s4.db.user");
	}

	public String getDatabasePassword() {
		return get("s4.db.password");
	}

	public String getFilesystemRoot() {
		return get("s4.filesystem.root");
	}

	public String getOwnerName() {
		return get("s4.owner");
	}

	/**
	 * @return seconds between two runs of the FilesystemCleaner
	 */
	public int getCleanerDelay() {
		// A missing or empty value throws NumberFormatException.
		return Integer.parseInt(get("s4.cleaner.delay"));
	}

	/**
	 * @return true when an S3 endpoint is set
	 */
	public boolean useS3() {
		// A blank or missing endpoint counts as no S3.
		return get("s4.s3.endpoint").length() > 0;
	}

	public String getS3Endpoint() {
		return get("s4.s3.endpoint");
	}

	public String getS3Region() {
		return get("s4.s3.region");
	}

	public String getS3AccessKey() {
		return get("s4.s3.access.key");
	}

	public String getS3SecretKey() {
		return get("s4.s3.secret.key");
	}

	public int getBucketUid() {
		return Integer.parseInt(get("s4.s3.bucket.uid"));
	}

	public String getBucketName() {
		return get("s4.s3.bucket.name");
	}
}
