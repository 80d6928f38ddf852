/*
 * Loads a resource into a list of byte arrays of CHUNK_SIZE bytes each, then exposes a movable
 * window over them. init drops the old content and reads the new one; setFrame then points the
 * public CUR_CHUNK fields at the chunk holding a byte position.
 */
package br;

import java.io.InputStream;
import java.util.Vector;

public class Text {

  int mySize = 0;
  String id = null;
  char myTextType = 'J';
  static public int CHUNK_SIZE = 4000;
  Vector myContentChunks = new Vector();
  boolean isUnicode = false;
  boolean isUnicodeBE = false;

  public int POS_IN_CHUNK = 0;
  public byte[] CUR_CHUNK = null;
  public int CUR_CHUNK_START = 0;
  public int CUR_CHUNK_SIZE = 0;

  public void init(String id) {
    CUR_CHUNK = null;
    CUR_CHUNK_START = 0;
    mySize = 0;
    myContentChunks.removeAllElements();
    System.gc();
    this.id = id;
    if (this.id != null) {
      readJarEntry();
    }
  }

  private void readJarEntry() {

    try {
      
      // The resource name is id without its first character.
      InputStream is = this.getClass().getResourceAsStream(id.substring(1));

      int n;
      byte[] read = new byte[CHUNK_SIZE];

      while ((n = is.read(read, 0, read.length)) > 0) {
        // a read may return fewer bytes than asked before the end, so the chunk is filled up
        for (int m; n < read.length && (m = is.read(read, n, read.length - n)) > 0; ) {
          n += m;
        }
        // Only the first chunk can hold a UTF-16 byte order mark.
        if (mySize == 0) {
          // detect and blank out a UTF-16 byte order mark
          isUnicodeBE = (read[0] == (byte) 0xFE) && (read[1] == (byte) 0xFF);
          isUnicode = isUnicodeBE || ((read[0] == (byte) 0xFF) && (read[1] == (byte) 0xFE));
          if (isUnicode) {
            read[0] = read[1] = 0;
          }
        }

        mySize += n;
        myContentChunks.addElement(read);

        // A new buffer is made only after a full chunk, so bytes past the data in the last chunk
        // stay '#'; if memory runs out, loading keeps what was read.
        if (n == read.length) {
          try {
            read = new byte[n];
            for (int i = 0; i < read.length; i++) {
              read[i] = '#';
            }
          } catch (OutOfMemoryError ex) {
            break;
          }
        }
      }

      is.close();

    } catch (Exception ex) {
      // A missing resource gives a null stream and lands here, leaving the text empty.
      mySize = 0;
      myContentChunks.removeAllElements();
    }
  }

  public int getSize() {
    return mySize;
  }

  synchronized public void setFrame(int pos) {

    // Past the end, only CUR_CHUNK is cleared.
    if (pos >= mySize) {
      CUR_CHUNK = null;
    }
    else if ((CUR_CHUNK == null) || (pos < CUR_CHUNK_START) || (pos >= CUR_CHUNK_START + CUR_CHUNK.length)) {
      if (myTextType == 'J') {
        // With CHUNK_SIZE 4000, pos 9000 gives chunk 2 starting at 8000 and POS_IN_CHUNK 1000;
        // with mySize 9500, CUR_CHUNK_SIZE is 1500.
        CUR_CHUNK = (byte[]) myContentChunks.elementAt(pos / CHUNK_SIZE);
        CUR_CHUNK_START = pos - (pos % CHUNK_SIZE);
      }
    }

    if (CUR_CHUNK != null) {
      POS_IN_CHUNK = pos - CUR_CHUNK_START;
      CUR_CHUNK_SIZE = mySize - CUR_CHUNK_START;
      if (CUR_CHUNK_SIZE > CUR_CHUNK.length) CUR_CHUNK_SIZE = CUR_CHUNK.length;
    }
  }
}
