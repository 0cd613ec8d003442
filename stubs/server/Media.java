// Part of a small in-memory replacement of the Quarivik server for development and tests:
// makes the few binary files it serves without any image or PDF library (no AWT, no javax.imageio):
// a QR-like PNG for the QRIS stand-in and a one-page PDF for digital deliveries.
package server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Media {
    private Media() {}

    /** A PNG data URL with a QR-like pattern (three finder squares, modules from SHA-256 of text). Not scannable: billing is a stand-in. */
    static String qrDataUrl(String text) {
        int modules = 25, scale = 6, quiet = 4, size = (modules + 2 * quiet) * scale;
        byte[] bits = new byte[modules * modules];
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] block = sha.digest(text.getBytes(StandardCharsets.UTF_8));
            // Every module outside the three finder squares is a hash bit, so there are no timing
            // lines, format bits or error-correction codewords as a QR symbol has. 25 modules is
            // the size of a version-2 symbol, but no QR reader can decode the result, unlike a
            // real QRIS code.
            for (int i = 0; i < bits.length; i++) {
                if (i > 0 && i % 256 == 0) block = sha.digest(block);
                bits[i] = (byte) ((block[(i % 256) / 8] >> (i % 8)) & 1);
            }
        } catch (Exception error) { throw new IllegalStateException(error); }
        int[][] finders = {{0, 0}, {modules - 7, 0}, {0, modules - 7}};
        for (int[] f : finders)
            for (int y = -1; y <= 7; y++)
                for (int x = -1; x <= 7; x++) {
                    int mx = f[0] + x, my = f[1] + y;
                    if (mx < 0 || my < 0 || mx >= modules || my >= modules) continue;
                    int ring = Math.max(Math.abs(x - 3), Math.abs(y - 3));
                    bits[my * modules + mx] = (byte) (ring == 4 || ring == 2 ? 0 : 1);
                }
        byte[] gray = new byte[size * size];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int mx = x / scale - quiet, my = y / scale - quiet;
                boolean dark = mx >= 0 && my >= 0 && mx < modules && my < modules && bits[my * modules + mx] == 1;
                gray[y * size + x] = (byte) (dark ? 0 : 255);
            }
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png(size, size, gray));
    }

    /** An 8-bit grayscale PNG: signature, IHDR, one zlib IDAT (filter 0 per row), IEND. */
    static byte[] png(int width, int height, byte[] gray) {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) { rows.write(0); rows.write(gray, y * width, width); }
        Deflater deflater = new Deflater(9);
        deflater.setInput(rows.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 0, 0, 0, 0}).array());
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** A valid one-page PDF (Helvetica, A4) showing the given lines; non-ASCII characters become '?'. */
    static byte[] pdf(String text) {
        StringBuilder content = new StringBuilder("BT /F1 13 Tf 18 TL 60 780 Td\n");
        for (String line : text.split("\n")) {
            StringBuilder safe = new StringBuilder();
            for (char c : line.toCharArray()) {
                if (c == '(' || c == ')' || c == '\\') safe.append('\\');
                safe.append(c >= 32 && c < 127 ? c : '?');
            }
            content.append('(').append(safe).append(") Tj T*\n");
        }
        content.append("ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
