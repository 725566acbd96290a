/*
 * Holds the configured S3 bucket's numeric uid and name, both fixed at construction.
 */
package it.velreria.s4fs;

/**
 * The configured Amazon S3 bucket
 */
public class S4Bucket {

	private int uid;
	private String name;

	public S4Bucket(int uid, String name) {
		this.uid = uid;
		this.name = name;
	}

	public int getUid() {
		return uid;
	}

	public String getName() {
		return name;
	}
}
