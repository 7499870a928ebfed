package org.apache.a.a.b;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link OutputStream} that transparently converts bare {@code \n}s that are not preceded
 * by {@code \r}s into {@code \r\n} sequences while writing the data received to an underlying
 * stream.  Any {@code \n}s that <em>are</em> preceded by a {@code \r} on another invocation of
 * {@code write} are merely passed through so the following sequences are possible...
 * <ul>
 * <li>{@code a -> a}</li>
 * <li>{@code \n -> \r\n}</li>
 * <li>{@code \r\n -> \r\n}</li>
 * <li>{@code [a\n] -> [a\r\n]}</li>
 * <li>{@code [\n, c] -> [\r\n, c]}</li>
 * <li><em>etc...</em></li>
 * </ul>
 *
 */
public final class c_2 extends FilterOutputStream {

    /** The flag to mark if the last character seen was a CR */
    private boolean a = false;

    /**
     * Constructor that simply wraps a plain {@link OutputStream}
     * but still gives CRLF goodness.
     * @param os the {@code OutputStream} to wrap
     */
    public c_2(final OutputStream os) {
        super(os);
    }

    /** Override that checks for raw {@code \n}s and ensures that
	 * they are preceded by {@code \r}s.
     */
    @Override
    public synchronized void write(final int b) throws IOException {
    	// The newline case falls through to default on purpose: after the optional carriage return
    	// it clears the flag and writes the newline itself.
    	switch (b) {
    	case '\n':
    		// Example: 'a','\n' becomes 'a','\r','\n', but '\r','\n' stays as is because the flag
    		// is still set. The flag is kept between calls.
    		if (!a) out.write('\r');
    	default:
    		a = false;
    		out.write(b);
    		break;
    	case '\r':
    		a = true;
    		out.write('\r');
    		break;
    	}
    }

    /**
     * Writes the whole buffer through {@link #write(byte[], int, int)}.
     * @param b the data to write
     */
    @Override
    public synchronized void write(final byte[] b) throws IOException {
    	write(b, 0, b.length);
    }

    /**
     * Writes each byte through {@link #write(int)} so that every {@code \n}
     * is checked and converted; passing the range on to the underlying
     * stream at once would skip the conversion.
     * @param b the data to write
     * @param off the offset of the first byte to write
     * @param len the number of bytes to write
     */
    @Override
    public synchronized void write(final byte[] b, final int off, final int len)
            throws IOException {
        int remaining = len;
        int i = off;
        // A len of zero or less writes nothing.
        while (remaining-- > 0) {
            // The byte widens to an int that may be negative; such values fall to default, and
            // only '\n' and '\r' are changed.
            write(b[i++]);
        }
    }

}
