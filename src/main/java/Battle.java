/*
 * Runs a turn-based battle on a 7-by-7 grid of 16-pixel cells between four player unit slots and
 * four enemy unit slots. All of its state lives in static fields that every method shares.
 * startBattle copies unit counts from slots 1..4 of the two army arrays, places the units at
 * random start cells and resets the turn state. After that, paint is called each frame; it both
 * advances the game through updateBattle and draws it. handleKey starts moves and attacks by
 * setting turnState, moveX/moveY and pendingAttack, which updateBattle animates and resolves
 * before the enemy phase runs in updateEnemyTurn. When either side's unit total reaches zero,
 * endBattle writes the remaining counts back into the army arrays and sets screen state 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and method is static, so only one battle exists at a time, and startBattle must run
 * before paint or handleKey read the position and count arrays.
 */
public final class Battle {
    /**
     * paint draws nothing past the update step while this is null, and endBattle starts worker 1
     * only when it is set.
     */
    public static Image backgroundImage;
    /**
     * Cell map indexed as x + y*7, so cell (3,2) is index 17. Before each pathfinding call it is
     * refilled with 100, then marked 1 under every enemy and 2 under every player unit.
     */
    static byte[] grid = new byte[49];
    /**
     * Cell coordinates of the cursor. handleKey keeps cursorX within 0..7 and cursorY within 1..6.
     */
    static int cursorX = 1;  // <--- начальная позиция курсора
    static int cursorY = 1;  // <--- начальная позиция курсора
    /**
     * updateBattle moves this past empty slots and wraps it to 0 after slot 3.
     */
    static int selectedUnit = 0;  // выбранный юнит (индекс игрока)
    /**
     * Enemy slot that acts during the enemy phase; advanceEnemyTurn moves it on to the next slot
     * that still has units.
     */
    static int selectedEnemy = 0;

    /**
     * Pixel position of the moving player sprite. updateBattle moves it one pixel per axis per
     * frame toward targetX/targetY.
     */
    static int moveX = 0;  // текущая X позиция (интерполяция)
    static int moveY = 0;  // текущая Y позиция (интерполяция)

    /**
     * Runs 0..23 and is shifted right by 3 to pick one of three sprite frames, so each frame image
     * shows for eight updates.
     */
    static int animFrame = 0;   // текущий кадр анимации
    /**
     * Pixel position of the acting enemy sprite while it walks, starting at cell*16+8 horizontally
     * and cell*16+14 vertically.
     */
    static int enemyPixelX = 0;
    static int enemyPixelY = 0;
    static int enemyAnimFrame = 0;

    /**
     * Index into Map.tiles of the cell the walking enemy is heading to; stepDx/stepDy hold the
     * current one-pixel step, each -1, 0 or 1.
     */
    private static int pathIndex = 0;
    private static int stepDx = 0;
    private static int stepDy = 0;

    // Стартовые позиции для 4 юнитов
    static final int[][] playerStartPositions = {
            {0, 4},   // Юнит 0
            {1, 3},   // Юнит 1
            {2, 2},   // Юнит 2
            {0, 1}    // Юнит 3,

    };

    // Стартовые позиции для 4 врагов
    static final int[][] enemyStartPositions = {
            {4, 6},   // Юнит 0
            {5, 5},   // Юнит 1
            {6, 4},   // Юнит 2
            {6, 3}    // Юнит 3
    };

    // Массив позиций: [юнит][0=x, 1=y]
    static int[][] playerPositions = new int[4][2]; // 4 юнита, каждый с x,y
    /**
     * Cell coordinates per slot, filled by placeUnits from one of the two start tables.
     */
    static int[][] enemyPositions = new int[4][2]; // 4 юнита, каждый с x,y

    // Режимы хода
    static int turnState = 0;
    /**
     * Enemy phase state: 0 sets up the next action, 1 walks along the path, 2 plays the attack and
     * applies damage, and 3 is set by advanceEnemyTurn when no enemy slot has units.
     */
    static int enemyState = 0;

    // Дальность перемещения
    static final int[] moveRange = {2, 1, 3, 1};  // Infantry: 2, Musketeers: 1, Officers: 3, Artillery 1

    // Отслеживание, какие юниты уже перемещали
    static boolean[] unitMoved = {false, false, false, false};

    // Флаги для отслеживания перемещения
    static boolean isMoving = false;
    /**
     * True while the player chooses; set false after a player action and back to true by
     * advanceEnemyTurn once an enemy has finished acting.
     */
    static boolean isPlayerTurn = true;
    /**
     * Both values come from playerPositions before any battle starts, so they begin at 0.
     * handleKey later sets them to pixel destinations (cell*16+8, cell*16+14).
     */
    static int targetX = playerPositions[selectedUnit][0] ;
    static int targetY = playerPositions[selectedUnit][1] ;

    /**
     * Filled by updateCursorAdjacency. adjacentFlags[i] means a living enemy stands one step from
     * the cursor in direction (dirX[i], dirY[i]).
     */
    static boolean cursorNearEnemy = false;
    static boolean[] adjacentFlags = new boolean[8]; // 8 направлений: 0-7

    // Массив для отслеживания вражеских юнитов в зоне атаки
    static boolean attackMode = false;
    /**
     * Enemy slot the player's attack hits. updateCursorAdjacency sets it to -1 when no living
     * enemy is adjacent to the cursor.
     */
    static int targetIndex = 0;
    /**
     * Artillery aim result: true for each living enemy inside the 3x3 block around the cursor
     * cell.
     */
    static boolean[] splashTargets  = new boolean[4];
    /**
     * One entry per enemy slot adjacent to the cursor; drawMenu and handleKey list them in slot
     * order, so menu row n is the n-th true entry.
     */
    static boolean[] inRangeEnemies = new boolean[4]; // Отслеживание вражеских юнитов в зоне атаки
    /**
     * Counts flagged directions, which sets the menu height at 20 pixels per row and the wrap
     * point for menuSelection.
     */
    static int adjacentCount = 0; // количество смежных ячеек с вражескими юнитами

    /////////////////////// Атака
    static boolean pendingAttack = false;
    /**
     * Counts completed 24-frame animation cycles in turnState 2; damage lands when it reaches 3.
     */
    static int attackTimer = 0;
    static int enemyTimer = 0; // Счетчик циклов анимации атаки врагов
    /**
     * Counts are units per slot and HP is count times unitHpBase. After damage the count is
     * recomputed as HP divided by unitHpBase, so 4 infantry (40 HP) that take 7 damage keep 33 HP
     * and become 3 units.
     */
    static int[] playerUnits = new int[4]; // Данные игрока
    static int[] playerHp = new int  [4]; // Данные игрока
    static int[] enemyUnits = new int[4]; // Данные врага
    static int[] enemyHp = new int   [4]; // Данные врага
    /**
     * Set only in startBattle from the starting counts; drawUnits skips slots that started empty,
     * while slots emptied in battle stay drawn with their dead frame.
     */
    static boolean[] playerAlive = new boolean[4];
    static boolean[] enemyAlive = new boolean[4];
    /**
     * Decides which start table and which sprite base each side gets in startBattle.
     */
    static boolean  isPlayerSide = false; // <--- флаг: на чьей стороне битва
    /**
     * Offsets into each unit's frame-rectangle row. layoutSprite adds 1 for standing, 6 for dead
     * and 0..2 for walking.
     */
    static int playerSpriteBase = 7;
    static int enemySpriteBase = 7;

