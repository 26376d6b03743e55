package com.teldavel.xdmp;

import com.teldavel.xdbc.XDBCException;
import com.teldavel.xdmp.util.XDMPLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Random;

/** XDMPMultipartBuffer reads a multipart result sequence from an InputStream
 *  and locates the boundary markers that separate its parts.
 */
class XDMPMultipartBuffer {
    private static XDMPLogger log =
        XDMPLogger.getXDMPLogger("com.teldavel.xdmp");
    // state machine constants
    static final int INIT_ = 0;
    static final int LEADING_NEWLINE_ = 1;
    static final int FIRST_DASH_ = 2;
    static final int SECOND_DASH_ = 3;
    static final int BOUNDARY_ = 4;
    static final int BOUNDARY_OVERFLOW_ = 5;
    static final int FIRST_TRAILING_DASH_ = 6;
    static final int TRAILING_NEWLINE_ = 7;
    static final int EOP_ = 8;
    static final int EOS_ = 9;

    int state;
    InputStream in;
    int rdlim;

    byte[] buffer;  // buffer

    int bufSize;     // buffer size

    /* the following vars relate to the BYTE buffer,
     * in which we identify the multipart boundary
     */

    // cursor is the low end of our processing buffer
    //  like state, it must be readable by other streams
    int cursor;

    // high end of data buffer
    int limit;

    // high end of physical buffer
    int max;

    byte[] boundary; // the parting boundary marker

    int boundaryLength;  // length of the boundary marker

    int boundaryCursor; // how many characters of the boundary marker we have

    int boundaryCheckCursor;   // where the boundary scan resumes on the next pass

    /* Constructor takes an InputStream and the boundary marker bytes.
     */
    public XDMPMultipartBuffer (InputStream in, byte[] boundary, int bufSize, int rdlim)
        throws XDBCException
    {
        this.in = in;

        // reset these values
        boundaryLength = (boundary != null ? boundary.length : 0);
        // A buffer smaller than the boundary could never hold a whole marker, so it is raised to
        // four times the boundary length; a 4-byte boundary with bufSize 2 gets a 16-byte buffer.
        if (bufSize < boundaryLength) {
            bufSize = (boundaryLength << 2);  // multiply by 4
        }

        if (boundaryLength > 0) {
            this.boundary = new byte[boundaryLength];
            System.arraycopy(boundary,0,this.boundary,0,boundaryLength);
        }

        this.bufSize = bufSize;
        buffer = new byte [bufSize];
        cursor = 0;
        // A limit of -1 tells fill() that nothing has been read yet, so it starts filling at
        // offset 0 instead of keeping leftover bytes.
        limit = -1;
        max = bufSize;
        // With no boundary there is nothing to split on, so the buffer starts in EOS_.
        if (boundaryLength > 0)
            state = INIT_;
        else
            state = EOS_;

        // limit on the number of bytes to read from the stream (negative: no limit)
        this.rdlim = rdlim;

        // go get the chunk, check it for boundaries and junk.  If the
        // result sequence is sufficiently small, we may get EOS_ at this point
        try {
            // The first chunk is read and scanned here, so a small result may already be at EOP_
            // or EOS_ when the constructor returns.
            fill();
        }
        catch (IOException e) {
            throw new XDBCException(e.getMessage());
        }

        log.debug("Created " + this);
    }

    /** Reads one header line (up to the next newline) as UTF-8.
     */
    public String getHeader() throws XDBCException {
        int cnt = 0;
        boolean sawNewline = false;
        // bytes are gathered first, so a character split by a refill decodes whole
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        String s;
        try {
            do {
                int i = cursor;
                for ( ; i < limit; i++){
                    if (buffer[i] == '\n'){
                        sawNewline = true;
                        break;
                    }
                }
                // cnt is zero when the cursor sits on a newline or no data is left; either way the
                // header ends here.
                cnt = i - cursor;
                if (cnt <= 0) {
                    // nothing before the newline: step past it and stop
                    if (cursor != limit) {
                        cursor++;
                    }
                    break;
                }
                header.write(buffer,cursor,cnt);
                cursor = i;
                if (sawNewline) {
                    cursor++;
                    break;
                }
                // The line ran past the scanned data, so more is read before looking for the
                // newline again.
                if (cursor == limit)
                    fill();
            } while (true);
            s = header.toString("UTF-8");
        }
        catch (IOException e) {
            throw new XDBCException(e.getMessage());
        }
        log.debug("getHeader(): '" + s + "'");
        return s;
    }

