/*
 * Decides whether an open file may be rewritten: createFile yields UPDATABLE, and closeFile resets
 * to READONLY.
 */
package it.velreria.s4fs.vfat;

public enum WritePolicy {
	READONLY,
	UPDATABLE;
}
