/*
 * Moves one local file to and from a bucket on the S3 service and deletes it there, using the
 * client and bucket held by the shared engine singleton. The constructor refuses to build an
 * action unless the engine is configured. Each public action first checks that the engine uses S3,
 * then builds its request from the bucket name and the file's key. Each call goes through a
 * private helper that times it when debug logging is on. Client and service failures are rethrown
 * as S4Exception, and the three actions are synchronized on this instance.
 */
package it.velreria.s4fs.vfat;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;

import it.velreria.kahuna.util.calendar.EnterpriseCalendar;
import it.velreria.s4fs.S4Engine;
import it.velreria.s4fs.S4Exception;
import it.velreria.s4fs.S4Status;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Classe che implementa le azioni di upload, download e cancellazione di un
 * file su S3.
 */
public class S3FileAction {

	private Logger log = Logger.getLogger(this.getClass());
	private S4Engine engine = S4Engine.getInstance();
	private FileS4 file;

	/**
	 * The configuration check comes first, so an action object never exists against an
	 * unconfigured engine; the file reference is kept as given.
	 */
	public S3FileAction(FileS4 file) throws S4Exception {
		if (!engine.isConfigured())
			throw new S4Exception(S4Status.CONFIGURATION_PROBLEM);

		this.file = file;
	}

	/**
	 * Upload the file on Amazon S3. <br>
	 * Dopo l'upload del file, il metodo aggiorna le ACL e modifica i parametri
	 * sul file per indicare che è disponibile su S3. <br>
	 * 
	 * @throws S4Exception
	 */
	public synchronized void uploadFile() throws S4Exception {
		// Upload, download and delete all stop here with the same status when the engine is not
		// set to use S3.
		if (!engine.useS3Service())
			throw new S4Exception(S4Status.IMPOSSIBLE_DOWNLOAD);

		try {
			AmazonS3 s3 = engine.getS3Service();
			String bucketName = engine.getS4bucket().getName();
			String key = file.getS3Key();
			// The request names the local real file, so the stored object holds that file's
			// current contents under the file's key.
			PutObjectResult res = putS3ObjectWithStatistics(s3, new PutObjectRequest(bucketName, key, file.getRealFile()));

			if (log.isDebugEnabled())
				log.debug("File uploaded with success on Amazon S3: ETag '" + res.getETag() + "'");

			// --- controllo delle ACL ---
			try {
				// The object's ACL is rewritten only when the requested grant differs from the
				// compare grant or the file's S3 status is nonzero; otherwise the upload keeps
				// whatever ACL the object has.
				if (!file.getS3Grant().equals(file.getCompareS3Grant()) ||
					file.getS3Status()!=0) {

					if (log.isDebugEnabled())
						log.debug("Grant new permission to file: '" + file.getS3Grant() + "'");

					AccessControlList acl = s3.getObjectAcl(bucketName, key);
					// For every group, all existing permissions are revoked before the wanted ones
					// are added back, so each group ends up with exactly the permissions the file
					// asks for.
					for (GroupGrantee grantee : GroupGrantee.values()) {
						acl.revokeAllPermissions(grantee.getAmazon());
						for (Permission permission : Permission.values()) {
							if (file.isS3Grant(grantee, permission)) {

								if (log.isDebugEnabled())
									log.debug("Add permission " + permission.toString() + " on group " + grantee.toString());

								acl.grantPermission(grantee.getAmazon(), permission.getAmazon());
							}
						}
					}

					s3.setObjectAcl(bucketName, key, acl);
				}
			} catch (AmazonServiceException e) {
				// An ACL failure does not fail the upload: the object is already stored, so the
				// file's grant is reset and the method goes on.
				log.warn("Problem updating object ACL, reset to default", e);
				file.resetS3Grant();
			} catch (AmazonClientException e) {
				log.warn("Problem updating object ACL, reset to default", e);
				file.resetS3Grant();
			} catch (Exception e) {
				log.warn("Problem updating object ACL, reset to default", e);
				file.resetS3Grant();
			}
			
			// These fields are set after any ACL outcome, so the file records the bucket, ETag and
			// version id of the object just put even when the ACL update failed.
			file.setBucketUid(engine.getS4bucket().getUid());
			file.setS3ETag(res.getETag());
			file.setS3VersionId(res.getVersionId());

		} catch (AmazonServiceException e) {

			throw new S4Exception(e);
		} catch (AmazonClientException e) {

			throw new S4Exception(e);
		}
	}

