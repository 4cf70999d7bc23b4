/*
 * Three constants, ADD, OVERWRITE and REMOVE, with no fields or behaviour.
 */
package it.ralvanex.armpclient.licensing.bean;

public enum PolicyInstanceOverwriteMode {
	ADD,
	OVERWRITE,
	REMOVE
}
