package net.belralia.client.caching;

import net.belralia.client.Glyph;
import net.belralia.client.NetConfig;
import net.belralia.client.RuntimeStats;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

/**
 * Glyph cache. Raw glyph packets are stored in fixed-size sub caches indexed by
 * glyph id; decoded glyphs are kept in a small ring of reusable Glyph objects.
 */
public final class GlyphCache {
    private PUPRawPacket[][] packetTable;
    private Glyph[] glyphs;
    // the number of packets currently cached
    private int glyphCount;

    // how many glyphs (potentially) we might have, that can reside in the system
    // at any one time (for allocation)
    private int maxGlyphs;


    // the subcache count
    private int subCacheCount;

    // the nuymber of individual glyph packets per subcache
    private int packetsPerSub;

    // the index of the most recently used index in the cache
    private int cursor;

    // the start of the packet range
    private int firstIndex;

    // The index of the last pkt added to the cache
    private int lastIndex;

	private long byteCount;				// the number of bytes of raw packet data stored
	private long usedBytes;				// the memory used by the decoded glyphs
	private int capacity;

	/**
	 * Indexed by a 2-bit pixel value 0 to 3; only the top byte varies, rising from 0x00 to 0xff.
	 */
	private static int[] bitValues = new int[] {
		0x00000000, 0x56000000, 0xac000000, 0xff000000
	};

	/**
	 * Static, but rebuilt by every constructor; all instances share the same table.
	 */
	private static int[][]bitTable;

	public GlyphCache() {
		lastIndex = -1;
		firstIndex = -1;
		capacity = NetConfig.glyphCacheSize;
		subCacheCount = NetConfig.glyphSubCaches;
		packetsPerSub = 100;
		packetTable = new PUPRawPacket[subCacheCount][packetsPerSub];
		// Each subcache holds 100 ids, so with 5 subcaches valid ids run from 0 to 499.
		maxGlyphs = subCacheCount * packetsPerSub;
		cursor = -1;
		glyphs = new Glyph[capacity];
		bitTable = buildBitTable();
	}

	/**
	 * With 100 packets per subcache, id 250 falls in subcache 2, slot 50.
	 */
	private synchronized int subIndex(final int index ) {
		return index / packetsPerSub;
	}

	private synchronized int slotIndex(final int index) {
		return index % packetsPerSub;
	}

    private synchronized PUPRawPacket findPacket(final int index) {
    	PUPRawPacket result = null;
		final int subIndex = subIndex(index);
		final int slotIndex = slotIndex(index);
		if (subIndex < 0 || subIndex >= packetTable.length) {
			throw sneakyThrow(new Exception("GlyphCache: invalid subcache index (" + subIndex + ") glyph " + index));
		}
		final PUPRawPacket []subCache = packetTable[subIndex];
	    // A missing subcache yields null instead of throwing.
	    if (subCache != null) {
			if (slotIndex < 0 || slotIndex >= subCache.length) {
        		throw sneakyThrow(new Exception("GlyphCache: invalid glyph index (" + slotIndex + ") glyph " + index));
        	}
    		result = subCache[slotIndex];
        }
		return result;
    }

    private synchronized Glyph findGlyph(final int glyphId) {
    	final int index = indexOfGlyph(glyphId);
    	return (index != -1) ? glyphs[index] : null;
    }

    private synchronized boolean isCacheFull() {
    	// glyphCount counts occupied packet slots, so the cache is full once every slot is taken.
    	return glyphCount == maxGlyphs;
    }

    private synchronized int indexOfGlyph(final int glyphId) {
    	int result = -1;
    	for (int i = 0, l = glyphs.length; i < l; ++i) {
    		if (glyphs[i] != null && glyphs[i].glyphId == glyphId) {
    			result = i;
    			break;
    		}
    	}
    	return result;
    }

    // maps every byte value to the four pixel values of its 2-bit groups
    private static int[][] buildBitTable() {
    	final int [][] bitTable = new int[256][4];
    	try {
	    	for (int i = 0; i <= 255; ++i) {
	    		int [] bits = bitTable[i];
	    		// shifter starts at 6, so j = 0 takes the top two bits. Byte 0xE4 (11 10 01 00)
	    		// gives values 3, 2, 1, 0.
	    		int shifter = (bits.length*2) - 2;
	        	for (int j = 0; j < bits.length; ++j) {
	        		int twoBits = (i >> shifter) & 0x03;
	        		if (twoBits < 0 || twoBits > bitValues.length-1) {
	                   	throw new ProtocolException(-24, "makeBits received twoBits = " + twoBits);
	                }
	        		bits[j] = bitValues[twoBits];
	        		shifter -= 2;
	        	}
	    	}
    	} catch (Exception ignore) {
    	}
      	return bitTable;
    }

    private synchronized boolean isValidIndex(final int glyphId) {
		return (glyphId >= 0) && (glyphId < maxGlyphs);
	}

	private static int[] getBitRow(final int index) {
		int[] result = null;
		try {
			// Returns null for an index outside 0 to 255.
			result = bitTable[index];
		} catch (Exception ignore) {
		}
		return result;
	}

	public final synchronized Glyph loadGlyph(final Glyph glyph, final int glyphId) {
		// The copy comes from the glyph pool and is not stored here; the caller owns it. Lock
		// order is this cache, then ObjectPools.
		final Glyph result = ObjectPools.obtainGlyph();
		result.copyFrom(glyph, glyphId);
		return result;
	}

