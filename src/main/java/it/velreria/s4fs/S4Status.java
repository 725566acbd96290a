package it.velreria.s4fs;

/**
 * Status of an s4fs operation; the numeric code is what the VFAT stores as the record's S3 status
 */
public enum S4Status {
	/**
	 * Codes are stored in records, so changing a number changes what existing records mean.
	 */
	CONFIGURATION_PROBLEM(1),
	VFAT_EXCEPTION(2),
	UNHANDLED_EXCEPTION(3),
	FILE_EXPIRATION_SETUP(4),
	FILE_IS_CLOSED(10),
	FILE_NOT_WRITABLE(11),
	FILE_IN_DRAFT_MODE(12),
	REAL_FILE_NULL(20),
	REAL_FILE_NOT_EXIST(21),
	REAL_FILE_NOT_FOUND(22),
	REAL_FILE_WRITE_ERROR(23),
	REAL_FILE_NOT_USE_S3(24),
	IMPOSSIBLE_DOWNLOAD(30),
	AMAZON_CLIENT_EXCEPTION(31),
	AMAZON_SERVICE_EXCEPTION(32);

	private int code;

	S4Status(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
