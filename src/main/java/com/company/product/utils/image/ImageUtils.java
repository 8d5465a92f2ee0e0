/*
 * Builds, annotates and saves images. Raw RGB 565 buffers become RGB BufferedImages, two lines of
 * text can be stamped on a translucent band, and the result can be written as JPEG.
 */
package com.company.product.utils.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Screenshots of verified VMs.
 */
public class ImageUtils {

    private ImageUtils() {
    }

    /**
     * An image from raw 16-bit RGB 565 pixels (little endian, row by row).
     */
    public static BufferedImage readRgb565Image(byte[] data, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Two bytes per pixel, row after row, so pixel (x, y) starts at (y * width + x) *
                // 2.
                int offset = (y * width + x) * 2;
                // A short buffer stops the decoding; the pixels not yet set stay black, the
                // initial value of a TYPE_INT_RGB image.
                if (offset + 1 >= data.length) {
                    return image;
                }
                // Little endian: the first byte is the low half.
                int pixel = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
                // Scales each channel to 0–255 with truncation. Red 31 gives 255, and red 16 gives
                // 131 (4080 / 31 = 131.6). Green has 6 bits, hence 63.
                int red = ((pixel >> 11) & 0x1F) * 255 / 31;
                int green = ((pixel >> 5) & 0x3F) * 255 / 63;
                int blue = (pixel & 0x1F) * 255 / 31;
                image.setRGB(x, y, (red << 16) | (green << 8) | blue);
            }
        }
        return image;
    }

    public static void writeJpegImage(BufferedImage image, File file) throws IOException {
        // ImageIO.write returns false rather than throwing when no suitable writer exists, so that
        // case is turned into an exception here.
        if (!ImageIO.write(image, "jpg", file)) {
            throw new IOException("no JPEG writer");
        }
    }

    /**
     * Writes the two lines of text at the bottom left of the image, light on a dark band.
     */
    public static void addWatermark(BufferedImage image, String line1, String line2) {
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The font size follows the image height, with a floor of 10: 800 px gives 20, and 300
            // px gives 300 / 40 = 7, raised to 10.
            graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, image.getHeight() / 40)));
            FontMetrics metrics = graphics.getFontMetrics();
            int lineHeight = metrics.getHeight();
            // Room for both lines plus 2 px of padding above and below.
            int bandHeight = lineHeight * 2 + 4;
            // Black at alpha 160 of 255, so the picture shows through the band.
            graphics.setColor(new Color(0, 0, 0, 160));
            graphics.fillRect(0, image.getHeight() - bandHeight, image.getWidth(), bandHeight);
            graphics.setColor(Color.WHITE);
            // Each baseline sits one ascent below the top of its line, shifted 2 px down by the
            // padding.
            graphics.drawString(line1 == null ? "" : line1, 4, image.getHeight() - bandHeight + metrics.getAscent() + 2);
            graphics.drawString(line2 == null ? "" : line2, 4, image.getHeight() - bandHeight + lineHeight + metrics.getAscent() + 2);
        } finally {
            // Disposing in finally frees the graphics context even if drawing fails.
            graphics.dispose();
        }
    }
}
