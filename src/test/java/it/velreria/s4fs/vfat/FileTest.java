/*
 * Tests the file life cycle through the VFAT engine. A draft is created, its real file is written,
 * and close stores the record according to its policy; the file is then loaded, inspected,
 * updated, deleted, granted and marked. Each test reads the record back from the VFAT or the
 * bucket to see what close or delete left, and calls refused with the status it expects, or with
 * null.
 */
package it.velreria.s4fs.vfat;

import static org.junit.Assert.*;

import it.velreria.s4fs.S4Status;

import java.nio.file.Files;

import org.junit.Test;

import com.amazonaws.services.s3.model.Grant;

public class FileTest extends S4TestBase {

	@Test
	public void createAndStore() throws Throwable {
		FileS4 file = store("both.txt", FilesystemPolicy.LOCAL_AND_S3, "hello");
		FileS4 record = vfat.fileInfo(root, context, "dir", "both.txt");
		assertFalse(record.isDraft());
		assertNotNull(record.getCreation());
		// A first store gives equal creation and modify times; size 5 is the byte length of
		// "hello".
		assertEquals(record.getCreation(), record.getModify());
		assertEquals(Long.valueOf(5), record.getSize());
		assertNotNull(record.getS3ETag());
		assertEquals(Integer.valueOf(config.getBucketUid()), record.getBucketUid());
		assertTrue(inS3(file));
		assertEquals("hello", read(file.getRealFile()));
	}

	@Test
	public void closeByPolicy() throws Throwable {
		FileS4 local = store("local.txt", FilesystemPolicy.ONLY_LOCAL, "l");
		assertTrue(local.getRealFile().exists());
		// ONLY_LOCAL keeps the file on disk and not shared on S3, while ONLY_S3 keeps no local
		// file.
		assertFalse(vfat.fileInfo(root, local.getUid(), false).isS3Shared());

		FileS4 s3 = store("s3.txt", FilesystemPolicy.ONLY_S3, "s");
		assertFalse(s3.getRealFile().exists());
		assertTrue(inS3(s3));

		// BUFFER drops both the local copy and the live record at close, so the record is found
		// only with garbage set to true.
		FileS4 buffer = store("buffer.txt", FilesystemPolicy.BUFFER, "b");
		assertFalse(buffer.getRealFile().exists());
		assertFalse(vfat.existsFile(context, "dir", "buffer.txt"));
		assertNotNull(vfat.fileInfo(root, buffer.getUid(), true));
	}

	@Test
	public void createRefusals() throws Throwable {
		// A space in the name is refused, and so is creating a name that is already stored.
		refused(null, () -> vfat.createFile(root, context, "dir", "bad name", FilesystemPolicy.ONLY_LOCAL, WritePolicy.READONLY));

		FileS4 file = store("twice.txt", FilesystemPolicy.ONLY_LOCAL, "x");
		refused(null, () -> create("twice.txt", FilesystemPolicy.ONLY_LOCAL, "y"));
		refused(S4Status.FILE_IS_CLOSED, () -> file.close());

		FileS4 empty = vfat.createFile(root, context, "dir", "empty.txt", FilesystemPolicy.ONLY_LOCAL, WritePolicy.READONLY);
		// Closing before the real file was written is refused with REAL_FILE_NOT_EXIST.
		refused(S4Status.REAL_FILE_NOT_EXIST, () -> empty.close());

		// Giving the draft a different owner uid makes the same createFile call refused.
		update("UPDATE s4_010_vfat SET owner = owner + 1000 WHERE uid = " + empty.getUid());
		refused(null, () -> vfat.createFile(root, context, "dir", "empty.txt", FilesystemPolicy.ONLY_LOCAL, WritePolicy.READONLY));
	}

