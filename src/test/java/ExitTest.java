/*
 * Pressing UP once is expected to select main-menu row 6, Exit; firing it must destroy the game
 * within two seconds and leave Micro.running false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMainLoopAndDestroysTheGame() throws Exception {
        final Micro game = MicroRunner.start();
        MicroRunner.press(game, MicroRunner.UP);
        assertEquals(6, game.mc.main.getSelectedIndex());
        MicroRunner.press(game, MicroRunner.FIRE);
        MicroRunner.waitFor(() -> game.killed, 2000);
        assertFalse(Micro.running);
    }
}
