/*
 * Reports whether byte 4 of a hex frame, read from characters 8 and 9 in base 16, equals 22
 * (0x16); a frame shorter than 10 characters throws.
 */
package aircon.frame;

public abstract class FrameHexUtil {
   private static String readByteHex(String frame, int byteIndex) {
      return frame.substring(byteIndex * 2, byteIndex * 2 + 2);
   }

   public static boolean isAckFrame(String frame) {
      int value = Integer.parseInt(readByteHex(frame, 4), 16);
      boolean isAck = false;
      if(value == 22) {
         isAck = true;
      }

      return isAck;
   }
}
