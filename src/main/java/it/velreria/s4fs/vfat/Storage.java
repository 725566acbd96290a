/*
 * Lists where a file may be stored, each with a fixed integer index.
 */
package it.velreria.s4fs.vfat;

public enum Storage {
	LOCAL(0), S3(1), CACHE(2);

	private int index;

	Storage(int index) {
		this.index = index;
	}

	public int index() {
		return index;
	}
}
