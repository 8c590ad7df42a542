/*
 * Static helpers that each decode one drawable resource into a new Bitmap with
 * BitmapFactory.decodeResource, using the Resources passed in. Nothing is cached, so every call
 * decodes the image again, and the result is null if the resource cannot be decoded.
 */
package net.belralia.platform.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.belralia.platform.android.waptrick.R;

public final class IconLoader {

    /**
     * The private constructor keeps the class from being instantiated, since it holds only static
     * loaders.
     */
    private IconLoader() {
    }

    public static Bitmap loadFdIcon(final Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.fd);
    }

    public static Bitmap loadConnIcon(final Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.conn);
    }

    public static Bitmap loadPgIcon(final Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.pg);
    }

    public static Bitmap loadLdIcon(final Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.ld);
    }

    /**
     * The phone loaders for home, work, mobile, fax, pager and other differ only in the drawable
     * they decode.
     */
    public static Bitmap loadPhoneHomeIcon(final Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.ph_home);
    }

    public static Bitmap loadPhoneWorkIcon(final Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.ph_work);
    }

    public static Bitmap loadPhoneMobileIcon(final Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.ph_mobile);
    }

    public static Bitmap loadPhoneFaxIcon(final Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.ph_fax);
    }

    public static Bitmap loadPhonePagerIcon(final Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.ph_pager);
    }

    public static Bitmap loadPhoneOtherIcon(final Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.ph_other);
    }

    /**
     * The three email loaders follow the same pattern for home, work and other, each with its own
     * drawable.
     */
    public static Bitmap loadEmailHomeIcon(final Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.eml_home);
    }

    public static Bitmap loadEmailWorkIcon(final Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.eml_work);
    }

    public static Bitmap loadEmailOtherIcon(final Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.eml_other);
    }

    /**
     * FileBrowserAdapter calls this or loadFolderIcon on every row bind, so each row gets a
     * freshly decoded bitmap.
     */
    public static Bitmap loadFileIcon(final Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.file);
    }

    /**
     * FileBrowserAdapter picks this one when the row's File reports isDirectory.
     */
    public static Bitmap loadFolderIcon(final Resources resources) {
        return BitmapFactory.decodeResource(resources, R.drawable.folder);
    }
}
