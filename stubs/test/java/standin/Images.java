package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Plain generated pictures: a solid colour per channel with a line of text (a channel's snapshot,
 * a frame with its counter), and plain map images. No art.
 */
public class Images {

	private static final Color[] COLORS = { new Color(0x1565C0), new Color(0x2E7D32), new Color(0xC62828),
			new Color(0x6A1B9A), new Color(0xEF6C00), new Color(0x00838F), new Color(0x4E342E), new Color(0x37474F) };

	/** The colour of a channel (1-based; any number). */
	public static Color color(int channel) {
		return COLORS[Math.floorMod(channel - 1, COLORS.length)];
	}

	/** A JPEG of the channel's colour with the text written on it. */
	public static byte[] jpeg(int channel, String text, int width, int height) {
		return encode(picture(color(channel), text, width, height), "jpg");
	}

	/** A PNG: a light ground with a grid and the text, for e-map images. */
	public static byte[] mapPng(String text, int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xECEFF1));
		g.fillRect(0, 0, width, height);
		g.setColor(new Color(0xB0BEC5));
		for (int x = 0; x < width; x += 40) {
			g.drawLine(x, 0, x, height);
		}
		for (int y = 0; y < height; y += 40) {
			g.drawLine(0, y, width, y);
		}
		g.setColor(Color.DARK_GRAY);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, height / 16)));
		drawText(g, text, 12, Math.max(20, height / 12));
		g.dispose();
		return encode(img, "png");
	}

	/** Parses "WxH"; the default when absent or bad. */
	public static int[] size(String resolution, int defW, int defH) {
		if (resolution != null) {
			String[] p = resolution.toLowerCase().split("x");
			if (p.length == 2) {
				try {
					int w = Integer.parseInt(p[0].trim());
					int h = Integer.parseInt(p[1].trim());
					if (w > 0 && h > 0 && w <= 4096 && h <= 4096) {
						return new int[] { w, h };
					}
				} catch (NumberFormatException e) {
					// default below
				}
			}
		}
		return new int[] { defW, defH };
	}

	private static BufferedImage picture(Color color, String text, int width, int height) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		if (text != null && !text.isEmpty()) {
			g.setColor(Color.WHITE);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, height / 12)));
			drawText(g, text, Math.max(4, width / 20), Math.max(14, height / 6));
		}
		g.dispose();
		return img;
	}

	/** Draws the text; a host without fonts leaves the picture plain. */
	private static void drawText(Graphics2D g, String text, int x, int y) {
		try {
			g.drawString(text, x, y);
		} catch (RuntimeException | Error e) {
			// no font on this host: the colour alone identifies the channel
		}
	}

	private static byte[] encode(BufferedImage img, String format) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, format, out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
