/**
 * Screen handlers for the game's states. Each enter or open method sets up soft keys and widgets,
 * and the matching handle method reads input bits with isBitSet. setSoftKeys pairs each label with
 * the bit its key raises, which is why most handlers test 62 and 63.
 */
public final class FontMetrics extends StateMachine {
    public static long startTime = -1L;
    private static int[][] slotGrid = new int[15][5];
    private static long lastTick;
    private static int tickCount;
    private static int frameIndex;
    public static final int[][] actionTable;
    public static final int[][] pageOrder;
    public static final int[][] levelGrid;
    public static final int[] levelSizes;
    public static final int tileCount;
    public static final int boardSize2;
    public static byte[] buttonLabels;
    public static byte[] correctAnswer;
    public static byte curDir;
    public static byte[] attrBytes;
    public static int pageIndex;
    public static int column3;
    public static int cursorCol2;
    public static int columnCount2;
    public static int savedCursor;
    public static int panelOffset;
    public static boolean isContinue;
    public static int turnCount;
    public static byte[] cellStates;
    public static char[] altChars;
    public static byte currentLevel;
    public static int[] cardIds;
    public static int[] filledSlots;
    public static int cursorCol;
    public static boolean boardFull;
    public static boolean gameOver;
    public static int cursor;
    public static int score;
    public static int lastEvent;
    public static int carryOver;
    public static final byte[] choicesBytes;
    public static byte nextDir;
    public static int highScore;
    public static boolean hintsEnabled;
    public static boolean confirmAction;
    public static boolean musicOn;
    public static int[] levelTable;
    public static short[] tileValues;
    public static byte[] delayBytes;
    private static int[] pickSlots;
    private static int idleFrames;
    public static AppHost canvasView;
    public Widget[] buttonList = null;
    public static boolean flagG;
    public static boolean flagI;
    public static int cursorFrame;
    public static int actionDelay;
    public int pendingSlot = -1;
    public int pressedIndex = -1;
    public boolean active = true;
    private static int lockedMask;

    public final void startNewGame() {
        GameState.vibrate = true;
        GameState.level = 0;
        AppHost.resetInput();
        canvasView.setSoftKeys(20, (byte) 62, 26, (byte) 63);
        if (previousState != 13 && GameState.language != 40) {
            // cursor 0 starts the first page. cursor equal to levelSizes[0] loads the second page.
            if (cursor == 0) {
                addItem((byte) 6, 0, false, true);
                startPage(1993);
                active = true;
                addItem((byte) 71, 0, false, false);
                addItem((byte) 70, 0, false, true);
                return;
            }
            if (cursor == levelSizes[0]) {
                addItem((byte) 6, 0, false, true);
                loadPage(2043, false);
                addItem((byte) 71, 0, false, false);
                addItem((byte) 70, 0, false, true);
                return;
            }
        } else if (GameState.language == 40) {
            // The 1 s countdown is created paused. It is resumed only once item 74 is confirmed in
            // processGameInput.
            lastEvent = startTimer(1000, 83, true);
            pauseTimer(lastEvent);
            addItem((byte) 6, 0, false, true);
            addItem((byte) 71, 0, false, false);
            addItem((byte) 70, 0, false, true);
            redrawBoard();
            AppHost.redrawPending = false;
        }
    }