    /**
     * Damage per unit. An attack deals this value times the attacker's current count, so 5
     * infantry deal 15.
     */
    public static int[] enemyDamage = {3, 2, 10, 20}  ; // Пехота, Мушкетеры, Офицеры, Артиллерия
    public static    int[] playerDamage = {3, 2, 10, 20};  // Пехота, Мушкетеры, Офицеры, Артиллерия

    /**
     * HP of a single unit per slot: infantry 10, musketeers 15, officers 40, artillery 100.
     */
    public static final int[] unitHpBase = {10, 15, 40,100};
    public static final int[] unitAttackBase = {3, 2, 10, 20};

    // 👉 Сюда напрямую писать данные — передаём ссылку на массив
    static int[] playerUnitsOut;
    /**
     * The army arrays passed to startBattle; endBattle writes the final counts into their slots
     * 1..4.
     */
    static int[] enemyUnitsOut;
    public static boolean battleEnded = false;

    /**
     * Player slot the acting enemy has chosen to attack.
     */
    static int targetUnit = 0;
    /**
     * Both run 0..10 and move the sword markers in paint by that many pixels.
     */
    static int markerFrame = 0;
    static int highlightFrame = 0;

    /**
     * Eight directions in clockwise order starting straight up (y grows downward): 0 up, 2 right,
     * 4 down, 6 left.
     */
    static final int[] dirX = {0, 1, 1, 1, 0, -1, -1, -1};
    static final int[] dirY = {-1, -1, 0, 1, 1, 1, 0, -1};

    /**
     * Give-up dialog flag. Key -7 toggles it, and the fire key surrenders while it is open.
     */
    public static boolean menuOpen = false;


    /**
     * Per-sprite draw data rebuilt each frame by layoutSprite: slots 0..3 are player units and
     * 4..7 are enemies.
     */
    static int[] spriteX     = new int[8];
    static int[] spriteY     = new int[8];
    static int[] spriteFrame = new int[8]; // <-- отдельный кадр для каждого спрайта
    static int[] spriteLayer = new int[8]; // 0 - юниты, 1 - враги

    /**
     * Explosion at cell (effectX, effectY). layoutSprite turns it on and drawEffect turns it off
     * after its frames play.
     */
    static boolean effectActive = false;
    static int effectTimer = 0;
    static int effectX = 0;
    static int effectY = 0;





    /**
     * Width in pixels of the attack target menu; drawMenu recomputes the height each frame.
     */
    public static int menuWidth = 30;

    public static int menuHeight = 0;

    /**
     * Highlighted row of the target menu, counted among in-range enemies only.
     */
    public static int menuSelection = 0;

    /**
     * Sets up a new battle. Both army arrays need at least five entries, because slots 1..4 are
     * read here and written back in endBattle.
     */
    static void startBattle(boolean isPlayerSide, int[] playerArmy, int[] enemyArmy, int island) {
        Battle.isPlayerSide = isPlayerSide;

        // When isPlayerSide is true the player takes playerStartPositions and sprite base 0.
        // Otherwise the two start tables and sprite bases are swapped.
        if (Battle.isPlayerSide) {
            playerSpriteBase = 0;
            enemySpriteBase = 7;
            placeUnits(playerPositions, playerStartPositions);
            placeUnits(enemyPositions, enemyStartPositions);
        } else {
            playerSpriteBase = 7;
            enemySpriteBase = 0;
            placeUnits(playerPositions, enemyStartPositions);
            placeUnits(enemyPositions, playerStartPositions);
        }

        // 👉 Здесь сохраняем ссылки на массивы данных
        playerUnitsOut = playerArmy;
        // Keeping the caller's arrays lets endBattle put the battle result straight into them.
        enemyUnitsOut = enemyArmy;

        if (Battle.isPlayerSide) {
            Slot slot = GameCanvas.findFleetByIsland(GameCanvas.selectedIsland);
            // Extra resources are loaded only when slots 1..4 of the found Slot's levels are not
            // all zero. slot is dereferenced without a check, so the lookup must return an object.
            if (slot.levels[1] + slot.levels[2] + slot.levels[3] + slot.levels[4] != 0) {
                 GameCanvas.midlet.startWorker(2);
            }
        } else {
            // Same extra-resource rule as above, but using the colony found for fleetTargetIndex.
            Slot slot =GameCanvas.findColonyByIsland (GameCanvas.fleetTargetIndex);
            if (slot.levels[1] + slot.levels[2] + slot.levels[3] + slot.levels[4] != 0) {
                GameCanvas.midlet.startWorker(2);
            }

        }

        // Clears every turn and animation value, so nothing from an earlier battle carries over.
        selectedUnit = 0;
        selectedEnemy = 0;

        moveX = 0;
        moveY = 0;
        animFrame = 0;
        enemyPixelX = 0;
        enemyPixelY = 0;
        enemyAnimFrame = 0;
        pathIndex = 0;
        stepDx = 0;
        stepDy = 0;

        turnState = 0;
        enemyState = 0;
        isMoving = false;
        isPlayerTurn = true;

        cursorNearEnemy = false;
        for (int i = 0; i < adjacentFlags.length; i++) adjacentFlags[i] = false;

        attackMode = false;
        targetIndex = 0;
        adjacentCount = 0;

        pendingAttack = false;
        attackTimer = 0;

        enemyTimer = 0;

        // Army slot 0 is not part of the battle; slots 1..4 become units 0..3.
        playerUnits[0] = playerArmy[1];
        playerUnits[1] = playerArmy[2];
        playerUnits[2] = playerArmy[3];
        playerUnits[3] = playerArmy[4];

        enemyUnits[0] = enemyArmy[1];
        enemyUnits[1] = enemyArmy[2];
        enemyUnits[2] = enemyArmy[3];
        enemyUnits[3] = enemyArmy[4];

        // For example, 3 officers start with 3*40 = 120 HP. A slot with zero or fewer units is
        // marked not alive.
        for (int i = 0; i < 4; i++) {
            playerHp[i] = playerUnits[i] * unitHpBase[i];
            enemyHp[i] = enemyUnits[i] * unitHpBase[i];
            if (playerUnits[i] <= 0) playerAlive[i] = false; else playerAlive[i] = true;
            if (enemyUnits[i] <= 0) enemyAlive[i] = false; else enemyAlive[i] = true;
        }

        // Moves selectedEnemy to the first slot that has units, wrapping after 3. With four tries,
        // an army with no units ends back at 0.
        for (int i = 0; i < 4; i++) {
            if (enemyUnits[selectedEnemy] <= 0) {
                if (selectedEnemy == 3) selectedEnemy = 0; else selectedEnemy++;
            } else break;
        }

        // Grid cells are cleared to 100 here; updateEnemyTurn marks occupied cells before each
        // pathfinding call.
        for (int i = 0; i < grid.length; i++) grid[i] = 100;

        menuOpen = false;

        effectActive = false;
        effectTimer = 0;

        battleEnded = false;

        // Switches GameCanvas to the battle screen so paint and handleKey start receiving frames
        // and keys.
        GameCanvas.screenState = 3;
        GameCanvas.panelVisible = false;
    }

