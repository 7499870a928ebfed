package org.apache.a.a.b;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * An {@link OutputStream} that also closes the given {@link Socket} when it is
 * closed. This lets a caller wrap a socket's stream, for example in a {@link c_2},
 * and release the socket by closing only the wrapping stream, without keeping a
 * handle to the socket itself.
 */
public class b_2 extends FilterOutputStream {

    private final Socket a;

    /**
     * Wraps the given stream and remembers the socket to close along with it.
     *
     * @param socket the {@code Socket} that should be closed
     * @param outputStream the {@code OutputStream} being wrapped
     */
    public b_2(final Socket socket, final OutputStream outputStream) {
        super(outputStream);
        this.a = socket;
    }

    @Override
    public void close() throws IOException {
        // Closes (and so flushes) the wrapped stream before the socket, so buffered bytes go out
        // while the connection is still open.
        super.close();
        this.a.close();
    }

    /** Writes the whole range directly to the underlying {@link OutputStream}
     * instead of byte by byte.
     */
    @Override
    public void write(final byte[] bytes, final int off, final int len) throws IOException {
        // FilterOutputStream's own version of this method would call write(int) once per byte.
        this.out.write(bytes, off, len);
    }

}
