/*
 * Exercises timeout scheduling and cleanup. Files are closed with a timeout for one storage, and
 * their rows in s4_015_expire_fs or s4_016_expire_s3 are backdated. Then either the cleaner thread
 * or direct calls on the VFAT engine remove what expired, while records whose storage still holds
 * another copy stay in the VFAT.
 */
package it.velreria.s4fs.vfat;

import static org.junit.Assert.*;

import it.velreria.database.dbconnect.ConnectionManager;

import org.junit.Test;

public class ExpireTest extends S4TestBase {

	/**
	 * setFsExpiration comes before close, so the timeout is saved and scheduled with the record.
	 */
	private static FileS4 storeExpiring(String name, FilesystemPolicy policy, Storage storage, int days) throws Throwable {
		FileS4 file = create(name, policy, name);
		file.setFsExpiration(storage, days);
		file.close();
		return file;
	}

	private static void expired(String table, FileS4 file) throws Throwable {
		// Backdating expire puts the row far past due, so the next cleaning pass takes it.
		update("UPDATE " + table + " SET expire = '2000-01-01' WHERE uid = " + file.getUid());
	}

	/** timeouts scheduled at close; the cleaner thread removes what expired and retires old drafts */
	@Test
	public void cleanerRemovesExpired() throws Throwable {
		FileS4 local = storeExpiring("local.txt", FilesystemPolicy.ONLY_LOCAL, Storage.LOCAL, 2);
		assertEquals(2, vfat.fileInfo(root, local.getUid(), false).getFSExpirationLocal());
		// A DATEDIFF of 2 shows the row expires the timeout's number of days from now.
		assertEquals("2", query("SELECT DATEDIFF(expire, NOW()) FROM s4_015_expire_fs WHERE uid = " + local.getUid()));
		FileS4 s3 = storeExpiring("s3.txt", FilesystemPolicy.ONLY_S3, Storage.S3, 1);
		assertEquals("1", query("SELECT DATEDIFF(expire, NOW()) FROM s4_016_expire_s3 WHERE uid = " + s3.getUid()));
		FileS4 draft = create("draft.txt", FilesystemPolicy.ONLY_LOCAL, "d");
		// An old creation date makes this unlocked draft due for retirement by the cleaner.
		update("UPDATE s4_010_vfat SET creation = '2000-01-01' WHERE uid = " + draft.getUid());
		expired("s4_015_expire_fs", local);
		expired("s4_016_expire_s3", s3);

		// Polls for up to 120 seconds, because the cleaner thread runs on its own delay.
		for (int i = 0; i < 120 && vfat.existsFile(context, "dir", "draft.txt"); i++)
			Thread.sleep(1000);
		assertFalse(vfat.existsFile(context, "dir", "draft.txt"));
		assertFalse(local.getRealFile().exists());
		assertFalse(vfat.existsFile(context, "dir", "local.txt"));
		assertFalse(inS3(s3));
		assertFalse(vfat.existsFile(context, "dir", "s3.txt"));
	}

	@Test
	public void expiredCopiesOfKeptRecords() throws Throwable {
		FileS4 local = storeExpiring("both-local.txt", FilesystemPolicy.LOCAL_AND_S3, Storage.LOCAL, 1);
		FileS4 s3 = storeExpiring("both-s3.txt", FilesystemPolicy.LOCAL_AND_S3, Storage.S3, 1);
		expired("s4_015_expire_fs", local);
		expired("s4_016_expire_s3", s3);
		// Each pass removes only the expired copy: the local file goes while its S3 object stays,
		// the other S3 object goes, and both records survive.
		assertTrue(vfat.cleaningExpiredFilesLOCAL());
		assertTrue(vfat.cleaningExpiredFilesS3(config.getBucketUid()));
		assertFalse(local.getRealFile().exists());
		assertTrue(inS3(local));
		assertFalse(inS3(s3));
		assertTrue(vfat.existsFile(context, "dir", "both-local.txt"));
		assertTrue(vfat.existsFile(context, "dir", "both-s3.txt"));
	}

	@Test
	public void expireNowRemovesDeletedS3Objects() throws Throwable {
		ConnectionManager cm = new ConnectionManager(config.getDatabaseUrl(), config.getDatabaseUser(), config.getDatabasePassword());
		FileS4 fresh = store("now-fresh.txt", FilesystemPolicy.ONLY_S3, "f");
		FileS4 scheduled = storeExpiring("now-scheduled.txt", FilesystemPolicy.ONLY_S3, Storage.S3, 5);
		for (FileS4 file : new FileS4[] { fresh, scheduled }) {
			// Each record is moved to the garbage before expireNow, whether or not it had a
			// scheduled timeout.
			new VirtualAllocationTable(cm).delete(file, true);
			ExpireAllocationS3.expireNow(file, true, cm);
		}
		assertTrue(vfat.cleaningExpiredFilesS3(config.getBucketUid()));
		assertFalse(inS3(fresh));
		assertFalse(inS3(scheduled));
	}

	@Test
	public void zeroTimeoutSchedulesNothing() throws Throwable {
		FileS4 file = storeExpiring("zero.txt", FilesystemPolicy.LOCAL_AND_S3, Storage.LOCAL, 0);
		// A zero timeout writes no row in either expire table.
		assertNull(query("SELECT uid FROM s4_015_expire_fs WHERE uid = " + file.getUid()));
		assertNull(query("SELECT uid FROM s4_016_expire_s3 WHERE uid = " + file.getUid()));
	}

	@Test
	public void lockedAndNewDraftsStay() throws Throwable {
		LockerS4 lock = vfat.getLockHandle(context, "dir", "locked-draft", "expire");
		assertTrue(lock.acquire());
		FileS4 draft = create("new-draft.txt", FilesystemPolicy.ONLY_LOCAL, "n");
		update("UPDATE s4_010_vfat SET creation = '2000-01-01' WHERE uid = " + lock.getLock().getUid());
		// The locked draft survives although it is backdated, because expireDraft only takes
		// records whose locking is NULL; the fresh draft is newer than the limit.
		vfat.expireDraftRecord(1);
		assertTrue(vfat.existsFile(context, "dir", "locked-draft"));
		assertNotNull(vfat.fileInfo(root, draft.getUid(), false));
		assertTrue(lock.release());
	}
}
