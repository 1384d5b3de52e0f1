/*
 * Converts bytes to and from uuencoded text, where every 6-bit value is written as that value plus
 * 32. encode cuts the input into lines of at most 45 bytes, each made of a length character, four
 * characters per 3-byte group from encodeBytes, and a newline. decode reverses this line by line
 * through decodeChars and stops after the first line shorter than 45 bytes or at the end of the
 * text.
 */
package coldfusion.runtime;

public final class UUEncDec {
   /**
    * Takes an input byte array and returns a UU Encoded String
    */
   public static String encode(byte[] inBytes) {
      int buffLen = inBytes.length;
      // Leaves room for the 4-for-3 growth, plus a length character and a newline per 45-byte
      // line, plus slack; for 45 input bytes this gives 69 slots, of which 62 are used.
      byte[] outBuffer = new byte[buffLen + buffLen / 3 + 1 + buffLen / 45 * 2 + 2 + 4];
      int bytesRead = 0;
      boolean stop = false;
      int bufOffset = 0;
      int outIndex = 0;

      while (true) {
         if (buffLen - bytesRead != 0) {
            byte n;
            if (buffLen - bytesRead > 45) {
               n = 45;
            } else {
               n = (byte) (buffLen - bytesRead);
            }

            // The length character is the line's byte count plus 32, so a full line of 45 bytes
            // starts with 77 and a last line of 4 bytes starts with 36.
            outBuffer[outIndex++] = (byte) ((n & 63) + 32);

            for (int i = 0; i < n; i += 3) {
               byte[] padding;
               int z;
               // A final group of one or two bytes is copied into a zero-filled array so
               // encodeBytes can read three bytes without passing the end; four characters are
               // still written, so 4 input bytes give 8 data characters.
               if (buffLen - bufOffset < 3) {
                  padding = new byte[3];

                  for (z = 0; bufOffset + z < buffLen; ++z) {
                     padding[z] = inBytes[bufOffset + z];
                  }

                  encodeBytes(padding, 0, outBuffer, outIndex);
               } else {
                  encodeBytes(inBytes, bufOffset, outBuffer, outIndex);
               }

               outIndex += 4;
               bufOffset += 3;
            }

            outBuffer[outIndex++] = 10;
            bytesRead += n;
            // Only the last line can hold fewer than 45 bytes, so this ends the output.
            if (n < 45) {
               stop = true;
            }

            if (stop) {
               return (new String(outBuffer)).substring(0, outIndex);
            }
         } else {
            // Reached when the input length is a multiple of 45, including empty input, which
            // returns an empty string; no zero-length line is appended.
            return (new String(outBuffer)).substring(0, outIndex);
         }
      }
   }

   public static byte[] decode(String inBuffer) {
      byte[] outBytes = new byte[inBuffer.length()];
      int totalLen = 0;
      int byteOffset = 0;
      int curPos = 0;
      boolean stop = false;
      byte[] inBuf = inBuffer.getBytes();

      do {
         if (curPos >= inBuf.length) {
            stop = true;
            break;
         }

         // Turns the length character back into the line's byte count; a count above 45 cannot
         // come from encode.
         byte n = (byte) (inBuf[curPos++] - 32 & 63);
         if (n > 45) {
            throw new UUDecodeInvalidDataException();
         }

         if (n < 45) {
            stop = true;
         }

         totalLen += n;

         // Decodes ceil(n/3) groups of 3 bytes each; for n = 4 six bytes are written but only four
         // are counted in totalLen, and the final copy drops the extra bytes.
         for (; n > 0; n = (byte) (n - 3)) {
            decodeChars(inBuf, curPos, outBytes, byteOffset);
            byteOffset += 3;
            curPos += 4;
         }

         // Skips the single newline that follows each line's data.
         ++curPos;
      } while (!stop);

      byte[] retVal = new byte[totalLen];
      System.arraycopy(outBytes, 0, retVal, 0, totalLen);
      return retVal;
   }

   /**
    * Encodes with the array starting at offset
    */
   private static void encodeBytes(byte[] inBytes, int offset, byte[] outBuffer, int outIndex) {
      // Shifting a byte promotes it to int and can carry sign bits; the & 63 below keeps only the
      // low six bits of each value.
      byte c1 = (byte) (inBytes[offset] >>> 2);
      byte c2 = (byte) (inBytes[offset] << 4 & 48 | inBytes[offset + 1] >>> 4 & 15);
      byte c3 = (byte) (inBytes[offset + 1] << 2 & 60 | inBytes[offset + 2] >>> 6 & 3);
      byte c4 = (byte) (inBytes[offset + 2] & 63);
      outBuffer[outIndex] = (byte) ((c1 & 63) + 32);
      outBuffer[outIndex + 1] = (byte) ((c2 & 63) + 32);
      outBuffer[outIndex + 2] = (byte) ((c3 & 63) + 32);
      outBuffer[outIndex + 3] = (byte) ((c4 & 63) + 32);
   }

   /**
    * decode with the specified offset
    */
   private static void decodeChars(byte[] inBytes, int inOffset, byte[] outBytes, int byteOffset) {
      byte c1 = inBytes[inOffset];
      byte c2 = inBytes[inOffset + 1];
      // Characters past the end of the input count as 32, which is value 0, so a short final group
      // decodes without an index error.
      byte c3 = inOffset + 2 < inBytes.length ? inBytes[inOffset + 2] : 32;
      byte c4 = inOffset + 3 < inBytes.length ? inBytes[inOffset + 3] : 32;
      byte b1 = (byte) ((c1 - 32 & 63) << 2 | (c2 - 32 & 63) >> 4);
      byte b2 = (byte) ((c2 - 32 & 63) << 4 | (c3 - 32 & 63) >> 2);
      byte b3 = (byte) ((c3 - 32 & 63) << 6 | c4 - 32 & 63);
      outBytes[byteOffset] = b1;
      outBytes[byteOffset + 1] = b2;
      outBytes[byteOffset + 2] = b3;
   }
}
