package org.apache.a.a.c;

import java.nio.charset.Charset;

/**
 *This is a utility for {@link Charset}.
 */
public class a_2 {

    /**
     * This method retrieves the charset set object for the given 
     * case insensitive charset string.
     * 
     * If a null is passed the default charset is returned.
     * 
     * @param charsetString case insensitive charset string.
     * 
     * @return the charset object or default charset.
     */
    public static Charset a(final String charsetString) {
        // Only null falls back to the platform default; Charset.forName throws for unknown or
        // illegal names.
        return charsetString == null ? Charset.defaultCharset()
                : Charset.forName(charsetString);
    }

}