    public final void processGameInput() {
        // While item 71 is selectable but neither visible nor active, all board input is ignored.
        if (isSelectable((byte) 71) && !isVisible((byte) 71) && !isActive((byte) 71)) {
            return;
        }

        // While item 74 is pending, 62 places the board, resumes the countdown and switches to the
        // in-game soft keys, and 63 pauses the countdown before leaving.
        if (isSelectable((byte) 74) && !isVisible((byte) 74) && !isActive((byte) 74)) {
            if (isBitSet(62)) {
                removeItem(74);
                if (buttonList != null) {
                    // Place the stored widgets one diagonal at a time
                    do {
                        // Each pass lays one anti-diagonal of the 7x7 board. Its cells sit 6 apart
                        // in the row-major list, one row down and one column left each step. For
                        // rank 9, count is 14-9=5 and offset is 2, giving indexes 8+6*2=20, 26,
                        // 32, 38, 44.
                        int slot = findSlot(70);
                        int count = GameState.rank;
                        int offset = 0;
                        if (GameState.rank > 7) {
                            count = 14 - count;
                            offset = GameState.rank - 7;
                        }
                        for (int i1 = 0; i1 < count; i1++) {
                            // Rank 1 reads only index 0 and rank 13 reads only index 12+6*6=48, so
                            // buttonList must hold at least 49 widgets.
                            placeWidget(slot, buttonList[(GameState.rank - 1) + 6 * (offset + i1)]);
                        }
                        GameState.rank++;
                    } while (GameState.rank < 14);
                    // Clearing the list keeps a later confirm from placing the widgets a second
                    // time.
                    buttonList = null;
                }
                MidiPlayer.play(3, -1, true);
                // lastEvent is -1 when no countdown timer exists, so every timer call on it is
                // guarded.
                if (lastEvent >= 0) resumeTimer(lastEvent);
                drawCell(cursorCol);
                AppHost.resetInput();

                canvasView.setSoftKeys(22, (byte) 62, 26, (byte) 63);

            } else if (isBitSet(63)) {
                if (lastEvent >= 0) pauseTimer(lastEvent);
                pushState();
            }
            return;
        }
        if (isBitSet(63)) {
            if (lastEvent >= 0) pauseTimer(lastEvent);
            pushState();
            return;
        }

        if (boardFull) {
            // pendingSlot below zero marks that the end-of-board sequence has not started yet, so
            // this setup runs once. It starts a 3 s one-shot timer (bit 77) and a 100 ms repeating
            // timer (bit 85).
            if (gameOver && pendingSlot < 0) {
                if (lastEvent >= 0) {
                    stopTimer(lastEvent);
                    lastEvent = -1;
                }
                AppHost.resetInput();
                canvasView.setSoftKeys(20, (byte) 62, 26, (byte) 63);
                pendingSlot = startTimer(3000, 77, false);
                resumeTimer(pendingSlot);
                pressedIndex = startTimer(100, 85, true);
                resumeTimer(pressedIndex);
                for (int i = 0; i < altChars.length; i++) drawCursor(cardIds[i]);
                MidiPlayer.stopPlayer();
                return;
            }
            // The sequence ends when the 3 s timer fires or the player confirms early. Both timers
            // are stopped and their ids reset to -1.
            if (gameOver && (isBitSet(77) || isBitSet(62))) {
                if (pendingSlot >= 0) {
                    stopTimer(pendingSlot);
                    pendingSlot = -1;
                }
                if (pressedIndex >= 0) {
                    stopTimer(pressedIndex);
                    pressedIndex = -1;
                }
                // Levels above 2 go straight to state 33 without reloading a page.
                if (currentLevel > 2) {
                    if (lastEvent >= 0) {
                        stopTimer(lastEvent);
                        lastEvent = -1;
                    }
                    removeItem(71);
                    AppHost.stopEffects();
                    AppHost.resetInput();

                    scheduleStateWithEntry((byte) 33);
                    return;
                }
                if (gameOver) {
                    if (lastEvent >= 0) {
                        stopTimer(lastEvent);
                        lastEvent = -1;
                    }
                    // On level 2, screen 34 is shown only the first time. Clearing active makes
                    // the next confirm fall through to the page reload.
                    if (currentLevel == 2 && active) {
                        active = false;
                        AppHost.clearScreen();
                        enterScreen((byte) 34);
                        AppHost.redrawPending = false;
                        return;
                    }
                    AppHost.stopEffects();
                    removeItem(70);
                    removeItem(71);
                    removeItem(74);
                    loadPage(currentLevel == 1 ? 1993 : 2043, false);
                    // Reaching tileCount cells on level 1, or boardSize2 on other levels, moves to
                    // state 40 instead of setting up another board.
                    if (cursor == (currentLevel == 1 ? tileCount : boardSize2)) {
                        pauseTimer(lastEvent);
                        scheduleStateWithEntry((byte) 40);
                        return;
                    }
                    addItem((byte) 71, 0, false, false);
                    addItem((byte) 70, 0, false, true);
                    redrawBoard();
                    return;
                }
            } else if (gameOver && currentLevel == 2 && active) {
                return;
            }
        }

        // Bit 83 comes from the 1 s repeating timer, so carryOver counts down once per second and
        // state 33 follows when it reaches 0.
        if (isBitSet(83)) {
            carryOver -= 1;
            // Setting the delay to the sequence length minus 2 and clearing completion restarts
            // item 71's animation.
            setWidgetDelay((byte) 71, Resources.getSequenceCount(71) - 2);
            setCompleted(findSlot(71), false);
            if (carryOver == 0) {
                stopTimer(lastEvent);
                lastEvent = -1;
                removeItem(71);
                AppHost.stopEffects();
                AppHost.resetInput();

                scheduleStateWithEntry((byte) 33);
            }
        }
        // The cursor moves on a 7x7 grid and wraps around at the edges
        if (isBitSet(62)) {
            advanceRound();
            drawCell(cursorCol);
            setWidgetDelay((byte) 71, Resources.getSequenceCount(71) - 2);
            setCompleted(findSlot(71), false);
            redrawBoard();
        } else if (isBitSet(14)) {
            // Cursor moves are ignored while the end-of-board sequence runs.
            if (boardFull && gameOver) return;
            cursorCol -= 1;
            // Stepping left from the first column of a row wraps to its last column. 14 becomes
            // 13, (13+1)%7 is 0, so it ends at 20. 0 becomes -1 and then 6.
            cursorCol += (cursorCol + 1) % 7 == 0 ? 7 : 0;
            drawCell(cursorCol);
        } else if (isBitSet(15)) {
            if (boardFull && gameOver) return;
            cursorCol += 1;
            // Stepping right from the last column wraps to the row start. 6 becomes 7, 7%7 is 0,
            // so it ends at 0.
            cursorCol -= cursorCol % 7 == 0 ? 7 : 0;
            drawCell(cursorCol);
        } else if (isBitSet(12)) {
            if (boardFull && gameOver) return;
            cursorCol -= 7;
            // Moving up from the top row wraps to the bottom row in the same column. 3 becomes -4,
            // then 45.
            cursorCol += cursorCol < 0 ? 49 : 0;
            drawCell(cursorCol);
        } else if (isBitSet(13)) {
            if (boardFull && gameOver) return;
            cursorCol += 7;
            // Moving down from the bottom row wraps to the top. 45 becomes 52, then 3.
            cursorCol -= cursorCol >= 49 ? 49 : 0;
            drawCell(cursorCol);
        }
    }

