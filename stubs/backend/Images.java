// Stand-in for the receipts app's backend and ads server, used for local runs and tests:
// draws the PNG images it serves (solid-colour pictures and barcodes).
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.imageio.ImageIO;

final class Images {
    private Images() {
    }

    /** A w x h PNG in one colour picked from the name, so each path keeps its own colour. */
    static byte[] solid(String name, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        float hue = (name.hashCode() & 0xffff) / 65536f;
        g.setColor(Color.getHSBColor(hue, 0.55f, 0.85f));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return png(img);
    }

    /** The text as a Code 128 barcode, or as a QR code when Code 128 cannot hold it. */
    static byte[] barcode(String text) {
        BitMatrix m;
        try {
            m = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, 300, 100);
        } catch (Exception e) {
            try {
                m = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            } catch (Exception e2) {
                throw new IllegalArgumentException("cannot draw barcode for " + text, e2);
            }
        }
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        return png(img);
    }

    private static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
