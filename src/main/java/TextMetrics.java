/*
 * Keeps one font and one screen width for all menu text rows; setFont and setScreenSize must run
 * before getLineHeight or drawLine.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Мелкий шрифт текстовых строк меню
 */
public class TextMetrics {
    private static Font font;
    private static int screenWidth;

    public static void setFont(Font newFont) {
        font = newFont;
    }

    public static void setScreenSize(int width, int height) {
        screenWidth = width;
    }

    public static int getLineHeight() {
        return font.getHeight();
    }

   /**
    * Рисует строку мелким шрифтом, обрезая её по ширине экрана
    */
    public static void drawLine(Graphics g, String text, int x, int y) {
        g.setFont(font);
        // Drops the last character until the text fits to the right of x, ending empty if nothing
        // fits.
        while( text.length() > 0 && x + font.stringWidth(text) > screenWidth )
            text = text.substring(0, text.length() - 1);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
