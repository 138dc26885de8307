// Replacement for the printer SDK's native LZO library: LZO1X-1 compression, handed on to the
// pure-Java lzo-core.
package com.niimbot.printsdk.minilzo;

import org.anarres.lzo.LzoCompressor1x_1;
import org.anarres.lzo.lzo_uintp;

import java.util.Arrays;

public final class Minilzo {
    private Minilzo() {
    }

    /** Compresses the first length bytes of data into an LZO1X block. */
    public static byte[] compress(byte[] data, int length) {
        // LZO's worst case: incompressible input grows by length / 16 + 64 + 3 bytes.
        byte[] out = new byte[length + length / 16 + 64 + 3];
        lzo_uintp outLength = new lzo_uintp();
        new LzoCompressor1x_1().compress(data, 0, length, out, 0, outLength);
        return Arrays.copyOf(out, outLength.value);
    }
}
