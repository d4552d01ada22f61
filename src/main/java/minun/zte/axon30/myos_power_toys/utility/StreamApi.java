/*
 * Copies one stream into another, or reads a stream whole into a UTF-8 string, in 4096-byte chunks
 * until read returns -1; neither method closes or flushes any stream.
 */
package minun.zte.axon30.myos_power_toys.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamApi {
    public static void pipeStream(InputStream input, OutputStream output) throws IOException {
        byte[] scrap = new byte[4096];
        int read;
        while (true) {
            read = input.read(scrap);
            if (read == -1) break;
            output.write(scrap, 0, read);
        }
    }
    public static String readAsString(InputStream input) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] scrap = new byte[4096];
        int read;
        while (true) {
            read = input.read(scrap);
            if (read == -1) break;
            baos.write(scrap, 0, read);
        }
        // Decoding runs once on the full buffer, so multi-byte characters split across chunks stay
        // intact; an empty stream yields an empty string.
        return baos.toString("UTF-8");
    }
}
