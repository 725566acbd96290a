/*
 * Shared fixture for the engine tests. Before each class, it starts S3Proxy over an in-memory
 * jclouds blob store that holds the configured bucket, then configures the S4Engine singleton from
 * the default config resource and keeps its VFAT engine and filesystem root in static fields. The
 * helpers create, write and load files under "dir" in the per-run context. They also read the blob
 * store and the database directly to check what the engine did, and assert that a call is refused.
 */
package it.velreria.s4fs.vfat;

import static org.junit.Assert.*;

import it.velreria.s4fs.S4Config;
import it.velreria.s4fs.S4Engine;
import it.velreria.s4fs.S4Exception;
import it.velreria.s4fs.S4Status;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts S3Proxy (in memory, with the settings' bucket) and configures S4Engine from the settings,
 * on the MariaDB of scripts/mariadb.sh. Each test class runs in a JVM of its own.
 */
public abstract class S4TestBase {

	static S4Config config;
	static S4Engine engine;
	static VFATEngine vfat;
	static String root;
	static BlobStore blobStore;
	/** a context of its own for each run */
	static String context = "/t" + System.currentTimeMillis() + "/";
	private static S3Proxy proxy;

	@BeforeClass
	public static void start() throws Exception {
		config = new S4Config(S4Config.DEFAULT_RESOURCE);
		blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
		// The bucket is created in the blob store directly, before the proxy starts serving it.
		blobStore.createContainerInLocation(null, config.getBucketName());
		proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create(config.getS3Endpoint()))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, config.getS3AccessKey(), config.getS3SecretKey())
				.build();
		proxy.start();
		// Polls every 10 ms until the proxy reports STARTED, so the engine is configured only
		// after the endpoint is running.
		while (!"STARTED".equals(proxy.getState()))
			Thread.sleep(10);
		engine = S4Engine.getInstance();
		engine.configure(config);
		vfat = engine.getVFAT();
		root = config.getFilesystemRoot();
	}

	@AfterClass
	public static void stop() throws Exception {
		proxy.stop();
	}

	static FileS4 create(String name, FilesystemPolicy policy, String text) throws Throwable {
		// Always under "dir" with READONLY, and the file is left open after writing.
		FileS4 file = vfat.createFile(root, context, "dir", name, policy, WritePolicy.READONLY);
		write(file, text);
		return file;
	}

	/** create, write and close a file */
	static FileS4 store(String name, FilesystemPolicy policy, String text) throws Throwable {
		FileS4 file = create(name, policy, text);
		file.close();
		return file;
	}

	static void write(FileS4 file, String text) throws Exception {
		// Writes straight to the local real file, replacing any content it had.
		Files.write(file.getRealFile().toPath(), text.getBytes("UTF-8"));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	static FileS4 load(String name, WritePolicy wp) throws Throwable {
		return vfat.loadFile(root, context, "dir", name, wp);
	}

	static boolean inS3(FileS4 file) {
		// Asks the in-memory blob store, not the engine, whether the file's key is present.
		return blobStore.blobExists(config.getBucketName(), file.getS3Key());
	}

	static Connection db() throws Exception {
		// Opens a new connection on each call, and the caller closes it.
		return DriverManager.getConnection(config.getDatabaseUrl(), config.getDatabaseUser(), config.getDatabasePassword());
	}

	/** first column of the first row, null when none */
	static String query(String sql) throws Exception {
		try (Connection c = db()) {
			ResultSet res = c.createStatement().executeQuery(sql);
			return res.next() ? res.getString(1) : null;
		}
	}

	static void update(String sql) throws Exception {
		try (Connection c = db()) {
			c.createStatement().executeUpdate(sql);
		}
	}

	interface Call {
		void run() throws Throwable;
	}

	/** the call fails with the status, or with a VFATException when status is null */
	static void refused(S4Status status, Call call) throws Throwable {
		// With a status, the S4Exception's code must match it. A VFATException is expected only
		// when the status is null, and any other throwable passes through to the test.
		try {
			call.run();
		} catch (S4Exception e) {
			assertEquals(e.getMessage(), status.getCode(), e.getStatusCode());
			return;
		} catch (VFATException e) {
			assertNull(e.getMessage(), status);
			return;
		}
		fail("not refused");
	}
}
