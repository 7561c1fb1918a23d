package com.welvefen.tcardbackup.io;

import java.io.IOException;

/**
 * A Base64 Encoder/Decoder.
 *
 * <p>
 * This class is used to encode and decode data in Base64 format as described in
 * RFC 1521.
 */
public class Base64Coder {

  // Mapping table from 6-bit nibbles to Base64 characters.
  private static char[] map1 = new char[ 64 ];

  static {
    // Indices 0-25 hold 'A'-'Z', 26-51 'a'-'z', 52-61 '0'-'9', 62 '+' and 63 '/'; map2 is built by
    // inverting this table, so it must be filled first.
    int i = 0;
    for ( char c = 'A'; c <= 'Z'; c++ ) {
      map1[ i++ ] = c;
    }
    for ( char c = 'a'; c <= 'z'; c++ ) {
      map1[ i++ ] = c;
    }
    for ( char c = '0'; c <= '9'; c++ ) {
      map1[ i++ ] = c;
    }
    map1[ i++ ] = '+';
    map1[ i++ ] = '/';
  }

  // Mapping table from Base64 characters to 6-bit nibbles.
  private static byte[] map2 = new byte[ 128 ];

  static {
    // Every ASCII code starts at -1, so decodeInPlace can tell characters outside the alphabet
    // from the valid value 0.
    for ( int i = 0; i < map2.length; i++ ) {
      map2[ i ] = -1;
    }
    for ( int i = 0; i < 64; i++ ) {
      map2[ map1[ i ] ] = (byte) i;
    }
  }

  /**
   * Encodes a byte array as Base64 and appends it to <code>out</code>,
   * inserting the separator after every <code>linelength</code> characters.
   *
   * @param out
   *          the target the encoded characters are appended to.
   * @param in
   *          an array containing the data bits to encode.
   * @param linelength
   *          line length
   * @param sep
   *          line separator
   * @throws IOException
   */
  public static void mimeEncode( Appendable out, byte[] in, int linelength,
      String sep )
    throws IOException {
    int pos = 0;
    int bits = 0;
    int val = 0;
    for ( byte b : in ) {
      val <<= 8;
      val |= b & 0xFF;
      bits += 8;
      if ( bits == 24 ) {
        // 24 val bits can be output immediately as four Base64 characters:
        for ( int i = 0; i < 4; i++ ) {
          // The top 6 of the 24 gathered bits pick a character; shifting left by 6 brings the next
          // group into place, and the 0x3f mask ignores the bits pushed above bit 23.
          out.append( map1[ ( val >>> 18 ) & 0x3f ] );
          val <<= 6;
          pos++;
          // The position counts every character written, across groups and the final partial
          // group. linelength must be positive, since 0 makes this modulo throw
          // ArithmeticException.
          if ( pos % linelength == 0 ) {
            out.append( sep );
          }
        }
        bits = 0;
        val = 0;
      }
    }
    // The last chunk of bytes may deliver only 8 or 16 val bits
    // which are output as Base64 characters followed by padding:
    int pad = ( 3 - bits / 8 ) % 3;
    // With 8 leftover bits this loop writes 2 characters and pad is 2; with 16 bits it writes 3
    // and pad is 1. The leftover bits are first moved to the top of the 24 that it reads from.
    val <<= 24 - bits;
    while ( bits > 0 ) {
      out.append( map1[ ( val >>> 18 ) & 0x3f ] );
      val <<= 6;
      bits -= 6;
      pos++;
      if ( pos % linelength == 0 ) {
        out.append( sep );
      }
    }
    while ( pad-- > 0 ) {
      out.append( '=' );
    }
  }

  // Private constructor to prevent instantiation.
  private Base64Coder() {
  }

  /**
   * Decodes a *mutable* StringBuffer as Base64 in-place. Whitespace is
   * skipped, and characters outside the Base64 alphabet are ignored.
   *
   * @param inout
   *          the <code>StringBuffer</code> to decode.
   * @return the number of decoded bytes.
   */
  public static int decodeInPlace( StringBuffer inout ) {
    int n = inout.length();
    int pos = 0;
    int val = 0;
    int pad = 0;
    int bits = 0;
    for ( int i = 0; i < n; i++ ) {
      char ch = inout.charAt( i );
      switch ( ch ) {
        // Padding counts as the value 0 so that the group of four still completes. The pad count
        // then removes 8 bits per '=': "QQ==" yields 24 - 16 = 8 bits, which is one byte.
        case '=':
          pad++;
          ch = 'A';
        /* FALL THROUGH */
        default:
          // Characters above 0x7F are skipped, so they never index past the 128 entries of map2.
          if ( ch <= 0x7F ) {
            int code = map2[ ch ];
            if ( code >= 0 ) {
              val <<= 6;
              val |= code;
              bits += 6;
              if ( bits == 24 ) {
                bits -= pad * 8;
                pad = 0;
                while ( bits > 0 ) {
                  // Four input characters give at most three bytes, so pos never passes i and
                  // unread input is never overwritten.
                  inout.setCharAt( pos++, (char) ( ( val >>> 16 ) & 0xFF ) );
                  val <<= 8;
                  bits -= 8;
                }
                val = 0;
              }
            }
          }
        case ' ':
        case '\t':
        case '\n':
        case '\r':
          continue;
      }
    }
    // A trailing group of fewer than four characters never reaches 24 bits and is dropped.
    inout.setLength( pos );
    return pos;
  }
}
