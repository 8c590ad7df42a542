/*
 * Keeps client settings in public fields and turns screen size and free memory into two private
 * tiers in configure, which writes buffer and retry values into the static NetConfig shared by the
 * whole client. The time zone id and raw offset come from the JVM default zone at construction,
 * and toVersionString joins the three version fields as 1.2.8.
 */
package net.belralia.client;

import java.util.TimeZone;

public final class ClientConfig {

   public boolean useSecureTransport;
   public boolean compressed;
   public byte colorDepth;
   public int bufferSize;
   public int maxRetries;
   private int sizeTier;
   private int memoryTier;
   public int revision;
   public String host;
   public int portNumber;
   public int altPort;
   public boolean debugMode;
   public int screenWidth;
   public int screenHeight;
   public String osName;
   public String osVersion;
   public String countryCode;
   public String languageCode;
   public String regionCode;
   public boolean cacheEnabled;
   public String proxyHost;
   public String proxyUser;
   public boolean fullscreen;
   public int cpuCount;
   public int totalMemory;
   public int commsPriority;
   public int storagePriority;
   public String commsClassName;
   public boolean soundEnabled;
   public boolean musicEnabled;
   public boolean chatEnabled;
   private TimeZone timeZone = TimeZone.getDefault();
   public String timeZoneId = timeZone.getID();
   public int timeZoneOffset = timeZone.getRawOffset();
   private int majorVersion = 1;
   private int minorVersion = 2;
   private int patchVersion = 8;

   public final int getMajorVersion() {
      return majorVersion;
   }

   /**
    * The larger side picks the size tier: at most 200 gives 3, at least 400 gives 5, anything else
    * gives 4, so 240 by 320 is tier 4. Free bytes shifted right by 10 are kilobytes: at most 750
    * is tier 0, over 2048 is tier 2, else 1.
    */
   public final void configure(int width, int height, long freeBytes) {
      screenWidth = width;
      screenHeight = height;
      int dim = screenHeight > screenWidth?screenHeight:screenWidth;
      sizeTier = dim <= 200?3:(dim >= 400?5:4);
      long kb = freeBytes >> 10;
      memoryTier = kb <= 750L?0:(kb > 2048L?2:1);
      boolean underMinimum = memoryTier == 0;
      // Only tier 0 shrinks the receive and staging buffers; the other tiers leave them as they
      // were. Tier 3 later leaves both retry values unchanged.
      if(underMinimum) {
         NetConfig.maxSegmentSize = 16384;
         NetConfig.receiveBufferSize = 16384;
         NetConfig.stagingBufferSize = 8192;
      } else {
         NetConfig.maxSegmentSize = 32752;
      }

      if(sizeTier == 4) {
         NetConfig.baseRetryDelay = NetConfig.smallBufferSize;
         NetConfig.baseRetryCount = NetConfig.smallBufferCount;
      } else if(sizeTier == 5) {
         NetConfig.baseRetryDelay = NetConfig.mediumBufferSize;
         NetConfig.baseRetryCount = NetConfig.mediumBufferCount;
      }

   }

   public final int getMinorVersion() {
      return minorVersion;
   }

   public final int getPatchVersion() {
      return patchVersion;
   }

   public final String toVersionString() {
      return majorVersion + "." + minorVersion + "." + patchVersion;
   }
}
