/*
 * Reads enrollment data into memory with a byte cap, then decodes it as strict UTF-8. Reading
 * stops with an error as soon as a chunk would pass maxBytes, and bad byte sequences fail instead
 * of being replaced.
 */
package org.dralara.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/** Bounded, strict reading of enrollment and invitation data. */
final class PeerEnrollment {
    private PeerEnrollment() {
    }

    /** Reads at most maxBytes from input as strict UTF-8; throws past that or on bad UTF-8. */
    static String read(InputStream input, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            // Compares the chunk with the room that is left rather than adding it to the size, so
            // the sum cannot overflow. A chunk that ends exactly at maxBytes is still accepted.
            if (count > maxBytes - output.size()) {
                throw new IOException("Data exceeds " + maxBytes + " bytes");
            }
            output.write(buffer, 0, count);
        }
        // The REPORT actions make decode throw a CharacterCodingException, which is an
        // IOException, on malformed or unmappable input.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray())).toString();
    }
}