	public final synchronized void clear() {
        byteCount = 0;
        usedBytes = 0;
        for (int i = 0; i < subCacheCount; ++i) {
            final PUPRawPacket[] subCache = packetTable[i];
            for (int j = 0; j < packetsPerSub; ++j) {
                subCache[j] = null;
            }
        }
		glyphCount = 0;
		cursor = -1;
		for (int i = 0; i < capacity; ++i) {
			Glyph glyph = glyphs[i];
			if (glyph != null) {
				glyph.reset();
			}
			glyphs[i] = null;
		}
		lastIndex = -1;
		firstIndex = -1;
        // Drops every packet and decoded glyph, then asks the runtime to collect garbage.
        Runtime.getRuntime().gc();
    }

	public final synchronized void setBase(final int glyphBase) {
        firstIndex = glyphBase;
    }

	public final synchronized boolean putPacket(final int newIndex, final PUPRawPacket packet) {
		// The full check comes first, so even replacing an occupied slot fails once the cache is
		// full.
		if (isCacheFull()) {
			throw sneakyThrow(new ProtocolException(-112));
		}
		final int subIndex = subIndex(newIndex);
		final int slotIndex = slotIndex(newIndex);
		if (subIndex < 0 || subIndex >= packetTable.length) {
			throw sneakyThrow(new ProtocolException(-112));
		}
		PUPRawPacket [] subCache = packetTable[subIndex];
		if (subCache == null) {
			packetTable[subIndex] = new PUPRawPacket[packetsPerSub];
		}
		if (slotIndex < 0 || slotIndex >= subCache.length) {
			throw sneakyThrow(new ProtocolException(-112));
		}
        // Only a previously empty slot raises the count; replacing a packet leaves it unchanged.
        if (subCache[slotIndex] == null) {
        	glyphCount += 1;
        }
        subCache[slotIndex] = packet;
		byteCount += packet.getPayload().length;
        lastIndex = newIndex;

        // A saved packet moves the base to its own index, so hasUnsaved is false until a
        // later index arrives.
        if (packet.saved) {
            // a saved packet moves the base up to the newly-received index
			firstIndex = lastIndex;
        }
        // keep the base below the newly-received index
        if( newIndex < ( firstIndex ) ) {
        	firstIndex = newIndex - 1;
        }
        return true;
    }

    public final synchronized int getCount() {
        return glyphCount;
    }

	public final synchronized Glyph fetchGlyph(final int index) {
		PUPGlyphPacket glyphPkt = null;
		try {
			Glyph result = findGlyph(index);
			// Decodes only on a miss for an id within range; otherwise returns the cached glyph or
			// null.
			if (result == null && this.isValidIndex(index)) {
				final PUPRawPacket rawPkt = findPacket(index);
				if (rawPkt != null) {
					glyphPkt = (PUPGlyphPacket) rawPkt.decode();
					// The decoded glyphs form a ring: with capacity 4 the cursor runs -1, 0, 1, 2,
					// 3, 0, overwriting the oldest glyph.
					cursor = ++cursor % capacity;
					result = glyphs[cursor];
					if (result == null) {
						glyphs[cursor] = new Glyph();
						result = glyphs[cursor];
						RuntimeStats.closeCount += 1;
					} else {
						// Removes the evicted glyph's memory before reuse, so usedBytes covers
						// only live glyphs.
						usedBytes -= result.getMemorySize();
					}
					// the Glyph object holds the raw data, the ByteBuf unpacks its bits
					final ByteBuf reader = ObjectPools.obtainByteBuf();
					try {
						result.readPacket(glyphPkt);
						reader.setData(glyphPkt.bitmap.data, glyphPkt.bitmap.size);
						final int length = result.pixels.length;
						// each byte holds four 2-bit pixels
						for (int i = 0; i < length; ++i) {
							int[] bits = getBitRow(reader.readBits(8));
							final UberIntArray pixels = result.pixels;
							if (pixels != null) {
								pixels.set(i, bits[0]);
								try {
									pixels.set(i + 1, bits[1]);
									pixels.set(i + 2, bits[2]);
									pixels.set(i + 3, bits[3]);
								} catch (ArrayIndexOutOfBoundsException noop) {
								}
							}
							i += 3;
						}
					} finally {
						// The buffer returns to its pool even when decoding throws.
						ObjectPools.releaseByteBuf(reader);
					}
					usedBytes += result.getMemorySize();
				}
			}
			return result;
		} finally {
			// The decoded packet returns to its pool on every exit; on a hit none was obtained.
			if (glyphPkt != null) {
				ObjectPools.releaseGlyphPacket(glyphPkt);
			}
		}
	}

	public final synchronized int getBase() {
		return firstIndex;
	}

    public final synchronized PUPRawPacket getPacket(final int index) {
    	return findPacket(index);
    }

	public final synchronized int getLastIndex() {
		return lastIndex;
	}

	public final synchronized boolean hasUnsaved() {
		// Compares indices, not the packet count.
		return firstIndex < lastIndex;
	}
	/**
	 * Get the span between the base and the last added index; not necessarily
	 * the same as getCount().
	 */
	public final synchronized int getSpan() {
		return lastIndex - firstIndex;
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

}
