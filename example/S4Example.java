import it.velreria.s4fs.S4Config;
import it.velreria.s4fs.S4Engine;
import it.velreria.s4fs.vfat.FileS4;
import it.velreria.s4fs.vfat.FilesystemPolicy;
import it.velreria.s4fs.vfat.VFATEngine;
import it.velreria.s4fs.vfat.VFATStatistics;
import it.velreria.s4fs.vfat.WritePolicy;

import java.nio.file.Files;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * s4fs example: stores a text file locally and on S3, loads it back and prints it, then the context statistics.
 * Run by example/run.sh, which starts MariaDB and S3Proxy first.
 */
public class S4Example {

	public static void main(String[] args) throws Throwable {
		BasicConfigurator.configure();
		// WARN hides the info line written when the engine is configured.
		Logger.getRootLogger().setLevel(Level.WARN);

		S4Config config = new S4Config(S4Config.DEFAULT_RESOURCE);
		S4Engine engine = S4Engine.getInstance();
		engine.configure(config);
		VFATEngine vfat = engine.getVFAT();
		String root = config.getFilesystemRoot();

		// The record starts as a draft; writing the real file and then closing it is what stores
		// the content locally and on S3.
		FileS4 file = vfat.createFile(root, "/example/", "notes", "hello.txt", FilesystemPolicy.LOCAL_AND_S3, WritePolicy.UPDATABLE);
		Files.writeString(file.getRealFile().toPath(), "Hello from s4fs!");
		file.close();

		FileS4 loaded = vfat.loadFile(root, "/example/", "notes", "hello.txt");
		System.out.println("Content of " + loaded.getCompletePath() + ": " + Files.readString(loaded.getRealFile().toPath()));

		// Runs after close because drafts are left out of the count.
		VFATStatistics statistics = vfat.contextStatistic("/example/");
		System.out.println("Context /example/: " + statistics.getFiles() + " file(s), " + statistics.getSize() + " bytes");
	}
}
