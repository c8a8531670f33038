/*
 * Drives GameLogic directly on tracks from levels.dat and on a hand-made track, checking step
 * results, braking, leaning, engine modes, crashes and falls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameLogicTest {
    private static GameLogic ride(LevelBuilder levelBuilder, int mode) {
        GameLogic gameLogic = new GameLogic(levelBuilder);
        gameLogic.setMode(mode);
        return gameLogic;
    }

    /** Sets each bike's input, runs both the same steps and updates their drawn points. */
    private static void run(int steps, GameLogic a, int throttleA, int leanA, GameLogic b, int throttleB, int leanB) {
        a.setInput(throttleA, leanA);
        b.setInput(throttleB, leanB);
        for (int i = 0; i < steps; i++) { a.step(); b.step(); }
        a.update();
        b.update();
    }

    @Test
    public void firstStageIsFinishedOnTheThrottleAloneAndTheBikeBrakesAfter() {
        GameLogic gameLogic = ride(new LevelBuilder(), 1);
        gameLogic.setInput(1, 0);
        // The bike starts behind the start line, so the first step reports 4.
        assertEquals(4, gameLogic.step());
        int result = 4, steps = 0;
        while (result == 4 || result == 0) {
            result = gameLogic.step();
            assertTrue(++steps < 1000);
        }
        assertTrue(result == 1 || result == 2);
        assertEquals(result == 2, gameLogic.wheelieFinish);
        // After the finish, step only returns 0 and touching wheels brake, so 50 more steps leave
        // the rounded rear wheel still.
        for (int i = 0; i < 300; i++) assertEquals(0, gameLogic.step());
        gameLogic.update();
        int stopped = gameLogic.drawX[0];
        for (int i = 0; i < 50; i++) gameLogic.step();
        gameLogic.update();
        assertEquals(stopped, gameLogic.drawX[0]);
    }

    @Test
    public void inputsMoveBrakeAndTipTheBike() {
        LevelBuilder levelBuilder = new LevelBuilder();
        GameLogic coast = ride(levelBuilder, 1), brake = ride(levelBuilder, 1);
        run(60, coast, 1, 0, brake, 1, 0);
        run(30, coast, 0, 0, brake, -1, 0);
        // Thirty steps of braking must leave the braked bike more than 5 pixels behind the
        // coasting one.
        assertTrue(coast.drawX[0] > brake.drawX[0] + 5);

        GameLogic back = ride(levelBuilder, 1), forward = ride(levelBuilder, 1);
        run(40, back, 1, -1, forward, 1, 1);
        // Leaning back must lift the front wheel above the rear by more than 5 pixels beyond what
        // leaning forward does.
        assertTrue(back.drawY[1] - back.drawY[0] > forward.drawY[1] - forward.drawY[0] + 5);
    }

    @Test
    public void aHigherModeCoversMoreTrack() {
        LevelBuilder levelBuilder = new LevelBuilder();
        GameLogic slow = ride(levelBuilder, 1), fast = ride(levelBuilder, 2);
        run(200, slow, 1, 0, fast, 1, 0);
        assertTrue(fast.drawX[0] > slow.drawX[0] + 20);
    }

    @Test
    public void aCrashStaysUntilResetAndAFallIsReported() {
        LevelBuilder levelBuilder = new LevelBuilder();
        // The third track of the first level is expected to crash the bike on full throttle.
        levelBuilder.build(0, 2);
        GameLogic gameLogic = ride(levelBuilder, 1);
        gameLogic.setInput(1, 0);
        int result = 0;
        for (int i = 0; i < 1000 && result != 3; i++) result = gameLogic.step();
        assertEquals(3, result);
        gameLogic.setInput(0, 0);
        // A crash stays reported on every step until reset(false) puts the bike back before the
        // start.
        for (int i = 0; i < 50; i++) assertEquals(3, gameLogic.step());
        gameLogic.reset(false);
        assertEquals(4, gameLogic.step());

        // A flat track ending at x 80 is expected to let the bike pass the finish and then run off
        // the end; the fall check comes before the finished check in step, so 5 is still returned.
        levelBuilder.pointX = new int[] { 0, 60, 70, 80 };
        levelBuilder.pointY = new int[] { 0, 0, 0, 0 };
        levelBuilder.startX = 60;
        levelBuilder.finishX = 70;
        gameLogic.reset(true);
        gameLogic.setInput(1, 0);
        for (int i = 0; i < 1000 && result != 5; i++) result = gameLogic.step();
        assertEquals(5, result);
    }
}
