/*
 * Lists the five S3 permissions. Each one carries its offset inside a grantee's block of grant
 * flags and the matching AWS SDK permission.
 */
package it.velreria.s4fs.vfat;

public enum Permission {
	
	/**
	 * Offsets must stay contiguous from 0 and equal in number to the values; e.g. ALL_USERS with
	 * READ_ACP addresses flag 5 + 3 = 8.
	 */
	FULL_CONTROL				(0, com.amazonaws.services.s3.model.Permission.FullControl),
    READ						(1, com.amazonaws.services.s3.model.Permission.Read),
    WRITE						(2, com.amazonaws.services.s3.model.Permission.Write),
    READ_ACP					(3,com.amazonaws.services.s3.model.Permission.ReadAcp),
    WRITE_ACP					(4,com.amazonaws.services.s3.model.Permission.WriteAcp);
	
 
	private int i;
	private com.amazonaws.services.s3.model.Permission amazon;
	
	Permission(int i, com.amazonaws.services.s3.model.Permission permission) {
		this.i = i;
		this.amazon = permission;
	}
	
	public int index() {
		return i;
	}
	
	public com.amazonaws.services.s3.model.Permission getAmazon() {
		return amazon;
	}
}
