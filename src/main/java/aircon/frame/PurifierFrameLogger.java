/*
 * Logs the first byte of a hex frame under a fixed mode-setting label when debug logging is on,
 * replacing 65 (0x41) with "ON" and 66 (0x42) with "OFF". It returns before reading anything when
 * debug is off or the frame is empty, and a non-hex first byte throws NumberFormatException.
 */
package aircon.frame;

import smartlink.appliance.Logger;

public abstract class PurifierFrameLogger {
   private static final Class logTag = PurifierFrameLogger.class.getClass();

   private static String readByteHex(String frame, int byteIndex) {
      return frame.substring(byteIndex * 2, byteIndex * 2 + 2);
   }

   public static void logPurifierFrame(String frame) {
      if(!Logger.debugEnabled) {
         return;
      }

      if(!frame.isEmpty()) {
         String value = readByteHex(frame, 0);
         if(Logger.debugEnabled) {
            Logger.debug(logTag, "0xCF:(0x" + value + ")");
         }

         int code = Integer.parseInt(value, 16);
         // Unknown codes keep their hex text
         if(code != 65) {
            if(code == 66) {
               value = "OFF";
            }
         } else {
            value = "ON";
         }

         if(Logger.debugEnabled) {
            Logger.debug(logTag, "空気清浄モード設定:" + value);
         }
      }
   }
}