    /**
     * Gives each unit a different cell from start by rejection sampling. Each unit redraws a
     * random start index until its cell matches no earlier unit's, so with four units and four
     * cells the last one keeps drawing until it hits the single free cell.
     */
    private static void placeUnits(int[][] positions, int[][] start) {
        for (int i = 0; i < positions.length; i++) {
            boolean overlap = true;
            while (overlap) {
                int choice = GameCanvas.randomInt(0, 4 - 1); // гарантируем 0..3
                positions[i][0] = start[choice][0];
                positions[i][1] = start[choice][1];

                overlap = false;
                for (int j = 0; j < i; j++) {
                    if (positions[i][0] == positions[j][0] && positions[i][1] == positions[j][1]) {
                        overlap = true;
                        break; // есть совпадение — выйти и повторить while
                    }
                }
            }
        }
    }



    //проверка на конец ходов Игрока и Врага
    private static void updateBattle()
    {
        // Unit totals per side. Once either is zero, endBattle runs, and the rest of this method
        // still runs in the same frame.
        int playerCount = playerUnits[0] + playerUnits[1] + playerUnits[2] + playerUnits[3];
        int enemyCount = enemyUnits[0] + enemyUnits[1] + enemyUnits[2] + enemyUnits[3];
        if (playerCount <= 0 || enemyCount <= 0) endBattle(playerCount, enemyCount, false);


        // The enemy acts inside the same frame, before the player's selected unit is checked
        // below.
        if (!isPlayerTurn) updateEnemyTurn();//ходы Врагов

        // Moves selectedUnit to a slot that has units: wrap past 3, skip empty slots up to 3, and
        // fall back to 0 when slot 3 is empty as well. With counts {4,0,6,0} and selectedUnit 1,
        // the result is 2.
        if (selectedUnit > 3) selectedUnit = 0;
        while (playerUnits[selectedUnit] <= 0 && selectedUnit < 3) selectedUnit++;
        if ((playerUnits[selectedUnit] <= 0 && selectedUnit == 3) || selectedUnit > 3) selectedUnit = 0;



        // turnState 0 means the player is choosing, 1 means the player sprite is moving and 2
        // means the attack animation is playing.
        switch (turnState) {
            case 1:
                // One pixel per axis per frame, so a diagonal move changes both coordinates
                // together.
                if (moveX < targetX) moveX++; else if (moveX > targetX) moveX--;
                if (moveY < targetY) moveY++; else if (moveY > targetY) moveY--;
                // The move ends only once the sprite reaches the target and unitMoved is set for
                // the unit. A pending attack goes to state 2; otherwise the turn passes to the
                // enemy and the next slot is chosen.
                if (moveY == targetY && moveX == targetX && unitMoved[selectedUnit]) {
                    targetX = playerPositions[selectedUnit][0];
                    targetY = playerPositions[selectedUnit][1];
                    isMoving = false;
                    if (pendingAttack) turnState = 2;
                    else { selectedUnit++; turnState = 0; isPlayerTurn = false; }
                }
                break;

            case 2:
                // attackTimer grows once per 24-frame cycle, so damage lands after 72 frames of
                // animation.
                if (attackTimer >= 3) {
                    attackTimer = 0;
                    turnState = 0;
                    if (selectedUnit != 3) {
                        // targetIndex -1 means updateCursorAdjacency found no adjacent enemy, so
                        // no damage is dealt. For example, 5 infantry hitting musketeers with 30
                        // HP deal 15, leaving 15 HP, which is 15/15 = 1 unit.
                        if (targetIndex != -1) {
                            enemyHp[targetIndex] -= playerDamage[selectedUnit] * playerUnits[selectedUnit];
                            enemyUnits[targetIndex] = enemyHp[targetIndex] / unitHpBase[targetIndex];
                        }
                    } else {
                        // Artillery deals its full damage to every enemy flagged in splashTargets,
                        // not just the one under the cursor.
                        for (int i = 0; i < splashTargets.length; i++) {
                            if (splashTargets[i]) {
                                enemyHp[i] -= playerDamage[selectedUnit] * playerUnits[selectedUnit];
                                enemyUnits[i] = enemyHp[i] / unitHpBase[i];
                            }
                        }
                    }
                    // After an attack the next player slot is chosen and control passes to the
                    // enemy phase.
                    selectedUnit++;
                    isPlayerTurn = false;
                    pendingAttack = false;
                }
                break;
        }

        // The frame counter only runs during a move or attack. Each wrap from 23 to 0 counts one
        // attack cycle while in state 2.
        if (isMoving || pendingAttack) {
            if (animFrame < 23) animFrame++;
            else {
                animFrame = 0;
                if (turnState == 2) attackTimer++;
            }
        }

        // Negative counts are clamped to zero so side totals never go below zero. The HP values
        // themselves stay negative.
        for (int i=0; i< enemyUnits.length; i++ )    if ( enemyUnits[i] <0) enemyUnits[i] = 0;
        for (int i=0; i< playerUnits.length; i++ )    if ( playerUnits[i] <0) playerUnits[i] = 0;
    }
        //*******************************************************************************************************************************//
    private static void endBattle(int playerCount, int enemyCount, boolean surrendered) {
        // updateBattle and updateEnemyTurn both call this every frame while a side is at zero, so
        // this guard limits it to one run per battle.
        if (battleEnded) return;

        battleEnded = true;              //  БИТВА ЗАКОНЧЕНА
        // Setting loading makes paint return before any update while worker 1 runs.
        if( backgroundImage != null  ) { // освобождаем фон битвы
                    GameCanvas.loading = true;
                GameCanvas.midlet.startWorker(1); //освобождаю фоны и ресурсы
             }

        {
            // Сохраняем отряды игрока
         System.out.println ("HERRE>>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<");
            // Reverses the copy made in startBattle: units 0..3 go back into army slots 1..4.
            playerUnitsOut[1] = playerUnits[0];
            playerUnitsOut[2] = playerUnits[1];
            playerUnitsOut[3] = playerUnits[2];
            playerUnitsOut[4] = playerUnits[3];

                System.out.println ("qwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww");

            // Сохраняем отряды противника
            enemyUnitsOut[1] = enemyUnits[0];
            enemyUnitsOut[2] = enemyUnits[1];
            enemyUnitsOut[3] = enemyUnits[2];
            enemyUnitsOut[4] = enemyUnits[3];
            System.out.println ("HER 1 ");

            // Если игрок проиграл или сдался
            if (playerCount <= 0 || surrendered) {
                GameCanvas.showMessage("Вы проиграли...", 1, 50, -1, 5);
                if (!isPlayerSide) GameCanvas.removeColony(GameCanvas.fleetTargetIndex);
            }

            // Если противник уничтожен (enemyCount <= 0) — победа

            if (enemyCount <= 0) {
                GameCanvas.showMessage("Вы победили!!!", 1, 50, -1, 3);
                if (isPlayerSide) GameCanvas.removeIslandFleet(GameCanvas.selectedIsland);

            }
        }
            if (!isPlayerSide) Scheduler.startTime = System.currentTimeMillis();
             System.out.println ("HER 2 ");

        // Leaving screen state 3 stops paint and handleKey from being sent to the battle.
        GameCanvas.screenState = 0;

        System.out.println ("HER 3 "+GameCanvas.screenState);
    }

