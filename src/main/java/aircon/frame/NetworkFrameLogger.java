/*
 * Logs the first byte of a hex frame and a label for it: 48, 49 and 65 (0x30, 0x31, 0x41) each get
 * a fixed text, and other values get an unknown label with their hex value.
 */
package aircon.frame;

import smartlink.appliance.Logger;

public abstract class NetworkFrameLogger {
   private static final Class logTag = NetworkFrameLogger.class.getClass();

   private static String readByteHex(String frame, int byteIndex) {
      return frame.substring(byteIndex * 2, byteIndex * 2 + 2);
   }

   public static void logNetworkFrame(String frame) {
      // With no early return when debug is off, both bytes are still read and parsed, so a
      // one-byte or non-hex frame throws even when nothing is logged.
      if(!frame.isEmpty()) {
         String firstHex = readByteHex(frame, 0);
         if(Logger.debugEnabled) {
            Logger.debug(logTag, "0xF1:1byte目(0x" + firstHex + ")");
         }

         int code = Integer.parseInt(firstHex, 16);
         String message;
         if(code != 48) {
            if(code != 49) {
               if(code != 65) {
                  message = "不明(0x" + Integer.toHexString(code) + ")";
               } else {
                  message = "ネットワーク経由でのON";
               }
            } else {
               message = "エアコンOFF";
            }
         } else {
            message = "エアコン本体でのON";
         }

         if(Logger.debugEnabled) {
            Logger.debug(logTag, message);
         }

         String secondHex = readByteHex(frame, 1);
         if(Logger.debugEnabled) {
            Logger.debug(logTag, "0xF1:1byte目(0x" + secondHex + ")");
         }

         Integer.parseInt(secondHex, 16);
      }
   }
}
