/**
 * Игровая логика, выполняет шаги физики: заднее колесо, переднее колесо и голова седока
 * движутся по Верле под действием тяжести и держатся на постоянных расстояниях друг от друга
 */
public class GameLogic {
   /**
    * Радиус колеса в пикселях
    */
    public static final int WHEEL_RADIUS = 6;
    /**
     * Gravity per step is 200 px/s² × 0.02 s × 0.02 s = 0.08 px. It is subtracted from y because y
     * points up.
     */
    private static final double STEP = 0.02, GRAVITY = 200 * STEP * STEP;
    private static final double WHEELBASE = 28, HEAD_HEIGHT = 24, HEAD_RADIUS = 4;
    private static final double BRAKE = 0.05, LEAN = 0.065;

    private LevelBuilder levelBuilder;
   /**
    * Финиш пройден с передним колесом в воздухе
    */
    public boolean wheelieFinish;
   /**
    * Трасса, по которой едет мотоцикл
    */
    public int[] pointX, pointY;
    public int startX, finishX;
   /**
    * Точки для отрисовки: заднее колесо, переднее колесо, голова
    */
    public int[] drawX = new int[3], drawY = new int[3];

    private double[] x = new double[3], y = new double[3], oldX = new double[3], oldY = new double[3];
    private boolean[] touch = new boolean[2];
    private double[] tangentX = new double[2], tangentY = new double[2];
    private double headDistance, lowest, engine, maxSpeed;
    private boolean crashed, finished;
    int throttle, lean;
    private int controlMode;

    public GameLogic(LevelBuilder levelBuilder) {
        this.levelBuilder = levelBuilder;
        // The head sits above the middle of the wheelbase, so its distance to each wheel is
        // sqrt(14² + 24²) ≈ 27.8.
        headDistance = Math.sqrt(WHEELBASE * WHEELBASE / 4 + HEAD_HEIGHT * HEAD_HEIGHT);
        reset(true);
    }

   /**
    * Ставит мотоцикл на первый отрезок трассы перед стартом
    * @param newTrack взять текущую трассу у LevelBuilder
    */
    public void reset(boolean newTrack) {
        if( newTrack ) {
            pointX = levelBuilder.pointX;
            pointY = levelBuilder.pointY;
            startX = levelBuilder.startX;
            finishX = levelBuilder.finishX;
            // lowest is the lowest track point. step reports a fall once the rear wheel drops 200
            // below it.
            lowest = pointY[0];
            for(int i = 1; i < pointY.length; ++i)
                lowest = Math.min(lowest, pointY[i]);
        }
        // The bike starts 10 px right of the first point, with both wheels one radius above it.
        // Setting old = current gives zero starting velocity.
        x[0] = pointX[0] + 10;
        x[1] = x[0] + WHEELBASE;
        x[2] = x[0] + WHEELBASE / 2;
        y[0] = y[1] = pointY[0] + WHEEL_RADIUS;
        y[2] = y[0] + HEAD_HEIGHT;
        for(int i = 0; i < 3; ++i) {
            oldX[i] = x[i];
            oldY[i] = y[i];
        }
        throttle = lean = 0;
        crashed = finished = wheelieFinish = false;
        // Refreshes drawX and drawY so the next frame shows the reset pose.
        update();
    }

   /**
    * Один шаг физики на 20 мс
    * @return 0 едет, 1 финиш, 2 финиш на заднем колесе, 3 авария, 4 до старта, 5 упал с трассы
    */
    public int step() {
        double axisX = x[1] - x[0], axisY = y[1] - y[0], len = Math.sqrt(axisX * axisX + axisY * axisY);
        for(int i = 0; i < 3; ++i) {
            // Наклон толкает переднее колесо и голову поперёк оси в одну сторону, заднее - в другую
            double push = LEAN * lean * (i == 0 ? 2 : -1) / len;
            // This is a Verlet step: velocity is the current position minus the previous one. The
            // lean push acts along the axis normal (-axisY, axisX).
            double vx = x[i] - oldX[i] - axisY * push, vy = y[i] - oldY[i] + axisX * push;
            oldX[i] = x[i];
            oldY[i] = y[i];
            x[i] += vx;
            y[i] += vy - GRAVITY;
        }

        touch[0] = touch[1] = false;
        // touch is cleared once, so contact in any pass counts. Four passes alternate the distance
        // rules with wheel contact, and the wheels are pushed out last in each pass.
        for(int pass = 0; pass < 4; ++pass) {
            hold(0, 1, WHEELBASE);
            hold(0, 2, headDistance);
            hold(1, 2, headDistance);
            collide(0, WHEEL_RADIUS, true);
            collide(1, WHEEL_RADIUS, true);
        }

        for(int i = 0; i < 2; ++i) {
            if( !touch[i] ) continue;
            // along is the wheel's speed along the tangent of the segment it last touched. A
            // brake, or a finish, removes up to 0.05 of it per step. Throttle drives only the rear
            // wheel, and only below maxSpeed.
            double along = (x[i] - oldX[i]) * tangentX[i] + (y[i] - oldY[i]) * tangentY[i], dv = 0;
            if( throttle < 0 || finished )
                dv = -Math.max(-BRAKE, Math.min(BRAKE, along));
            else if( throttle > 0 && i == 0 && along < maxSpeed )
                dv = engine;
            // Moving the old position against the tangent changes the Verlet velocity by dv.
            oldX[i] -= tangentX[i] * dv;
            oldY[i] -= tangentY[i] * dv;
        }

        // The fall check comes first, so a fall is reported even after a finish or a crash.
        if( y[0] < lowest - 200 )
            return 5;
        // After the finish, step returns 0 every time while the bike brakes to a stop.
        if( finished )
            return 0;
        // A crash is sticky: once the head touches the track, every step returns 3 until reset.
        if( crashed || collide(2, HEAD_RADIUS, false) ) {
            crashed = true;
            return 3;
        }
        if( x[1] >= finishX ) {
            finished = true;
            // The finish is judged by the front wheel. It counts as a wheelie if the front wheel
            // touched nothing in this step.
            wheelieFinish = !touch[1];
            return wheelieFinish ? 2 : 1;
        }
        return x[1] < startX ? 4 : 0;
    }

