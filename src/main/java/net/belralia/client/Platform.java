/*
 * Because it extends CredentialStore, it has two setCredentials overloads, one taking a String
 * value and one taking int flags. There is one applyKindNStatus method for each
 * NativeScreenSegment kind from 0 to 4.
 */
package net.belralia.client;

/**
 * The platform as the client core sees it: texts, the install referrer, URL opening, device hooks
 * and the native screens.
 */
public interface Platform extends CredentialStore {

   String getReferrer();

   void openUrl(String url);

   String getText(int id);

   String getHost();

   void setTitle(String title);

   boolean isConnected();

   void setCredentials(String name, int flags);

   void setFlags(boolean blink, boolean reverse, boolean resetOnStart, int bitmask);

   void setDuration(int millis);

   void disconnect();

   void applyKind0Status(int statusId, NativeScreenSegment segment);

   void applyKind1Status(int statusId, NativeScreenSegment segment);

   void applyKind2Status(int statusId, NativeScreenSegment segment);

   void applyKind3Status(int statusId, NativeScreenSegment segment);

   void applyKind4Status(int statusId, NativeScreenSegment segment);
}
