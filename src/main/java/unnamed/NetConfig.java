/*
 * Public mutable network settings: a server address string, an online flag and a short timeout
 * value.
 */
package unnamed;

public final class NetConfig
{
  public static String serverUrl = "http://server.example:11110";
  public static boolean online   = true;
  public static short   timeoutMs = 5000;
}
