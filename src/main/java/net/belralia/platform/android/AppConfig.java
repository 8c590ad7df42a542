/*
 * Plain mutable holder with public fields and no checks; AndroidPlatform copies the host, ports
 * and client type from it.
 */
package net.belralia.platform.android;

/**
 * The application's settings, read by biNuApp from res/values/settings.xml. Tests and the start
 * command may change the server port before HomeActivity starts.
 */
public class AppConfig {

    public String serverHost;
    public int serverPort;
    public int altPort;
    public String clientType;
    public String reportUrl;
    public boolean resetCache;
}
