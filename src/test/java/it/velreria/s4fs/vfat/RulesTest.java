/*
 * Tests rules that need no S3 or database: file name checks, nesting normalisation, real paths and
 * S3 keys, policy flag round trips, grant strings and SQL literal formatting.
 */
package it.velreria.s4fs.vfat;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Timestamp;

import org.junit.Test;

public class RulesTest {

	@Test
	public void checkFileName() throws Throwable {
		// An engine built from three null arguments is enough for name checks, and each listed
		// character placed between two letters must be refused.
		VFATEngine vfat = VFATEngine.newInstance(null, null, null);
		for (String c : new String[] { "/", "\\", "*", "!", "?", " ", "'", "\"" })
			S4TestBase.refused(null, () -> vfat.checkFileName("a" + c + "b"));
		vfat.checkFileName("good-name_1.txt");
	}

	@Test
	public void setNesting() {
		FileAllocation allocation = new FileAllocation();
		// Null, blank or a lone separator all give "". Backslashes become slashes, the leading one
		// is dropped and a trailing slash is added, so "\a\b" gives "a/b/".
		String[][] cases = { { null, "" }, { " ", "" }, { "/", "" }, { "\\a\\b", "a/b/" }, { "a/b/", "a/b/" } };
		for (String[] c : cases) {
			allocation.setNesting(c[0]);
			assertEquals(c[1], allocation.getNesting());
		}
	}

	@Test
	public void realFileAndS3Key() throws Throwable {
		FileS4 file = new FileS4();
		file.setContext("/");
		file.setNesting("n");
		file.setName("f");
		file.setUid(7);
		file.createRealFile("/tmp/s4fs-rules/");
		// Context "/" maps to a ROOT folder, so the path is base, ROOT, nesting, name.
		assertEquals(new File("/tmp/s4fs-rules/ROOT/n/f"), file.getRealFile());
		file.setContext("/c/");
		// The key is the context without its slashes, then the nesting, then uid-name, giving
		// "c/n/7-f".
		assertEquals("c/n/7-f", file.getS3Key());
	}

	@Test
	public void rigenerate() throws Throwable {
		for (FilesystemPolicy policy : FilesystemPolicy.values())
			assertEquals(policy, FilesystemPolicy.rigenerate(policy.useLocal(), policy.useS3(), policy.useCache()));
		S4TestBase.refused(null, () -> FilesystemPolicy.rigenerate(true, false, true));
		assertTrue(FilesystemPolicy.LOCAL_AND_S3.isDistributable());
		assertTrue(FilesystemPolicy.S3_WITH_CACHE.isDistributable());
		assertFalse(FilesystemPolicy.ONLY_S3.isDistributable());
	}

	@Test
	public void grantString() throws Throwable {
		FileS4 file = new FileS4();
		file.setFSPolicy(FilesystemPolicy.ONLY_S3);
		file.setWritePolicy(WritePolicy.UPDATABLE);
		file.setOpen(true);
		assertFalse(file.isS3Grant(GroupGrantee.ALL_USERS, Permission.READ));
		file.changeS3Grant(GroupGrantee.ALL_USERS, Permission.READ, true);
		assertEquals("0000001000", file.getS3Grant());
		assertTrue(file.isS3Grant(GroupGrantee.ALL_USERS, Permission.READ));
		assertFalse(file.isS3Grant(GroupGrantee.AUTHENTICATED_USERS, Permission.READ));
		// Revoking the same grant clears the string back to all zeros.
		file.changeS3Grant(GroupGrantee.ALL_USERS, Permission.READ, false);
		assertEquals("0000000000", file.getS3Grant());
	}

	@Test
	public void format() {
		assertEquals("NULL", VirtualAllocationTable.Format.toString((Timestamp) null));
		assertEquals("'2026-01-02 03:04:05.678'", VirtualAllocationTable.Format.toString(Timestamp.valueOf("2026-01-02 03:04:05.678")));
		assertEquals("NULL", VirtualAllocationTable.Format.toString((String) null));
		// A single quote and a backslash are each doubled inside the quotes, so it's \ becomes
		// 'it''s \\'.
		assertEquals("'it''s \\\\'", VirtualAllocationTable.Format.toString("it's \\"));
	}
}
