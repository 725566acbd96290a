package it.velreria.s4fs;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import it.velreria.database.dbconnect.ConnectionManager;
import it.velreria.s4fs.vfat.FileS4;
import it.velreria.s4fs.vfat.FilesystemCleaner;
import it.velreria.s4fs.vfat.Owner;
import it.velreria.s4fs.vfat.VFATEngine;
import it.velreria.s4fs.vfat.VFATException;

import org.apache.log4j.Logger;

/**
 * The library's start: configure it once with an S4Config, then work through getVFAT()
 */
public class S4Engine {

	private static final S4Engine instance = new S4Engine();

	public static S4Engine getInstance() {
		return instance;
	}

	private Logger log = Logger.getLogger(this.getClass());

	private boolean configured;
	private S4Config config;
	private Owner owner;
	private S4Bucket bucket;
	private AmazonS3 s3;
	private VFATEngine vfat;

	private S4Engine() {
	}

	/**
	 * Connect to the database, register the owner, build the S3 client (when S3 is set),
	 * create the VFAT engine and start the FilesystemCleaner thread. Only the first call configures.
	 * @param config S4Config
	 * @throws S4Exception CONFIGURATION_PROBLEM if the owner can not be registered
	 */
	public synchronized void configure(S4Config config) throws S4Exception {

		// Later calls, even with other settings, return without any change.
		if (configured)
			return;

		// Assigned early, but configured is set only at the end, so a failed call leaves the
		// engine unconfigured and a later call tries again.
		this.config = config;
		ConnectionManager cm = new ConnectionManager(config.getDatabaseUrl(), config.getDatabaseUser(), config.getDatabasePassword());

		try {
			// A database failure here ends as CONFIGURATION_PROBLEM with the cause attached.
			owner = Owner.register(cm, config.getOwnerName());
		} catch (VFATException e) {
			throw new S4Exception(S4Status.CONFIGURATION_PROBLEM, e);
		}

		// Read even when S3 is off, so s4.s3.bucket.uid must hold a number in every configuration.
		bucket = new S4Bucket(config.getBucketUid(), config.getBucketName());

		// Path-style access puts the bucket in the URL path instead of the host name, so the
		// endpoint needs no per-bucket host names.
		if (config.useS3())
			s3 = AmazonS3ClientBuilder.standard()
					.withEndpointConfiguration(new EndpointConfiguration(config.getS3Endpoint(), config.getS3Region()))
					.withPathStyleAccessEnabled(true)
					.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(config.getS3AccessKey(), config.getS3SecretKey())))
					.build();

		vfat = VFATEngine.newInstance(cm, owner, bucket);
		// Set only once everything above has succeeded.
		configured = true;

		// Started after configured is set, since the cleaner receives this engine; as a daemon
		// thread it does not keep the JVM alive.
		Thread cleaner = new Thread(new FilesystemCleaner(this), FilesystemCleaner.class.getSimpleName());
		cleaner.setDaemon(true);
		cleaner.start();

		log.info(S4Engine.class.getSimpleName() + " configured for owner '" + config.getOwnerName() + "' (" + owner.getUid() + ")");
	}

	public boolean isConfigured() {
		return configured;
	}

	public S4Config getConfig() {
		return config;
	}

	public VFATEngine getVFAT() {
		return vfat;
	}

	public Owner getOwner() {
		return owner;
	}

	public boolean useS3Service() {
		return s3 != null;
	}

	public AmazonS3 getS3Service() {
		return s3;
	}

	public S4Bucket getS4bucket() {
		return bucket;
	}

	/**
	 * Recovery FileS4 information record from VFAT by uid, under the configured filesystem root
	 * @param uid Integer
	 * @param garbage boolean : true if info is recovered from garbage
	 * @return FileS4 : null if not found
	 * @throws VFATException
	 */
	public FileS4 fileInfo(Integer uid, boolean garbage) throws VFATException {
		// Valid only after configure; before it, config and vfat are null.
		return vfat.fileInfo(config.getFilesystemRoot(), uid, garbage);
	}
}
