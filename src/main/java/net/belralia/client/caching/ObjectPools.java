/*
 * Keeps one static ObjectPool per reusable client type, each built from a capacity and a fully
 * qualified class name, and exposes typed obtain and release pairs over them. Every pool field is
 * null until initPools runs, so any obtain, release or reset before that throws
 * NullPointerException. All access goes through static synchronized methods, so callers on
 * different threads serialize on the ObjectPools class lock. resetPools hands every pool back at
 * once and also empties the shared backstack.
 */
package net.belralia.client.caching;

import net.belralia.client.Glyph;
import net.belralia.client.NavigationMap;
import net.belralia.client.NetConfig;
import net.belralia.client.ObjectPool;
import net.belralia.client.Rectangle;
import net.belralia.client.comms.PUPCommsPacket;
import net.belralia.client.comms.protocol.pup.Backstack;
import net.belralia.client.comms.protocol.pup.PUPGeometryPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphSeqAttrsPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPImgSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPRectPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

/**
 * Static pools of reusable objects; objects are obtained from and released back to their pool.
 */

public final class ObjectPools {

	/**
	 * Each field is assigned only in initPools; a second call replaces every pool, so later
	 * release calls go to the new pool even for objects obtained from the old one.
	 */
	private static ObjectPool intArrayPool;
	private static ObjectPool commsPacketPool;
	private static ObjectPool rectanglePool;
	private static ObjectPool byteArrayPool;
	private static ObjectPool glyphPool;
	private static ObjectPool byteBufPool;
	private static ObjectPool glyphPacketPool;
	private static ObjectPool glyphSeqPacketPool;
	private static ObjectPool rectPacketPool;
	private static ObjectPool glyphSeqAttrsPool;
	private static ObjectPool imgSeqPacketPool;
	private static ObjectPool geometryPacketPool;
	private static ObjectPool navigationMapPool;
	private static ObjectPool eventPool;
	private static ObjectPool navigationEventPool;
	private static ObjectPool areaPool;

	/**
	 * Created by initPools; clearAllPools empties its stack along with the pools.
	 */
	public static Backstack backstack;

	private ObjectPools() {
	}

	/**
	 * The first six capacities come from NetConfig and the rest are fixed small counts. Each class
	 * name must name the type its obtain method casts to, or that cast fails.
	 */
	public static void initPools() {
		// initialize the object pools that we need
		glyphPool = new ObjectPool(
				NetConfig.glyphPoolSize,
				"net.belralia.client.Glyph");
		intArrayPool = new ObjectPool(
				NetConfig.intArrayPoolSize,
				"net.belralia.client.caching.UberIntArray");
		byteBufPool = new ObjectPool(
				NetConfig.byteBufPoolSize,
				"net.belralia.shared.ByteBuf");
		glyphPacketPool = new ObjectPool(
				NetConfig.glyphPacketPoolSize,
				"net.belralia.client.comms.protocol.pup.PUPGlyphPacket");
		glyphSeqPacketPool = new ObjectPool(
				NetConfig.glyphSeqPacketPoolSize,
				"net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket");
		byteArrayPool = new ObjectPool(
				NetConfig.byteArrayPoolSize,
				"net.belralia.client.caching.ByteArray");
		rectanglePool = new ObjectPool(5, "net.belralia.client.Rectangle");
		commsPacketPool = new ObjectPool(1, "net.belralia.client.comms.PUPCommsPacket");
		navigationEventPool = new ObjectPool(2, "net.belralia.client.NavigationEvent");
		areaPool = new ObjectPool(10, "net.belralia.client.Area");
		rectPacketPool = new ObjectPool(2, "net.belralia.client.comms.protocol.pup.PUPRectPacket");
		glyphSeqAttrsPool = new ObjectPool(2, "net.belralia.client.comms.protocol.pup.PUPGlyphSeqAttrsPacket");
		imgSeqPacketPool = new ObjectPool(2, "net.belralia.client.comms.protocol.pup.PUPImgSeqPacket");
		geometryPacketPool = new ObjectPool(2, "net.belralia.client.comms.protocol.pup.PUPGeometryPacket");
		navigationMapPool = new ObjectPool(2, "net.belralia.client.NavigationMap");
		eventPool = new ObjectPool(2, "net.belralia.client.events.Event");

		ObjectPools.backstack = new Backstack();

		// constructed only for its initialisation side effects
		new ProtocolException();

	}

	/**
	 * Return a glyph to its pool.
	 */
	public static synchronized void releaseGlyph(final Glyph obj) {
		// Like every release and obtain here, this holds the class lock, so no two of them
		// interleave on any pool.
		glyphPool.release(obj);
	}

	public static synchronized void releaseNavigationMap(NavigationMap map) {
		navigationMapPool.release(map);
	}
	/**
	 * Return a rectangle to its pool.
	 */
	public static synchronized void releaseRectangle(final Rectangle obj) {
		rectanglePool.release(obj);
	}