    public final void resetSelection() {
        MidiPlayer.stopPlayer();
        MidiPlayer.currentSound = -1;
    }

    public final void prepareRound() {
        GameState.vibrate = true;
        GameState.level = 0;
        canvasView.setSoftKeys(20, (byte) 62, 26, (byte) 63);
        resetViews();
        if (carryOver > 0) {
            copyBuffer();
            addItem((byte) 18, 0, false, false);
            addItem((byte) 72, 0, false, false);
            MidiPlayer.play(6, 1, true);
        } else {
            addItem((byte) 19, 0, false, false);
            GameState.page = 0;
            // Each 500 ms tick of bit 77 reveals one card in handleSelection.
            pendingSlot = startTimer(500, 77, false);
            resumeTimer(pendingSlot);
        }
        GameState.inMenu = false;
        // inMenu becomes true if score meets any of the first five levelTable thresholds, so
        // levelTable needs at least five entries. The loop stops at the first match.
        for (int i = 0; i < 5 && !GameState.inMenu; i++)
            if (score >= levelTable[i]) GameState.inMenu = true;
    }

    public final void handleSelection() {
        if (isBitSet(62)) {
            if (pendingSlot >= 0) {
                GameState.page = 0;
                stopTimer(pendingSlot);
                pendingSlot = -1;
            }
            AppHost.clearScreen();
            if (GameState.inMenu) enterScreen((byte) 35);
            else {
                enterScreen((byte) 39);
                // Only the path to screen 39 resets the score. Screen 35 keeps it.
                score = 0;
            }
        } else if (isBitSet(63)) {
            pushState();
        } else if (isBitSet(77)) {
            // One card is drawn per tick and the timer is restarted. After the last card one
            // further tick passes. When page reaches altChars.length + 1 the timer stops and item
            // 73 appears.
            if (GameState.page < altChars.length) {
                drawIcon(cardIds[GameState.page]);
                GameState.page++;
                resetTimer(pendingSlot);
                return;
            } else {
                GameState.page++;
                if (GameState.page == altChars.length + 1) {
                    GameState.page = 0;
                    stopTimer(pendingSlot);
                    pendingSlot = -1;
                    AppHost.stopEffects();
                    removeItem(70);
                    addItem((byte) 73, 0, false, false);
                    MidiPlayer.play(5, 1, true);
                }
            }
        }
    }

