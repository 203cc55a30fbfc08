/*
 * Draws on DrawField2D's image and reads the pixels back, checking the world-to-pixel mapping with
 * its flipped y axis, the extent of points, fills, borders, lines and anchored text, and that
 * saveImage writes a decodable JPEG.
 */
package utils.visibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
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
		// JPEG is lossy, so the probes sit well inside and outside the square and the colour
		// checks allow wide margins.
		Color inside = new Color(read.getRGB(40, 50)); // the square is on the picture
		Color outside = new Color(read.getRGB(100, 10));
		assertTrue(inside.toString(), inside.getRed() > 200 && inside.getGreen() < 60 && inside.getBlue() < 60);
		assertTrue(outside.toString(), outside.getRed() > 200 && outside.getGreen() > 200 && outside.getBlue() > 200);
	}

	/** On 101 x 101 pixels for 0..100 world point (x, y) is pixel (x, 100 - y). */
	@Test
	public void drawsPointsRectanglesAndStrokedLinesOnTheirPixels() {
		DrawField2D field = new DrawField2D(101, 101, 0, 100, 0, 100);
		BufferedImage image = (BufferedImage) field.image;
		field.drawPoint(20, 80, Color.red, 5);
		// The fill covers columns 50..59 and rows 40..49; its right column and bottom row stay
		// white.
		field.fillRect(50, 50, 60, 60, Color.blue);
		field.drawRect(10, 10, 30, 30, 2, Color.green); // the border grows inwards
		field.drawLine(0, 40, 45, 40, Color.black, 1, 3); // 3 rows around row 60
		field.drawLine(80, 0, 80, 45, Color.black, 3, 1); // 3 columns around column 80
		int[][] expected = { // x, y, rgb
				{ 20, 20, 0xFF0000 }, { 17, 20, 0xFFFFFF }, { 23, 20, 0xFFFFFF },
				{ 50, 40, 0x0000FF }, { 59, 49, 0x0000FF }, { 60, 45, 0xFFFFFF }, { 55, 50, 0xFFFFFF },
				{ 10, 80, 0x00FF00 }, { 11, 80, 0x00FF00 }, { 12, 80, 0xFFFFFF }, { 30, 80, 0x00FF00 },
				{ 20, 58, 0xFFFFFF }, { 20, 59, 0 }, { 20, 60, 0 }, { 20, 61, 0 }, { 20, 62, 0xFFFFFF },
				{ 78, 80, 0xFFFFFF }, { 79, 80, 0 }, { 80, 80, 0 }, { 81, 80, 0 }, { 82, 80, 0xFFFFFF } };
		for (int[] pixel : expected) {
			// Masking with 0xFFFFFF drops the alpha byte so only RGB is compared; untouched pixels
			// read as white.
			assertEquals(pixel[0] + "," + pixel[1], pixel[2], image.getRGB(pixel[0], pixel[1]) & 0xFFFFFF);
		}
	}

	/** Centred, left- and right-anchored text straddles the row of its point. */
	@Test
	public void anchoredStringsAreCentredVertically() {
		// 301 x 101 pixels for 0..300 by 0..100 is one pixel per unit, so the anchor point (x, 50)
		// lands on row 50.
		DrawField2D field = new DrawField2D(301, 101, 0, 300, 0, 100);
		Font font = new Font(Font.DIALOG, Font.PLAIN, 24);
		int[] pos = { DrawField2D.POS_CENTER, DrawField2D.POS_LEFT, DrawField2D.POS_RIGHT };
		for (int i = 0; i < 3; i++) {
			field.drawString("H", 50 + 100 * i, 50, pos[i], Color.black, font);
		}
		BufferedImage image = (BufferedImage) field.image;
		for (int i = 0; i < 3; i++) {
			int x = 50 + 100 * i;
			// Bounds start beyond the image so the first non-white pixel sets all four.
			int top = 101, bottom = -1, left = 301, right = -1;
			// Anchors lie 100 columns apart, so each 81-column window sees only its own string.
			for (int px = x - 40; px <= x + 40; px++) {
				for (int py = 0; py < 101; py++) {
					if ((image.getRGB(px, py) & 0xFFFFFF) != 0xFFFFFF) {
						top = Math.min(top, py);
						bottom = Math.max(bottom, py);
						left = Math.min(left, px);
						right = Math.max(right, px);
					}
				}
			}
			String box = "pos " + pos[i] + ": rows " + top + ".." + bottom + ", columns " + left + ".." + right;
			// top + bottom within 4 of 100 puts the ink's middle row within 2 of row 50.
			assertTrue(box, top < 50 && bottom > 50 && Math.abs(top + bottom - 100) <= 4);
			// Centred ink straddles x; left-anchored ink starts at x or up to 4 columns right of
			// it; right-anchored ink ends at x or up to 4 columns left.
			assertTrue(box, i == 0 ? left < x && right > x : i == 1 ? left >= x && left < x + 5 : right <= x && right > x - 5);
		}
	}
}
