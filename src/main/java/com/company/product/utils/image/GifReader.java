/*
 * Wraps the JVM's GIF reader and forwards every call to it, except read. read places each decoded
 * frame at its own offset on a transparent canvas of the logical screen size. Input given to this
 * reader is also given to the wrapped one, so both see the same stream, and dispose releases both.
 */
package com.company.product.utils.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;

/**
 * GIF reader over the JDK's, which draws each frame onto a canvas of the GIF's full logical
 * screen size, so frames smaller than the image keep their place.
 */
public class GifReader extends ImageReader {

    private final ImageReader delegate;

    public GifReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) {
            // Fails at construction, so a reader without a delegate never exists.
            throw new IllegalStateException("no GIF reader in this JVM");
        }
        delegate = readers.next();
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        // Both need the input: the superclass keeps its own input state, and the delegate does the
        // decoding.
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        delegate.setInput(input, seekForwardOnly, ignoreMetadata);
    }

    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        return delegate.getNumImages(allowSearch);
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        return delegate.getWidth(imageIndex);
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        return delegate.getHeight(imageIndex);
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        return delegate.getImageTypes(imageIndex);
    }

    @Override
    public IIOMetadata getStreamMetadata() throws IOException {
        return delegate.getStreamMetadata();
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
        return delegate.getImageMetadata(imageIndex);
    }

    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        BufferedImage frame = delegate.read(imageIndex, param);
        // Stream metadata can be null, e.g. when metadata is ignored. width and height then stay
        // at the frame size and the offsets at 0, so the frame is returned as decoded.
        IIOMetadata metadata = delegate.getStreamMetadata();
        int width = frame.getWidth();
        int height = frame.getHeight();
        int left = 0;
        int top = 0;
        if (metadata != null) {
            org.w3c.dom.Node root = metadata.getAsTree("javax_imageio_gif_stream_1.0");
            for (org.w3c.dom.Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if ("LogicalScreenDescriptor".equals(node.getNodeName())) {
                    // Math.max keeps the canvas at least as large as the frame, even if the screen
                    // is declared smaller.
                    width = Math.max(width, Integer.parseInt(node.getAttributes().getNamedItem("logicalScreenWidth").getNodeValue()));
                    height = Math.max(height, Integer.parseInt(node.getAttributes().getNamedItem("logicalScreenHeight").getNodeValue()));
                }
            }
            org.w3c.dom.Node image = delegate.getImageMetadata(imageIndex).getAsTree("javax_imageio_gif_image_1.0");
            for (org.w3c.dom.Node node = image.getFirstChild(); node != null; node = node.getNextSibling()) {
                if ("ImageDescriptor".equals(node.getNodeName())) {
                    // The frame's offsets come from the ImageDescriptor in its native image tree.
                    left = Integer.parseInt(node.getAttributes().getNamedItem("imageLeftPosition").getNodeValue());
                    top = Integer.parseInt(node.getAttributes().getNamedItem("imageTopPosition").getNodeValue());
                }
            }
        }
        // A frame that fills the screen at 0,0 needs no canvas.
        if (width == frame.getWidth() && height == frame.getHeight() && left == 0 && top == 0) {
            return frame;
        }
        // The canvas also grows to fit a frame that overflows the screen. For example, a 100x80
        // screen with a 60x50 frame at 50,40 gives a 110x90 canvas, and uncovered pixels stay
        // transparent.
        BufferedImage canvas = new BufferedImage(Math.max(width, left + frame.getWidth()), Math.max(height, top + frame.getHeight()),
                BufferedImage.TYPE_INT_ARGB);
        // Only this frame is drawn; earlier frames are not composited beneath it.
        canvas.getGraphics().drawImage(frame, left, top, null);
        return canvas;
    }

    @Override
    public void dispose() {
        delegate.dispose();
        super.dispose();
    }
}