    public final void resetToTitle() {
        GameState.vibrate = true;
        GameState.level = 0;
        GameState.loaded = false;
        canvasView.setSoftKeys(-1, (byte) -1, 26, (byte) 63);
        openDetail();
    }

    public final void handleActionKey() {

        byte[] inputBytes = null;
        if (isVisible((byte) 27)) {
            TextEditor te = (TextEditor) AppHost.getWidget(22, 0);
            inputBytes = te.getData();
            // The confirm key is labelled only while the editor holds text.
            if (inputBytes != null && inputBytes.length > 0) {
                canvasView.setSoftKeys(20, (byte) 62, 26, (byte) 63);
            } else {
                canvasView.setSoftKeys(-1, (byte) -1, 26, (byte) 63);
            }
        }
        if (isBitSet(62) && isVisible((byte) 27)) {
            // actionTable is indexed by frameCount and the menu choice kept in GameState.score.
            // The case picks which list gets the entry and which state follows.
            switch (actionTable[GameState.frameCount][GameState.score]) {
                case 6 -> {
                    insertTopEntry((byte) 0, inputBytes);
                    resetGame();
                    startCommand(2, (byte) 37, false);
                }
                case 8 -> {
                    insertTopEntry((byte) 2, inputBytes);
                    currentLevel = 1;
                    cursor = 0;
                    score = 0;
                    startCommand(2, (byte) 39, false);
                }
                case 10 -> {
                    insertTopEntry((byte) 1, inputBytes);
                    releaseBoards();
                    startCommand(2, (byte) 38, false);
                }
                default -> {
                }
            }
        } else if (isBitSet(63)) {
            pushState();
        }
    }

    public final void openMainMenu() {
        GameState.vibrate = false;
        AppHost.clearScreen();
        GameState.frameCount = 2;
        // randomSeed carries the choice set by the choice handlers, or 3 from handleCursorMove.
        // Copying it to score makes it the actionTable column read by the later handlers.
        GameState.score = GameState.randomSeed;

        canvasView.setSoftKeys(22, (byte) 62, 21, (byte) 63);

        addItem((byte) 6, 0, false, true);
        GameState.frameCount = 2;

        switch (GameState.target) {
            case 0 -> addItem((byte) 34, 0, false, true);
            default -> addItem((byte) 32, 0, false, true);
        }
        pickRandomLevel();
    }

    public final void handleCursorMove() {
        // Bit 13 plays item 33 forwards from its current frame. Bit 12 plays it mirrored, starting
        // from its last frame.
        if (isBitSet(13)) {
            setMirrored(findSlot(33), false);
            setCompleted(findSlot(33), false);
            MidiPlayer.playSound(14, MidiPlayer.volumeIndex);
        } else if (isBitSet(12)) {
            setMirrored(findSlot(33), true);
            setWidgetDelay((byte) 33, Resources.getSequenceCount(33) - 1);
            setCompleted(findSlot(33), false);
            MidiPlayer.playSound(14, MidiPlayer.volumeIndex);
        } else if (isBitSet(62)) {
            switch (actionTable[GameState.frameCount][GameState.score]) {
                case 6 -> {
                    startCommand(0, (byte) 37, false);
                    return;
                }
                case 7 -> {
                    startCommand(0, (byte) 38, false);
                    return;
                }
                case 8 -> {
                    startCommand(0, (byte) 39, false);
                    return;
                }
                default -> {
                    return;
                }
            }
        } else if (isBitSet(63)) {
            removeLast(3);
            startCommand(0, (byte) 5, true);
            // 3 is stored as the choice for the next openMainMenu.
            GameState.randomSeed = 3;
            return;
        }
        if (isBitSet(84)) {
            cycleMode();
        }
    }