    //**********************************************************************  ХОД ВРАГА ********************************************************************//
    private static void updateEnemyTurn() {
        // ==== Проверка конца игры ====
        int playerCount = playerUnits[0] + playerUnits[1] + playerUnits[2] + playerUnits[3];
        int enemyCount = enemyUnits[0] + enemyUnits[1] + enemyUnits[2] + enemyUnits[3];
        if (playerCount <= 0 || enemyCount <= 0) {
            endBattle(playerCount, enemyCount, false);
        }

        // If the acting slot is empty, the next slot is chosen with enemyRemoved true. The player
        // turn does not resume, and the switch below runs for the new slot in this same frame.
        if (enemyUnits[selectedEnemy] <= 0) {
            advanceEnemyTurn(true);
        }
        // Slots 0 and 2 walk toward their target and attack only if they end up adjacent. Slots 1
        // and 3 attack from where they stand. Case 0 falls through into case 2.
        switch (selectedEnemy) {

            case 0:

            case 2:
                switch (enemyState) {
                    // 0 = INITIALIZE
                    case 0:
                        // All units are marked, including dead ones. An enemy and a player unit on
                        // the same cell would leave 2, because the player mark is written second.
                        for (int i =0; i < grid.length; i++) grid[i]=100;
                        for (int i = 0; i < enemyPositions.length; i++) {
                            grid[enemyPositions[i][0] + (enemyPositions[i][1])*7] = 1;
                            grid[playerPositions[i][0] + (playerPositions[i][1])*7] = 2;
                        }

                        // Finds a path on the 7x7 grid from the enemy's cell e to the target's
                        // cell t. stepEnemyPath then reads the resulting cells from Map.tiles.
                        targetUnit = chooseEnemyTarget();

                        int t = playerPositions[targetUnit][0] + (playerPositions[targetUnit][1])*7;
                        int e = enemyPositions[selectedEnemy][0] + (enemyPositions[selectedEnemy][1])*7;
                        Map.findPath(e, t, grid, 7,  7);

                        // Start pixel matches where layoutSprite draws a standing unit. Path cells
                        // are aimed at y = row*16+8, so the first steps also move up 6 pixels.
                        enemyPixelX = enemyPositions[selectedEnemy][0] * 16 + 8;
                        enemyPixelY = enemyPositions[selectedEnemy][1] * 16 + 14;
                        enemyState = 1;
                        enemyAnimFrame = 0;
                        pathIndex = 0;
                        break;

                        // 1 = MOVE ALONG PATH
                    case 1:
                        // Двигаемся по шагам
                        if (stepEnemyPath()) {
                            switch (stepDx) {
                                case -1: enemyPixelX--; break;
                                case 1:  enemyPixelX++; break;
                            }
                            switch (stepDy) {
                                case -1: enemyPixelY--; break;
                                case 1:  enemyPixelY++; break;
                            }

                        } else {
                            // Перемещение окончено
                            enemyPositions[selectedEnemy][0] = enemyPixelX/16;
                            enemyPositions[selectedEnemy][1] = enemyPixelY/16;

                            // Проверяем, рядом ли цель
                            int dx = Math.abs(enemyPositions[selectedEnemy][0] - playerPositions[targetUnit][0]);
                            int dy = Math.abs(enemyPositions[selectedEnemy][1] - playerPositions[targetUnit][1]);

                            if (dx <= 1 && dy <= 1) {
                                enemyState = 2;
                            } else {
                                advanceEnemyTurn(false);
                            }
                        }
                        break;

                    // 2 = ATTACK FOR 3 ANIMATIONS
                    case 2:
                        // enemyTimer counts 24-frame cycles only in state 2, so the attack shows
                        // for three cycles before damage.
                        if (enemyTimer == 3) {
                            enemyState = 0;
                            // Наносим урон
                            playerHp[targetUnit] -= enemyDamage[selectedEnemy] * (enemyUnits[selectedEnemy]);
                            playerUnits[targetUnit] = (playerHp[targetUnit])/unitHpBase[targetUnit];
                            advanceEnemyTurn(false);
                        }

                        break;
                }
                break;



            case 1:
            case 3: // сплеш артиллерия
                switch (enemyState) {
                    // 0 = INITIALIZE
                    case 0:
                        // Ranged slots skip movement and go straight to the attack animation.
                        targetUnit = chooseEnemyTarget();
                        enemyState = 2;
                        enemyAnimFrame = 0;
                        break;


                    case 2:
                        if (enemyTimer == 3) {
                            enemyState = 0;

                            // Наносим урон
                            if (selectedEnemy == 3) {


                                for (int i = 0; i < 4; i++) {
                                    int dx = Math.abs(playerPositions[targetUnit][0] - playerPositions[i][0]);
                                    int dy = Math.abs(playerPositions[targetUnit][1] - playerPositions[i][1]);
                                    if (dx <= 1 && dy <= 1) {
                                        // Наносим урон
                                        playerHp[i] -= enemyDamage[selectedEnemy] * (enemyUnits[selectedEnemy]);
                                        playerUnits[i] = (playerHp[i])/unitHpBase[i];
                                    }
                                } // для i
                            } else
                            {
                                playerHp[targetUnit] -= enemyDamage[selectedEnemy] * (enemyUnits[selectedEnemy]);
                                playerUnits[targetUnit] = (playerHp[targetUnit])/unitHpBase[targetUnit];
                            }

                            advanceEnemyTurn(false);
                        }
                        break;
                } break;
        }
        // Ticks every frame of the enemy phase, but only wraps that happen in state 2 count toward
        // the attack.
        if (enemyAnimFrame < 23){
                   enemyAnimFrame++;}
               else {
                   enemyAnimFrame = 0;
                    if (enemyState == 2) enemyTimer++;
               }
    }

    // ============================================================
    // 📌 Переход хода врага на следующего юнита
    // enemyRemoved — если true, значит текущий удалён и нужно сразу искать следующего
    // ============================================================
    private static void advanceEnemyTurn(boolean enemyRemoved) {
        // Steps forward up to three more times, wrapping 3 to 0, until a slot with units is found.
        // From slot 1 with counts {0,0,0,2} the result is slot 3.
        selectedEnemy++;

        for (int i = 0; i < 3; i++) {
            if (selectedEnemy > 3) selectedEnemy = 0;
            if (enemyUnits[selectedEnemy] > 0) break;
            if (selectedEnemy == 3) selectedEnemy = 0;
            else selectedEnemy++;
        }

        // Если ни одного не осталось — END
        if (enemyUnits[selectedEnemy] <= 0) enemyState = 3;
        else enemyState = 0;

        enemyTimer = 0;
        enemyAnimFrame = 0;

        // After a real action control returns to the player. When skipping an empty slot, the
        // enemy phase continues with the slot just chosen.
        if (!enemyRemoved) isPlayerTurn = true;
    }

