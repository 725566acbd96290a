/*
 * Checks the engine singleton's life cycle. Work is refused before configuration, and the engine
 * stays unconfigured after a failed configure. A later start registers the owner, builds the S3
 * client and starts the cleaner thread.
 */
package it.velreria.s4fs.vfat;

import static org.junit.Assert.*;

import it.velreria.s4fs.S4Config;
import it.velreria.s4fs.S4Engine;
import it.velreria.s4fs.S4Status;

import org.junit.Test;

public class EngineTest {

	/** refused before configuration; a failed configuration leaves it so; then it starts from the settings */
	@Test
	public void startFromSettings() throws Throwable {
		FileS4 file = new FileS4();
		file.setOpen(true);
		S4TestBase.refused(S4Status.CONFIGURATION_PROBLEM, () -> file.close());

		S4Engine engine = S4Engine.getInstance();
		// Owner.register failing on the bad settings surfaces as CONFIGURATION_PROBLEM, and
		// configured stays false because it is set only after the VFAT engine exists.
		S4TestBase.refused(S4Status.CONFIGURATION_PROBLEM, () -> engine.configure(new S4Config("wrong-password.properties")));
		assertFalse(engine.isConfigured());

		S4TestBase.start();
		try {
			assertTrue(engine.isConfigured());
			S4Config config = engine.getConfig();
			assertEquals(S4TestBase.query("SELECT uid FROM s4_001_owner WHERE name = '" + config.getOwnerName() + "'"),
					engine.getOwner().getUid().toString());
			assertTrue(engine.getS3Service().doesBucketExistV2(config.getBucketName()));
			assertSame(engine.getOwner(), engine.getVFAT().getOwner());
			// The cleaner is found by the thread name that configure gives it.
			assertTrue(Thread.getAllStackTraces().keySet().stream()
					.anyMatch(t -> t.getName().equals(FilesystemCleaner.class.getSimpleName()) && t.isAlive()));
		} finally {
			S4TestBase.stop();
		}
	}
}
