package utils.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an image as JPEG through the JDK's javax.imageio JPEG writer.
 */
public class JpegEncoder {

	protected Image image;
	protected int quality;
	protected OutputStream out;

	/**
	 * @param quality JPEG quality from 0 (smallest) to 100 (best)
	 */
	public JpegEncoder(Image image, int quality, OutputStream out) {
		this.image = image;
		this.quality = quality;
		this.out = out;
	}

	/**
	 * Writes the image to the stream, which stays open.
	 * 
	 * @throws UncheckedIOException if writing fails
	 */
	public void compress() {
		// The JPEG writer takes no alpha channel, so other images are copied onto an RGB one.
		BufferedImage rgb;
		if (image instanceof BufferedImage && !((BufferedImage) image).getColorModel().hasAlpha()) {
			rgb = (BufferedImage) image;
		} else {
			// The image must already be loaded: getWidth(null) and getHeight(null) return -1 while
			// the size is unknown.
			rgb = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
			rgb.getGraphics().drawImage(image, 0, 0, null);
		}
		// next() throws NoSuchElementException if no JPEG writer is registered.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		// Closing ios flushes the encoded bytes to out. out itself stays open.
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// Quality is clamped to 0..100 and then scaled to 0..1. For example, 75 gives 0.75 and
			// 150 gives 1.0.
			param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
			writer.setOutput(ios);
			writer.write(null, new IIOImage(rgb, null, null), param);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			// Disposing in finally releases the writer also when writing throws.
			writer.dispose();
		}
	}
}
