package utils.visibility;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class DrawField2DTest {

	@Test
	public void saveImageWritesReadableJpeg() throws Exception {
		DrawField2D field = new DrawField2D(120, 80, 0, 100, 0, 100);
		field.fillRect(10, 10, 60, 60, Color.red);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		field.saveImage(out);
		byte[] bytes = out.toByteArray();
		assertEquals(0xFF, bytes[0] & 0xFF); // JPEG start-of-image marker FF D8
		assertEquals(0xD8, bytes[1] & 0xFF);
		BufferedImage read = ImageIO.read(new ByteArrayInputStream(bytes));
		assertEquals(120, read.getWidth());
		assertEquals(80, read.getHeight());
	}
}