    public final void openPauseMenu() {
        GameState.vibrate = false;
        GameState.loaded = false;
        AppHost.clearScreen();

        // Languages 36, 44 and 45 get both soft keys, with 66 on the left. All others show only
        // the right key, raising 61.
        if (GameState.language != 36
                && GameState.language != 44
                && GameState.language != 45) {

            canvasView.setSoftKeys(-1, (byte) -1, 26, (byte) 61);
        } else {

            canvasView.setSoftKeys(30, (byte) 66, 21, (byte) 63);
        }

        openPanel();
        MidiPlayer.play(2, 1, true);
    }

    public final void handleChoiceZero() {
        if (isBitSet(63)) {
            // Each choice handler stores its own index, 0, 1 or 2, before leaving, so openMainMenu
            // can read it back.
            GameState.randomSeed = 0;
            startCommand(1, (byte) 36, false);
        } else if (isBitSet(61)) {
            GameState.randomSeed = 0;
            startCommand(1, (byte) 5, false);
        } else if (isBitSet(66)) {
            startCommand(1, (byte) 44, false);
        }
    }

    public final void clearPanel() {
        MidiPlayer.stopPlayer();
    }

    public final void openOptionsMenu() {
        GameState.vibrate = false;
        AppHost.clearScreen();

        if (GameState.language != 36
                && GameState.language != 44
                && GameState.language != 45) {

            canvasView.setSoftKeys(-1, (byte) -1, 26, (byte) 61);
        } else {

            canvasView.setSoftKeys(30, (byte) 66, 21, (byte) 63);
        }

        openPanel();
        MidiPlayer.play(2, 1, true);
    }

    public final void handleChoiceOne() {
        if (isBitSet(63)) {
            GameState.randomSeed = 1;

            startCommand(1, (byte) 36, false);
        } else if (isBitSet(61)) {
            GameState.randomSeed = 1;
            startCommand(1, (byte) 5, false);
        } else if (isBitSet(66)) {
            startCommand(1, (byte) 44, false);
        }
    }

    public final void clearOverlay() {
        MidiPlayer.stopPlayer();
    }

    public final void openHelpMenu() {
        GameState.vibrate = false;
        AppHost.clearScreen();

        if (GameState.language != 36
                && GameState.language != 44
                && GameState.language != 45) {

            canvasView.setSoftKeys(-1, (byte) -1, 26, (byte) 61);
        } else {

            canvasView.setSoftKeys(30, (byte) 66, 21, (byte) 63);
        }

        openPanel();
        MidiPlayer.play(2, 1, true);
    }

    public final void handleChoiceTwo() {
        if (isBitSet(63)) {
            GameState.randomSeed = 2;

            startCommand(1, (byte) 36, false);
        } else if (isBitSet(61)) {
            GameState.randomSeed = 2;
            startCommand(1, (byte) 5, false);
        } else if (isBitSet(66)) {
            startCommand(1, (byte) 44, false);
        }
    }

    public final void clearStatus() {
        MidiPlayer.stopPlayer();
    }

    public final void startBattle2() {
        GameState.vibrate = true;
        GameState.level = 0;
        AppHost.resetInput();
        canvasView.setSoftKeys(20, (byte) 62, 26, (byte) 63);
        openPanel();
        MidiPlayer.play(1, 1, true);
    }

    public final void handleBattleInput() {
        if (isBitSet(62)) {
            // Only selection 1 goes to state 27. Any other value first removes items 13 and 12.
            if (GameState.selected == 1) {
                startCommand(1, (byte) 27, false);
            } else {
                removeItem(13);
                removeItem(12);
                startCommand(1, (byte) 32, false);
            }
        } else if (isBitSet(63)) {
            pushState();
        }
    }

    public final void openInventory() {
        GameState.vibrate = true;
        GameState.level = 0;
        canvasView.setSoftKeys(20, (byte) 62, 26, (byte) 63);
        addItem((byte) 6, 0, false, true);
        addItem((byte) 48, 0, false, true);
        setCompleted(findSlot(48), true);
        addItem((byte) 75, 0, false, false);
    }

    public final void handleInventoryInput() {
        if (isBitSet(62)) {
            // The first confirm only finishes item 75's animation. A confirm while it is visible
            // clears the flag, saves and moves on.
            if (isVisible((byte) 75)) {
                hintsEnabled = false;
                saveRecords();
                scheduleStateWithEntry((byte) 22);
            } else {
                setCompleted(findSlot(75), false);
            }
        } else if (isBitSet(63)) {
            pushState();
        }
    }

