package net.belralia.client.caching;

import net.belralia.client.NetConfig;
import net.belralia.shared.Resettable;

/**
 * Reusable byte buffer. The backing array only grows; resetting only clears the used length.
 */
public class ByteArray implements Resettable {
	public byte[] data;
	public int size;

	public ByteArray() {
		this(NetConfig.byteArrayLength);
	}

	public ByteArray(int length) {
		try {
			data = new byte[length];
			size = 0;
		} catch (OutOfMemoryError err) {
			throw err;
		}
	}

	/**
	 * Grows the array only when newSize exceeds it; a grown array starts zeroed and earlier bytes
	 * are not copied.
	 */
	public final void setLength(int newSize) {
		// reallocate only when the current array is too small
		try {
			if (newSize > data.length) {
				data = new byte[newSize];
			}
		} catch (OutOfMemoryError err) {
			throw err;
		}
		// size is set even when the array is reused, so bytes beyond an earlier, larger size stay
		// in place.
		size = newSize;
	}

	/**
	 * Resets the used length to zero.
	 */
	@Override
	public final void reset() {
		size = 0;
	}

}
