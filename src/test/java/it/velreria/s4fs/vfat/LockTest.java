/*
 * Tests lock handles that share a path: another owner is refused while a lock is held, the holder
 * can acquire again, an old lock can be taken over, and a lock on a stored file's path blocks
 * loading it.
 */
package it.velreria.s4fs.vfat;

import static org.junit.Assert.*;

import org.junit.Test;

public class LockTest extends S4TestBase {

	@Test
	public void acquireAndRelease() throws Throwable {
		LockerS4 one = vfat.getLockHandle(context, "locks", "cycle", "one");
		LockerS4 two = vfat.getLockHandle(context, "locks", "cycle", "two");
		assertTrue(one.acquire());
		assertFalse(two.acquire());
		Thread.sleep(5);
		// The holder can acquire again, and the lock value it holds is the one recorded on the
		// path.
		assertTrue(one.acquire());
		assertEquals(one.getCoordinate().getLock(), vfat.fileInfo(root, context, "locks", "cycle").getLock());
		assertTrue(one.release());
		assertFalse(one.isLocked());

		assertTrue(two.acquire());
		assertTrue(two.release());
		// After the last holder releases, the lock entry on the path no longer exists.
		assertFalse(vfat.existsFile(context, "locks", "cycle"));
	}

	@Test
	public void staleLockTakenOver() throws Throwable {
		LockerS4 one = vfat.getLockHandle(context, "locks", "stale", "one");
		LockerS4 two = vfat.getLockHandle(context, "locks", "stale", "two");
		assertTrue(one.acquire());
		Thread.sleep(20);
		// The lock is about 20 ms old: the takeover is refused with 60000 as the second argument
		// and allowed with 10.
		assertFalse(two.acquire(0, 60000));
		assertTrue(two.acquire(0, 10));
		// After the takeover, the first owner can neither acquire again nor still count as locked.
		assertFalse(one.acquire());
		assertFalse(one.isLocked());
		assertTrue(two.release());
	}

	@Test
	public void lockOnStoredFile() throws Throwable {
		store("locked.txt", FilesystemPolicy.ONLY_LOCAL, "l");
		LockerS4 lock = vfat.getLockHandle(context, "dir", "locked.txt", "file");
		assertTrue(lock.acquire());
		// While the lock is held, loading the file fails with a VFATException, since the status
		// passed is null.
		refused(null, () -> load("locked.txt", WritePolicy.READONLY));
		assertTrue(lock.release());
		assertNotNull(load("locked.txt", WritePolicy.READONLY));
	}
}
