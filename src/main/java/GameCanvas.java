/*
 * Paints a loading screen with a progress bar, the menu, or the track and bike in a view that
 * follows the rear wheel, then any timed message. Micro.menuShown also routes keys: either to the
 * menu as game actions, or into a bitmask of held actions that steer maps to throttle and lean.
 * The menu paths use menu without a null check, so setMenu must come before the menu is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Холст отрисовки: экраны загрузки, игра, меню и сообщения; принимает клавиши и команды
 * Рисунков нет: курсор, значки и экраны загрузки - пустые заглушки, нарисованные кодом
 */
public class GameCanvas extends Canvas implements CommandListener {
   /**
    * Высоты значков: 2 строки скрыты сверху, 3 строки скрыты снизу, 5 у текстовой строки
    */
    public static final int[] iconHeights = { 6, 6, 6, 6, 6, 5 };
   /**
    * Курсор выбора: 6 x 6 кадров размером cursorWidth x cursorHeight
    */
    public Image cursorImage;
    public int cursorWidth = 6, cursorHeight = 6;

    private Micro game;
    private GameLogic gameLogic;
    private MenuController menu;
    Command menuCommand = new Command("Меню", Command.SCREEN, 1);
    /**
     * heldKeys has bit 1 << action set for each game action currently held down.
     */
    private int screen, offsetX, offsetY, heldKeys;
    String message;
    private long messageEnd;

    public GameCanvas(Micro game) {
        this.game = game;
        // The whole sheet is filled solid green, so with the default sizes the cursor is one 36 by
        // 36 image with no distinct frames.
        cursorImage = Image.createImage(cursorWidth * 6, cursorHeight * 6);
        Graphics g = cursorImage.getGraphics();
        g.setColor(0x00C000);
        g.fillRect(0, 0, cursorWidth * 6, cursorHeight * 6);
    }

    public void setLogic(GameLogic gameLogic) {
        this.gameLogic = gameLogic;
    }

    public void setMenu(MenuController menu) {
        this.menu = menu;
    }

   /**
    * @param screen 1 и 2 экраны загрузки, 0 игра или меню
    */
    public void setScreen(int screen) {
        this.screen = screen;
        repaint();
    }

   /**
    * Положение левого верхнего угла вида относительно заднего колеса, y вверх
    */
    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public void drawIcon(Graphics g, int icon, int x, int y) {
        g.fillRect(x, y, iconHeights[icon], iconHeights[icon]);
    }

    public void showMessage(String text, int ms) {
        message = text;
        messageEnd = System.currentTimeMillis() + ms;
    }

   /**
    * Отпускает все клавиши
    */
    public void reset() {
        heldKeys = 0;
        // Zeroing the logic's input as well keeps a key held when leaving the game from driving
        // the bike later.
        if( gameLogic != null )
            gameLogic.setInput(0, 0);
    }

    public void toMenu() {
        removeCommand(menuCommand);
        reset();
    }

    public void toGame() {
        addCommand(menuCommand);
    }

   /**
    * Режим управления, который холст умеет: сам режим или 0
    */
    public int checkControlMode(int mode) {
        // Only modes 0 and 1 are told apart by steer; any other value, such as 2, falls back to 0.
        return mode == 0 || mode == 1 ? mode : 0;
    }

    public void commandAction(Command c, Displayable d) {
        if( c == menuCommand )
            game.gameToMenu();
        else
            menu.keyPressed(MenuController.BACK);
    }

    protected void keyPressed(int code) {
        int action = getGameAction(code);
        if( Micro.menuShown )
            menu.keyPressed(action);
        else
            steer(heldKeys | 1 << action);
    }

    protected void keyReleased(int code) {
        if( !Micro.menuShown )
            steer(heldKeys & ~( 1 << getGameAction(code) ));
    }

   /**
    * Передаёт логике газ и наклон от нажатых клавиш по режиму управления
    */
    private void steer(int keys) {
        heldKeys = keys;
        if( gameLogic == null ) return;
        boolean swap = gameLogic.getControlMode() == 1;
        // The first test wins when opposite keys are held: in mode 0 with UP and DOWN both down,
        // throttle is 1. Mode 1 turns the layout so that RIGHT and LEFT drive and UP and DOWN
        // lean.
        int throttle = held(swap ? RIGHT : UP) ? 1 : held(swap ? LEFT : DOWN) ? -1 : 0;
        int lean = held(swap ? UP : RIGHT) ? 1 : held(swap ? DOWN : LEFT) ? -1 : 0;
        gameLogic.setInput(throttle, lean);
    }

    private boolean held(int action) {
        return ( heldKeys & 1 << action ) != 0;
    }

    protected synchronized void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        if( screen != 0 ) {
            g.setColor(screen == 1 ? 0x203080 : 0x208030);
            g.fillRect(0, 0, w, h);
            g.setColor(0xFFFFFF);
            g.drawRect(10, h - 20, w - 20, 8);
            // Multiplying before dividing keeps integer division from rounding the bar to 0; with
            // w 240 and stage 3 of 6 the bar is 110 pixels.
            g.fillRect(10, h - 20, ( w - 20 ) * Micro.loadStage / Micro.LOAD_STAGES, 8);
            return;
        }

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        if( Micro.menuShown ) {
            menu.paint(g);
        } else if( gameLogic != null ) {
            // World y points up and screen y points down, so a point maps to (x - left, top - y);
            // with the rear wheel at 100,50 and offset -40,60, left is 60, top is 110 and the
            // wheel is drawn at 40,60.
            int left = gameLogic.drawX[0] + offsetX, top = gameLogic.drawY[0] + offsetY;
            int[] px = gameLogic.pointX, py = gameLogic.pointY;
            g.setColor(0x000000);
            for(int i = 0; i < px.length - 1; ++i)
                g.drawLine(px[i] - left, top - py[i], px[i + 1] - left, top - py[i + 1]);
            g.setColor(0x00A000);
            g.drawLine(gameLogic.startX - left, top - py[1], gameLogic.startX - left, top - py[1] - 40);
            g.setColor(0xC00000);
            g.drawLine(gameLogic.finishX - left, top - py[px.length - 2], gameLogic.finishX - left, top - py[px.length - 2] - 40);

            int r = GameLogic.WHEEL_RADIUS;
            int[] x = gameLogic.drawX, y = gameLogic.drawY;
            g.setColor(0x0000C0);
            for(int i = 0; i < 2; ++i) {
                g.drawArc(x[i] - left - r, top - y[i] - r, r * 2, r * 2, 0, 360);
                g.drawLine(x[i] - left, top - y[i], x[1 - i] - left, top - y[1 - i]);
                g.drawLine(x[i] - left, top - y[i], x[2] - left, top - y[2]);
            }
            g.fillArc(x[2] - left - 4, top - y[2] - 4, 8, 8, 0, 360);
        }

        if( message != null && System.currentTimeMillis() < messageEnd ) {
            g.setColor(0x000000);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.drawString(message, w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER);
        }
    }
}
