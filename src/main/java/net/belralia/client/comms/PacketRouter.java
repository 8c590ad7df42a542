package net.belralia.client.comms;

import net.belralia.client.ObjectStack;
import net.belralia.client.Segment;
import net.belralia.client.StatusSegment;
import net.belralia.client.Util;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.shared.ProtocolException;

/**
 * 
 * A tool class to analyze and handle of incoming packets.
 *
 */
public final class PacketRouter {

	/**
	 * Holds the one long-form message being reassembled. There is only one across all channels, so
	 * a first fragment from another channel replaces it.
	 */
	private PayloadPacket			pendingFragment;
	private CommsSys				builder;
	private ObjectStack				packetQueue;
	private ObjectStack				messageQueue;
	/**
	 * currentMode selects the queue whose head receives primary and secondary packets: 1 is
	 * packetQueue, 2 is messageQueue, any other value is neither.
	 */
	private volatile int			previousMode;
	private volatile int			currentMode;
	
	/** Default constructor **/
	private PacketRouter() { }
	
	/**
	 * Constructor
	 * @param builder CommsSys connection interface
	 */
	public PacketRouter(CommsSys builder) {
		this.builder = builder;
		this.packetQueue = new ObjectStack(2);
		this.messageQueue = new ObjectStack(2);
		previousMode = 0;
		currentMode = 0;
	}
	
	/**
	 * Find out the file type
	 * @return String Type of file or null
	 */
	private static String getFileExtension(String fileName) {
		// Returns the text after the last dot, or null if there is no dot. For example "a.b.JPG"
		// gives "JPG", and "a." gives "".
		int i = fileName.lastIndexOf('.');
		return (i != -1) ? fileName.substring(i + 1) : null;
	}
	