    /*** debugging routines
     */
    public String getSnippet(){
        String s = "[cursor=" + cursor +
            ", limit=" + limit +
            ", state=" + state + "] " +
            new String(buffer,cursor,Math.min(256, max - cursor));
        return s;
    }


    public int available(){
        return limit - cursor;
    }

    public void close() throws IOException{
        buffer = null;
    }

    public boolean isClosed(){
        return (buffer == null);
    }

    public int getCursor(){
        return cursor;
    }

    public int getLimit(){
        return limit;
    }

    public int getState(){
        return state;
    }

    /**
     * reads to an arry of bytes. If it can fill the array, great.
     * Else, return what we got. Caller keeps calling until it gets
     * 0 or -1 or rsllen bytes.
     */
    public int read(byte[] cbuf, int off, int len) throws IOException {

        int n;
        int total = 0;
        int fetch = 0;
        log.debug2("multipart buffer read(): reading " + len + " bytes");
        log.debug2("multipart buffer read(): buffer is " + buffer);
        log.debug2("multipart buffer read(): limit, cursor are " + limit + ", " + cursor);

        if (isClosed()){
            return 0;
        }
        while (len > 0){
            // Only bytes below limit are handed out; limit stops just short of a possible boundary
            // line, so marker bytes never reach the caller.
            n = limit - cursor;
            if (n == 0)
                break;
            log.debug2("multipart buffer read(): n=" + n + "; len=" + len +
                              "; limit=" + limit + "; cursor=" + cursor);
            fetch = (n < len) ? n : len;
            System.arraycopy(buffer,cursor,cbuf,off,fetch);
            cursor += fetch;
            total += fetch;
            off += fetch;
            len -= fetch;
            // Refilling as soon as the scanned data runs out lets a read span chunks, and lets the
            // boundary scan move limit forward.
            if (cursor == limit)
                fill();
        }
        if (total != 0) {
            return total;
        }
        else if (state == EOS_) {
            return -1;
        }
        else {
            return 0;
        }
    }

    private boolean fill() throws IOException {
        int len = 0;
        int nread;

        // On the first call limit is -1 and len stays 0; later, len is the count of bytes from
        // cursor to the end of the data read, which are kept.
        if (limit >= 0) {
            len = max - cursor ;
        }
        log.debug2("multipart buffer fill(): filling " + len + " bytes");

        // boundary check
        if ((len << 1) > bufSize) {
            return false;
        }
        log.debug2("fill(): after boundary check: len = " + len + " and bufSize = "+ bufSize );
        // realign
        if (limit > 0) {
            log.debug2("fill(): shuffling down in state " + state +
                              ", buffer = " + buffer + " and cursor = " + cursor +
                              "; boundaryCheckCursor=" + boundaryCheckCursor);

            // Pending bytes are moved to the front so the rest of the buffer can be read into;
            // limit and max move down by the same offset.
            System.arraycopy(buffer, cursor, buffer, 0, len);
            limit -= cursor;
            max -= cursor;
            cursor = 0;
        }

        // guard for while loop below
        while (len < bufSize) {

            int rdsize = bufSize - len; // max amount to read

            // is rdlim lower than the number we should read ?
            if (rdlim >=0 && rdlim <= rdsize)
                rdsize = rdlim;

            nread = in.read(buffer,len,rdsize);
            log.debug2("fill(): reading bytes into buffer, nread = " +
                              nread + ", len = " + len +
                              ", and rdsize = " + rdsize);
            // If the stream ends while the capped read was expected to reach rdlim, the result was
            // shorter than declared.
            if (rdsize == rdlim && nread == -1)
                throw new IOException("Data length was too short.  Result "
                                            +"sequence was truncated.");
            if (nread == -1)
                break;
            len += nread;
            // max marks the end of the bytes actually read, which is where the boundary scan
            // stops.
            max = len;
            if (rdlim < 0) continue;
            rdlim -= nread;
            log.debug2("fill(): rdlim now = " + rdlim);
            // Once the declared length is used up, reading stops even if the buffer has room.
            if (rdlim <= 0) {
                log.debug2("fill(): breaking with rdlim = "+
                                  rdlim);
                break;
            }
        }

        // scan the new data for boundary markers
        log.debug2("fill(): before boundaryDFA...");
        boundaryDFA();
        return true;
    }

