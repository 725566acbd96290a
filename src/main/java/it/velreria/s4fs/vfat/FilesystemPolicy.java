package it.velreria.s4fs.vfat;

/**
 * Where a file lives: on the local filesystem, on Amazon S3, or on S3 with a local cache
 */
public enum FilesystemPolicy {
	/** scratch file: at close its local copy is dropped and its record moved to the garbage */
	BUFFER(false, false, false),
	ONLY_LOCAL(true, false, false),
	ONLY_S3(false, true, false),
	LOCAL_AND_S3(true, true, false),
	S3_WITH_CACHE(false, true, true);

	private boolean local;
	private boolean s3;
	private boolean cache;

	FilesystemPolicy(boolean local, boolean s3, boolean cache) {
		this.local = local;
		this.s3 = s3;
		this.cache = cache;
	}

	/**
	 * The policy of a record's storage flags
	 * @throws VFATException if no policy has those flags
	 */
	public static FilesystemPolicy rigenerate(boolean local, boolean s3, boolean cache) throws VFATException {

		// Each flag combination maps to at most one policy, and (true, false, true) matches none
		// and throws. Example: flags 1, 1, 0 give LOCAL_AND_S3.
		for (FilesystemPolicy policy : values())
			if (policy.local == local && policy.s3 == s3 && policy.cache == cache)
				return policy;

		throw new VFATException("No filesystem policy with local " + local + ", s3 " + s3 + ", cache " + cache);
	}

	public boolean useLocal() {
		return local;
	}

	public boolean useS3() {
		return s3;
	}

	public boolean useCache() {
		return cache;
	}

	/**
	 * @return true if on S3 and kept or cached locally, so that other owners may hold copies
	 */
	public boolean isDistributable() {
		// True only for LOCAL_AND_S3 and S3_WITH_CACHE.
		return s3 && (local || cache);
	}
}