	/**
	 * Download the file from Amazon S3. <br>
	 * Dopo il download del file, se il download non è stato completato, il metodo
	 * invoca la rimozione del file. <br>
	 * 
	 * @throws S4Exception
	 */
	public synchronized void downloadFile() throws S4Exception {
		if (!engine.useS3Service())
			throw new S4Exception(S4Status.IMPOSSIBLE_DOWNLOAD);

		AmazonS3 s3 = engine.getS3Service();
		String bucketName = engine.getS4bucket().getName();
		String key = file.getS3Key();

		try {
			// A failure here happens before the inner try, so the local file is not removed when
			// the object cannot be fetched.
			S3Object object = getS3ObjectWithStatistics(s3, new GetObjectRequest(bucketName, key));

			if (log.isDebugEnabled())
				log.debug("File downloaded with success on Amazon S3: ETag '" + object.getObjectMetadata().getETag() + "'");

			FileOutputStream fos = null;
			BufferedInputStream reader = null;
			boolean complete_with_success = false;
			try {
				// Opening the stream truncates any existing local file before the first byte
				// arrives.
				fos = new FileOutputStream(file.getRealFile());
				reader = new BufferedInputStream(object.getObjectContent());
				// The copy goes one byte at a time through the buffered stream until read returns
				// -1 at the end of the object content.
				int c = reader.read();
				while (c != -1) {
					fos.write(c);
					c = reader.read();
				}

				// The flag turns true only after the last byte is written, so any exception above
				// leaves it false.
				complete_with_success = true;
			} catch (FileNotFoundException e) {

				throw new S4Exception(S4Status.REAL_FILE_NOT_FOUND, e);
			} catch (IOException e) {

				throw new S4Exception(S4Status.REAL_FILE_WRITE_ERROR, e);
			} catch (Exception e) {

				throw new S4Exception(S4Status.UNHANDLED_EXCEPTION, e);
			} finally {
				try {
					if (reader != null)
						reader.close();
				} catch (IOException e) {
					log.warn("Problem closing BufferedReader");
				}

				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					log.warn("Problem closing FileOutputStream");
				}

				// This runs after both streams are closed and before the exception leaves the
				// method, so a partly written local file is removed.
				if (!complete_with_success)
					file.removeFile();
			}
		} catch (AmazonServiceException e) {

			throw new S4Exception(e);
		} catch (AmazonClientException e) {

			throw new S4Exception(e);
		}
	}

	/**
	 * Delete the file from Amazon S3.
	 * 
	 * @throws S4Exception
	 */
	public synchronized void deleteFile() throws S4Exception {
		if (!engine.useS3Service())
			throw new S4Exception(S4Status.IMPOSSIBLE_DOWNLOAD);

		AmazonS3 s3 = engine.getS3Service();
		String bucketName = engine.getS4bucket().getName();
		String key = file.getS3Key();
		try {
			delteS3ObjectWithStatistics(s3, new DeleteObjectRequest(bucketName, key));

			log.info("File '" + file.getS3Key() + "' deleted with success on Amazon S3");
		} catch (AmazonServiceException e) {

			throw new S4Exception(e);
		} catch (AmazonClientException e) {

			throw new S4Exception(e);
		}
	}

	/**
	 * The start time is taken only when debug is on; the second check then logs the elapsed
	 * seconds between start and stop.
	 */
	private PutObjectResult putS3ObjectWithStatistics(AmazonS3 s3, PutObjectRequest request) {
		Calendar _start = null;
		if (log.isDebugEnabled()) 
			_start = Calendar.getInstance();

		PutObjectResult res = s3.putObject(request);

		if (log.isDebugEnabled()) {
			Calendar _stop = Calendar.getInstance();
			log.debug("Upload time: " + EnterpriseCalendar.newInstance(_stop).difference(new EnterpriseCalendar(_start), Calendar.SECOND) + " seconds");
		}

		return res;
	}

	/**
	 * Same timing pattern as the upload helper, but nothing is returned because the delete call
	 * gives no result.
	 */
	private void delteS3ObjectWithStatistics(AmazonS3 s3, DeleteObjectRequest request) {
		Calendar _start = null;

		if (log.isDebugEnabled()) 
			_start = Calendar.getInstance();

		s3.deleteObject(request);

		if (log.isDebugEnabled()) {
			Calendar _stop = Calendar.getInstance();
			log.debug("Delete time: " + EnterpriseCalendar.newInstance(_stop).difference(new EnterpriseCalendar(_start), Calendar.SECOND) + " seconds");
		}
	}

	/**
	 * The returned object's content stream is still open; the caller reads and closes it.
	 */
	private S3Object getS3ObjectWithStatistics(AmazonS3 s3, GetObjectRequest request) {
		Calendar _start = null;
		if (log.isDebugEnabled()) 
			_start = Calendar.getInstance();

		S3Object res = s3.getObject(request);

		if (log.isDebugEnabled()) {
			Calendar _stop = Calendar.getInstance();
			log.debug("Download time: " + EnterpriseCalendar.newInstance(_stop).difference(new EnterpriseCalendar(_start), Calendar.SECOND) + " seconds");
		}

		return res;
	}

	public S4Engine getEngine() {
		return this.engine;
	}

	public FileS4 getFile() {
		return this.file;
	}
}