    private void boundaryDFA() {
        log.debug2("multipart buffer boundaryDFA running...");
        byte b;
        int xpush, i;
        // A nonzero boundaryCheckCursor means the last pass stopped partway through a possible
        // marker, so the scan picks up there instead of at cursor.
        if (boundaryCheckCursor > 0) {
            i = boundaryCheckCursor;
        }
        else i = cursor;
        // The state carries over between calls, so a marker split across two fills is still found.
        for ( ; i < max ; i++) {
            b = buffer[i];
            switch (state) {
            case INIT_:
                // abort any previous correct traversal in progress
                boundaryCursor = boundaryCheckCursor = 0;
                if (b == '\n')  {
                    state = LEADING_NEWLINE_;
                }
                // we now know the limit with certainty...
                // we can't advance limit on a trailing dash because we
                // have to pick it up again
                limit = i;
                break;
            case LEADING_NEWLINE_:
                if (b == '-') {
                    state = FIRST_DASH_;
                }
                else if (b == '\n') {
                    state = LEADING_NEWLINE_;
                    // A repeated newline becomes the new possible start of a marker, so the
                    // newline before it counts as data.
                    limit = i;
                }
                else {
                    state = INIT_;
                }
                break;
            case FIRST_DASH_:
                if (b == '-') {
                    state = SECOND_DASH_;
                }
                else if (b == '\n') {
                    state = LEADING_NEWLINE_;
                    limit = i;
                }
                else {
                    state = INIT_;
                }
                break;
            case SECOND_DASH_:
                state = BOUNDARY_;
                // The boundary bytes are compared ahead of i, starting from boundaryCursor so a
                // partial match from the last fill is not checked again.
                for (xpush = boundaryCursor;
                     xpush < boundaryLength && i+xpush < max;
                     xpush++) {
                    if (buffer[i+xpush] == boundary[xpush]) {
                        continue;
                    }
                    else {
                        if (buffer[i+xpush] == '\n') {
                            state = LEADING_NEWLINE_;
                        }
                        else {
                            // failure to match boundary is usually caused
                            // by failure to handle data length correctly,
                            // rare XQuery runtime failure, socket closed early
                            boundaryCursor = boundaryCheckCursor = 0;
                            state = INIT_;
                        }
                        break;
                    }
                }
                // the data ran out in the middle of the boundary:
                // remember how far we matched and resume on the next pass
                if (i + xpush >= max) {
                    boundaryCursor = xpush;
                    boundaryCheckCursor = i - limit;
                    state = SECOND_DASH_;
                }
                // i skips the boundary bytes already compared; the loop's i++ then moves it past
                // the last one.
                i += (xpush-1);
                if (state == LEADING_NEWLINE_)
                    limit = i;
                break;
            case BOUNDARY_:
                if (b == '\n') {
                    // end of part
                    state = EOP_;
                    return;
                }
                else if (b == '-') {
                    state = FIRST_TRAILING_DASH_;
                }
                else {
                    state = INIT_;
                }
                break;
            case FIRST_TRAILING_DASH_:
                if (b == '-') {
                    // A boundary followed by "--" marks the end of the whole sequence.
                    state = EOS_;
                    return;
                }
                else {
                    state = INIT_;
                }
                break;
            case EOP_:
                return;
            case EOS_:
                return;
            default:
                // die, a coding error
                System.err.println("Illegal state (" +
                                            state+"):  bailing out");
                return;
            }
        }

        // remember where to resume scanning
        if ((state != INIT_) && (state != SECOND_DASH_))
            boundaryCheckCursor = max - limit;
        return ;
    }

