/*
 * Queues encoded outgoing messages and writes them through a CommsController on one worker thread.
 * Each send method builds a buffer with a CommsSys static encoder and passes it to enqueue, which
 * stores it in a RingCache under a rising sequence number and wakes the worker. run then polls
 * buffers and hands them to transmit. Queued data is written only after start; stop ends the
 * worker, writes what is still queued on the calling thread, then empties the queue.
 */
package net.belralia.client.comms;

import net.belralia.client.RingCache;
import net.belralia.client.RuntimeStats;
import net.belralia.shared.ProtocolException;

/**
 * 
 * Handle the data transmission to the server
 *
 */
public final class Transmitter implements Runnable {

	private boolean		stopped;
	private Thread		thread;
	private CommsSys 	connection;
	private RingCache	sendQueue;
	private CommsController		sink;
	/**
	 * Starts at -1 so the first enqueued buffer gets sequence 0; clear and stop set it back to -1.
	 */
	private int			sequence		= -1;
	
	/**
	 * Create instance of Transmitter
	 * @param connection CommsSys
	 * @param sink Controller that writes the data
	 */
	public Transmitter(CommsSys connection, CommsController sink) {
		this.connection = connection;
		this.sink = sink;
		sendQueue = new RingCache(30);
		stopped = true;
	}