    //**********************************************************************************************************************************************//
    private static void layoutSprite(int i, int state, int[] pos, int spriteBase, int movingX, int movingY, int frame, int unitCount, int selectedSprite) {
        if (i == selectedSprite) {
            switch (state) {
                case 0:
                    if (unitCount > 0) {
                        spriteX[i] = pos[0] * 16 + 8;
                        spriteY[i] = pos[1] * 16 + 14;
                        spriteFrame[i] = spriteBase + 1;
                    } else {
                        spriteX[i] = pos[0] * 16 + 8;
                        spriteY[i] = pos[1] * 16 + 14;
                        spriteFrame[i] = spriteBase + 6;
                    }
                    break;


                case 1:
                    spriteX[i] = movingX;
                    spriteY[i] = movingY;
                    // frame>>3 maps frames 0-7 to 0, 8-15 to 1 and 16-23 to 2.
                    spriteFrame[i] = spriteBase + (frame >> 3);
                    break;


                case 2:
                    spriteX[i] = pos[0] * 16 + 8;
                    spriteY[i] = pos[1] * 16 + 14;
                    if (isPlayerTurn) {
                        // Facing is chosen by comparing columns. An attacker at or right of its
                        // target uses 7+offset+3, otherwise 0+offset+3, so frame 20 gives 12 or 5.
                        if (playerPositions[i][0] >= enemyPositions[targetIndex][0]) {
                            spriteFrame[i] = 7 + (frame >> 3)+3;
                        } else {
                            spriteFrame[i] = 0 + (frame >> 3)+3;
                        }
                        // For artillery, the explosion starts on the last frame of each attack
                        // cycle (frame 23).
                        if (selectedSprite == 3 && frame == 23) {
                            effectActive = true;
                            effectX = enemyPositions[targetIndex][0];
                            effectY = enemyPositions[targetIndex][1];
                        }
                    } else {
                        // Enemy sprites are 4..7, so selectedSprite - 4 gives the enemy slot.
                        if (enemyPositions[selectedSprite - 4][0] >= playerPositions[targetUnit][0]) {
                            // Same facing rule for the enemy attacker, measured against the player
                            // unit it targets.
                            spriteFrame[i] = 7 + (frame >> 3)+3;
                        } else {
                            spriteFrame[i] = 0 + (frame >> 3)+3;
                        }
                        // Sprite 7 is the enemy artillery; its explosion lands on the targeted
                        // player unit's cell.
                        if (selectedSprite == 7 && frame == 23) {
                            effectActive = true;
                            effectX = playerPositions[targetUnit][0];
                            effectY = playerPositions[targetUnit][1];
                        }
                    }
                  break;
            }

        } else {
            if (unitCount > 0) {
                spriteX[i] = pos[0] * 16 + 8;
                spriteY[i] = pos[1] * 16 + 14;
                spriteFrame[i] = spriteBase + 1;
            } else {
                spriteX[i] = pos[0] * 16 + 8;
                spriteY[i] = pos[1] * 16 + 14;
                spriteFrame[i] = spriteBase + 6;
            }
        }

        // drawUnits uses the layer to choose between player and enemy images and arrays.
        if (i < 4) spriteLayer[i] = 0; else spriteLayer[i] = 1;
    }


    private static void drawUnits(Graphics g)
    {

        // Enemies are passed selectedEnemy+4 so the selection test compares against their sprite
        // index i+4.
        for (int i = 0; i < playerPositions.length; i++) layoutSprite(i, turnState, playerPositions[i], playerSpriteBase, moveX, moveY, animFrame, playerUnits[i], selectedUnit);
        for (int i = 0; i < enemyPositions.length; i++)  layoutSprite(i+4, enemyState, enemyPositions[i], enemySpriteBase, enemyPixelX, enemyPixelY, enemyAnimFrame, enemyUnits[i], selectedEnemy+4);

        // 🔹 Сортируем спрайты по Y
        int[] order = {0, 1, 2, 3, 4, 5, 6, 7};

        // Sorts by pixel y with dead sprites first, so units lower on screen are drawn later and
        // appear in front.
        sortByPriority(spriteY,order);

        for (int i = 0; i < spriteX.length; i++)
        {
            if (spriteLayer[order[i]] == 0)     // PLAYER
            { if ( playerAlive[order[i]] == true) {
                    // MenuScreens.sideIndex picks the colours: at 0 the player is red and the
                    // enemy blue, otherwise they are swapped.
                    if (MenuScreens.sideIndex == 0)
                GameCanvas.drawClippedImage(g, GameCanvas.unitImagesRed[order[i]], GameCanvas.unitFrameRectsA[order[i]][spriteFrame[order[i]]], spriteX[order[i]] - 8,  spriteY[order[i]], 36);
                    else
                GameCanvas.drawClippedImage(g, GameCanvas.unitImagesBlue[order[i]], GameCanvas.unitFrameRectsB[order[i]][spriteFrame[order[i]]], spriteX[order[i]] - 8,  spriteY[order[i]], 36);

                    // Draws the unit count centred under the sprite's cell (anchor 17 matches
                    // Graphics HCENTER|TOP).
                    GameCanvas.bigFont.drawString(g, "" + playerUnits[order[i]], playerPositions[order[i]][0] * 16 + 8, playerPositions[order[i]][1] * 16 + 16, 17);}
            }
            else          // ENEMY
            {
                // order[i]-4 turns the sprite index back into the enemy slot. Enemy sprites sit 8
                // pixels right with anchor 40 (BOTTOM|RIGHT), player sprites 8 pixels left with
                // anchor 36 (BOTTOM|LEFT).
                if ( enemyAlive[order[i]-4] == true) {
                if (MenuScreens.sideIndex == 0)
                GameCanvas.drawClippedImage(g, GameCanvas.unitImagesBlue[order[i]-4], GameCanvas.unitFrameRectsB[order[i] - 4][spriteFrame[order[i]]], spriteX[order[i]] + 8, spriteY[order[i]], 40);
                    else
                GameCanvas.drawClippedImage(g, GameCanvas.unitImagesRed[order[i]-4], GameCanvas.unitFrameRectsA[order[i] - 4][spriteFrame[order[i]]], spriteX[order[i]] + 8, spriteY[order[i]], 40);

                GameCanvas.bigFont.drawString(g, "" + enemyUnits[order[i]-4], enemyPositions[order[i]-4][0] * 16 + 8, enemyPositions[order[i]-4][1] * 16 + 16, 17);}
            }
        } //for (int i)
    } //drawUnits

    /**
     * Plays explosion frame 0 for three calls, then frame 1 for three more. On the seventh call it
     * resets the timer and clears effectActive but still draws frame 0 once.
     */
    private static void drawEffect(Graphics g) {
        // определяем кадр анимации
        int frameIndex = 0;
        if (effectTimer < 3) {
            frameIndex = 0;
            effectTimer++;
        } else if (effectTimer < 6) {
            frameIndex = 1;
            effectTimer++;
        } else {
            // конец эффекта
            effectTimer = 0;
            effectActive = false; // <-- выключаем только после завершения
        }

        // координаты цели
        int screenX = effectX * 16 + 8;
        int screenY = effectY * 16 + 16;

        GameCanvas.drawClippedImage(g,
                GameCanvas.explosionImage,
                GameCanvas.explosionRects[frameIndex],
                screenX,
                screenY, 33);
    }

