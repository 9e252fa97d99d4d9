/*
 * Drains an InputStream either as text decoded with a given charset, or as raw bytes. Both methods
 * log failures only when LogFlags.logEnabled is set, and they return a value instead of throwing.
 */
package app.transport;

import android.util.Log;

import app.debug.LogFlags;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public abstract class StreamUtils {
   private static final String logTag = "h";

   /** Reads all lines of the stream and joins them without line breaks; returns "" on failure. */
   public static String readString(InputStream stream, String charsetName) {
      StringBuffer buffer = new StringBuffer();
      // A null charset falls back to UTF-8; an unknown name makes the reader constructor throw
      // UnsupportedEncodingException, and the method then returns "".
      if(charsetName == null) {
         charsetName = "UTF-8";
      }

      try {
         InputStreamReader streamReader = new InputStreamReader(stream, charsetName);
         BufferedReader reader = new BufferedReader(streamReader);

         while(true) {
            String line = reader.readLine();
            if(line == null) {
               reader.close();
               streamReader.close();
               stream.close();
               break;
            }

            buffer.append(line);
         }
      } catch (UnsupportedEncodingException e) {
         if(LogFlags.logEnabled) {
            Log.e(logTag, "exception", e);
         }

         return "";
      } catch (IOException e) {
         if(LogFlags.logEnabled) {
            Log.e(logTag, "exception", e);
         }

         return "";
      }

      return buffer.toString();
   }

   /** Reads the stream to its end; on a read error returns the bytes read so far. */
   public static byte[] readBytes(InputStream stream, int bufferSize) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[bufferSize];

      try {
         while(true) {
            // Only the count actually read is copied, so a short final read adds just its bytes;
            // this method does not close the stream.
            int read = stream.read(buffer);
            if(read == -1) {
               break;
            }

            output.write(buffer, 0, read);
         }
      } catch (IOException e) {
         if(LogFlags.logEnabled) {
            Log.e(logTag, "exception", e);
         }
      }

      return output.toByteArray();
   }
}