   /**
    * Держит точки a и b на расстоянии length
    */
    private void hold(int a, int b, double length) {
        double dx = x[b] - x[a], dy = y[b] - y[a], d = Math.sqrt(dx * dx + dy * dy);
        // Each point moves half of the error along the line between them, so their midpoint stays
        // put.
        double k = (d - length) / d / 2;
        x[a] += dx * k;
        y[a] += dy * k;
        x[b] -= dx * k;
        y[b] -= dy * k;
    }

   /**
    * Ищет отрезки трассы ближе radius к точке i и, если push, выталкивает её вдоль их нормали,
    * гася скорость внутрь трассы
    */
    private boolean collide(int i, double radius, boolean push) {
        boolean hit = false;
        for(int s = 0; s < pointX.length - 1; ++s) {
            // Трасса идёт слева направо: отрезки дальше 2 * radius по x точку не касаются
            if( x[i] + 2 * radius < pointX[s] || x[i] - 2 * radius > pointX[s + 1] ) continue;
            double ax = pointX[s], ay = pointY[s], dx = pointX[s + 1] - ax, dy = pointY[s + 1] - ay;
            double len = Math.sqrt(dx * dx + dy * dy);
            // u is the projection along the segment, from 0 to 1. d is the signed distance along
            // the left normal, positive above a left-to-right segment.
            double u = ((x[i] - ax) * dx + (y[i] - ay) * dy) / (len * len);
            double normalX = -dy / len, normalY = dx / len;
            double d = (x[i] - ax) * normalX + (y[i] - ay) * normalY;
            // Contact runs from 2 × radius below the line to radius above it, so a point that sank
            // through the line is still pushed back out.
            if( u < 0 || u > 1 || d >= radius || d < -2 * radius ) continue;
            hit = true;
            if( !push ) continue;
            double vx = x[i] - oldX[i], vy = y[i] - oldY[i], vn = vx * normalX + vy * normalY;
            // The point is placed exactly radius above the line. Only the inward part of the
            // velocity is removed, so sliding speed is kept and there is no bounce.
            x[i] += normalX * (radius - d);
            y[i] += normalY * (radius - d);
            if( vn < 0 ) {
                vx -= normalX * vn;
                vy -= normalY * vn;
            }
            oldX[i] = x[i] - vx;
            oldY[i] = y[i] - vy;
            touch[i] = true;
            // The tangent of the last segment hit is the one kept for drive and braking.
            tangentX[i] = dx / len;
            tangentY[i] = dy / len;
        }
        return hit;
    }

   /**
    * Копирует округлённые точки для отрисовки
    */
    public void update() {
        for(int i = 0; i < 3; ++i) {
            // floor(v + 0.5) rounds halves up: 2.5 gives 3 and -2.5 gives -2.
            drawX[i] = (int)Math.floor(x[i] + 0.5);
            drawY[i] = (int)Math.floor(y[i] + 0.5);
        }
    }

   /**
    * @param throttle -1 тормоз, 0 ничего, 1 газ
    * @param lean -1 назад, 0 ничего, 1 вперёд
    */
    public void setInput(int throttle, int lean) {
        this.throttle = throttle;
        this.lean = lean;
    }

    public int getControlMode() {
        return controlMode;
    }

    public void setControlMode(int controlMode) {
        this.controlMode = controlMode;
    }

   /**
    * Класс двигателя: чем выше, тем сильнее
    */
    public void setMode(int mode) {
        // Mode 1 gives engine 0.12 and a top speed of 3 px per step. Mode 2 gives 0.18 and 4.
        engine = 0.06 + 0.06 * mode;
        maxSpeed = 2 + mode;
    }
}
