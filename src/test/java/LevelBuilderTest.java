/*
 * Checks the stage shapes and titles that LevelBuilder makes, the resource readers in Micro, and
 * whether GameLogic can finish those stages. The ride helper drives GameLogic with the throttle
 * held and an optional lean. The lean pushes against the angle between the first two draw points,
 * so track shape and physics are tested together without the emulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

public class LevelBuilderTest {
    @Test
    public void everyStageHasATitleAndAStartLineBeforeItsFinish() {
        LevelBuilder levelBuilder = new LevelBuilder();
        assertEquals(2, levelBuilder.levelCount);
        assertEquals(3, levelBuilder.stageCount);
        assertEquals("Разминка", levelBuilder.getTitle(0, 0));
        for (int level = 0; level < 2; level++) {
            for (int stage = 0; stage < 3; stage++) {
                int[] firstX = levelBuilder.pointX;
                levelBuilder.build(level, stage);
                // Each build must store a new pointX array rather than refill the old one, because
                // the reference taken before build has to differ from the one after it.
                assertTrue(firstX != levelBuilder.pointX);
                int[] x = levelBuilder.pointX, y = levelBuilder.pointY;
                int n = x.length;
                assertTrue(levelBuilder.getTitle(level, stage).length() > 0);
                // The track points follow a fixed pattern: x[0] is 0, x[1] is startX on a flat
                // first segment, and x[n-2] is finishX with a flat last segment at least 150 wide
                // after it.
                assertEquals(0, x[0]);
                assertEquals(x[1], levelBuilder.startX);
                assertEquals(x[n - 2], levelBuilder.finishX);
                assertTrue(levelBuilder.startX >= 60 && y[1] == y[0] && levelBuilder.startX < levelBuilder.finishX);
                assertTrue(x[n - 1] - x[n - 2] >= 150 && y[n - 1] == y[n - 2]);
            }
        }
        assertTrue(!levelBuilder.getTitle(0, 1).equals(levelBuilder.getTitle(1, 1)));
    }

    @Test
    public void resourceCallsReadTheFirstBytesOfTheTrackFile() throws Exception {
        byte[] head = Micro.readBigFile("levels.dat", 4);
        assertArrayEquals(new byte[] { 2, 3, 16, (byte) 0xD0 }, head);
        // A name with and without a leading slash must open the same file.
        InputStream plain = Micro.readFile("levels.dat"), rooted = Micro.readFile("/levels.dat");
        for (int i = 0; i < 4; i++) {
            // head[i] is a signed byte, so for 0xD0 the reader's result must equal the negative
            // value, not 208.
            assertEquals(head[i], Micro.readByte(plain));
            assertEquals(head[i], Micro.readByte(rooted));
        }
        assertTrue(head[3] < 0);
    }

    /** Rides a stage holding the throttle, leaning against the bike's tilt when asked; returns the first result past 0 and 4. */
    private static int ride(LevelBuilder levelBuilder, boolean leaning) {
        GameLogic gameLogic = new GameLogic(levelBuilder);
        gameLogic.setMode(1);
        for (int i = 0; i < 2000; i++) {
            gameLogic.update();
            // tilt is the angle from draw point 0 to point 1. Above 0.25 rad the lean input is 1,
            // below -0.25 it is -1, and in between there is no lean.
            double tilt = Math.atan2(gameLogic.drawY[1] - gameLogic.drawY[0], gameLogic.drawX[1] - gameLogic.drawX[0]);
            gameLogic.setInput(1, leaning ? (tilt > 0.25 ? 1 : tilt < -0.25 ? -1 : 0) : 0);
            int result = gameLogic.step();
            // Results 0 and 4 keep the ride going and any other value ends it. The test below
            // counts 1 and 2 as a finish.
            if (result != 0 && result != 4) return result;
        }
        // The ride returns 0 when 2000 steps pass with no ending result.
        return 0;
    }

    @Test
    public void onlyTheFirstStageIsFinishedOnTheThrottleAloneAndEveryStageWithLeaning() {
        LevelBuilder levelBuilder = new LevelBuilder();
        for (int stage = 0; stage < 6; stage++) {
            // The flat index maps to a level and stage, for example index 4 becomes level 1, stage
            // 1.
            levelBuilder.build(stage / 3, stage % 3);
            int alone = ride(levelBuilder, false), leaning = ride(levelBuilder, true);
            // The two booleans must match: stage 0 must be finished on the throttle alone, and
            // every later stage must not be.
            assertEquals(stage == 0, alone == 1 || alone == 2);
            assertTrue(leaning == 1 || leaning == 2);
        }
    }
}
