import java.io.IOException;
import java.io.InputStream;

/**
 * Создаёт уровни: читает трассы из levels.dat и строит выбранную
 * Файл levels.dat: levelCount, stageCount; затем для каждого уровня и каждой трассы:
 * длина названия, байты названия в UTF-8, число точек и для каждой точки два байта dx, dy -
 * её смещение в пикселях от предыдущей точки (первой - от 0,0); dx без знака, dy со знаком,
 * y направлен вверх
 */
public class LevelBuilder {
   /**
    * Число уровней и трасс в уровне
    */
    public int levelCount, stageCount;
   /**
    * Точки текущей трассы
    */
    public int[] pointX, pointY;
   /**
    * Линии старта и финиша текущей трассы
    */
    public int startX, finishX;

    private String[] titles;
    private byte[][] tracks;

    public LevelBuilder() {
        InputStream fis = Micro.readFile("levels.dat");
        // The counts are read as unsigned bytes, 0..255.
        levelCount = Micro.readByte(fis) & 0xFF;
        stageCount = Micro.readByte(fis) & 0xFF;
        titles = new String[levelCount * stageCount];
        tracks = new byte[levelCount * stageCount][];

        for(int i = 0; i < titles.length; ++i) {
            // The title length is one unsigned byte, so a title is at most 255 bytes.
            byte[] title = new byte[Micro.readByte(fis) & 0xFF];
            for(int j = 0; j < title.length; ++j)
                title[j] = Micro.readByte(fis);
            try {
                titles[i] = new String(title, "UTF-8");
            } catch (IOException e) {
                // If UTF-8 is not supported, the platform's default encoding is used.
                titles[i] = new String(title);
            }

            // The point count is one unsigned byte, and each point takes two bytes.
            tracks[i] = new byte[(Micro.readByte(fis) & 0xFF) * 2];
            for(int j = 0; j < tracks[i].length; ++j)
                tracks[i][j] = Micro.readByte(fis);
        }

        try { fis.close(); } catch (IOException e) { }

        // The first track is built at once, so a new GameLogic finds pointX already set.
        build(0, 0);
    }

    public String getTitle(int level, int stage) {
        return titles[level * stageCount + stage];
    }

   /**
    * Делает трассу текущей; массивы создаются заново
    */
    public void build(int level, int stage) {
        byte[] track = tracks[level * stageCount + stage];
        int n = track.length / 2;
        int[] x = new int[n], y = new int[n];
        int px = 0, py = 0;
        for(int i = 0; i < n; ++i) {
            // dx is unsigned, so x never decreases, which collide relies on. dy is signed,
            // -128..127. For example, bytes 10 and -5 after point (20, 3) give (30, -2).
            x[i] = px += track[i * 2] & 0xFF;
            y[i] = py += track[i * 2 + 1];
        }
        pointX = x;
        pointY = y;
        // A track needs at least two points, or these lookups throw.
        startX = x[1];
        finishX = x[n - 2];
    }
}