    public final void openStatusScreen() {
        GameState.vibrate = true;
        GameState.level = 0;
        canvasView.setSoftKeys(20, (byte) 62, 26, (byte) 63);
        addItem((byte) 59, Resources.getSequenceCount(59) - 1, false, true);
        addItem((byte) 76, 0, false, false);
    }

    public final void handleStatusInput() {
        if (isBitSet(62)) {
            // Same two-step confirm as the inventory. isContinue chooses between entering screen
            // 25 directly and scheduling state 27.
            if (isVisible((byte) 76)) {
                confirmAction = false;
                saveRecords();
                if (isContinue) {
                    AppHost.clearScreen();
                    enterScreen((byte) 25);
                } else {
                    scheduleStateWithEntry((byte) 27);
                }
            } else {
                setCompleted(findSlot(76), false);
            }
        } else if (isBitSet(63)) {
            pushState();
        }
    }

    public final void openSaveScreen() {
        GameState.vibrate = true;
        GameState.level = 0;
        canvasView.setSoftKeys(20, (byte) 62, 26, (byte) 63);
        addItem((byte) 6, 0, false, true);
        addItem((byte) 77, 0, false, false);
    }

    public final void handleSaveInput() {
        if (isBitSet(62)) {
            if (isVisible((byte) 77)) {
                musicOn = false;
                saveRecords();
                AppHost.clearScreen();
                scheduleStateWithEntry((byte) 34);
            } else {
                setCompleted(findSlot(77), false);
            }
        } else if (isBitSet(63)) {
            pushState();
        }
    }

    public final void enterCredits() {
        GameState.vibrate = false;
        MidiPlayer.stopPlayer();
        MidiPlayer.currentSound = -1;
        AppHost.resetInput();
        canvasView.setSoftKeys(27, (byte) 62, 28, (byte) 63);
        openPanel();
    }

    public final void handleItemInput() {
        if (isBitSet(62)) {
            flagI = true;
            actionDelay = 4;
            switch (GameState.language) {
                case 37 -> initLevelOne();
                case 38 -> initLevelTwo();
                case 39 -> initLevelThree();
                default -> {
                }
            }
            scheduleStateWithEntry((byte) 45);
            return;
        }
        if (isBitSet(63)) {
            // Returning to the board state 32 redraws the filled cells and the cursor, then
            // resumes music and the countdown.
            if (GameState.language == 32) {
                removeLast(2);
                // 49 marks the end of the filled slots
                for (int i1 = 0; i1 < filledSlots.length && filledSlots[i1] != 49; i1++) {
                    drawCell(filledSlots[i1]);
                }
                drawCell(cursorCol);
                MidiPlayer.play(3, -1, true);
                resumeTimer(lastEvent);
            }

            // language holds the state to return to, so back always leaves for that state.
            startCommand(1, GameState.language, false);
        }
    }

    public final void exitToTitle() {
        GameState.vibrate = false;
        AppHost.clearScreen();
        openPanel();
        canvasView.setSoftKeys(-1, (byte) -1, 34, (byte) 63);
    }

    public final void handleGameOver() {
        if (isBitSet(61)) {
            enterScreen((byte) 36);
        } else if (isBitSet(63)) {
            switch (actionTable[GameState.frameCount][GameState.score]) {
                case 6 -> startCommand(1, (byte) 37, false);
                case 7 -> startCommand(1, (byte) 38, false);
                case 8 -> startCommand(1, (byte) 39, false);
                case 13 -> {
                    GameState.randomSeed = 1;
                    startCommand(1, (byte) 6, false);
                }
                default -> {
                }
            }
        }
    }

    public final void enterLoadScreen() {
        GameState.vibrate = false;
        AppHost.clearScreen();
        canvasView.setSoftKeys(27, (byte) 62, 28, (byte) 63);
        openPanel();
    }

    public final void handleTitleInput() {
        if (isBitSet(62)) {
            GameState.ammo = 0;
            restoreProgress();
            startCommand(1, (byte) 21, false);
        }
        if (isBitSet(63)) {
            endGame();
            clearQuestion();
            startCommand(1, (byte) 19, false);
        }
    }

