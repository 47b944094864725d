/*
 * Frames byte arrays as HTTP chunked transfer-encoding chunks: a hex length line, the data and a
 * CRLF. The sub-range overload copies the slice and delegates to the whole-array overload.
 * createLastChunk supplies the zero-length terminator that ends the body.
 */
package welredex.redirector;

/**
  * Builds HTTP chunked transfer-encoding chunks.
  */
public class ChunkEncoder {
  private final static String EOL = "\r\n" ;

  /**
   * Writes the length in lowercase hex with no padding, so 26 bytes gives "1a\r\n".
   */
  private static String createChunkLength(int event_length) {
      try {
          StringBuffer sb = new StringBuffer();
          sb.append(Integer.toHexString( event_length));
          sb.append(EOL);
          return(sb.toString());
      } catch (Exception ex) {
          return(null);
      }
  } 

  public static byte[] createChunk(byte[] data) {
        String length_buf = createChunkLength(data.length);
        if(length_buf == null) return(null);
        // The buffer holds the header, the data and a trailing CRLF, so 26 data bytes need 4 + 26
        // + 2 = 32 bytes.
        int chunk_len = data.length + length_buf.length();
        chunk_len += EOL.length();
        byte[] byte_buf = new byte[chunk_len];
        int index = 0, byte_count = 0;
        // Any copy that returns -1 makes the whole chunk null.
        byte_count = copyBytes(byte_buf, length_buf.getBytes(), index);
        if(byte_count < 0) { return (null); } else { index += byte_count; }
        byte_count = copyBytes(byte_buf, data, index);
        if(byte_count < 0) { return (null); } else { index += byte_count; }
        byte_count = copyBytes(byte_buf, EOL.getBytes(), index);
        if(byte_count < 0) { return (null); } else { index += byte_count; }
        return(byte_buf);
  }

  public static byte[] createChunk(byte[] data, int start, int event_size) {
      // Rejects ranges that run past the end. With 10 bytes and start 4, a size of 6 is accepted
      // and 7 returns null.
      if(event_size > data.length)
          return(null);
      else if(event_size > data.length - start)
          return(null);
      else { 
          byte[] new_data = new byte[event_size];
          for(int i=0; i < event_size; i++) {
              new_data[i] = data[start + i];
          }
          return(createChunk(new_data));
      }
  }

  /**
   * Gives "0\r\n\r\n" as a String, not bytes, so the caller must encode it.
   */
  public static String createLastChunk() {
      StringBuffer sb = new StringBuffer();
      sb.append("0");
      sb.append(EOL);
      sb.append(EOL);
      return(sb.toString());
  }

  /**
   * Returns the number of bytes copied, or -1 if the target is too short. Bytes copied before the
   * failure stay in the target.
   */
  private static int copyBytes(byte[] target, byte[] source, int index) {
            int i=0;
            try {
                for(i=0; i<source.length; i++) {
                    target[index] = source[i];
                    index++;
                }
                return(i);
            } catch (Exception ex) {
                return(-1);
            }
  }

}
