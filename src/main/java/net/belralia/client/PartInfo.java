/*
 * The four factories differ only in the two flags they pass to create. create copies each argument
 * into a public field with a different name: hint becomes label, text becomes defaultText,
 * multiline becomes fullScreen and caps becomes suppressT9. The compressed and persistent flags
 * become secure and mandatory.
 */
package net.belralia.client;

/****************************************************
* One text entry field of a form: what the form screen shows and checks
*
* @see net.belralia.shared.SectionInfo
*
*/
public final class PartInfo
{
    /// Masked fields take the compressed factories, editable ones the persistent factories.
    public static PartInfo plain(String text, int maxLength, String hint, boolean multiline, int inputType, boolean caps)
    {
        // Neither secure nor mandatory.
        return create(text, maxLength, hint, multiline, inputType, caps, false, false);
    }

    public static PartInfo compressedOnly(String text, int maxLength, String hint, boolean multiline, int inputType, boolean caps)
    {
        // secure only.
        return create(text, maxLength, hint, multiline, inputType, caps, true, false);
    }

    public static PartInfo persistentOnly(String text, int maxLength, String hint, boolean multiline, int inputType, boolean caps)
    {
        // mandatory only.
        return create(text, maxLength, hint, multiline, inputType, caps, false, true);
    }

    public static PartInfo compressedPersistent(String text, int maxLength, String hint, boolean multiline, int inputType, boolean caps)
    {
        // Both secure and mandatory.
        return create(text, maxLength, hint, multiline, inputType, caps, true, true);
    }

    /**
     * This is the only place the fields are set here. They stay public, though, so callers can
     * still change them afterwards.
     */
    private static PartInfo create(String text, int maxLength, String hint, boolean multiline, int inputType, boolean caps,
                                   boolean compressed, boolean persistent)
    {
        PartInfo part = new PartInfo();
        part.label = hint;
        part.defaultText = text;
        part.maxLength = maxLength;
        part.fieldType = inputType;
        part.fullScreen = multiline;
        part.suppressT9 = caps;
        part.secure = compressed;
        part.mandatory = persistent;
        return part;
    }

    ////////////////
    /// Instance:
    public String label;
    public String defaultText;
    public int maxLength;
    public int fieldType;
    public boolean fullScreen;
    public boolean suppressT9;
    public boolean secure;
    public boolean mandatory;
}
