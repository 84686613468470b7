/*
 * Holds process-wide configuration values in static fields, read and written through paired static
 * getters and setters, so every caller shares one copy and sees the latest value stored by any
 * other. Setters store whatever they are given, without checks. Readiness is not stored here: it
 * is worked out on each call from PendingRequest's busy state.
 */
package unnamed;

public final class Settings {
   /**
    * Until a setter runs, numeric settings read as -1, flags as false and text fields as an empty
    * string, so callers can only tell an unset value apart by testing for these defaults.
    */
   private static boolean enabled = false;
   private static byte mode = (byte)-1;
   /**
    * Held as a short, so port numbers above 32767 can only be stored here as negative values.
    */
   private static short port = -1;
   private static boolean debug = false;
   private static byte level = (byte)-1;
   private static int count = -1;
   private static String label = "";
   private static byte slot = (byte)-1;
   private static byte index = (byte)-1;
   private static String name = "";
   private static boolean verbose = false;
   private static byte priority = (byte)-1;
   private static boolean active = false;
   private static byte channel = (byte)-1;
   private static boolean locked = false;
   private static String tag = "";

   public static boolean getEnabled() {
      return enabled;
   }

   public static void setEnabled(boolean value) {
      enabled = value;
   }

   public static byte getMode() {
      return mode;
   }

   public static void setMode(byte value) {
      mode = value;
   }

   public static boolean getDebug() {
      return debug;
   }

   public static void setDebug(boolean value) {
      debug = value;
   }

   public static byte getLevel() {
      return level;
   }

   public static void setLevel(byte value) {
      level = value;
   }

   public static int getCount() {
      return count;
   }

   public static void setCount(int value) {
      count = value;
   }

   public static boolean getVerbose() {
      return verbose;
   }

   public static void setVerbose(boolean value) {
      verbose = value;
   }

   public static byte getPriority() {
      return priority;
   }

   public static void setPriority(byte value) {
      priority = value;
   }

   public static String getLabel() {
      return label;
   }

   public static void setLabel(String value) {
      label = value;
   }

   public static boolean getActive() {
      return active;
   }

   public static void setActive(boolean value) {
      active = value;
   }

   public static byte getChannel() {
      return channel;
   }

   public static void setChannel(byte value) {
      channel = value;
   }

   public static byte getIndex() {
      return index;
   }

   public static void setIndex(byte value) {
      index = value;
   }

   public static byte getSlot() {
      return slot;
   }

   public static void setSlot(byte value) {
      slot = value;
   }

   /**
    * Inverts PendingRequest.isBusy() on every call, so it reports true only while no request is
    * busy; it has no field or setter of its own.
    */
   public static boolean isReady() {
      return !PendingRequest.isBusy();
   }

   public static short getPort() {
      return port;
   }

   public static void setPort(short value) {
      port = value;
   }

   public static String getName() {
      return name;
   }

   public static void setName(String value) {
      name = value;
   }

   public static boolean isLocked() {
      return locked;
   }

   public static void setLocked(boolean value) {
      locked = value;
   }

   public static String getTag() {
      return tag;
   }

   public static void setTag(String value) {
      tag = value;
   }
}
