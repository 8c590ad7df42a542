/*
 * Frames incoming protocol records and later turns them into typed packets. make peeks the 4-bit
 * type code and, for most types, a 3-bit subtype, then hands off to the matching makeRaw, which
 * copies exactly one complete record into a PUPRawPacket or returns null. Two record kinds are
 * sized here directly. decode re-reads the stored bytes from the start, with the type and subtype
 * fields included, into a packet object: image, rectangle, glyph-run and glyph packets come from
 * ObjectPools, and the rest are created anew.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.client.DisplaySegment;
import net.belralia.client.ExternalAppSegment;
import net.belralia.client.MenuSegment;
import net.belralia.client.NativeScreenSegment;
import net.belralia.client.NavigationMap;
import net.belralia.client.ReplaceableSegment;
import net.belralia.client.Rectangle;
import net.belralia.client.ScrollArea;
import net.belralia.client.ScrollBar;
import net.belralia.client.Util;
import net.belralia.client.caching.ObjectPools;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;
import net.belralia.shared.Resettable;

public class PUPRawPacket extends PupPacket implements Resettable
{
    public boolean saved;
    /**
     * The complete record bytes, header included, as copied by make; setHeader keeps the given
     * array itself and getPayload returns it as is.
     */
    private byte[] data;

    /**
     * Returns null when the type code or subtype is not listed, when fewer bytes remain than the
     * record needs, or after a ProtocolException passed to handleError.
     */
    public static PUPRawPacket make(ByteBuf buf, int remainingBits)
    {
        PUPRawPacket result = null;

        try
        {
            boolean extractPacket = false;
            int size = 0;
            // Stays -1 unless the record carries its own channel, as the glyph declaration does.
            int channel = -1;
            int typeCode = buf.peekBits(4, 0);
            int subType = 0;

            switch (typeCode)
            {
                case 8: // impression and segment packets
                    subType = buf.peekBits(3, 4);

                    switch (subType)
                    {
                        case 0:
                            return ImpressionPacket.makeRaw(typeCode, subType, buf, remainingBits);

                        case 1:
                            return DisplaySegment.makeRaw(typeCode, subType, buf, remainingBits);

                        case 2:
                            return MenuSegment.makeRaw(typeCode, subType, buf, remainingBits);

                        case 3:
                            return NativeScreenSegment.makeRawPacket(typeCode, subType, buf, remainingBits);

                        case 4:
                            return ScrollArea.makeRawPacket(typeCode, subType, buf, remainingBits);

                        case 5:
                            return ScrollBar.makeRaw(typeCode, subType, buf, remainingBits);

                        case 6:
                            return ExternalAppSegment.makeRaw(typeCode, subType, buf, remainingBits);
                            
                        case 7:
                            return ReplaceableSegment.makeRaw(typeCode, subType, buf, remainingBits);
                    }

                    break;

                case 3: // primitive update packets
                    subType = buf.peekBits(3, 4);

                    switch (subType)
                    {
                        case 0:
                            return PUPImgSeqPacket.makeRaw(typeCode, subType, buf, remainingBits);

                        case 1:
                            return PUPRectPacket.makeRaw(typeCode, subType, buf, remainingBits);

                        case 2:
                            return PUPGlyphSeqPacket.makeRaw(typeCode, subType, buf, remainingBits);

                        case 3:
                            return PUPGlyphSeqAttrsPacket.makeRaw(typeCode, subType, buf, remainingBits);

                        case 4:
                            // Seven bytes reach past both length fields, which start at bits 26
                            // and 34 and end at bit 50.
                            if (remainingBits >= 7)
                            {
                                int len1 = buf.peekBits(8, 26);
                                int len2 = buf.peekBits(16, 34);

                                // Seven header bytes plus both lengths taken as byte counts:
                                // lengths 4 and 10 give 21 bytes.
                                size = (7 + len1 + len2);
                                extractPacket = (remainingBits >= size);
                            }
                            break;

                        case 5:
                            return RawTextPacket.makeRaw(typeCode, subType, buf, remainingBits);
                    }

                    break;

                case 1: // glyph declaration
                    // Six bytes hold the 48-bit glyph header: a 4-bit type, a 16-bit channel,
                    // 6-bit advance, width and height, and two 5-bit bearings.
                    if (remainingBits >= 6)
                    {
                        channel = buf.peekBits(16, 4);

                        int cbGlyphHeader = 6;
                        int width = buf.peekBits(6, 26);
                        int height = buf.peekBits(6, 32);
                        // Two bits per pixel, rounded up to whole bytes: a 5 by 3 glyph needs (30
                        // + 7) >> 3 = 4 bytes, which makes the record 10.
                        int cbBitmap = (((width * height * 2) + 7) >> 3);
                        size = (cbBitmap + cbGlyphHeader);
                        extractPacket = (remainingBits >= size);
                    }

                    break;

                case 7:
                    return NavigationMap.makeRaw(typeCode, buf, remainingBits);
                    
                case 6:
                    return PUPGeometryPacket.makeRaw(typeCode, buf, remainingBits);
            }

            // Only the two kinds sized above can reach this point with extractPacket set; every
            // other branch has already returned or leaves it false.
            if (extractPacket)
            {
                byte[] data = new byte[size];

                if (size != 0)
                {
                    buf.readBytes(data, size);
                }

                result = new PUPRawPacket();
                result.setHeader(channel, typeCode, subType, data);
            }
        }
        catch (ProtocolException ex)
        {
            handleError(ex, "PUPRawPacket.make");
        }
        catch (OutOfMemoryError e)
        {
            throw e;
        }

        return result;
    }

    /**
     * Overwrites the channel, type code and subtype inherited from PupPacket, and keeps the given
     * array itself as the payload.
     */
    public final void setHeader(int channel, int typeCode, int subType, byte[] data)
    {
        super.channel = channel;
        super.typeCode = typeCode;
        super.subType = subType;

        this.data = data;
    }

    /**
     * Used for records that carry no channel, so the channel is set to -1.
     */
    public final void setPayload(int typeCode, int subType, byte[] data)
    {
        setHeader(-1, typeCode, subType, data);
    }

    @Override
    public final byte[] getPayload()
    {
        return this.data;
    }

    @Override
    public final void reset()
    {
        super.channel = -1;
        super.typeCode = -1;
        super.subType = -1;

        this.data = null;
    }

    /**
     * Must follow make or setHeader, because it parses this.data; the pooled ByteBuf is released
     * in the finally block on every path. ProtocolExceptions that escape the sub-readers are
     * rethrown, while the rectangle and glyph branches pass their own to handleError.
     */
    public final PupPacket decode()
    {
        PupPacket result = null;
        ByteBuf buf = ObjectPools.obtainByteBuf();

        try
        {
            buf.setData(this.data);
            
            switch (typeCode)
            {
                // Only subtype 0 is decoded for type 8; other subtypes, unlisted type 3 subtypes
                // and type codes other than 8, 3 and 1 leave the result null.
                case 8:
                    switch (subType)
                    {
                        case 0:
                            result = new ImpressionPacket(buf);
                            break;

                        default:
                            break;
                    }
                    
                    break;

                case 3:
                    switch (subType)
                    {
                        case 0:
                            // Taken from the pool and filled in place by read.
                            PUPImgSeqPacket imgSeq = ObjectPools.obtainImgSeqPacket();
                            result = imgSeq;
                            imgSeq.read(buf);
                            break;

                        case 1:
                            PUPRectPacket rect = ObjectPools.obtainRectPacket();
                            result = rect;

                            try
                            {
                                rect.typeCode = buf.readBits(4);
                                rect.subType = buf.readBits(3);
                                int rectCount = buf.readBits(4);
                                // The count is 4 bits wide, so there are at most 15 rectangles.
                                rect.rectangles = new Rectangle[rectCount];

                                // rectCount counts down to stop the loop while i indexes the
                                // array.
                                for (int i = 0; rectCount > 0; rectCount--, i++)
                                {
                                    // Each rectangle takes 69 bits: 13 + 13 + 12 + 12 for position
                                    // and size, 4 for the radius, four 1-bit corner flags, 9 for
                                    // colour and 2 of padding.
                                    int x = buf.readBits(-13);
                                    int y = buf.readBits(-13);
                                    int width = buf.readBits(12);
                                    int height = buf.readBits(12);
                                    byte radius = buf.readByte(4);
                                    boolean roundTopLeft = (buf.readByte(1) != 0);
                                    boolean roundTopRight = (buf.readByte(1) != 0);
                                    boolean roundBottomLeft = (buf.readByte(1) != 0);
                                    boolean roundBottomRight = (buf.readByte(1) != 0);
                                    byte r = buf.readByte(3);
                                    byte g = buf.readByte(3);
                                    byte b = buf.readByte(3);
                                    buf.readByte(2); // Padding
                                    int colour = Util.packRgb(r, g, b);

                                    Rectangle rectangle = new Rectangle();
                                    rectangle.x = x;
                                    rectangle.y = y;
                                    rectangle.width = width;
                                    rectangle.height = height;
                                    rectangle.roundTopLeft = roundTopLeft;
                                    rectangle.roundTopRight = roundTopRight;
                                    rectangle.roundBottomLeft = roundBottomLeft;
                                    rectangle.roundBottomRight = roundBottomRight;
                                    rectangle.radius = radius;
                                    rectangle.colour = colour;

                                    rect.rectangles[i] = rectangle;
                                }

                                // The 11 header bits (type, subtype, count) plus 69 per rectangle,
                                // rounded up: 2 rectangles give (138 + 7 + 11) >> 3 = 19 bytes,
                                // the same size PUPRectPacket.makeRaw extracts.
                                rect.length = (rect.rectangles.length * 69 + 7 + 11) >> 3;
                            }
                            catch (ProtocolException ex)
                            {
                                handleError(ex, "RectanglePacket.initialise");
                            }
                            catch (OutOfMemoryError e)
                            {
                                throw e;
                            }

                            break;

                        case 2:
                            PUPGlyphSeqPacket glyphSeq = ObjectPools.obtainGlyphSeqPacket();
                            result = glyphSeq;
                            glyphSeq.read(buf);
                            break;

                        case 4:
                            result = TextEntryFieldPacket.create(buf);
                            break;

                        case 5:
                            result = new RawTextPacket(buf);
                            break;

                        default:
                            break;
                    }

                    break;

                case 1:
                    PUPGlyphPacket glyph = ObjectPools.obtainGlyphPacket();
                    result = glyph;

                    try
                    {
                        // The 48 header bits end on a byte boundary, so the bitmap that follows
                        // can be read as whole bytes.
                        glyph.typeCode = buf.readBits(4);
                        glyph.channel = buf.readBits(16);

                        glyph.advance = buf.readBits(6);
                        glyph.width = buf.readBits(6);
                        glyph.height = buf.readBits(6);
                        glyph.bearingX = buf.readBits(5);
                        glyph.bearingY = buf.readBits(5);

                        int size = ((glyph.width * glyph.height * 2) + 7) >> 3;
                        glyph.bitmap.setLength(size);
                        buf.readBytes(glyph.bitmap.data, size);
                        // Six header bytes plus the bitmap, the same size make extracted for this
                        // glyph.
                        glyph.length = 6 + size;
                    }
                    catch (ProtocolException ex)
                    {
                        handleError(ex, "GlyphPacket.initialise");
                    }
                    catch (OutOfMemoryError e)
                    {
                        throw e;
                    }

                    break;

                default:
                    break;
            }
        }
        catch (ProtocolException ex)
        {
            throw ex;
        }
        catch (OutOfMemoryError e)
        {
            throw e;
        }
        finally
        {
            ObjectPools.releaseByteBuf(buf);
        }

        return result;
    }
}
