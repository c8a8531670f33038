/*
 * Starts the game, checks the throttle and lean from each arrow key in both control modes, then
 * checks that opening the menu releases a held key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class GameCanvasTest {
    /**
     * Presses a key, checks the input it produced, then releases the key and checks that throttle
     * plus lean is back to 0.
     */
    private static void hold(GameCanvas c, int code, int throttle, int lean, GameLogic gameLogic) {
        c.keyPressed(code);
        assertEquals(throttle, gameLogic.throttle);
        assertEquals(lean, gameLogic.lean);
        c.keyReleased(code);
        assertEquals(0, gameLogic.throttle + gameLogic.lean);
    }

    @Test
    public void keysDriveTheBikeByTheControlModeAndCommandsSwitchBetweenGameAndMenu() throws Exception {
        final Micro game = MicroRunner.start();
        GameCanvas c = game.gameCanvas;
        MicroRunner.press(game, MicroRunner.FIRE);
        MicroRunner.waitFor(() -> !Micro.menuShown, 2000);
        Thread.sleep(200);
        hold(c, MicroRunner.UP, 1, 0, game.gameLogic);
        hold(c, MicroRunner.DOWN, -1, 0, game.gameLogic);
        hold(c, MicroRunner.LEFT, 0, -1, game.gameLogic);
        hold(c, MicroRunner.RIGHT, 0, 1, game.gameLogic);

        c.commandAction(c.menuCommand, c);
        assertTrue(Micro.menuShown);
        // Three DOWN presses move to the control row, index 3 in main, and RIGHT turns its value
        // to mode 1.
        MicroRunner.press(game, MicroRunner.DOWN, MicroRunner.DOWN, MicroRunner.DOWN, MicroRunner.RIGHT);
        // A fresh Back command is not menuCommand, so it reaches the menu as BACK and returns to
        // the game from main.
        c.commandAction(new Command("Назад", Command.BACK, 1), c);
        MicroRunner.waitFor(() -> !Micro.menuShown && game.gameLogic.getControlMode() == 1, 2000);
        hold(c, MicroRunner.RIGHT, 1, 0, game.gameLogic);
        hold(c, MicroRunner.LEFT, -1, 0, game.gameLogic);
        hold(c, MicroRunner.UP, 0, 1, game.gameLogic);
        hold(c, MicroRunner.DOWN, 0, -1, game.gameLogic);
        assertEquals(0, c.checkControlMode(2));

        c.keyPressed(MicroRunner.RIGHT);
        c.commandAction(c.menuCommand, c);
        assertEquals(0, game.gameLogic.throttle);
    }
}