    public InputStream nextStream() throws XDBCException {
        try {
            // Any data left in the current part is read and thrown away so the buffer reaches the
            // next marker.
            if (state != EOP_ && state != EOS_) {
                // we still have our start boundary
                byte[] b = new byte[bufSize];
                while (read(b,0,bufSize) > 0) {
                }
            }
            if (state == EOS_) {
                return null;
            }
            else if (state == EOP_) {
                // advance cursor past the boundary line; if that lies
                // beyond the data read so far, refill the buffer
                int adv = limit + boundaryLength + 4;
                state = INIT_;
                if (adv >= max) {
                    // Nothing after the boundary line is held yet, so fill() starts on fresh data
                    // from there.
                    limit = cursor = adv;
                    fill();
                }
                else {
                    cursor = adv;
                    boundaryDFA();
                }
                return new XDMPMultipartInputStream(this);
            }
            else if (state == INIT_) {
                throw new IOException("Cannot find end marker in next()."
                                            +"  Result sequence was truncated.");
            }
            else {
                throw new XDBCException("Illegal XDMPMultipartBuffer state ("+
                                              state+") for 'nextStream'");
            }
        }
        catch (IOException e) {
            throw new XDBCException(e.getMessage());
        }
    }

    public BufferedReader getReader(InputStream in) throws XDBCException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in,"UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            throw new XDBCException("Unsupported Encoding while creating " +
                                          "new XDMP input stream");
        }
        return reader;
    }

    public Object next() throws XDBCException {
        return getReader(nextStream());
    }

    public boolean hasNext() throws XDBCException {
        // Like nextStream(), this drains the current part first, so calling hasNext() throws away
        // any unread data in the part.
        if (state != EOP_ && state != EOS_) {
            // we still have our start boundary
            byte[] b = new byte[bufSize];
            try {
                while (read(b,0,bufSize) > 0) {
                }
            }
            catch (IOException e) { throw new XDBCException(e.getMessage()); }
        }
        if (state == EOP_)
            return true;
        else if (state == EOS_)
            return false;
        else if (state == INIT_)
            throw new XDBCException("Cannot find end marker in hasNext()."
                                          +"  Result sequence was truncated.");
        else
            throw new XDBCException("Illegal XDMPMultipartBuffer state ("+
                                          state+") for 'hasNext'");
    }


    public void setBufferSize(int size) {
        // safety check to prevent surprises
        this.bufSize = (size < boundaryLength ? (boundaryLength << 2) : size);
        // the buffer must hold bufSize bytes, since fill() reads up to bufSize into it
        if (buffer != null && buffer.length < bufSize) {
            byte[] larger = new byte[bufSize];
            System.arraycopy(buffer, 0, larger, 0, buffer.length);
            buffer = larger;
        }
    }

    public int getBufferSize() {
        return bufSize;
    }

    public static void main(String args[]){

        byte[] cha = {'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'};
        Random r = new Random();
        byte[] b = new byte[65550];
        int pos = 0;
        int printLen = 0;
        int cnt=0;
        while (pos < 65536) {
            if (r.nextFloat() < 0.98) {
                // Random filler is mixed with partial markers ("--zz", "--") and full "--zzzz"
                // markers, to test prefixes that must not count as boundaries.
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
                cnt++;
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
                    pos = 65536;
                }
                b[pos++]='\n';
                b[pos++]= cha[r.nextInt(32767) % 26];
                b[pos++]= cha[r.nextInt(32767) % 26];
                b[pos++]= cha[r.nextInt(32767) % 26];
                b[pos++]= cha[r.nextInt(32767) % 26];
            }
        }

        String foo = new String(b,0,(printLen > 0 ? printLen : pos));

        System.out.println(foo);

        try {

            ByteArrayInputStream fis = new ByteArrayInputStream(b);
            byte[] boundary = new byte[4];
            boundary[0] = (byte)'z';
            boundary[1] = (byte)'z';
            boundary[2] = (byte)'z';
            boundary[3] = (byte)'z';
            byte[] buff = new byte[256];
            StringBuffer tmp = new StringBuffer();
            // The 1024-byte buffer is far smaller than the input, so markers often fall across
            // fill boundaries.
            XDMPMultipartBuffer cb = new XDMPMultipartBuffer(fis,boundary,1024,-1);

            while (true) {
                int c = cb.read(buff,0,32);
                if (c == 0) {
                    System.out.println(tmp.toString());
                    tmp = new StringBuffer();
                    cb.next();
                    continue;
                }
                else if (c == -1) {
                    System.out.println(tmp.toString());
                    break;
                }
                else {
                    String p = new String(buff,0,c);
                    tmp.append(p);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