	@Test
	public void updateFile() throws Throwable {
		FileS4 first = store("update.txt", FilesystemPolicy.LOCAL_AND_S3, "v1");
		// modify is backdated so the later after() check proves close wrote a new time; 8 is the
		// length of "version2".
		update("UPDATE s4_010_vfat SET modify = '2000-01-01' WHERE uid = " + first.getUid());
		FileS4 second = vfat.createFile(root, context, "dir", "update.txt", FilesystemPolicy.LOCAL_AND_S3, WritePolicy.UPDATABLE);
		write(second, "version2");
		second.close();
		FileS4 record = vfat.fileInfo(root, first.getUid(), false);
		assertEquals(Long.valueOf(8), record.getSize());
		assertTrue(record.getModify().after(java.sql.Timestamp.valueOf("2000-01-02 00:00:00")));
		assertNotEquals(first.getS3ETag(), record.getS3ETag());
		assertEquals("version2", new String(blobStore.getBlob(config.getBucketName(), first.getS3Key()).getPayload().openStream().readAllBytes(), "UTF-8"));
	}

	@Test
	public void existsFile() throws Throwable {
		store("exists.txt", FilesystemPolicy.ONLY_LOCAL, "e");
		assertTrue(vfat.existsFile(context, "dir", "exists.txt"));
		assertFalse(vfat.existsFile(context, "dir", "missing.txt"));
	}

	@Test
	public void loadDownloadsFromS3() throws Throwable {
		// Bytes 0 to 255 cover every byte value, and the download must return them unchanged.
		byte[] bytes = new byte[256];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		FileS4 file = vfat.createFile(root, context, "dir", "cached.bin", FilesystemPolicy.S3_WITH_CACHE, WritePolicy.READONLY);
		Files.write(file.getRealFile().toPath(), bytes);
		file.close();
		// S3_WITH_CACHE has no local flag, so close leaves no local file and loadFile must fetch
		// it from S3, coming back READONLY.
		assertFalse(file.getRealFile().exists());

		FileS4 loaded = vfat.loadFile(root, context, "dir", "cached.bin");
		assertTrue(loaded.isReadonly());
		assertArrayEquals(bytes, Files.readAllBytes(loaded.getRealFile().toPath()));
	}

	@Test
	public void loadRefusals() throws Throwable {
		// load gives null for a name never created; it is refused for a draft and for an
		// ONLY_LOCAL file whose real file is gone.
		assertNull(load("never.txt", WritePolicy.READONLY));

		create("draft.txt", FilesystemPolicy.ONLY_LOCAL, "d");
		refused(null, () -> load("draft.txt", WritePolicy.READONLY));

		FileS4 local = store("lost.txt", FilesystemPolicy.ONLY_LOCAL, "l");
		local.getRealFile().delete();
		refused(null, () -> load("lost.txt", WritePolicy.READONLY));
	}

	@Test
	public void fileInfo() throws Throwable {
		FileS4 file = store("info.txt", FilesystemPolicy.ONLY_LOCAL, "i");
		assertEquals(file.getUid(), vfat.fileInfo(root, context, "dir", "info.txt").getUid());
		assertEquals("info.txt", vfat.fileInfo(root, file.getUid(), false).getName());
		// Before deletion the garbage holds nothing for the uid; afterwards only the garbage does,
		// with the same real-file path.
		assertNull(vfat.fileInfo(root, file.getUid(), true));

		load("info.txt", WritePolicy.UPDATABLE).delete();
		assertNull(vfat.fileInfo(root, file.getUid(), false));
		assertEquals(file.getRealFile(), vfat.fileInfo(root, file.getUid(), true).getRealFile());
	}

	@Test
	public void contextStatistic() throws Throwable {
		String statistics = context + "statistics/";
		// Two stored files of 3 and 4 bytes give 2 files and 7 bytes; the third name stays a
		// draft, which statistics leaves out.
		for (String text : new String[] { "abc", "defg" }) {
			FileS4 file = vfat.createFile(root, statistics, "", "f" + text, FilesystemPolicy.ONLY_LOCAL, WritePolicy.READONLY);
			write(file, text);
			file.close();
		}
		vfat.createFile(root, statistics, "", "draft", FilesystemPolicy.ONLY_LOCAL, WritePolicy.READONLY);
		VFATStatistics result = vfat.contextStatistic(statistics);
		assertEquals(2, result.getFiles());
		assertEquals(7, result.getSize());
	}

