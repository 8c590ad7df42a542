/*
 * Builds an entry list from a screen layout's packets. Each packet that decodes to a
 * TextEntryFieldPacket becomes one PartInfo, chosen by the field's editable and masked flags, and
 * other packets are skipped. The array is sized to the packet count, so entries fill its front and
 * the trailing slots stay null.
 */
package net.belralia.shared;

import net.belralia.client.NativeScreenSegment;
import net.belralia.client.PartInfo;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupPacket;
import net.belralia.client.comms.protocol.pup.TextEntryFieldPacket;

/****************************************************
* Container for the text entry fields of a screen
*
* @see PartInfo
* @see TextEntryFieldPacket
*
*/
public final class SectionInfo
{
    /********************************
    * Converts layout packet into reusable form
    *
    */
    public static SectionInfo parse(NativeScreenSegment layout) throws ProtocolException
    {
        // The constructor takes (name, id, title, maxSize, summary), so title becomes name,
        // description becomes id, url becomes title and subtitle becomes summary.
        SectionInfo section = new SectionInfo(layout.title, layout.description, layout.url, layout.getPackets().length, layout.subtitle);

        for (PUPRawPacket s: layout.getPackets())
        {
            PupPacket packet = s.decode();
            // A null decode result or any other packet type is skipped.
            if (packet != null && packet instanceof TextEntryFieldPacket)
            {
                TextEntryFieldPacket field = (TextEntryFieldPacket)packet;
                // Editable and masked gives compressedPersistent; editable only gives
                // persistentOnly; masked only gives compressedOnly; neither gives plain.
                if (field.editable)
                {
                    section.hasContinuation = true;
                    if (field.masked)
                        section.addItem(PartInfo.compressedPersistent(field.text, field.maxLength, field.hint, field.multiline, field.inputType, field.caps));
                    else
                        section.addItem(PartInfo.persistentOnly(field.text, field.maxLength, field.hint, field.multiline, field.inputType, field.caps));
                }
                else
                {
                    if (field.masked)
                        section.addItem(PartInfo.compressedOnly(field.text, field.maxLength, field.hint, field.multiline, field.inputType, field.caps));
                    else
                        section.addItem(PartInfo.plain(field.text, field.maxLength, field.hint, field.multiline, field.inputType, field.caps));
                }
            }
        }

        return section;
    }
    
    /********************************
     * Checks that the given status code is in the range (-299, -200]
     * 
     */
    public static boolean isErrorCode(int status)
    {
    	// -200 and -298 pass; -199 and -299 fail.
    	return status <= -200 && status > -299;
    }

    ////////////////
    /// Instance:
    public String id;
    public String title;
    public String summary;
    public String name;
    public int size;
    /// <summary>
    /// Entries, at most size of them
    /// </summary>
    public PartInfo [] items;

    /// <summary>
    /// Set when any entry is editable
    /// </summary>
    public boolean hasContinuation;

    private SectionInfo()
    {
    }

    private SectionInfo(String name, String id, String title, int maxSize, String summary)
    {
        // Starting at -1 makes the first addItem store at index 0.
        this.cursor = -1;
        this.name = name;
        this.title = title;
        this.id = id;
        this.size = maxSize;
        this.summary = summary;
        items = new PartInfo[maxSize];
        hasContinuation = false;
    }

    private boolean addItem(PartInfo item)
    {
        // With size 3, a fourth call raises cursor to 3 and returns false without storing.
        cursor++;
        if (cursor < size)
        {
            items[cursor] = item;
            return true;
        }
        return false;
    }

    private int cursor;
}
