/*
 * Maps the two S3 group grantees to bases in the grant flag string. Each grantee owns a block of
 * Permission.values().length flags, so AUTHENTICATED_USERS uses 0-4 and ALL_USERS 5-9.
 */
package it.velreria.s4fs.vfat;

import com.amazonaws.services.s3.model.Grantee;

public enum GroupGrantee {
	
	AUTHENTICATED_USERS(0, com.amazonaws.services.s3.model.GroupGrantee.AuthenticatedUsers),
	/**
	 * The base follows the permission count, so adding a permission moves this block.
	 */
	ALL_USERS(Permission.values().length, com.amazonaws.services.s3.model.GroupGrantee.AllUsers);
	
	private int i;
	private com.amazonaws.services.s3.model.GroupGrantee amazon;
	
	GroupGrantee(int i, com.amazonaws.services.s3.model.GroupGrantee add) {
		this.i = i;
		this.amazon = add;
	}
	
	public int base() {
		return i;
	}
	
	public Grantee getAmazon() {
		return amazon;
	}

}
