/*
 * Static helpers that read streams, files and URLs into byte arrays, strings or deserialized
 * objects, and write bytes, strings and objects to streams or files. The File and URL overloads
 * open a stream through getInputStream or getOutputStream, hand it to the matching stream
 * overload, and close it in a finally block, ignoring any failure to close. The stream overloads
 * leave the caller's stream open, except writeString(String, OutputStream), whose writer close
 * also closes the stream. I/O failures are rethrown as NestedException carrying the method name
 * and the cause, and text is encoded and decoded with the platform default charset.
 */
package neo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

@Deprecated
public final class StreamUtil {
    private StreamUtil() {
    } // cant instantiate

    /**
     * Size of the chunk array used by the copy loops and the initial capacity of the in-memory
     * buffers they fill, so larger input takes several passes.
     */
    private static final int BUFFER_SIZE = 2000;
    /**
     * Initial capacity for makeCharWriter() and makeByteOutputStream() when no size is given;
     * those buffers grow past it as needed.
     */
    private static final int DEFAULT_SIZE = 1000;

    public static byte[] readBinary(InputStream is) {
        ByteArrayOutputStream ca = makeByteOutputStream(BUFFER_SIZE);
        byte[] buffer = new byte[BUFFER_SIZE];
        int readCount = 0;
        try {
            // The loop ends at the first read that returns 0 or less, so a 5000-byte stream is
            // copied in three passes of at most 2000 bytes; the stream itself is not closed.
            while ((readCount = is.read(buffer)) > 0) {
                ca.write(buffer, 0, readCount);
            }
        } catch (Exception e) {
            throw new NestedException("StreamUtil.readBinary", e);
        }
        return ca.toByteArray();
    }