    private static void drawMenu(Graphics g) {
        // Each adjacent direction adds a 20-pixel row, and the menu grows upward from the cursor
        // cell. Two rows give a 40-pixel menu whose top is at cursorY*16-40.
        menuHeight = adjacentCount*20;

        // фон меню
        g.setColor(0xb9e6cb);
        g.fillRect(cursorX*16,
                cursorY*16 - menuHeight,  // <--- сдвигаем вверх на menuHeight
                menuWidth,
                menuHeight);

        // рамка
        g.setColor(0xcf6d2e);
        g.drawRect(cursorX*16,
                cursorY*16 - menuHeight,
                menuWidth,
                menuHeight);

        // рисуем красные иконки вверх
        int positionY = 0; // накопитель позиции
        // positionY counts only drawn rows, so the highlighted row index matches menuSelection,
        // and handleKey maps a selection back to an enemy the same way.
        for (int i = 0; i < inRangeEnemies.length; i++) {
            if (inRangeEnemies[i]) {
                GameCanvas.drawClippedImage(
                        g,
                        GameCanvas.redIconImage,
                        GameCanvas.smallIconRectsRed[i],
                        cursorX*16 + menuWidth / 2,
                        cursorY*16 - menuHeight + 2 + positionY*20,
                        17
                );
                // рамка вокруг выбранной красной иконки
                if (menuSelection == positionY) {
                    g.setColor(0xff0000); // яркий красный
                    g.drawRect(
                            cursorX*16 + 2,
                            cursorY*16 - menuHeight + 1 + positionY*20,
                            menuWidth - 4,
                            20
                    );
                }
                positionY++;
            }
        }
    }


    static void paint(Graphics g)
    {
        // Returns before updating, so the battle pauses while a worker has loading set.
        if( GameCanvas.loading  ){  return;}
        // Game logic advances here even when the background image or cursor is missing and nothing
        // gets drawn.
        updateBattle();
        if( backgroundImage == null )    return;
        GameCanvas.drawImage(g, backgroundImage , 0, 0, 0);
        if( GameCanvas.cursorImage == null )    return;


        // **************************** ПЕРЕМЕЩЕНИЕ ЮНИТОВ ****************************
        if( turnState ==0  ) {
            drawMoveRange(g);  //Отрисовка квадратов доступного движения

           }
          drawUnits(g);
        if (turnState == 0 && isPlayerTurn) {
            // Диагональные маркеры
            if (cursorNearEnemy) {
                if (markerFrame < 10) markerFrame++;
                else markerFrame = 0;

                // Each flagged direction draws a sword that slides 0..10 pixels toward the enemy.
                // None show while the cursor sits on an enemy cell, dead or alive.
                for (int i = 0; i < adjacentFlags.length; i++) {
                    if (adjacentFlags[i]&& hasEnemyAt(true)==false) {
                        int px = cursorX * 16 + markerFrame * dirX[i];
                        int py = cursorY * 16 + markerFrame * dirY[i];
                        GameCanvas.drawClippedImage(g,GameCanvas.swordsImage, GameCanvas.cursorRects[i], px, py, 0);
                    }
                }
            }

            // Центральный маркер
            if ((selectedUnit == 1 || selectedUnit == 3)&&hasEnemyAt(false)) {

                if (highlightFrame < 10) highlightFrame++;
                else highlightFrame = 0;
                GameCanvas.drawClippedImage(g, GameCanvas.swordsImage,GameCanvas.cursorRects[8],cursorX * 16 - highlightFrame,cursorY * 16 - highlightFrame, 40);
                }
        }

        // The explosion is drawn after the units, and the menus after that, so the menus stay on
        // top.
        if (effectActive) drawEffect(g);

        if (attackMode) drawMenu(g);
        if (menuOpen) drawGiveUpDialog(g);

      // **************************** PANEL ********************************************************************//
        GameCanvas.drawImage(g,GameCanvas.panelImage, 0, 128, 36);
        // The panel text names the unit type whose turn it is.
        switch (selectedUnit) {
            case 0:
              GameCanvas.smallFont.drawString(g, "Infantry attack", GameCanvas.viewCenterX, 121, 33);
            break;

            case 1:
                GameCanvas.smallFont.drawString(g, "Musketeers attack", GameCanvas.viewCenterX, 121, 33);
            break;

            case 2:
                GameCanvas.smallFont.drawString(g, "Officers attack", GameCanvas.viewCenterX, 121, 33);
                break;

            case 3:
                GameCanvas.smallFont.drawString(g, "Artillery attack", GameCanvas.viewCenterX, 121, 33);
                break;

        }

    } //paint



    // ======= Диалоговое окно подтверждения сдачи =======
    private static void drawGiveUpDialog(Graphics g) {
        // фон окна
        g.setColor(0xdec8a5);
        // Dialog box 120 by 80 pixels centred on the view.
        g.fillRect(GameCanvas.viewCenterX - 60, GameCanvas.viewCenterY - 40, 120, 80);
        g.setColor(0x974f21); // рамка
        g.drawRect(GameCanvas.viewCenterX - 60, GameCanvas.viewCenterY - 40, 120, 80);

        // текст
        GameCanvas.drawWrappedText(g, "Do you really want to give up?", 100, 50, GameCanvas.viewCenterX, GameCanvas.viewCenterY - 20);

        // кнопки
        GameCanvas.smallFont.drawString(g, "Ok", GameCanvas.viewCenterX - 55, GameCanvas.viewCenterY + 38, 36);
        GameCanvas.smallFont.drawString(g, "No", GameCanvas.viewCenterX + 55, GameCanvas.viewCenterY + 38, 40);

    }