	@Test
	public void deleteFile() throws Throwable {
		// A second owner lets the test check that deletion schedules, with deleted = 1, removal of
		// the copies held by that owner and by no other owner.
		update("INSERT IGNORE INTO s4_001_owner (name) VALUES ('other-owner')");
		String other = query("SELECT uid FROM s4_001_owner WHERE name = 'other-owner'");
		FileS4 stored = store("delete.txt", FilesystemPolicy.LOCAL_AND_S3, "d");
		// Deleting through the closed handle or through a READONLY load is refused with
		// FILE_NOT_WRITABLE; an UPDATABLE load may delete.
		refused(S4Status.FILE_NOT_WRITABLE, () -> stored.delete());
		refused(S4Status.FILE_NOT_WRITABLE, () -> load("delete.txt", WritePolicy.READONLY).delete());

		assertTrue(load("delete.txt", WritePolicy.UPDATABLE).delete());
		assertFalse(vfat.existsFile(context, "dir", "delete.txt"));
		assertNotNull(vfat.fileInfo(root, stored.getUid(), true));
		assertFalse(inS3(stored));
		assertFalse(stored.getRealFile().exists());
		String expire = "SELECT owner FROM s4_015_expire_fs WHERE deleted = 1 AND uid = " + stored.getUid();
		assertEquals(other, query(expire));
		assertNull(query(expire + " AND owner <> " + other));
	}

	@Test
	public void s3Grant() throws Throwable {
		FileS4 file = create("public.txt", FilesystemPolicy.ONLY_S3, "p");
		// A grant set before close ends up in the object's ACL as AllUsers Read; a local-only file
		// is refused with REAL_FILE_NOT_USE_S3.
		assertTrue(file.changeS3Grant(GroupGrantee.ALL_USERS, Permission.READ, true));
		file.close();
		assertTrue(engine.getS3Service().getObjectAcl(config.getBucketName(), file.getS3Key()).getGrantsAsList()
				.contains(new Grant(com.amazonaws.services.s3.model.GroupGrantee.AllUsers, com.amazonaws.services.s3.model.Permission.Read)));

		FileS4 local = create("private.txt", FilesystemPolicy.ONLY_LOCAL, "p");
		refused(S4Status.REAL_FILE_NOT_USE_S3, () -> local.changeS3Grant(GroupGrantee.ALL_USERS, Permission.READ, true));
	}

	@Test
	public void updateMarker() throws Throwable {
		FileS4 draft = create("marker.txt", FilesystemPolicy.LOCAL_AND_S3, "m");
		// Markers are refused on a draft, then on the closed handle and on a READONLY load.
		refused(S4Status.FILE_IN_DRAFT_MODE, () -> draft.updateMarker());
		refused(S4Status.FILE_IN_DRAFT_MODE, () -> draft.revokeUpdateMarker());
		draft.close();
		refused(S4Status.FILE_NOT_WRITABLE, () -> draft.updateMarker());
		refused(S4Status.FILE_NOT_WRITABLE, () -> load("marker.txt", WritePolicy.READONLY).revokeUpdateMarker());

		// With the object removed from the bucket, a revoked marker leaves it absent after close,
		// while a kept marker uploads it again.
		blobStore.removeBlob(config.getBucketName(), draft.getS3Key());
		FileS4 revoked = load("marker.txt", WritePolicy.UPDATABLE);
		revoked.updateMarker();
		revoked.revokeUpdateMarker();
		revoked.close();
		assertFalse(inS3(draft));

		FileS4 marked = load("marker.txt", WritePolicy.UPDATABLE);
		marked.updateMarker();
		marked.close();
		assertTrue(inS3(draft));
	}
}