    public final void enterResultScreen() {
        GameState.vibrate = false;
        resetAll();
        addItem((byte) 31, 0, false, false);

        AppHost.resetInput();

        canvasView.setSoftKeys(33, (byte) 62, -1, (byte) -1);
    }

    public final void handleResultInput() {
        if (isBitSet(62)) {
            removeLast(1);
            clearPieces();
            // The flags and state saved in GameState are restored. super.state is set directly, so
            // no scheduled entry runs.
            flagI = GameState.gameOver;
            flagG = GameState.cheatEnabled;
            cursorFrame = 0;
            getTimerEvent(GameState.direction);
            super.state = GameState.mode;
        }
    }

    public final void enterPausedState() {
        // GameState.musicOn guards the pause setup so it runs once per pause. moveCardFocus and
        // handleFormationInput clear it when leaving.
        if (!GameState.musicOn) {
            GameState.vibrate = false;
            GameState.musicOn = true;
            resetAll();
            GameState.lives = 0;
            if (MidiPlayer.loopFlag != -1) MidiPlayer.currentSound = -1;
            addItem((byte) 31, 0, false, false);
        }

        AppHost.resetInput();

        canvasView.setSoftKeys(22, (byte) 62, -1, (byte) -1);
        AppHost.repaintAll = true;
        AppHost.repaintKeys = true;

        AppHost.setRunning(false);
    }

    public final void moveCardFocus() {
        if (isBitSet(12)) {
            // lives wraps over 0..length-1 of the current page. The widget at index length is the
            // selection image.
            GameState.lives = GameState.lives == 0 ? pageOrder[GameState.level].length - 1 : GameState.lives - 1;
            Rect rect = ((SpriteImage) AppHost.getWidget(31, GameState.lives)).bounds;
            Widget selImg = (SpriteImage) AppHost.getWidget(31, pageOrder[GameState.level].length);
            // Centre the selection image over the focused card
            selImg.moveTo(
                    rect.left - (selImg.bounds.getWidth() - rect.getWidth() >> 1),
                    rect.top - (selImg.bounds.getHeight() - rect.getHeight() >> 1));
        } else if (isBitSet(13)) {
            GameState.lives = GameState.lives == pageOrder[GameState.level].length - 1 ? 0 : GameState.lives + 1;
            Rect rect = ((SpriteImage) AppHost.getWidget(31, GameState.lives)).bounds;
            Widget selImg = (SpriteImage) AppHost.getWidget(31, pageOrder[GameState.level].length);
            // Shift binds looser than minus, so the whole size difference is halved. For a card at
            // left 40, width 20 and an image of width 28, x is 40-(8>>1)=36.
            selImg.moveTo(
                    rect.left - (selImg.bounds.getWidth() - rect.getWidth() >> 1),
                    rect.top - (selImg.bounds.getHeight() - rect.getHeight() >> 1));
        } else if (isBitSet(62)) {
            switch (pageOrder[GameState.level][GameState.lives]) {
                case 14:
                    GameState.vibrate = true;
                    switch (GameState.keyState) {

                        case 22:
                            MidiPlayer.play(7, -1, true);
                            break;
                        case 32:
                            // Resuming the board while item 74 awaits confirmation leaves music
                            // and the countdown stopped.
                            if (isSelectable((byte) 74) && !isVisible((byte) 74) && !isActive((byte) 74)) {
                                break;
                            }
                            System.currentTimeMillis();
                            // Music restarts only outside the end-of-board sequence, and only if a
                            // sound was current.
                            if ((!boardFull || !gameOver) && MidiPlayer.currentSound != -1)
                                MidiPlayer.play(3, -1, true);
                            if (lastEvent >= 0) resumeTimer(lastEvent);
                            break;
                        default:
                            break;
                    }
                    removeLast(1);
                    clearPieces();
                    GameState.musicOn = false;
                    getTimerEvent(GameState.keyState);
                    // prevKey is restored directly as the state, and musicOn is cleared so the
                    // next pause sets up again.
                    super.state = GameState.prevKey;
                    return;
                case 15:
                    flagI = true;
                    // Each menu entry sets flagI and a delay of 4 before scheduling its state.
                    // Back from the map screens uses 5.
                    actionDelay = 4;
                    scheduleStateWithEntry((byte) 17);
                    return;
                case 16:
                    flagI = true;
                    actionDelay = 4;
                    scheduleStateWithEntry((byte) 18);
                    break;
                case 17:
                    flagI = true;
                    actionDelay = 4;
                    scheduleStateWithEntry((byte) 14);
                    return;
                case 18:
                    flagI = true;
                    actionDelay = 4;
                    scheduleStateWithEntry((byte) 15);
                    return;
                case 19:
                    flagI = true;
                    actionDelay = 4;
                    scheduleStateWithEntry((byte) 16);
                    return;
                default:
                    break;
            }

        }
    }

