/*
 * Accepts readable directories, and readable files whose name PacketRouter.isAllowedType allows
 * for the given access mode; anything unreadable is rejected.
 */
package net.belralia.platform.android;

import java.io.File;
import java.io.FileFilter;

import net.belralia.client.comms.PacketRouter;

final class ReadableFileFilter implements FileFilter {

    private int accessMode;

    ReadableFileFilter(final int accessMode) {
        this.accessMode = accessMode;
    }

    @Override
    public final boolean accept(final File file) {
        boolean accept = false;
        if (file.canRead()) {
            // Directories pass without a name check.
            if (file.isDirectory()) {
                accept = true;
            } else {
                final String name = file.getName();
                accept = PacketRouter.isAllowedType(this.accessMode, name);
            }
        }
        return accept;
    }
}