    /**
     * Arrow codes and keypad digits move the cursor or, in attack mode, the menu selection. Fire
     * starts a move, attack or surrender, '0' skips the unit's action, and -7 toggles the give-up
     * dialog.
     */
    static void handleKey(int key) {
        switch (key) {
            case -3:
            case '4': {
                // Moving sideways closes the target menu, so adjacency is worked out again for the
                // new cell.
                if (cursorX > 0)    cursorX--;
                attackMode = false;
                break;
            }

            case -4:
            case '6': {
                if (cursorX < 7)    cursorX++;
                attackMode = false;
            }
            break;

            case -2:
            case '8':
                // In the menu, down steps through adjacentCount rows with wrap. With 3 rows,
                // selection 2 goes back to 0.
                if (attackMode) {
                    if (menuSelection < adjacentCount - 1) menuSelection++; else menuSelection = 0;
                } else {
                    if (cursorY < 6) { cursorY++;}
                }
            break;

            case -1:
            case '2':
                if (attackMode) {
                    if (menuSelection > 0)    menuSelection--; else menuSelection = adjacentCount - 1;
                } else {
                    // Cursor rows are kept within 1..6.
                    if (cursorY > 1) { cursorY--;  }
                }
            break;

            ///////////////////////  OK или атака

            case -5:
            case -6:
            case '5': {
                 // endBattle is called with positive counts, so only the surrender branch ends the
                 // battle; the rest of this case still runs.
                 if (menuOpen) { endBattle(10,10, true); }
                // Confirms a menu target. The unit moves to the cursor cell and pendingAttack
                // makes it strike on arrival. The enemy is the menuSelection-th true entry, so
                // with inRangeEnemies {F,T,F,T} and selection 1 the target is slot 3.
                if (attackMode) {
                    pendingAttack = true;
                    turnState = 1;
                    targetX = cursorX * 16+8;
                    targetY = cursorY * 16 + 14;
                    moveX = playerPositions[selectedUnit][0] * 16 + 8;
                    moveY = playerPositions[selectedUnit][1] * 16 + 14;
                    playerPositions[selectedUnit][0] = cursorX;
                    playerPositions[selectedUnit][1] = cursorY;
                    unitMoved[selectedUnit] = true;
                    isMoving = true;
                    attackMode = false;

                    // Найдём выбранного врага по индексу меню
                    int posY = 0;
                    int chosenEnemy = 0;
                    for (int i = 0; i < inRangeEnemies.length; i++) {
                        if (inRangeEnemies[i]) {
                            if (posY == menuSelection) {
                                chosenEnemy = i;
                                break;
                            }
                            posY++;
                        }
                    }
                    targetIndex = chosenEnemy;
                    return;
                }

                // удар или перемещение
                boolean cellTaken = hasUnitOrEnemyAt(true) ;//клетка занята
                if (!cellTaken && (Math.abs(cursorX - playerPositions[selectedUnit][0]) <= moveRange[selectedUnit] && Math.abs(cursorY - playerPositions[selectedUnit][1]) <= moveRange[selectedUnit]))
                {
                    if ((cursorX < 7)&&(cursorY < 7)) {
                        //проверяем враги на атака или движение
                        if ((updateCursorAdjacency() != true) || adjacentCount <= 1 ||(selectedUnit == 1 || selectedUnit == 3))
                         {
                                if ((updateCursorAdjacency() == true)&& (selectedUnit != 1 && selectedUnit != 3))pendingAttack = true;

                            turnState = 1;
                            targetX = cursorX * 16 + 8;
                            targetY = cursorY * 16  + 14 ;
                            moveX = playerPositions[selectedUnit][0] * 16  + 8;
                            moveY = playerPositions[selectedUnit][1] * 16 + 14;
                            playerPositions[selectedUnit][0] = cursorX;
                            playerPositions[selectedUnit][1] = cursorY;
                            unitMoved[selectedUnit] = true;
                            isMoving = true;
                        }
                        // With two or more adjacent directions a melee unit does not move yet. The
                        // target menu opens, and the move starts when the player confirms.
                        if ((updateCursorAdjacency() == true)&& adjacentCount > 1 && (selectedUnit != 1 && selectedUnit != 3)) { attackMode = true; }
                    }
                    break;
                }
                else  // клетка занята или вне дальности хода
                {
                    // Cell occupied or out of range. Only musketeers and artillery can act from
                    // here, by firing at a living enemy exactly under the cursor without moving.
                    if (selectedUnit == 1 || selectedUnit == 3) {
                        boolean hitSelected = false;

                        for (int i = 0; i < enemyPositions.length; i++) {
                            if (enemyUnits[i] > 0) {// //позиция курсора и врага == удар, бьем

                                if (selectedUnit == 1)//выбран мушкетер
                                    {

                                    if (cursorX == enemyPositions[i][0] && cursorY == enemyPositions[i][1]) {
                                        hitSelected = true;
                                        targetIndex = i;
                                    }
                                }
                                else
                                    if (selectedUnit == 3)//выбран артиллерист
                                {
                                    if (cursorX == enemyPositions[i][0] && cursorY == enemyPositions[i][1]) {
                                        hitSelected = true;
                                        targetIndex = i;
                                    }
                                 // =========== Атака артиллеристом ============
                                    // поиск врагов попавших в 3x3 от ЦЕНТРА
                                    if (Math.abs(cursorX- enemyPositions[i][0]) <= 1 && Math.abs(cursorY- enemyPositions[i][1]) <= 1)
                                        splashTargets[i] = true;
                                    else                  splashTargets[i] = false;
                                }
                            } else {// враг не объект атаки
                                splashTargets[i] = false;
                            }
                        }// for

                        //атакуем позицией курсора
                        if (hitSelected) {
                            // Ranged attacks skip the movement state and go straight to the attack
                            // animation.
                            pendingAttack = true;
                            turnState = 2;
                        }
                    }
                }
            }
            break;

            // Skips the current unit's action and hands control to the enemy phase.
            case '0':
                selectedUnit++;
                turnState = 0;
                isPlayerTurn = false;
            break;

            case -7:
                menuOpen = !menuOpen;
            break;
        }

    } //handleKey

    /**
     * Picks the enemy's target by slot. Slots 0 and 2 take the nearest living player unit and
     * slots 1 and 3 the one with the most units; any other value gives 0.
     */
    private static int chooseEnemyTarget() {
        switch (selectedEnemy) {
            case 0: return findNearestUnit();
            case 1: return findStrongestUnit();
            case 2: return findNearestUnit();
            case 3: return findStrongestUnit();
        }
        return 0;
    }

    /**
     * Finds the slot with the highest count; ties keep the lower index. It returns a slot with
     * zero units only when every count is zero.
     */
    private static int findStrongestUnit() {
        int best = 0;
        for (int i = 0; i < 4; i++)
            if (playerUnits[best] < playerUnits[i]) best = i;
        return best;
    }


    /**
     * Uses Manhattan distance to the acting enemy. The best slot is replaced when a living
     * candidate is closer or the current best is dead. With the enemy at (4,6), units at (0,4) and
     * (1,3) are both 6 away, so slot 0 stays.
     */
    private static int findNearestUnit() {
            int  best = 0;
            for (int i = 0; i < 4; i++)
                if ((Math.abs(playerPositions[best][0] - enemyPositions[selectedEnemy][0]) + Math.abs(playerPositions[best][1] - enemyPositions[selectedEnemy][1]) >
                        (Math.abs(playerPositions[i][0] - enemyPositions[selectedEnemy][0]) + Math.abs(playerPositions[i][1] - enemyPositions[selectedEnemy][1]))
                        || playerUnits[best]<=0) && playerUnits[i]>0 ) best = i;
            return best;
        }


    private static boolean stepEnemyPath()
    {
        // Walking continues while pathIndex is below the last index of Map.tiles and no greater
        // than the acting slot's moveRange, so infantry (range 2) aims at most at tiles 0..2.
        if (pathIndex < (Map.tiles.length-1) && pathIndex <= moveRange[selectedEnemy]) {
            int pt = Map.tiles[pathIndex];
            // Path entries are cell indices: 17 is column 3, row 2, with centre pixel (56, 40).
            int targetPixelX = (pt % 7) * 16 + 8;
            int targetPixelY = (pt / 7) * 16 + 8;

            // вычисляем направление шага
            if (enemyPixelX > targetPixelX) stepDx = -1;
            else if (enemyPixelX < targetPixelX) stepDx = 1;
            else stepDx = 0;

            if (enemyPixelY > targetPixelY) stepDy = -1;
            else if (enemyPixelY < targetPixelY) stepDy = 1;
            else stepDy = 0;

            // если достигли центра клетки — переходим к следующей
            if (enemyPixelX == targetPixelX && enemyPixelY == targetPixelY) {
                pathIndex++;
                stepDx = 0;
                stepDy = 0;
            }

            return true;
        }

        // Returning false tells updateEnemyTurn the walk is over, and it converts the pixel
        // position back to a cell.
        stepDx = 0;
        stepDy = 0;
        return false;
    }


    /**
     * With countDead set, dead enemies count as present; otherwise only living ones do.
     */
    private static boolean hasEnemyAt(boolean countDead) {
        boolean hasEnemy = false;
        // Проверяем враг ли в позиции курсора
        for (int i = 0; i < enemyPositions.length; i++) {
            // The scan goes through every slot; the result is true if any one matched.
            if (cursorX == enemyPositions[i][0] && cursorY == enemyPositions[i][1] && (enemyUnits[i] > 0 || countDead))
            {
                hasEnemy = true;
            }
        }
        return hasEnemy;
    }