    public final void exitToMenu() {
        AppHost.resetInput();
        canvasView.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
        openDetail();
    }

    public final void handleMapInput() {
        if (isBitSet(63)) {
            flagI = true;
            actionDelay = 5;
            // The map and world screens differ only in how many items back removes, 1 or 2. Bits
            // 46 and 47 scroll the panels one 210 step either way.
            removeLast(1);
            scheduleStateWithEntry((byte) 13);
        }
        if (isBitSet(46)) {
            updatePanels(-1, 210);
        }
        if (isBitSet(47)) {
            updatePanels(1, 210);
        }
    }

    public final void exitToWorldMap() {
        AppHost.resetInput();

        canvasView.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
        openDetail();
    }

    public final void handleWorldInput() {
        if (isBitSet(63)) {
            flagI = true;
            actionDelay = 5;
            removeLast(2);
            scheduleStateWithEntry((byte) 13);
        }

        if (isBitSet(46)) {
            updatePanels(-1, 210);
        }
        if (isBitSet(47)) {
            updatePanels(1, 210);
        }
    }

    public final void enterFormation() {
        GameState.initialSlot = savedCursor;
        AppHost.resetInput();
        canvasView.setSoftKeys(22, (byte) 62, 21, (byte) 63);
        // delay starts at the saved slot and wraps over 0..4. Widget 5 is the marker centred over
        // the chosen slot.
        GameState.delay = savedCursor;
        addItem((byte) 30, Resources.getSequenceCount(30) - 1, false, false);
    }

    public final void handleFormationInput() {
        if (isBitSet(12)) {
            GameState.delay = GameState.delay == 0 ? 4 : GameState.delay - 1;
            Rect rect = ((SpriteImage) AppHost.getWidget(30, GameState.delay)).bounds;
            Widget roomStars = (SpriteImage) AppHost.getWidget(30, 5);
            roomStars.moveTo(
                    rect.left - (roomStars.bounds.getWidth() - rect.getWidth() >> 1),
                    rect.top - (roomStars.bounds.getHeight() - rect.getHeight() >> 1));
        } else if (isBitSet(13)) {
            GameState.delay = GameState.delay == 4 ? 0 : GameState.delay + 1;
            Rect rect = ((SpriteImage) AppHost.getWidget(30, GameState.delay)).bounds;
            Widget roomStars = (SpriteImage) AppHost.getWidget(30, 5);
            roomStars.moveTo(
                    rect.left - (roomStars.bounds.getWidth() - rect.getWidth() >> 1),
                    rect.top - (roomStars.bounds.getHeight() - rect.getHeight() >> 1));
        } else if (isBitSet(62)) {
            // The chosen slot is kept for the next visit. All bits, queued steps, timers and
            // pieces are cleared before entering screen 27.
            savedCursor = GameState.delay;
            AppHost.clearScreen();
            resetBits(-1000);
            resetQueue();
            cancelAllTimers();
            clearPieces();
            GameState.musicOn = false;
            // The current key state is stored as previousState. startNewGame skips its page setup
            // when this is 13.
            previousState = GameState.keyState;
            enterScreen((byte) 27);
        } else if (isBitSet(63)) {
            flagI = true;
            actionDelay = 5;
            removeLast(1);
            scheduleStateWithEntry((byte) 13);
        }
    }

    public final void leaveFormation() {
        AppHost.resetInput();

        canvasView.setSoftKeys(-1, (byte) -1, 21, (byte) 63);

        openPanel();
        GameState.difficulty = MidiPlayer.volumeIndex;
    }

}
