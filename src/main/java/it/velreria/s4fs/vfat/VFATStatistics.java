package it.velreria.s4fs.vfat;

/**
 * Number of files and their total size (bytes) of a context
 */
public class VFATStatistics {

	private long files;
	private long size;

	/**
	 * Package-private: built from the table's statistics query, not by callers.
	 */
	VFATStatistics(long files, long size) {
		this.files = files;
		this.size = size;
	}

	public long getFiles() {
		return files;
	}

	public long getSize() {
		return size;
	}
}