    /**
     * Reports whether the cursor cell holds an enemy or a player unit other than the selected one,
     * so the selected unit's own cell does not block it. With countDead set, units whose count is
     * zero still occupy their cells.
     */
    private static boolean hasUnitOrEnemyAt(boolean countDead) {
        boolean hasEnemy = false;
        // Проверяем враг ли в позиции курсора
        for (int i = 0; i < enemyPositions.length; i++) {
            if (cursorX == enemyPositions[i][0] && cursorY == enemyPositions[i][1] && (enemyUnits[i] > 0|| countDead))
            {
                hasEnemy = true;
            }
        }

        // Проверяем, стоит ли в позиции курсора другой юнит игрока
        for (int i = 0; i < playerPositions.length; i++) {
            if (cursorX == playerPositions[i][0] && cursorY == playerPositions[i][1] && (playerUnits[i] > 0|| countDead) && i != selectedUnit)
            {
                hasEnemy = true;
            }
        }
        return hasEnemy;
    }



    //----------проверяем врагов рядом  (чтоб атаковать реально)-----------------------------------------------------------

    private static boolean updateCursorAdjacency() {
        // Сброс всех флагов
        for (int i = 0; i < adjacentFlags.length; i++) adjacentFlags[i] = false;
        for (int i = 0; i < enemyPositions.length; i++) inRangeEnemies[i] = false;
        // Сброс количества
        adjacentCount = 0;
        // -1 means no adjacent enemy; targetIndex keeps the last enemy found.
        targetIndex = -1;
        cursorNearEnemy = false;

        // --- проверяем все текущие позиции врагов ---
        for (int i = 0; i < enemyPositions.length; i++) {
            if (enemyUnits[i] > 0) { // живой враг
                // Проверка смежных клеток
                if (cursorX == enemyPositions[i][0]   && cursorY == enemyPositions[i][1] + 1) {
                    cursorNearEnemy = true;
                    adjacentFlags[0] = true;
                    targetIndex = i;
                    inRangeEnemies[i] = true;
                } else if (cursorX == enemyPositions[i][0] - 1 && cursorY == enemyPositions[i][1] + 1) {
                    cursorNearEnemy = true;
                    adjacentFlags[1] = true;
                    targetIndex = i;
                    inRangeEnemies[i] = true;
                } else if (cursorX == enemyPositions[i][0] - 1 && cursorY == enemyPositions[i][1]   ) {
                    cursorNearEnemy = true;
                    adjacentFlags[2] = true;
                    targetIndex = i;
                    inRangeEnemies[i] = true;
                } else if (cursorX == enemyPositions[i][0] - 1 && cursorY == enemyPositions[i][1] - 1) {
                    cursorNearEnemy = true;
                    adjacentFlags[3] = true;
                    targetIndex = i;
                    inRangeEnemies[i] = true;
                } else if (cursorX == enemyPositions[i][0]   && cursorY == enemyPositions[i][1] - 1) {
                    cursorNearEnemy = true;
                    adjacentFlags[4] = true;
                    targetIndex = i;
                    inRangeEnemies[i] = true;
                } else if (cursorX == enemyPositions[i][0] + 1 && cursorY == enemyPositions[i][1] - 1) {
                    cursorNearEnemy = true;
                    adjacentFlags[5] = true;
                    targetIndex = i;
                    inRangeEnemies[i] = true;
                } else if (cursorX == enemyPositions[i][0] + 1 && cursorY == enemyPositions[i][1]  ) {
                    cursorNearEnemy = true;
                    adjacentFlags[6] = true;
                    targetIndex = i;
                    inRangeEnemies[i] = true;
                } else if (cursorX == enemyPositions[i][0] + 1 && cursorY == enemyPositions[i][1] + 1) {
                    cursorNearEnemy = true;
                    adjacentFlags[7] = true;
                    targetIndex = i;
                    inRangeEnemies[i] = true;
                }

            }
        } // for

        // --- считаем общее кол-во смежных ---
        for (int i = 0; i < adjacentFlags.length; i++) {
            if (adjacentFlags[i]) adjacentCount++;
        }

        return cursorNearEnemy;
    }


  //****************************************************** Отрисовка квадратов доступного движения **************************************//
        private static void drawMoveRange(Graphics g) {
            if (!isPlayerTurn) return;
            // Recomputes adjacency every frame so the markers and the move decision in handleKey
            // reflect the current cursor cell.
            refreshCursor();
            int minusY = 0;
            int plusY = -1;

            // Rows are limited to 1..6. A unit on row 2 with range 3 gets minusY -1 and plusY 3,
            // covering rows 1..5.
            if ((playerPositions[selectedUnit][1] - moveRange[selectedUnit]) > 1) minusY = -moveRange[selectedUnit];
            else minusY = -(playerPositions[selectedUnit][1]-1);

            if ((playerPositions[selectedUnit][1] + moveRange[selectedUnit]) < 6) plusY = moveRange[selectedUnit];
            else plusY = 6 - playerPositions[selectedUnit][1];
            // отрисовка квадратов доступной дистанции
            g.setColor(0x46ffe1);
            for (int x = -moveRange[selectedUnit]; x < moveRange[selectedUnit]+1; x++) {
                for (int y = minusY; y < plusY+1; y++)  {
                    int rectX = (playerPositions[selectedUnit][0] + x) * 16 + 1;
                    int rectY = (playerPositions[selectedUnit][1] + y) * 16 + 1;
                    g.fillRect(rectX,rectY, 15, 15);
                }
            }
            // отрисовка курсора
            GameCanvas.drawImage(g, GameCanvas.cursorImage,cursorX * 16, cursorY * 16, 0);

            // отрисовка квадрата где стоит юнит
            g.setColor(0xf950bf);
            // The unit's own cell is painted last, over the range colour.
            g.fillRect( playerPositions[selectedUnit][0] * 16+1, playerPositions[selectedUnit][1] * 16+1, 15, 15);
        }

    //Метод проверки позиции курсора
    private static void refreshCursor() {
            // Runs only for its side effects on the adjacency fields; the return value is not
            // used.
            updateCursorAdjacency();
    }

    /**
     * Bubble sort on the order array by priority, stopping early when a pass makes no swaps. Dead
     * sprites go before the living ones, so they are drawn under them.
     */
    private static void sortByPriority(int[] priority, int[] order) {
        int n = priority.length;
        // Each pass moves the largest remaining element to position i, so each later pass checks
        // one fewer pair.
        for (int i = n; --i >= 0;) {
            boolean swapped = false;
            for (int j = 0; j < i; j++) {
                // мёртвые юниты сдвигаются вперёд
                boolean deadFirst = isDeadSprite(order[j]);
                boolean deadSecond = isDeadSprite(order[j + 1]);
                // Two sprites that are both dead or both alive are ordered by ascending y;
                // otherwise they swap only when the second is dead. Living sprites at y 62 and 46
                // are swapped so 46 is drawn first.
                if (deadFirst == deadSecond ? priority[order[j]] > priority[order[j + 1]] : deadSecond)
                {
                    int tmp = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = tmp;
                    swapped = true;
                }
            }
            if (!swapped) break;
        }
    }

    /** Sprites 0..3 are the player's units, 4..7 the enemy's. */
    private static boolean isDeadSprite(int sprite) {
        // Deadness comes from the current counts, not from the alive flags set in startBattle.
        return (sprite > 3 && enemyUnits[sprite-4] <=0 ) || // мёртвый враг
                (sprite < 4 && playerUnits[sprite] <=0 );     // мёртвый юнит игрока
    }

}