	/**
	 * Enqueue data to be sent
	 * @param data Data to be send
	 * @return true if successfully enqueued
	 */
	private synchronized boolean enqueue(byte[] data) {
		boolean success = false;
		try {
			// When the cache reports full, the buffer is not stored and false is returned; the
			// send methods ignore that result.
			if (!sendQueue.isFull()) {
				// Wraps to 0 instead of going negative: from Integer.MAX_VALUE - 1 the next value
				// is Integer.MAX_VALUE % Integer.MAX_VALUE = 0.
				sequence = (sequence + 1) % Integer.MAX_VALUE;
				success = sendQueue.put(sequence, -1, data);
				notify();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Transmit data over network
	 * @param data Data to be send
	 */
	private synchronized void transmit(byte[] data) {
		// Each write adds one to cycleCount and cpuTicks, the byte count to dropCount and the
		// milliseconds spent in sink.write to sampleTime; a 120-byte buffer written in 3 ms adds
		// 1, 120, 1 and 3.
		RuntimeStats.cycleCount++;
		RuntimeStats.dropCount += data.length;
		long time = System.currentTimeMillis();
		sink.write(data, data.length);
		time = System.currentTimeMillis() - time;
		RuntimeStats.cpuTicks++;
		RuntimeStats.sampleTime += time;
	}
	
	/**
	 * Drain the whole sending queue
	 */
	private synchronized void drainQueue() {
		// Runs on the caller's thread and swallows errors, so stop always goes on to the clear
		// that follows.
		try {
			while (!sendQueue.isEmpty()) {
				byte[] data = (byte[]) sendQueue.poll();
				if (data != null) {
					transmit(data);
				}
			}
		} catch(OutOfMemoryError e) {
		} catch(Exception e) {
		}
	}
	
	/**
	 * Start transmission thread
	 */
	public final void start() {
		// The constructor leaves stopped true, so the first call creates the thread; calls while
		// running do nothing, and a call after stop starts a new thread.
		if (stopped) {
			stopped = false;
			thread = new Thread(this, "Transmitter");
			thread.start();
		}
	}

	public final void sendStatus(int value) throws ProtocolException {
		// The cast keeps only the low 16 bits, so 70000 is sent as 4464.
		short[] args = { (short) value };
		byte[] buffer = CommsSys.encodeShortList(5, 1, args);
		enqueue(buffer);
	}
	
	public final void sendPair(int value, int state) {
		byte[] buffer = CommsSys.encodeStatusRequest(value, state);
		enqueue(buffer);
	}
	
	public final void sendIntArray(int offset, int length, int value, int[] args, int mode) throws ProtocolException {
		byte[] buffer = CommsSys.encodeMapPoints(offset, length, value, args, mode);
		enqueue(buffer);
	}

	public final void sendStrings(int code, int parm, String url, String name) throws ProtocolException {
		byte[] buffer = CommsSys.encodeNamedRequest(code, parm, url, name);
		enqueue(buffer);
	}

	public final void sendFlagged(int key, int mode, boolean flag, int value) {
		byte[] buffer = CommsSys.encodeSetting(key, mode, flag, value);
		enqueue(buffer);
	}

	public final void sendTextPair(int action, String first, String second) {
		// Any Throwable from encoding is discarded, and then nothing is enqueued.
		try {
			byte[] buffer = CommsSys.encodeTextPair(action, first, second);
			enqueue(buffer);
		} catch (Throwable e) {
		}
	}

	public final void sendToggle(int value, boolean state) throws ProtocolException {
		short[] args = { (short) value };
		byte[] buffer = CommsSys.encodeShortListFlagged(3, 1, args, state);
		enqueue(buffer);
	}

	public final void sendBlob(int type, boolean flag, byte[] data, String[] strings) throws ProtocolException {
		byte[] buffer = CommsSys.encodeByteArrays(type, flag, data, strings);
		enqueue(buffer);
	}

	public final void sendLongs(int value, long[] data) {
		byte[] buffer = CommsSys.encodeLongArray(value, data);
		enqueue(buffer);
	}
	
	public final void sendShorts(int count, short[] data) throws ProtocolException {
		byte[] buffer = CommsSys.encodeShortList(0, count, data);
		enqueue(buffer);
	}
	
	public final void sendLongMessage(String varName, int value, long tag, long id, int loop, boolean state1, int count, int timeout, int idx, boolean state2, boolean state3, int len, int code6, int code5, byte code4, int code3, String code2, int code1, long code0, String cmd, String addr, String auth, boolean state4, boolean state5, String param, long reservedValue, boolean state6, String data, String name, short size, int hostLen, boolean state7, String array, boolean state8, boolean state9, boolean state10, boolean state11, boolean state12, byte code, String entry, boolean state, int timeTag, int count2, short[] cache, int extra) throws ProtocolException {
		// The value, reservedValue and hostLen arguments are not forwarded; 15, 0L and 300000 are
		// passed in their places, and idx is narrowed to short.
		byte[] buffer = CommsSys.encodeLogin(varName, 15, tag, id, loop, state1, count, timeout, (short) idx, state2, state3, len, code6, code5, code4, code3, code2, code1, code0, cmd, addr, auth, state4, state5, param, 0L, state6, data, name, size, 300000, state7, array, state8, state9, state10, state11, state12, code, entry, state, timeTag, count2, cache, extra);
		enqueue(buffer);
	}
	
	public final void sendNamedLong(String varName, long code) throws ProtocolException {
		byte[] buffer = CommsSys.buildHttpRequest(varName, code);
		enqueue(buffer);
	}

	public final void stop() {
		// Set before the interrupt so that run, woken from wait(), sees it and leaves its loop.
		stopped = true;
		if (thread != null) {
			try {
				thread.interrupt();
			} catch (Exception e) {
			} finally {
				thread = null;
			}
		}
		drainQueue();
		sendQueue.clear();
		sequence = -1;
	}
	
	public final void sendShortsCode4(int count, short[] data) throws ProtocolException {
		byte[] buffer = CommsSys.encodeShortList(4, count, data);
		enqueue(buffer);
	}

	public final void sendHeartbeat() {
		try {
			byte[] buffer = CommsSys.encodeLogout();
			// Bypasses the queue and the sequence number and writes at once on the caller's
			// thread; an encoding ProtocolException is dropped.
			transmit(buffer);
		} catch (ProtocolException e1) { }
	}
	
	public final void sendShortsCode1(int count, short[] data) throws ProtocolException {
		byte[] buffer = CommsSys.encodeShortList( 1, count, data);
		enqueue(buffer);
	}
	
	public final void sendFlush() {
		byte[] buffer = CommsSys.encodeAck(0);
		enqueue(buffer);
	}
	
	public final void sendShortsCode2(int count, short[] data) throws ProtocolException {
		byte[] buffer = CommsSys.encodeShortList(2, count, data);
		enqueue(buffer);
	}
	
	public final void sendSync() {
		byte[] buffer = CommsSys.encodePing(0);
		enqueue(buffer);
	}
	
	public final synchronized void clear() {
		sendQueue.clear();
		sequence = -1;
	}
	
	@Override
	public final synchronized void run() {
		byte[] data;
		while (!stopped) {
			try {
				if (sendQueue.isEmpty()) {
					// Waits once rather than in a loop, so after any wake-up poll may return null,
					// which the check below tolerates.
					wait();
				}
				if (stopped) {
					break;
				}
				data = (byte[]) sendQueue.poll();
				if (data != null) {
					transmit(data);
				}
			} catch (OutOfMemoryError e) {
				connection.reportOutOfMemory(e);
			} catch (InterruptedException e) {
			} catch (Exception e) {
				connection.reportException(e);
			} finally {
				Thread.yield();
			}
		}
	}
}
