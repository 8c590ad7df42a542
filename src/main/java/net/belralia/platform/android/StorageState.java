/*
 * States of external storage, checked before launching a camera capture.
 */
package net.belralia.platform.android;

public enum StorageState
{
	Ok,
	NotMounted,
	NotWriteable,
	CameraPathDoesNotExist
}
