import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class FontMetrics extends StateMachine {
    public static long startTime = -1L;
    private static int[][] timers = new int[15][5];
    private static long lastTime;
    private static int timerCount;
    public static final int[][] patternIds;
    public static final int[] valueTable;
    public static final int baseWidth;
    public static final int baseHeight;
    public static byte[] dataBytes;
    public static byte[] extraBytes;
    public static int selectedIndex;
    public static int itemIndex;
    public static byte modeFlag;
    public static byte[] saveData;
    public static int posX;
    public static int posY;
    public static int offsetX;
    public static int offsetY;
    public static int pageCount;
    public static int lineCount;
    public static int timeLeft;
    public static int bonusValue;
    public static int bestValue;
    public static int[] valueList;
    public static boolean paused;
    public static boolean soundEnabled;
    public static int soundIndex;
    public static final byte[] defaultBytes;
    public static RecordStore recordStore;
    public static boolean hasBonus;
    public static byte dataVersion;
    public static boolean loaded;
    public static FontMetrics instance;
    public static short[] animFrames;
    public static short[] rowLengths;
    public static byte[] slotTypes;
    public static short height;
    private static final int[] bitmask;
    private static int[] pickSlots;
    private static int errorCount;
    private static int cursorTarget;
    public static Widget[][] hintRows;
    public static int[] hintCounts;
    private static int[] queueBackup;
    private static int lastSelection;
    private static Widget[][] rowsCache;
    public static AppHost canvasView;
    public static boolean transitionActive;
    public static boolean flagSet;
    public static int boardSize;
    public static int cursorFrame;
    public static int actionDelay;
    public static Image backBuffer;
    public static Image bgImage;
    public static int[][] floodGrid;
    private byte curRow = 0;
    private int pressTicks = 0;
    public static int pageIndex;

    private static final void layoutSelectionRow(int row, int col) {
        if(col == 0 && GameState.hasSave) {
            GameState.locked = true;
            setCompleted(row, true);
        }

        if(col == rowLengths[row] - 1)
            return;

        SpriteItem current = getCellB(row, 0);
        SpriteItem previous = getCellB(row, 1);

        current.textAlign = 1;
        previous.textAlign = 1;

        current.setTextId(patternIds[GameState.frameCount][GameState.score]);
        // When score is 0, the previous marker wraps to the last entry of the pattern row.
        previous.setTextId(GameState.score > 0 ? patternIds[GameState.frameCount][GameState.score - 1]
                : patternIds[GameState.frameCount][patternIds[GameState.frameCount].length - 1]);

        current.setFocused(true);

        Widget sI;
        removeWidget(sI = getCellS(row, 0));

        int width = Resources.images[24].getWidth();
        // centres the row of markers inside the cell
        int startX = sI.bounds.getPageCount() - (patternIds[GameState.frameCount].length - 1) * Resources.images[25].getWidth()
                - width >> 1;
        // Half the height difference between the two marker images. Only the selected marker is
        // raised by it.
        int raiseY = Resources.images[24].getHeight() - Resources.images[25].getHeight() >> 1;

        // Marker index equal to GameState.score uses image 24 and the others use image 25. The
        // removed cell's bounds are still read to place them.
        for (int index = patternIds[GameState.frameCount].length; --index >= 0;)
            placeWidget(row, new SpriteImage((short)(sI.bounds.x + startX + width * index),
                    (short)(sI.bounds.y - (index == GameState.score ? raiseY : 0)), index == GameState.score ? 24 : 25, (byte) 0));
    }

    /**
     * Which end of the row triggers the next item depends on GameState.hasSave. Without it, the
     * last column does; with it, column 0 does, which only locks GameState. removeLast(1) drops
     * the finished item before its successor is added.
     */
    private static final void onLastRowSelected(int row, int col) {
        if(col == rowLengths[row] - 1 && !GameState.hasSave) {
            removeLast(1);
            switch(instance.state) {
                case 29:
                    addItem((byte) 68, 0, false, false);
                    return;
                default:
                    addItem((byte) 13, 0, false, false);
                    return;
            }
        } else if(col == 0 && GameState.hasSave) {
            GameState.locked = true;
        }
    }

    private static final void onFirstRowSelected(int row, int col) {
        if(col == 0 && GameState.hasSave) {
            removeLast(1);
            switch(instance.state) {
                case 29:
                    addItem((byte) 68, 0, false, false);
                    return;
                default:
                    addItem((byte) 13, 0, false, false);
                    return;
            }
        }
    }

    private static final void markRowCleared(int row, int col) {
        if(!GameState.hasSave)
            GameState.locked = true;
    }

    private static final void onRowNavigate(int row, int col) {
        if(col == rowLengths[row] - 1 && !GameState.hasSave) {
            removeLast(1);
            switch(instance.state) {
                case 21:
                    if(hasBonus) {
                        addItem((byte) 46, 0, false, false);
                    } else {
                        addItem((byte) 26, 0, false, false);
                    }
                    return;
                case 31:
                case 26:
                    addItem((byte) 30, 0, false, false);
                    return;
                case 35:
                    addItem((byte) 22, 0, false, false);
                    return;
                default:
                    addItem((byte) 26, 0, false, false);
                    return;
            }
        } else if(col == 0 && GameState.hasSave) {
            GameState.locked = true;
        }
    }

    private static final void onSelectDefault(int row, int col) {
        if(col == 0 && GameState.hasSave) {
            removeLast(1);
            switch(instance.state) {
                case 26:
                    addItem((byte) 30, 0, false, false);
                    return;
                default:
                    addItem((byte) 26, 0, false, false);
                    return;
            }
        }
    }

    private static final void markDirty(int row, int col) {
        if(!GameState.hasSave)
            GameState.locked = true;
    }

    private static final void onSelectExit(int row, int col) {
        if(col == rowLengths[row] - 1 && !GameState.hasSave) {
            removeLast(1);
            addItem((byte) 21, 0, false, false);
            return;
        } else if(col == 0 && GameState.hasSave) {
            GameState.locked = true;
        }
    }

    private static final void onSelectStart(int row, int col) {
        if(col == 0 && GameState.hasSave) {
            removeLast(1);
            addItem((byte) 21, 0, false, false);
        }
    }

    private static final void markRowPending(int row, int col) {
        if(!GameState.hasSave)
            GameState.locked = true;
    }

    /**
     * Slot -1 means "no key" and is ignored. The slot sets bit (slot & 31) of word (slot >> 5);
     * slot 62, for example, is bit 30 of word 1. At most 10 distinct slots are queued for
     * popQueue. Beyond that, or for a repeat, only the bit is set.
     */
    public static final void addToQueue(int slot) {
        if(slot == -1)
            return;

        if((bitmask[slot >> 5] & (1 << (slot & 31))) == 0)
            bitmask[slot >> 5] |= 1 << (slot & 31);

        if(errorCount < 10) {
            for(int i = 0; i < errorCount; i++)
                if(pickSlots[i] == slot)
                    return;
            pickSlots[errorCount++] = slot;
        }
    }

    /**
     * The slot must be non-negative; -1 would give word index -1.
     */
    public static final void clearBit(int slot) {
        bitmask[slot >> 5] &= ~(1 << (slot & 31));
    }

    public static final boolean hasAnyBit() {
        for(int i = 0; i < bitmask.length; ++i)
            if(bitmask[i] != 0)
                return true;
        return false;
    }

    public static final boolean isBitSet(int slot) {
        return (bitmask[slot >> 5] & (1 << (slot & 31))) == 0 ? false : true;
    }

    public static final void resetQueue() {
        errorCount = 0;
        cursorTarget = 0;
    }

    public static final boolean hasQueued() {
        return errorCount > 0 ? true : false;
    }

    /**
     * Only entries below each row's count are nulled, and the row arrays themselves stay allocated
     * for reuse.
     */
    public static final void clearSlots() {
        for(byte type = 0; type < hintRows.length; type++) {
            for(int i = 0; i < hintCounts[type]; i++)
                hintRows[type][i] = null;
            hintCounts[type] = 0;
        }
    }

    /**
     * [type][pos] = widget
     */
    public static final void addSlotItem(Widget iW, byte by) {
        // Each type holds at most 20 widgets. The check comes before the lazy allocation, so a
        // full row is never replaced. Adding a widget already present does nothing.
        if(hintCounts[by] == 20)
            return;

        if(hintRows[by] == null) {
            hintRows[by] = new Widget[20];
            hintCounts[by] = 0;
        }

        for(int i = 0; i < hintCounts[by]; i++)
            if(hintRows[by][i] == iW)
                return;

        hintRows[by][hintCounts[by]] = iW;
        hintCounts[by]++;
    }

    /**
     * [type][pos] = widget
     */
    public static final void removeSlotItem(Widget iW, byte by) {
        // Every entry after the removed one moves down by one. An entry at the last array index is
        // nulled instead, since nothing follows it. The count drops only when the widget was
        // found.
        int found = -1;
        for(int i = 0; i < hintCounts[by]; i++)
            if(found == -1) {
                if(hintRows[by][i] == iW) {
                    found = i;
                    if(i < hintRows[by].length - 1)
                        hintRows[by][i] = hintRows[by][i + 1];
                    else
                        hintRows[by][i] = null;
                }
            } else if(i < hintRows[by].length - 1)
                hintRows[by][i] = hintRows[by][i + 1];
            else
                hintRows[by][i] = null;

        if(found != -1)
            hintCounts[by]--;
    }

    public static final Widget getSlotItem(byte type, int index) {
        return hintRows[type][index];
    }

    /**
     * Returns -1 once every queued slot has been read. resetQueue rewinds the read position and
     * the count but leaves the old entries in pickSlots.
     */
    public static final int popQueue() {
        if(cursorTarget == errorCount)
            return -1;
        else
            return pickSlots[cursorTarget++];
    }

    /**
     * newSlot is queued only when oldSlot was set, so a key can be turned into another action
     * without being raised twice.
     */
    public static final boolean replaceBit(int oldSlot, int newSlot) {
        if(isBitSet(oldSlot)) {
            clearBit(oldSlot);
            addToQueue(newSlot);
            return true;
        }
        return false;
    }

    /**
     * -1000 = alles auf false
     * -1001 = alles außer Bit 0x10 von bitmask[2] auf false
     */
    public static final void resetBits(int mode) {
        // The slot kept by -1001 is slot 68 (word 2, bit 4). Any other mode value leaves every bit
        // as it is.
        if(mode == -1000) {
            for(int i = 0; i < 4; i++)
                bitmask[i] = 0;
        }
        else if(mode == -1001) {
            for(int i = 0; i < 4; i++)
                if (i == 2)
                    bitmask[i] &= 16;
                else
                    bitmask[i] = 0;
        }
    }

    /**
     * Saves the queued slots, the count and a copy of each non-null hint row trimmed to its count.
     * The read position cursorTarget is not saved.
     */
    public static final void saveQueueState() {
        queueBackup = new int[pickSlots.length];

        System.arraycopy(pickSlots, 0, queueBackup, 0, pickSlots.length);

        lastSelection = errorCount;
        rowsCache = new Widget[hintRows.length][];
        for(int i = 0; i < hintRows.length; ++i)
            if(hintRows[i] != null) {
                rowsCache[i] = new Widget[hintCounts[i]];
                System.arraycopy(hintRows[i], 0, rowsCache[i], 0, rowsCache[i].length);
            }

    }

    /**
     * Must follow a saveQueueState call, because both backups are dropped afterwards. Rows that
     * were null at save time keep whatever they hold now. Entries beyond a restored count are not
     * cleared.
     */
    public static final void restoreQueueState() {
        System.arraycopy(queueBackup, 0, pickSlots, 0, pickSlots.length);

        queueBackup = null;
        errorCount = lastSelection;

        for(int i = 0; i < rowsCache.length; ++i)
            if(rowsCache[i] != null) {
                hintCounts[i] = rowsCache[i].length;
                System.arraycopy(rowsCache[i], 0, hintRows[i], 0, rowsCache[i].length);
            }

        rowsCache = (Widget[][])null;
    }

    public FontMetrics(AppHost host) {
        canvasView = host;
        attachGame(this);
    }

    /**
     * Order matters. Timers run first so their slots can be set for this frame. Queued key slots
     * are dispatched once and the queue is rewound. A running transition suppresses the normal
     * frame. The input bits are cleared only after super.tick(), so the state handlers still see
     * this frame's input. The flood fill runs last, on the frame just drawn.
     */
    public final void tick() {
        updateTimers();
        if(hasQueued()) {
            AppHost.dispatchKeys();
            resetQueue();
        }

        if(transitionActive) {
            advanceTurn();

        } else if(hasAnyBit() || AppHost.loading) {
            AppHost.beginFrame();
            if(height != 0)
                updateItems();
            super.tick();
            resetBits(-1000);

            if(flagSet)
                renderFloodFill(actionDelay);
        }
    }

    /**
     * Only actionDelay 4, the value set by handleFireKeys, paints the current screen into
     * backBuffer here.
     */
    public static final void pauseAndRender() {
        AppHost.setPaused(true);

        AppHost.recordStore.setPaused(true);

        AppHost.needsRepaint = true;
        if(actionDelay == 4) {
            Graphics graphics = FontMetrics.backBuffer.getGraphics();
            FontMetrics.canvasView.paint(graphics);
        }
    }

    /**
     * Builds a 20-row by 15-column distance map for the screen transition. Each cell ends up
     * holding one plus its step distance from the nearest seed, so with two seeds every cell takes
     * the nearer one. The screen is painted into backBuffer first so the transition has a still
     * image to reveal. Fill values outside 0 to 5 plant no seed, the first pass changes nothing,
     * and boardSize ends up as 4.
     */
    public final void renderFloodFill(int fill) {
        System.gc();
        FontMetrics.bgImage = FontMetrics.backBuffer;
        Graphics graphics = FontMetrics.bgImage.getGraphics();
        AppHost.needsRepaint = true;
        AppHost.fullRedraw = true;
        FontMetrics.canvasView.paint(graphics);
        AppHost.fullRedraw = false;
        FontMetrics.floodGrid = new int[20][];

        for(int row = 0; row < 20; ++row) {
            FontMetrics.floodGrid[row] = new int[15];
        }

        switch(fill) {
            case 0:
                FontMetrics.floodGrid[10][7] = 1;
                break;
            case 1:
                // Masking to 16 bits keeps the random value non-negative before the modulo, so the
                // indices stay within 0..19 and 0..14.
                FontMetrics.floodGrid[(RandomSource.next() & 0xffff) % 20][(RandomSource.next() & 0xffff) % 15] = 1;
                break;
            case 2:
                FontMetrics.floodGrid[0][7] = 1;
                break;
            case 3:
                FontMetrics.floodGrid[19][0] = 1;
                FontMetrics.floodGrid[0][14] = 1;
                break;
            case 4:
                FontMetrics.floodGrid[0][0] = 1;
                break;
            case 5:
                FontMetrics.floodGrid[19][14] = 1;
        }

        // spread outwards one step per pass until no empty cell borders the last step
        int step = 1;

        boolean changed;
        do {
            changed = false;

            // The fill parameter is reused here as the row index; the seed mode is no longer
            // needed after the switch.
            for(fill = 0; fill < 20; ++fill) {
                for(int column = 0; column < 15; ++column) {
                    // A pass only grows from cells equal to the current step, never from cells set
                    // earlier in the same pass. That keeps the values true distances no matter
                    // which way the loops scan.
                    if(fill > 0 && FontMetrics.floodGrid[fill][column] == 0 && FontMetrics.floodGrid[fill - 1][column] == step) {
                        FontMetrics.floodGrid[fill][column] = step + 1;
                        changed = true;
                    } else if(column > 0 && FontMetrics.floodGrid[fill][column] == 0 && FontMetrics.floodGrid[fill][column - 1] == step) {
                        FontMetrics.floodGrid[fill][column] = step + 1;
                        changed = true;
                    } else if(fill < 19 && FontMetrics.floodGrid[fill][column] == 0 && FontMetrics.floodGrid[fill + 1][column] == step) {
                        FontMetrics.floodGrid[fill][column] = step + 1;
                        changed = true;
                    } else if(column < 14 && FontMetrics.floodGrid[fill][column] == 0 && FontMetrics.floodGrid[fill][column + 1] == step) {
                        FontMetrics.floodGrid[fill][column] = step + 1;
                        changed = true;
                    }
                }
            }

            ++step;
        } while(changed);

        // The loop exits one step after the last pass that changed anything, so step is the
        // highest value plus one. For seed 0 at [10][7], the farthest cell is [0][0] at 17 moves
        // and gets 18. Step then ends at 19, giving boardSize 21.
        boardSize = step + 2;

        if(super.state == 12) {
            GameState.cheatEnabled = true;
            GameState.gameOver = false;
        } else {
            transitionActive = true;
            flagSet = false;
        }
    }

    public final void advanceTurn() {
        ++cursorFrame;
        AppHost.needsRepaint = true;
    }

    public final void resetTurn() {
        cursorFrame = 0;
        FontMetrics.bgImage = null;
        AppHost.setPaused(false);
        transitionActive = false;
        AppHost.fullRedraw = true;
        AppHost.needsRepaint = true;
    }

    public final void enterScreen(byte targetState) {
        enterScreen(targetState, targetState);
    }

    /**
     * The current state is recorded in GameState.subMode before switching to state 47, which reads
     * the target and exit states from GameState.
     */
    public final void enterScreen(byte targetState, byte exitState) {
        AppHost.clearWidgets();
        Resources.needsLoad(targetState);
        GameState.subMode = this.state;
        GameState.tick = targetState;
        GameState.phase = exitState;

        scheduleStateWithEntry((byte) 47);
    }

    public final void showIntro() {
        GameState.soundOn = true;
        GameState.vibrate = false;

        SpriteImage sI;
        AppHost.addWidget(sI = new SpriteImage((short) 0, (short) 0, 10, (byte) 1));

        resumeTimer(startTimer(4000, 78, false));
    }

    /**
     * Slot 78 is the slot given to the four-second timer in showIntro, so the intro ends either on
     * that timer or on slot 44.
     */
    public final void checkSkipKeys() {
        if(isBitSet(78) || isBitSet(44)) {
            AppHost.clearWidgets();
            enterScreen((byte) 8);
        }
    }

    public final void showMenu() {
        GameState.vibrate = false;
        Resources.openStream(3);
        Resources.loadImage(9, false);
        Resources.loadImage(7, false);
        Resources.loadImage(11, false);
        Resources.closeStream(3);

        SpriteImage sI;
        // ">>" binds looser than "-", so this is (240 - width) / 2. A logo 200 wide lands at x 20.
        // The vertical position centres the logo in 260 minus two 10-pixel gaps.
        AppHost.addWidget(sI = new SpriteImage((short)(240 - Resources.images[9].getWidth() >> 1),
                (short)(260 - Resources.images[9].getHeight() - 10 - 10 >> 1), 9, (byte) 1));

        int first = 0;
        int second = 0;
        int third = 0;

        CounterBar cB;
        AppHost.addWidget(cB = new CounterBar((short)(260 + Resources.images[9].getHeight() + 10 >> 1),
                0, 0, (byte) 7, (byte) 1));
        initRecordStore();
        Resources.openStream(curRow);
        AppHost.loading = true;
    }

    /**
     * Loads streams 0 to 4 one batch per call and moves the counter bar by the running batch
     * total. When stream 4 is exhausted, curRow becomes 5, further calls do nothing, and a
     * one-second timer on slot 61 moves on to screen 1.
     */
    public final void advanceSelection() {
        if(isBitSet(61)) {
            cancelAllTimers();
            AppHost.clearWidgets();

            enterScreen((byte) 1);
            return;
        }

        if(curRow == 5)
            return;

        Resources.highWord(curRow);
        pressTicks += Resources.batchSizes[curRow];
        ((CounterBar) AppHost.widgets[1]).step(curRow, pressTicks);
        if(!Resources.hasMore(curRow)) {

            if(!isSelectable((byte) 0))
                addItem((byte) 0, 0, false, true);

            Resources.closeStream(curRow);
            curRow++;
            pressTicks = 0;
            if(curRow == 5) {
                AppHost.loading = false;
                initPickHistory();
                int timerId;
                resumeTimer(timerId = startTimer(1000, 61, false));
                return;
            }

            Resources.openStream(curRow);
        }

        AppHost.needsRepaint = true;
    }

    public final void openSettings2() {
        GameState.vibrate = false;
        FontMetrics.canvasView.setSoftKeys(29, (byte) 61, -1, (byte) -1);
        addItem((byte) 6, 0, false, false);
        addItem((byte) 1, 0, false, false);
        MidiPlayer.play(0, 1, true);
    }

    public final void handleCancelKeys() {
        if(isBitSet(61) || isBitSet(79)) {
            if(isBitSet(61))
                MidiPlayer.stopPlayer();

            AppHost.clearWidgets();
            enterScreen((byte) 4);
        }
    }

    public final void openMainLevel() {
        GameState.vibrate = false;
        AppHost.clearWidgets();
        FontMetrics.canvasView.setSoftKeys(22, (byte) 62, -1, (byte) -1);
        addItem((byte) 6, 0, false, true);

        int itemType;

        GameState.frameCount = 0;

        GameState.score = GameState.randomSeed;
        switch (GameState.target) {
            case 0:
                // With a save, the item starts at its last sequence frame with the reversed flag
                // set.
                itemType = GameState.hasSave ? ((byte) 35) : ((byte) 34);
                addItem((byte) itemType, GameState.hasSave ? Resources.getSequenceCount(itemType) - 1 : 0,
                        GameState.hasSave, true);
                break;
            default:
                addItem((byte) 32, 0, false, true);
        }

        pickRandomLevel();
    }

    public final void handleMoveKeys() {
        if(isBitSet(13)) {
            setMirrored(findSlot(33), false);
            setCompleted(findSlot(33), false);
            MidiPlayer.playSound(14, MidiPlayer.volumeIndex);

        } else if(isBitSet(12)) {
            setMirrored(findSlot(33), true);
            setWidgetDelay((byte) 33, Resources.getSequenceCount(33) - 1);
            setCompleted(findSlot(33), false);
            MidiPlayer.playSound(14, MidiPlayer.volumeIndex);

        } else if(isBitSet(62)) {
            // Entries that open a sub-menu keep randomSeed, so returning lands on the same entry.
            // Entries that leave reset it to 0.
            switch(patternIds[GameState.frameCount][GameState.score]) {
                case 1:
                    removeLast(3);
                    startCommand(0, (byte) 5, false);
                    GameState.randomSeed = 0;
                    return;
                case 2:
                    removeLast(3);
                    startCommand(0, (byte) 6, false);
                    GameState.randomSeed = 0;
                    return;
                case 3:
                    startCommand(0, (byte) 9, false);
                    return;
                case 4:
                    startCommand(0, (byte) 10, false);
                    return;
                case 5:
                    startCommand(0, (byte) 11, false);
                default:
                    break;
            }
            return;
        }

        if(isBitSet(84))
            cycleMode();
    }

    public final void openAltLevel() {
        GameState.vibrate = false;
        AppHost.clearWidgets();
        FontMetrics.canvasView.setSoftKeys(22, (byte) 62, 21, (byte) 63);
        addItem((byte) 6, 0, false, true);

        int itemType;
        GameState.frameCount = 1;

        GameState.score = GameState.randomSeed;
        // Coming back from state 18 always shows item 32, whatever GameState.target holds.
        if(previousState == 18) {
            addItem((byte) 32, 0, false, true);
        } else {
            switch (GameState.target) {
                case 0:
                    itemType = GameState.hasSave ? ((byte) 35) : ((byte) 34);
                    addItem((byte) itemType, GameState.hasSave ? Resources.getSequenceCount(itemType) - 1 : 0,
                            GameState.hasSave, true);
                    break;
                default:
                    addItem((byte) 32, 0, false, true);
            }
        }

        pickRandomLevel();
    }

    public final void handleActionKeys2() {
        if(isBitSet(13)) {
            setMirrored(findSlot(33), false);
            setCompleted(findSlot(33), false);
            MidiPlayer.playSound(14, MidiPlayer.volumeIndex);

        } else if(isBitSet(12)) {
            setMirrored(findSlot(33), true);
            setWidgetDelay((byte) 33, Resources.getSequenceCount(33) - 1);
            setCompleted(findSlot(33), false);
            MidiPlayer.playSound(14, MidiPlayer.volumeIndex);

        } else if(isBitSet(62)) {
            switch(patternIds[GameState.frameCount][GameState.score]) {
                case 6:
                    GameState.selected = 0;
                    AppHost.clearWidgets();

                    if(isRunning())
                        startCommand(0, (byte) 46, false);
                    else
                        startCommand(0, (byte) 19, false);
                    return;
                case 7:
                    removeLast(3);
                    startCommand(0, (byte) 24, false);
                    GameState.randomSeed = 0;
                    return;
                case 8:
                    GameState.selected = 2;

                    startCommand(0, (byte) 19, false);
                    return;
                case 9:
                    removeLast(3);
                    startCommand(0, (byte) 36, false);
                    GameState.randomSeed = 0;
                default:
                    break;
            }
            return;
        } else if(isBitSet(63)) {
            removeLast(3);
            startCommand(0, (byte) 4, true);
            GameState.randomSeed = 0;
            return;
        }

        if(isBitSet(84))
            cycleMode();
    }

    public final void openBonusLevel() {
        GameState.vibrate = false;
        AppHost.clearWidgets();
        FontMetrics.canvasView.setSoftKeys(22, (byte) 62, 21, (byte) 63);
        addItem((byte) 6, 0, false, true);

        int itemType;
        GameState.frameCount = 4;

        GameState.score = GameState.randomSeed;
        switch (GameState.target) {
            case 0:
                addItem((byte) 40, 0, false, true);
                break;
            default:
                itemType = GameState.score == 0 ? ((byte) 37) : ((byte) 38);
                addItem((byte) itemType, 0, false, true);
        }

        pickRandomLevel();
    }

    public final void toggleOption() {
        if(isBitSet(13)) {
            if(GameState.score == 1)
                setMirrored(findSlot(39), true);
            else
                setMirrored(findSlot(39), false);

            // "+" binds tighter than "&", so this is (score + 1) & 1. With two entries, both keys
            // toggle between 0 and 1. The mirroring is chosen from the old score.
            GameState.score = GameState.score + 1 & 1;
            setWidgetDelay((byte) 39, GameState.score == 1 ? 0 : 1);
            setCompleted(findSlot(39), false);
            MidiPlayer.playSound(14, MidiPlayer.volumeIndex);

        } else if(isBitSet(12)) {
            if(GameState.score == 1)
                setMirrored(findSlot(39), true);
            else
                setMirrored(findSlot(39), false);

            GameState.score = GameState.score - 1 & 1;
            setWidgetDelay((byte) 39, GameState.score == 1 ? 0 : 1);
            setCompleted(findSlot(39), false);
            MidiPlayer.playSound(14, MidiPlayer.volumeIndex);

        } else if(isBitSet(62)) {
            switch(patternIds[GameState.frameCount][GameState.score]) {
                case 12:
                    startCommand(0, (byte) 8, false);
                    break;
                case 13:
                    startCommand(0, (byte) 7, false);

                    break;
                default:
                    break;
            }

            return;
        } else if(isBitSet(63)) {
            removeLast(3);
            startCommand(0, (byte) 4, true);
            // randomSeed becomes the entry selected when the previous menu opens again, because
            // each menu copies it into GameState.score.
            GameState.randomSeed = 1;
            return;
        }

        if(isBitSet(84))
            cycleMode();
    }

    public final void openHelp() {
        GameState.vibrate = false;
        AppHost.clearWidgets();
        FontMetrics.canvasView.setSoftKeys(27, (byte) 66, 28, (byte) 63);
        openPanel();
    }

    /**
     * Setting flagSet and actionDelay 4 makes the next tick run renderFloodFill(4), which seeds
     * the transition at the top-left cell.
     */
    public final void handleFireKeys() {
        if(isBitSet(66)) {
            resetGame2();
            FontMetrics.flagSet = true;
            FontMetrics.actionDelay = 4;
            scheduleStateWithEntry((byte) 45);
            return;

        } else if(isBitSet(63)) {
            GameState.randomSeed = 1;
            startCommand(1, (byte) 6, false);
        }
    }

    public final void returnToMenu() {
        GameState.soundOn = false;
        GameState.vibrate = false;
        AppHost.clearWidgets();
        if(GameState.subMode == 1)
            FontMetrics.canvasView.setSoftKeys(22, (byte) 62, -1, (byte) -1);
        else
            FontMetrics.canvasView.setSoftKeys(-1, (byte) -1, 21, (byte) 63);

        openPanel();

        GameState.difficulty = MidiPlayer.volumeIndex;
    }

    /**
     * GameState.difficulty holds the pending volume index, copied from MidiPlayer.volumeIndex in
     * returnToMenu. It is applied only when slot 62 is pressed. The value stays within 0..4, and
     * the extra soft key shows only while it differs from the applied index.
     */
    public final void buildLayoutA() {
        if(isBitSet(62)) {
            MidiPlayer.volumeIndex = GameState.difficulty;
            MidiPlayer.setAllVolumes(MidiPlayer.volumeLevels[MidiPlayer.volumeIndex]);

            if(GameState.subMode == 1) {
                AppHost.clearWidgets();
                enterScreen((byte) 3);
            } else {
                FontMetrics.canvasView.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
            }
            return;
        } else if(isBitSet(63)) {
            GameState.randomSeed = 0;
            startCommand(1, (byte) 6, false);
            return;
        }

        if(isBitSet(15)) {
            if(GameState.difficulty < 4) {
                GameState.difficulty++;

                if(GameState.subMode != 1) {
                    if (GameState.difficulty != MidiPlayer.volumeIndex)
                        FontMetrics.canvasView.setSoftKeys(32, (byte) 62, 21, (byte) 63);
                    else
                        FontMetrics.canvasView.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
                }

                if (isSelectable((byte) 45)) {
                    // The frame index is the value minus 2, so 2 shows frame 0 of item 45.
                    FontMetrics.animFrames[findSlot(45)] = (short)(GameState.difficulty - 2);
                    setCompleted(findSlot(45), false);
                } else {
                    removeLast(1);
                    // Coming up from 0, item 44 is on screen and is swapped for item 45 at frame
                    // value minus 1, which is frame 0 for value 1.
                    addItem((byte) 45, GameState.difficulty - 1, false, false);
                }

                MidiPlayer.playSound(15, GameState.difficulty);
                return;
            }

        } else if(isBitSet(14)) {

            if(GameState.difficulty > 1) {
                GameState.difficulty--;

                if(GameState.subMode != 1) {
                    if (GameState.difficulty != MidiPlayer.volumeIndex)
                        FontMetrics.canvasView.setSoftKeys(32, (byte) 62, 21, (byte) 63);
                    else
                        FontMetrics.canvasView.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
                }

                FontMetrics.animFrames[findSlot(45)] = (short)(GameState.difficulty - 2);
                setCompleted(findSlot(45), false);
                MidiPlayer.playSound(15, GameState.difficulty);
                return;

            } else if(GameState.difficulty == 1) {
                GameState.difficulty--;

                if(GameState.subMode != 1) {
                    if (GameState.difficulty != MidiPlayer.volumeIndex)
                        FontMetrics.canvasView.setSoftKeys(32, (byte) 62, 21, (byte) 63);
                    else
                        FontMetrics.canvasView.setSoftKeys(-1, (byte) -1, 21, (byte) 63);
                }

                removeLast(1);
                addItem((byte) 44, 0, false, false);
                MidiPlayer.playSound(15, GameState.difficulty);
            }
        }
    }

}
