/*
 * Exposes one part of a multipart result sequence as an InputStream by delegating reads to the
 * XDMPMultipartBuffer that created it, which stops each read at the boundary it found. Once the
 * buffer yields nothing, the stream latches end of file, so it never reads into the next part.
 * close() only sets a state that makes later reads throw. The main method builds a random stream
 * with real and partial boundary markers and prints each part line by line.
 */
package com.teldavel.xdmp;

import com.teldavel.xdmp.util.XDMPLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

class XDMPMultipartInputStream extends InputStream {

    private static XDMPLogger log = 
        XDMPLogger.getXDMPLogger("com.teldavel.xdmp");
    /**
     * Shared with the buffer: reading here advances the buffer's cursor, consuming the part before
     * its next hasNext() or next().
     */
    XDMPMultipartBuffer mbuf;
    int state;
    /**
     * OPEN_ equals the buffer's INIT_, 0; the other codes are this stream's own, not the buffer's.
     */
    static final int OPEN_ = XDMPMultipartBuffer.INIT_;
    static final int EOF_ = 1;
    static final int EOS_ = 2;
    static final int CLOSED_ = 3;

    XDMPMultipartInputStream (XDMPMultipartBuffer mbuf) {
        this.mbuf = mbuf;
        state = OPEN_;
        log.debug("Created " + this);
    }

    public int available() {
        int n = mbuf.available();
        // A zero count latches EOF_, so later reads return -1 without asking the buffer again.
        if (n == 0) state = EOF_;
        return n;
    }

    public void close() {
        state = CLOSED_;
    }

    public void mark(int readlimit) {
        throw new UnsupportedOperationException();
    }

    public boolean markSupported() {
        return false;
    }

    public int read() throws IOException {
        byte[] chr = new byte[1];
        int n = read(chr,0,1);
        // Masking with 0xff turns a byte of -1 into 255, leaving -1 to mean end of part.
        return (n == 1 ? (chr[0] & 0xff) : -1);
    }

    public int read(byte[] b) throws IOException {
        return read(b,0,b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n;
        log.debug2("multipart input stream read(): reading " + len + " bytes at offset " + off);
        if (b == null) {
            throw new NullPointerException("null buffer");
        }
        if (off < 0 || len < 0 || (off + len) > b.length) {
            throw new IndexOutOfBoundsException("offset or length error");
        }
        // Checked before state, so a zero-length read returns 0 even at end of part or after
        // close.
        if (len == 0) return 0;
        if ((state == EOF_) || (state == EOS_)) return -1;
        if (state == CLOSED_) throw new IOException ("Stream closed");
        n = mbuf.read(b,off,len);
        if (n > 0) {
            return n;
        }
        else {
            // The buffer returns 0 at a part boundary and -1 at the end of the sequence; both end
            // this stream.
            if (n == -1 || n == 0) {
                state = EOF_;
                return -1;
            }
            else if (n == -2) {
                state = EOS_;
            }
            return n;
        }
    }

    public void reset() {
        throw new UnsupportedOperationException();
    }

    public long skip(long n) throws IOException {
        // Skips up to 2^30 bytes with one read into a temporary buffer, which may skip fewer bytes
        // than asked; larger counts go in 2^30-byte steps. The end of the part skips nothing.
        if (n <= 0) {
            return 0;
        }
        if (n < (1 << 30)) {
            byte[] b = new byte[(int) n];
            return Math.max(read(b,0,(int)n), 0);
        }
        else {
            long tot = 0;
            byte[] b = new byte[1 << 30];
            long ceiling = 0;
            long rem = n;
            // For n = 2^30 + 5 the loop runs twice: 2^30 bytes, then rem is 5 and it asks for 5; a
            // read at end of part adds 0.
            while (ceiling < n) {
                tot += Math.max(read(b,0,(rem < (1 << 30) ? (int)rem : 1 << 30)), 0);
                ceiling += (1 << 30);
                rem -= (1 << 30);
            }
            return tot;
        }

    }


    public static void main(String args[]) {

        // The stream opens with a boundary line, then letters with rare partial markers that must
        // not split a part, and full markers; 5% of these close the sequence and stop generation,
        // printLen marking where the printed copy ends.
        byte[] cha = 
        {'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p',
            'q','r','s','t','u','v','w','x','y','z'};
        Random r = new Random();
        byte[] b = new byte[1048599];
        int pos = 0;
        int printLen = 0;
        b[pos++]= '\n';
        b[pos++]= '-';
        b[pos++]= '-';
        b[pos++]= 'z';
        b[pos++]= 'z';
        b[pos++]= 'z';
        b[pos++]= 'z';
        b[pos++]= '\n';
        while (pos < 1048576) {
            if (r.nextFloat() < 0.999) {
                b[pos++]= cha[r.nextInt(32767) % 26];
            }
            else if (r.nextFloat() < 0.1) {
                b[pos++]= '\n';
                b[pos++]= '-';
                b[pos++]= '-';
                b[pos++]= 'z';
                b[pos++]= 'z';
            }
            else if (r.nextFloat() < 0.1) {
                b[pos++]= '\n';
                b[pos++]= '-';
                b[pos++]= '-';
            }
            else if (r.nextFloat() < 0.1) {
                b[pos++]= '\n';
            }
            else {
                b[pos++]= '\n';
                b[pos++]= '-';
                b[pos++]= '-';
                b[pos++]= 'z';
                b[pos++]= 'z';
                b[pos++]= 'z';
                b[pos++]= 'z';
                if (r.nextFloat() < 0.05) {
                    b[pos++]= '-';
                    b[pos++]= '-';
                    printLen = pos;
                    pos = 1048576;
                }
                b[pos++]='\n';
                b[pos++]= cha[r.nextInt(32767) % 26];
                b[pos++]= cha[r.nextInt(32767) % 26];
                b[pos++]= cha[r.nextInt(32767) % 26];
                b[pos++]= cha[r.nextInt(32767) % 26];
            }
        }


        String foo = new String(b,0,(printLen > 0?printLen:pos));
        System.out.println(foo);

        try {

            ByteArrayInputStream fis = new ByteArrayInputStream(b);
            byte[] boundary = new byte[4];
            boundary[0] = (byte)'z';
            boundary[1] = (byte)'z';
            boundary[2] = (byte)'z';
            boundary[3] = (byte)'z';
            // Boundary bytes omit the dashes, which the scanner matches itself; an 8192-byte
            // buffer with no read limit forces many refills.
            XDMPMultipartBuffer cb = new XDMPMultipartBuffer(fis,boundary,8192,-1);	    
            System.err.println("\n--zzzz");
            while (cb.hasNext()) {
                BufferedReader in = (BufferedReader) cb.next();
                String line = null;
                while (true) {
                    line = in.readLine();
                    if (line == null) {
                        break;
                    }
                    System.err.println(line);
                }
                if (cb.hasNext())
                    System.err.println("--zzzz");
                else System.err.println("--zzzz--");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