    public static byte[] readBinary(File f) {
        byte[] ret = null;
        // is stays null when opening fails, so the finally block closes only a stream that was
        // actually opened, and the opening exception propagates unchanged.
        InputStream is = null;
        try {
            is = StreamUtil.getInputStream(f);
            ret = StreamUtil.readBinary(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // do nothing here
                }
            }
        }
        return ret;
    }

    public static byte[] readBinary(URL url) {
        byte[] ret = null;
        // Same open, delegate and close pattern as the File overload; each call opens a new
        // connection for the URL.
        InputStream is = null;
        try {
            is = StreamUtil.getInputStream(url);
            ret = StreamUtil.readBinary(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // do nothing here
                }
            }
        }
        return ret;

    }

    public static int readBinary(InputStream is, byte[] buffer) {
        // A single read into the whole buffer, so the result may be smaller than buffer.length,
        // and it is -1 at end of stream.
        return StreamUtil.readBinary(is, buffer, 0, buffer.length);
    }

    public static int readBinary(InputStream is, byte[] buffer, int from, int len) {
        int res = -1;
        try {
            // Fills buffer[from, from+len) with one read call; the count, or -1, is passed back
            // unchanged.
            res = is.read(buffer, from, len);
        } catch (Exception e) {
            throw new NestedException("StreamUtil.readBinary", e);
        }
        return res;
    }

    public static String readString(InputStream is) {
        InputStreamReader br = new InputStreamReader(is);
        CharArrayWriter ca = makeCharWriter(BUFFER_SIZE);
        char[] buffer = new char[BUFFER_SIZE];
        int readCount = 0;
        try {
            // Decodes with the platform default charset and stops at the first read returning 0 or
            // less; the reader wraps is, which stays open.
            while ((readCount = br.read(buffer)) > 0) {
                ca.write(buffer, 0, readCount);
            }
        } catch (Exception e) {
            throw new NestedException("StreamUtil.readString", e);
        }
        return ca.toString();
    }

    public static String readString(File f) {
        String ret = null;
        InputStream is = null;
        // Opened here and closed in finally, so callers get the whole file as one string without
        // managing the stream.
        try {
            is = StreamUtil.getInputStream(f);
            ret = StreamUtil.readString(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // do nothing here
                }
            }
        }
        return ret;
    }

    public static String readString(URL url) {
        String ret = null;
        InputStream is = null;
        try {
            is = StreamUtil.getInputStream(url);
            ret = StreamUtil.readString(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // do nothing here
                }
            }
        }
        return ret;
    }

    public static int readChar(InputStream is, char[] buffer) {
        // Fills the whole array starting at index 0.
        return StreamUtil.readChar(is, buffer, 0, buffer.length);
    }

    public static int readChar(InputStream is, char[] buffer, int from, int length) {
        int i = -1;
        try {
            // Bytes are taken one at a time and decoded here, since a reader would buffer bytes
            // past the last character and lose them; the next call goes on where this one ended.
            CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
            // Holds the bytes of a character still being decoded; in a multi-byte charset such as
            // UTF-8, the first byte of a two-byte character waits here until the second arrives.
            ByteBuffer bytes = ByteBuffer.allocate(16);
            // Wraps the caller's array, so decoded characters land directly in buffer[from,
            // from+length) and chars.position() starts at from.
            CharBuffer chars = CharBuffer.wrap(buffer, from, length);
            int b = 0;
            // Stops when the target range is full or the stream ends; decode is always called with
            // endOfInput false.
            while (chars.hasRemaining() && (b = is.read()) != -1) {
                // put followed by flip makes the bytes gathered so far readable by decode.
                bytes.put((byte) b).flip();
                // Overflow means a decoded character did not fit, for example a surrogate pair
                // with only one slot left, so reading stops there.
                if (decoder.decode(bytes, chars, false).isOverflow()) {
                    break;
                }
                // compact moves the undecoded bytes to the front and reopens the buffer for the
                // next put.
                bytes.compact();
            }
            // Returns the number of characters written, or -1 only when nothing was decoded and
            // the stream ended; with from=2 and three characters decoded, position is 5 and the
            // result is 3, and a zero length gives 0 because b keeps its start value.
            i = chars.position() > from || b != -1 ? chars.position() - from : -1;
        } catch (Exception e) {
            throw new NestedException("StreamUtil.readChar", e);
        }
        return i;
    }

    public static Object readObject(InputStream is) {
        ObjectInputStream ois = null;
        Object ret = null;
        try {
            // A given ObjectInputStream is reused, so successive calls read successive objects
            // from one stream; any other stream is wrapped anew, and that constructor first reads
            // a serialization header.
            if (is instanceof ObjectInputStream) {
                ois = (ObjectInputStream) is;
            } else {
                ois = new ObjectInputStream(is);
            }
            ret = ois.readObject();
        } catch (Exception e) {
            throw new NestedException("StreamUtil.readObject", e);
        }
        return ret;
    }

    public static void writeBinary(byte[] value, OutputStream os) {
        try {
            os.write(value);
        } catch (Exception e) {
            throw new NestedException("StreamUtil.writeBinary", e);
        }
    }

    public static void writeBinary(InputStream is, OutputStream os) {
        byte[] buffer = new byte[BUFFER_SIZE];
        int readCount = 0;
        try {
            // Copies until a read returns 0 or less, without flushing or closing either stream.
            while ((readCount = is.read(buffer)) > 0) {
                os.write(buffer, 0, readCount);
            }
        } catch (Exception e) {
            throw new NestedException("StreamUtil.writeBinary", e);
        }
    }

    public static void writeString(String value, OutputStream os) {
        OutputStreamWriter bw = new OutputStreamWriter(os);
        try {
            // Closing the writer flushes the encoded characters and also closes os, so os cannot
            // be written to afterwards.
            bw.write(value);
            bw.close();
        } catch (Exception e) {
            throw new NestedException("StreamUtil.writeString", e);
        }
    }

    public static void writeString(InputStream is, OutputStream os) {
        OutputStreamWriter bw = new OutputStreamWriter(os);
        InputStreamReader br = new InputStreamReader(is);
        char[] buffer = new char[BUFFER_SIZE];
        int readCount = 0;
        try {
            while ((readCount = br.read(buffer)) > 0) {
                bw.write(buffer, 0, readCount);
            }
            // The writer buffers encoded bytes, so flush pushes them into os; both streams are
            // left open.
            bw.flush();
        } catch (Exception e) {
            throw new NestedException("StreamUtil.readChar", e);
        }
    }

    public static void writeString(String value, File target) {
        OutputStream os = null;
        try {
            // FileOutputStream creates or truncates the target file before anything is written.
            os = StreamUtil.getOutputStream(target);
            StreamUtil.writeString(value, os);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    // do nothing here
                }
            }
        }
    }

    public static void writeBinary(byte[] value, File target) {
        OutputStream os = null;
        try {
            os = StreamUtil.getOutputStream(target);
            StreamUtil.writeBinary(value, os);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    // do nothing here
                }
            }
        }
    }

    public static void writeObject(Object o, File target) {
        OutputStream os = null;
        try {
            os = StreamUtil.getOutputStream(target);
            StreamUtil.writeObject(o, os);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    // do nothing here
                }
            }
        }
    }

    public static void writeObject(Object o, OutputStream os) {
        ObjectOutputStream oos = null;
        try {
            // A given ObjectOutputStream is reused, so several calls share one serialization
            // stream; otherwise os is wrapped in a new one, which writes its own header first.
            if (os instanceof ObjectOutputStream) {
                oos = (ObjectOutputStream) os;
            } else {
                oos = new ObjectOutputStream(os);
            }
            oos.writeObject(o);
        } catch (Exception e) {
            throw new NestedException("StreamUtil.writeObject", e);
        }
    }

    public static CharArrayReader makeCharReader(String s, int from, int len) {
        // from and len index the string's characters, which are first copied into a new array.
        return new CharArrayReader(s.toCharArray(), from, len);
    }

    public static CharArrayReader makeCharReader(String s) {
        return StreamUtil.makeCharReader(s.toCharArray(), 0, s.length());
    }

    public static CharArrayReader makeCharReader(char[] arr) {
        return StreamUtil.makeCharReader(arr, 0, arr.length);
    }

    public static CharArrayReader makeCharReader(char[] arr, int from, int len) {
        return new CharArrayReader(arr, from, len);
    }

    public static CharArrayWriter makeCharWriter() {
        return new CharArrayWriter(DEFAULT_SIZE);
    }

    public static CharArrayWriter makeCharWriter(int size) {
        return new CharArrayWriter(size);
    }

    public static ByteArrayInputStream makeByteInputStream(byte[] arr) {
        return new ByteArrayInputStream(arr);
    }

    public static ByteArrayInputStream makeByteInputStream(byte[] arr, int from, int len) {
        return new ByteArrayInputStream(arr, from, len);
    }

    public static ByteArrayOutputStream makeByteOutputStream() {
        return new ByteArrayOutputStream(DEFAULT_SIZE);
    }

    public static ByteArrayOutputStream makeByteOutputStream(int size) {
        return new ByteArrayOutputStream(size);
    }

    public static InputStream getInputStream(File f) {
        InputStream stream = null;
        try {
            // A missing or unreadable file surfaces as NestedException with the file in its
            // message.
            stream = new FileInputStream(f);
        } catch (Exception e) {
            throw new NestedException("StreamUtil.getInputStream(" + f + ")", e);
        }
        return stream;
    }

    public static OutputStream getOutputStream(File f) {
        OutputStream stream = null;
        try {
            // Creates the file or truncates an existing one.
            stream = new FileOutputStream(f);
        } catch (Exception e) {
            throw new NestedException("StreamUtil.getOutputStream(" + f + ")", e);
        }
        return stream;
    }

    public static InputStream getInputStream(URL url) {
        InputStream stream = null;
        try {
            // Each call opens a new connection; the caller owns the returned stream and must close
            // it.
            stream = url.openStream();
        } catch (Exception e) {
            throw new NestedException("StreamUtil.getInputStream(" + url + ")", e);
        }
        return stream;
    }

}