	/**
	 * Return a byte array to its pool.
	 */
	public static synchronized void releaseByteArray(final ByteArray packet) {
		byteArrayPool.release(packet);
	}

	public static synchronized void releaseIntArray(final UberIntArray packet) {
		intArrayPool.release(packet);
	}

	public static synchronized void releaseCommsPacket(final PUPCommsPacket obj) {
		commsPacketPool.release(obj);
	}

	public static synchronized void releaseGeometryPacket(final PUPGeometryPacket obj) {
		geometryPacketPool.release(obj);
	}

	/**
	 * GlyphCache.fetchGlyph calls this in a finally block for the packet it decoded, so the packet
	 * is returned even when unpacking the bits throws.
	 */
	public static synchronized void releaseGlyphPacket(final PUPGlyphPacket packet) {
		glyphPacketPool.release(packet);
	}

	public static synchronized void releaseGlyphSeqAttrsPacket(final PUPGlyphSeqAttrsPacket obj) {
		glyphSeqAttrsPool.release(obj);
	}

	public static synchronized void releaseGlyphSeqPacket(final PUPGlyphSeqPacket packet) {
		glyphSeqPacketPool.release(packet);
	}

	public static synchronized void releaseImgSeqPacket(final PUPImgSeqPacket packet) {
		imgSeqPacketPool.release(packet);
	}

	public static synchronized void releaseRectPacket(final PUPRectPacket packet) {
		rectPacketPool.release(packet);
	}

	/**
	 * GlyphCache.fetchGlyph obtains one of these per decoded glyph and returns it here in a
	 * finally block.
	 */
	public static synchronized void releaseByteBuf(final ByteBuf packet) {
		byteBufPool.release(packet);
	}

	/**
	 * Releases every pool and clears the backstack in one call.
	 */
	public static final synchronized void resetPools() {
		// Delegates to clearAllPools under the same class lock; Java intrinsic locks are
		// reentrant, so the nested synchronized call cannot deadlock.
		clearAllPools();
	}


	public static synchronized UberIntArray obtainIntArray() {
		// Casts whatever the pool acquires; the cast holds because initPools built this pool from
		// the UberIntArray class name, and every other obtain method relies on the same pairing.
		return (UberIntArray) intArrayPool.acquire();
	}

	public static synchronized PUPCommsPacket obtainCommsPacket() {
		return (PUPCommsPacket) commsPacketPool.acquire();
	}

	public static synchronized Rectangle obtainRectangle() {
		return (Rectangle) rectanglePool.acquire();
	}

	public static synchronized ByteArray obtainByteArray() {
		return (ByteArray) byteArrayPool.acquire();
	}

	/**
	 * GlyphCache.loadGlyph takes its result from here and copies the source glyph into it.
	 */
	public static synchronized Glyph obtainGlyph() {
		return (Glyph) glyphPool.acquire();
	}

	public static synchronized ByteBuf obtainByteBuf() {
		return (ByteBuf) byteBufPool.acquire();
	}

	public static synchronized PUPGlyphPacket obtainGlyphPacket() {
		return (PUPGlyphPacket) glyphPacketPool.acquire();
	}
	public static synchronized PUPGlyphSeqPacket obtainGlyphSeqPacket() {
		return (PUPGlyphSeqPacket) glyphSeqPacketPool.acquire();
	}

	public static synchronized PUPRectPacket obtainRectPacket() {
		return (PUPRectPacket) rectPacketPool.acquire();
	}

	public static synchronized PUPGlyphSeqAttrsPacket obtainGlyphSeqAttrsPacket() {
		return (PUPGlyphSeqAttrsPacket) glyphSeqAttrsPool.acquire();
	}

	public static synchronized PUPImgSeqPacket obtainImgSeqPacket() {
		return (PUPImgSeqPacket) imgSeqPacketPool.acquire();
	}

	public static synchronized PUPGeometryPacket obtainGeometryPacket() {
		return (PUPGeometryPacket) geometryPacketPool.acquire();
	}

	public static synchronized NavigationMap obtainNavigationMap() {
		return (NavigationMap) navigationMapPool.acquire();
	}

	/**
	 * Covers all sixteen pools created in initPools plus the backstack, so a pool added there must
	 * also be added here to be cleared.
	 */
	private static final synchronized void clearAllPools() {
		glyphPool.releaseAll();
		intArrayPool.releaseAll();
		byteBufPool.releaseAll();
		glyphPacketPool.releaseAll();
		glyphSeqPacketPool.releaseAll();
		byteArrayPool.releaseAll();
		rectanglePool.releaseAll();
		commsPacketPool.releaseAll();
		backstack.stack.clear();
		areaPool.releaseAll();
		navigationEventPool.releaseAll();
		navigationMapPool.releaseAll();
		rectPacketPool.releaseAll();
		glyphSeqAttrsPool.releaseAll();
		imgSeqPacketPool.releaseAll();
		geometryPacketPool.releaseAll();
		eventPool.releaseAll();
	}

}
