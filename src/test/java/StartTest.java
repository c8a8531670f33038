/*
 * Starts a fresh Micro and checks that loading ran through every one of the LOAD_STAGES steps and
 * ended on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startLoadsEveryStageAndShowsTheMainMenu() throws Exception {
        Micro game = MicroRunner.start();
        assertEquals(Micro.LOAD_STAGES, Micro.loadStage);
        assertTrue(game.ready && Micro.menuShown);
        assertEquals(game.mc.main, game.mc.current);
    }
}
