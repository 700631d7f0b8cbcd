package stubserver;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.Random;

/** PNG pictures drawn without fonts: image codes, and stand-in pictures for image URLs without a file. */
final class Images {
    /** digits 0-9 in a 3x5 grid, one bit per cell, top row first */
    private static final int[] DIGITS = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};

    /** The image code: its digits large on a light ground with a few noise lines. */
    static byte[] code(String code) {
        BufferedImage img = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xEEF2F7));
        g.fillRect(0, 0, 120, 44);
        Random r = new Random();
        g.setColor(new Color(0x2A4D8F));
        draw(g, code, 12, 7, 6);
        for (int i = 0; i < 4; i++) {
            g.setColor(new Color(r.nextInt(0xFFFFFF)));
            g.drawLine(r.nextInt(120), r.nextInt(44), r.nextInt(120), r.nextInt(44));
        }
        return png(img);
    }

    /** A picture for [name] (e.g. "img/c12.png"): a colour from the name, with the name's digits. */
    static byte[] picture(String name) {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xFF) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE);
        String digits = name.replaceAll("\\D", "");
        draw(g, digits.substring(0, Math.min(5, digits.length())), 40, 50, 14);
        return png(img);
    }

    private static void draw(Graphics2D g, String digits, int x, int y, int cell) {
        for (char ch : digits.toCharArray()) {
            int bits = DIGITS[ch - '0'];
            for (int i = 0; i < 15; i++) {
                if ((bits >> (14 - i) & 1) != 0) g.fillRect(x + i % 3 * cell, y + i / 3 * cell, cell, cell);
            }
            x += cell * 4;
        }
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
