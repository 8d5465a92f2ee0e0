/* Stand-in for the HexDumpEncoder of the name.wramner.util library (not served by Maven Central): only the members this project calls. */
package name.wramner.util;

/**
 * Renders bytes as a hex dump: per line the offset, 16 bytes in hex and the printable characters.
 */
public class HexDumpEncoder {

    private static final int BYTES_PER_LINE = 16;

    public String encode(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int offset = 0; offset < data.length; offset += BYTES_PER_LINE) {
            int end = Math.min(offset + BYTES_PER_LINE, data.length);
            sb.append(String.format("%04X:", offset));
            for (int i = offset; i < offset + BYTES_PER_LINE; i++) {
                sb.append(i < end ? String.format(" %02X", data[i] & 0xFF) : "   ");
            }
            sb.append("  ");
            for (int i = offset; i < end; i++) {
                char c = (char) (data[i] & 0xFF);
                sb.append(c >= 0x20 && c < 0x7F ? c : '.');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
