import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Строка меню: действие, переключатель значений, переход на другую панель или текст
 */
public class MenuItem {
   /**
    * Надпись; у переключателя за ней выводится выбранное значение
    */
    public String label;
   /**
    * Панель, которую открывает строка
    */
    public MenuPanel target;
   /**
    * Выбранное значение переключателя
    */
    public int value;
    private String[] values;
    private boolean text;
    private MenuController mc;

   /**
    * Выбираемая строка; values задают переключатель
    */
    public MenuItem(MenuController mc, String label, String[] values) {
        this.mc = mc;
        this.label = label;
        this.values = values;
    }

   /**
    * Текстовая строка, не выбирается
    */
    public MenuItem(MenuController mc, String label) {
        this(mc, label, null);
        text = true;
    }

    public boolean isSelectable() {
        return !text;
    }

    public void paint(Graphics g, int y, int x) {
        if( text ) {
            Font font = g.getFont();
            // The icon sits to the left of the text with a 2-pixel gap. The font is restored
            // afterwards because TextMetrics replaces it.
            mc.game.gameCanvas.drawIcon(g, 5, x - GameCanvas.iconHeights[5] - 2, y);
            TextMetrics.drawLine(g, label, x, y);
            g.setFont(font);
        } else {
            g.drawString(values == null ? label : label + values[value], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

   /**
    * @param key 1 выбор, 2 вправо, 3 влево
    */
    public void handleKey(int key) {
        if( values != null )
            value = ( value + ( key == 3 ? values.length - 1 : 1 ) ) % values.length;
        else if( key != 1 )
            return;
        else if( target != null )
            mc.setPanel(target, true);
        // A selector reports every key, but a plain item reports only choose (key 1).
        mc.itemChosen(this);
    }
}