	/**
	 * Check if filename is an allowed type
	 * @param type
	 * @param fileName
	 * @return true if allowed, if case of unkown/not listed extension false is return
	 */
	public static boolean isAllowedType(int type, String fileName) {
		// Type 0 accepts any name, even null. Types 1, 2 and 3 compare the extension ignoring case
		// and need a non-null name. Any other type, or a name with no dot, gives false.
		switch ( type ) {
		case 0:
			return true;
		case 1:
			String ext = getFileExtension(fileName);
			if ( ext != null ) {
				String extension = ext.toLowerCase();
				if ( extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")  ) {
					return true;
				} else if ( extension.equalsIgnoreCase("bmp") ) {
					return true;
				} else if ( extension.equalsIgnoreCase("gif") ) {
					return true;
				} else if ( extension.equalsIgnoreCase("png") ) {
					return true;
				}
			}
			break;
		case 2:
			ext = getFileExtension(fileName);
			if ( ext != null ) {
				String extension = ext.toLowerCase();
				if ( extension.equalsIgnoreCase("mpg") || extension.equalsIgnoreCase("mpeg") || extension.equalsIgnoreCase("mp4")  ) {
					return true;
				} else if ( extension.equalsIgnoreCase("avi") ) {
					return true;
				} else if ( extension.equalsIgnoreCase("3gpp") || extension.equalsIgnoreCase("3gp")) {
					return true;
				} else if ( extension.equalsIgnoreCase("wmv") ) {
					return true;
				}
			}
			break;
		case 3:
			ext = getFileExtension(fileName);
			if ( ext != null ) {
				String extension = ext.toLowerCase();
				if ( extension.equalsIgnoreCase("3gpp") ) {
					return true;
				} else if ( extension.equalsIgnoreCase("mp3") || extension.equalsIgnoreCase("mp4")  ) {
					return true;
				} else if ( extension.equalsIgnoreCase("wav") ) {
					return true;
				} else if ( extension.equalsIgnoreCase("mid") || extension.equalsIgnoreCase("midi")  ) {
					return true;
				} else if ( extension.equalsIgnoreCase("amr") ) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Dispatch a fragment object to the builder
	 * @param packet Fragment object
	 */
	private synchronized void dispatchFragment(PayloadPacket packet) {
		// Cleared before dispatch, so any completed or short-form message ends the reassembly in
		// progress. This happens even when the mode turns out to be unknown.
		pendingFragment = null;
		switch (packet.mode) {
		case 0:
		case 1:
		case 2:
			builder.notifyPacket(packet);
			break;
		case 3:
		case 4:
			builder.notifyReply(packet);
			break;
		case 9:
			deliverBytes(packet);
			break;
		case 5:
		case 6:
		case 7:
		case 8:
			builder.notifyResult(packet);
			break;
		default:
			throw new ProtocolException(-226);
		}
	}
	
	/**
	 * Convert the payload and deliver the resulting bytes
	 * @param packet Fragment object
	 */
	private synchronized void deliverBytes(PayloadPacket packet) throws ProtocolException {
		// Mode 9 payloads are gzip data. A null result delivers nothing.
		byte[] decompressed = Util.gunzip(packet.payload);
		if (decompressed != null) {
			builder.deliverBytes(decompressed, decompressed.length);
		}
	}
	
	/**
	 * Clear packets inside all queues
	 */
	public final synchronized void reset() {
		packetQueue.clear();
		messageQueue.clear();
		pendingFragment = null;
		previousMode = 0;
		currentMode = 0;
	}
	
	/**
	 * Take the message with the given id off the queue and pass it to the builder
	 * @param messageId ID of the message
	 */
	public final synchronized void endMessage(int messageId) {
		Segment segment = null;
		// Pops until the id matches, so every segment above the match is discarded. With no match
		// the queue ends empty and the modes are unchanged.
		segment = (Segment) messageQueue.pop();
		while ( segment != null ) {
			if ( segment.segmentId == messageId ) {
				break;
			}
			segment = (Segment) messageQueue.pop();
		}
		if ( segment != null ) {
			// Swaps previousMode and currentMode.
			int oldMode = previousMode;
			previousMode = currentMode;
			currentMode = oldMode;
			builder.notifyEvent(segment);
		}
	}
	  
	/**
	 * End of the status with the given id: take it off the queue and pass it to the builder
	 * @param payloadId ID of the status
	 * @param code stored on the status as statusCode
	 */
	public final synchronized void endStatus(int payloadId, int code) {
		StatusSegment segment = null;
		segment = (StatusSegment) packetQueue.pop();
		while ( segment != null ) {
			if ( segment.segmentId == payloadId ) {
				break;
			}
			segment = (StatusSegment) packetQueue.pop();
		}
		if ( segment != null ) {
			// The code is stored before the builder sees the entry. Mode 0 then stops later
			// primary and secondary packets from attaching anywhere.
			segment.statusCode = code;
			previousMode = currentMode;
			currentMode = 0;
			builder.notifyEntry(segment);
		}
	}
	
	/**
	 * Enqueue a packet
	 * @param packet Payload the packet to be enqueued
	 */
	public final synchronized void enqueueRaw(PUPRawPacket packet) {
		// When the queue is full, the packet is dropped without notice and the mode is unchanged.
		if ( !packetQueue.isFull() ) {
			StatusSegment segment = new StatusSegment(packet);
			packetQueue.push(packet.channel, segment);
			previousMode = currentMode;
			currentMode = 1;
		}
	}
	
	/**
	 * Handle message fragments
	 * @param packet Fragment object
	 */
	public final synchronized void onFragment(PayloadPacket packet) {
		// Short-form packets go out at once. A long-form message starts only at extendedId 0, and
		// each later fragment must carry the next id on the same channel. Anything else is
		// dropped.
		if ( !packet.longForm ) {
			dispatchFragment(packet);
		} else if ( pendingFragment == null ) {
			if ( packet.extendedId == 0 ) {
				pendingFragment = packet;
			}
		} else {
			if ( packet.channel != pendingFragment.channel ) {
				if ( packet.extendedId == 0 ) {
					pendingFragment = packet;
				}
			} else {
				if ( packet.extendedId == pendingFragment.extendedId + 1 ) {
					// Header fields come from the pending fragment, so the whole message keeps the
					// first fragment's values.
					packet.count = pendingFragment.count;
					packet.startOffset = pendingFragment.startOffset;
					packet.endOffset = pendingFragment.endOffset;
					packet.loop = pendingFragment.loop;
					packet.reverse = pendingFragment.reverse;
					packet.mode = pendingFragment.mode;
					// For example, payloads of 100 and 60 bytes join into one 160-byte payload.
					packet.payloadLength += pendingFragment.payloadLength;
					byte[] payload = new byte[packet.payloadLength];
					System.arraycopy(pendingFragment.payload, 0, payload, 0, pendingFragment.payload.length);
					System.arraycopy(packet.payload, 0, payload, pendingFragment.payload.length, packet.payload.length);
					packet.payload = payload;
					// With count 3, ids 0, 1 and 2 arrive, and id 2 completes the message.
					if ( packet.extendedId == pendingFragment.count - 1 ) {
						dispatchFragment(packet);
					} else {
						pendingFragment = packet;
					}
				}
			}
		}
	}
	
	/**
	 * Set primary Payload to a segment
	 * @param packet Payload the packet
	 */
	public final synchronized void setPrimaryPacket(PUPRawPacket packet) {
		// Attaches to the head of the queue chosen by the last enqueue, endStatus or endMessage.
		// In mode 0, or with an empty queue, the packet is ignored.
		switch ( currentMode ) {
		case 1:
			StatusSegment segment = null;
			segment = (StatusSegment) packetQueue.peek();
			if ( segment != null ) {
				segment.extraPacket = packet;
			}
			break;
		case 2:
			Segment seg = null;
			seg = (Segment) messageQueue.peek();
			if ( seg != null ) {
				seg.extraPacket = packet;
			}
			break;
		}
	}
	
	/**
	 * Set secondary Payload to a segment
	 * @param packet Payload the packet
	 */
	public final synchronized void setSecondaryPacket(PUPRawPacket packet) {
		switch ( currentMode ) {
		case 1:
			StatusSegment segment = null;
			segment = (StatusSegment) packetQueue.peek();
			if ( segment != null ) {
				segment.trailerPacket = packet;
			}
			break;
		case 2:
			Segment seg = null;
			seg = (Segment) messageQueue.peek();
			if ( seg != null ) {
				seg.trailerPacket = packet;
			}
			break;
		}
	}
	
	/**
	 * Enqueue a packet as a message segment
	 * @param packet Payload the packet to be enqueued
	 */
	public final synchronized void enqueueMessage(PUPRawPacket packet) {
		if ( !messageQueue.isFull() ) {
			// If no segment is created, nothing is queued and the mode stays as it was.
			Segment segment = Util.createSegment(packet);
			if ( segment != null ) {
				messageQueue.push(packet.channel, segment);
				previousMode = currentMode;
				currentMode = 2;
			}
		}
	}
	
	/**
	 * Feed received data to a segment
	 * @param packet Payload the packet to feed
	 */
	public final synchronized void feedMessage(PUPRawPacket packet) {
		Segment msg = null;
		// Feeds the head of messageQueue whatever the current mode is. On an empty queue the
		// packet is dropped.
		msg = (Segment) messageQueue.peek();
		if ( msg != null ) {
			msg.addPacket(packet);
		}
	}
}
