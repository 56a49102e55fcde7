import java.util.Random;
import javax.microedition.rms.RecordStore;

/**
 * Static per-slot animation callbacks. Each takes (slot, frame), and many act only on their last
 * frame, rowLengths[slot] - 1. Items are queued with addItem and trimmed from the end with
 * removeLast, so the order of those calls decides what comes next.
 */
public final class FontMetrics extends StateMachine {
    public static long lastTick = -1L;
    private static int[][] slotTable = new int[15][5];
    private static int slotCursor;
    private static long startTime;
    private static int tickCount;
    public static final int[][] actionTable;
    public static final int[][] menuLayout;
    public static final int[][] cellOffsets;
    public static final int[][] bonusTable;
    public static final int[][] bonusTable2;
    public static final int[] levelSizes;
    public static final int tileCount;
    public static final int[] columnOffsets;
    public static byte[] answerText;
    public static byte[] buttonLabels;
    public static byte[] choicesBytes;
    public static byte[] displayText;
    public static int currentPage;
    public static boolean hasSaved;
    public static int frameIndex;
    public static int answerIndex;
    public static int answerOrder;
    public static int columnCount;
    public static int baseOffset;
    public static int difficulty2;
    public static int countdown;
    public static int chargeLevel;
    public static int column2;
    public static int column3;
    public static int answerSlot;
    public static byte[] fullCells;
    public static int flagSet;
    public static int difficulty;
    public static TextBlock boardView;
    public static boolean isContinue;
    public static int hitCount;
    public static int cursorX;
    public static int currentLevel2;
    public static byte[] emptyPattern;
    public static char[] boardLetters;
    public static char[] altChars;
    public static byte currentLevel;
    public static int unlockCount;
    public static int cursorCol;
    public static int cursor;
    public static int score;
    public static int lastEvent;
    public static int carryOver;
    public static TextBlock font;
    public static TextItem fontStore;
    public static final int[] rowOffsets;
    private static byte[][][] glyphData;
    public static RecordStore recordStore;
    public static byte buttonCode;
    public static boolean hintsEnabled;
    public static boolean confirmAction;
    public static boolean musicOn;
    public static byte[][] dataPagesA;
    public static int[] levelThresholds;
    public static byte[][] dataPagesB;
    public static int[] sampleOffsets;
    public static byte[][] dataPagesC;
    public static int[] levelTable;
    public static FontMetrics instance;
    public static short[] animFrames;
    public static short[] rowLengths;
    public static byte[] attrBytes;
    public static short directionBits;
    public static short activeMask;
    private static byte[] cellsA;
    private static byte[] cellsH;
    private static byte[] cellsB;
    public static AppHost canvasView;
    public int selection = -1;
    public static int gridWidth;
    public static int gridHeight;
    public static int gridX;
    public static int gridY;

    private static final void resetToMenuItems(int slot, int frame) {
        removeLast(1);
        addItem((byte) 65, 0, false, false);
        addItem((byte) 63, 0, false, false);
    }

    /**
     * Frame 0 finishes the slot and returns at once. Only later frames reach the last-frame
     * branch, which copies flagSet into difficulty and replaces the last item with 64.
     */
    private static final void animateCompletion(int slot, int frame) {
        int code = flagFrameCode();
        Widget cell = getCellS(slot, 0);
        replaceWidget(cell, new SpriteImage((short) cell.bounds.left, (short) cell.bounds.top, code, (byte) 0), true);
        if (frame == 0) {
            finishSlot(slot, true);
            return;
        }
        if (frame == rowLengths[slot] - 1) {
            Sound.playWithVolume(16, Sound.volume);
            difficulty = flagSet;
            removeLast(1);
            addItem((byte) 64, 0, false, false);
        }
    }

    private static final void animateFlag(int slot, int frame) {
        Widget cell = getCellS(slot, 0);
        int code = shadowFrameCode();
        // The flag sprite shows on the first and last frames and the shadow sprite on every frame
        // in between.
        if (frame == 0 || frame == rowLengths[slot] - 1) {
            code = flagFrameCode();
        }
        replaceWidget(cell, new SpriteImage((short) cell.bounds.left, (short) cell.bounds.top, code, (byte) 0), true);
    }

    private static final void animateProgress(int slot, int frame) {
        // Bit `slot` of directionBits is cleared on the first frame and set again on the last.
        if (frame == 0) {
            directionBits &= ~(1 << slot);
        } else if (frame == rowLengths[slot] - 1) {
            directionBits |= 1 << slot;
        }
        int code = buttonFrameCode();
        Widget button = getCellS(slot, 1);
        replaceWidget(button, new SpriteImage((short) button.bounds.left, (short) button.bounds.right,
                (short) button.bounds.top, code, (byte) 0), true);
        // The lower half of the marker code is 68 and the upper 16 bits hold 7 - difficulty. For
        // difficulty 5 that is 68 + 2 * 65536 = 131140.
        if (difficulty < 7) {
            Widget anchor = getCellS(slot, 0);
            Widget marker = new SpriteImage((short) 0, (short) 0, 68 + (7 - difficulty) * 65536, (byte) 0);
            marker.bounds.alignTo(anchor.bounds);
            marker.bounds.centerIn(anchor.bounds);
            replaceWidget(anchor, marker, true);
            return;
        }
        // From difficulty 7 up, the progress screen is swapped for items 19 and 67. Only when not
        // continuing is the game marked finished and state 28 scheduled.
        removeLast(4);
        addItem((byte) 19, 0, false, false);
        addItem((byte) 67, 0, false, isContinue);
        Sound.play(11, 1, true);
        if (!isContinue) {
            GameState.finished = true;
            instance.scheduleStateWithEntry((byte) 28);
        }
    }

    private static final void setupAnswerInput(int slot, int frame) {
        if (frame == rowLengths[slot] - 1) {
            TextItem remaining = getCellA(slot, 0);
            remaining.fontId = 5;
            remaining.align = 1;
            // Shows 3 - difficulty2, so 0 gives "3" and 3 gives "0".
            remaining.setText(ByteText.fromString(new StringBuffer().append(4 - difficulty2 - 1).append("").toString()));
            TextItem countText = getCellA(slot, 1);
            countText.fontId = 5;
            countText.align = 1;
            byte[] countBytes = ByteText.fromString(new StringBuffer().append(countdown).append("").toString());
            // The count text is sized to its own rendered width before the text is set.
            countText.setSize(textWidth(countBytes, countText.fontId), ((Widget) countText).bounds.height());
            countText.setText(countBytes);
            TextItem prompt = getCellA(slot, 2);
            switch (actionTable[GameState.frameCount][GameState.score]) {
                case 6:
                    {
                        prompt.setText(displayText);
                        prompt.align = 1;
                        AppHost.invalidate(prompt);
                        Widget area = getCellS(slot, 0);
                        EditField field;
                        if (choicesBytes != null) {
                            field = new EditField(new Rect((short) ((Widget) prompt).bounds.left,
                                    (short) ((Widget) prompt).bounds.top, (short) area.bounds.right,
                                    (short) ((Widget) prompt).bounds.bottom), (byte) 0, 1, choicesBytes, 16, false);
                        } else {
                            field = new EditField(new Rect((short) ((Widget) prompt).bounds.left,
                                    (short) ((Widget) prompt).bounds.top, (short) area.bounds.right,
                                    (short) ((Widget) prompt).bounds.bottom), (byte) 0, 1, 16, false);
                        }
                        // centre the text, then place the field over the missing part of it
                        ((Widget) field).bounds.left += ((Widget) prompt).bounds.width() - textWidth(displayText, field.fontIndex) >> 1;
                        ((Widget) field).bounds.left += textWidth(ByteText.subarray(displayText, 0, answerSlot), field.fontIndex);
                        ((Widget) field).bounds.right = ((Widget) field).bounds.left + charWidth('-', field.fontIndex);
                        // The edit field takes the place of cell 0 of the slot. inputActive stays
                        // set until other code clears it.
                        replaceWidget(area, field, false);
                        AppHost.invalidate(field);
                        field.setFocused(true);
                        GameState.inputActive = true;
                        break;
                    }
                default:
                    break;
            }
        }
    }

    private static final void setupChoices(int slot, int frame) {
        if (frame == rowLengths[slot] - 1) {
            TextItem remaining = getCellA(slot, 0);
            remaining.fontId = 5;
            remaining.align = 1;
            remaining.setText(ByteText.fromString(new StringBuffer().append(4 - difficulty2 - 1).append("").toString()));
            TextItem countText = getCellA(slot, 1);
            countText.fontId = 5;
            countText.align = 1;
            byte[] countBytes = ByteText.fromString(new StringBuffer().append(countdown).append("").toString());
            countText.setSize(textWidth(countBytes, countText.fontId), ((Widget) countText).bounds.height());
            countText.setText(countBytes);
            TextItem prompt = getCellA(slot, 2);
            prompt.align = 1;
            prompt.fontId = 3;
            prompt.setText(displayText);
            int lineHeight = fontHeight(3);
            SpriteImage cursorSprite = getCellH(slot, 7);
            // The cursor sprite is pinned for as long as this slot's input is shown.
            AppHost.pinnedWidgets[0] = cursorSprite;
            switch (getStageType()) {
                case 1:
                    {
                        cursorSprite.setSprite((short) 33, (short) 2);
                        // The field is centred under the prompt at the cursor sprite's width. It
                        // is vertically centred for font 2 plus 3 px, but its height uses the font
                        // 3 line height.
                        int x = ((Widget) prompt).bounds.left
                                + (((Widget) prompt).bounds.width() - ((Widget) cursorSprite).bounds.width() >> 1);
                        int y = ((Widget) cursorSprite).bounds.top + 3
                                + (((Widget) cursorSprite).bounds.height() - fontHeight(2) >> 1);
                        Rect fieldBounds = new Rect(x, y, x + ((Widget) cursorSprite).bounds.width(), y + lineHeight);
                        EditField field;
                        // buttonLabels, when present, take priority over the single answerText[0]
                        // that a final round would otherwise use.
                        if (buttonLabels != null) {
                            field = new EditField(fieldBounds, (byte) 3, 12, buttonLabels, isFinalRound() ? 225 : 1, true, (byte) 1);
                        } else if (isFinalRound()) {
                            field = new EditField(fieldBounds, (byte) 3, 12, answerText[0], 225, true, (byte) 1);
                        } else {
                            field = new EditField(fieldBounds, (byte) 3, 12, 1, true, (byte) 1);
                        }
                        field.setFocused(true);
                        addWidget(slot, field);
                        AppHost.invalidate(field);
                        cursorSprite.moveTo(((Widget) field).bounds.left, ((Widget) cursorSprite).bounds.top);
                        AppHost.invalidate(cursorSprite);
                        GameState.inputActive = true;
                        return;
                    }
                default:
                    {
                        byte[] choices = TextStore.get(currentPage + baseOffset);
                        int width = ((Widget) prompt).bounds.width();
                        // Equal gaps around and between the columns. A width of 176 with 3 cells
                        // 40 wide gives (176 - 120) / 4 = 14.
                        int gap = (width - columnCount * ((Widget) cursorSprite).bounds.width()) / (columnCount + 1);
                        int x = ((Widget) prompt).bounds.left + gap;
                        int start = 0;
                        int separator = ByteText.indexOf(choices, ByteText.fromString("|"), 0);
                        int first;
                        int last;
                        int step;
                        if (answerOrder == 0) {
                            first = 1;
                            last = columnCount;
                            step = 1;
                        } else {
                            first = columnCount;
                            last = 1;
                            step = -1;
                        }
                        // split the "|"-separated choice texts
                        byte[][] labels = new byte[columnCount][];
                        for (int n = 1; n <= columnCount; n++) {
                            labels[n - 1] = ByteText.subarray(choices, start, separator - start);
                            start = separator + 1;
                            // When no '|' is found past start, the rest of the text becomes the
                            // last label, so columnCount labels are always filled.
                            if ((separator = ByteText.indexOf(choices, ByteText.fromString("|"), start)) <= start) {
                                separator = choices.length;
                            }
                        }
                        // With answerOrder 0 the labels go left to right in order; otherwise they
                        // are reversed, with labels[columnCount - 1] leftmost.
                        for (int n = first; answerOrder == 0 ? n <= last : n >= last; n += step) {
                            Rect choiceBounds;
                            (choiceBounds = new Rect(((Widget) cursorSprite).bounds)).setPosition(x, ((Widget) cursorSprite).bounds.top);
                            Widget choice = new TextItem((short) choiceBounds.left, (short) choiceBounds.top,
                                    (short) choiceBounds.width(), (short) choiceBounds.height(), labels[n - 1],
                                    (byte) 3, (byte) 1, (byte) 1);
                            x += ((Widget) cursorSprite).bounds.width() + gap;
                            // + binds tighter than &, so this is (answerIndex + 1) & (columnCount
                            // - 1). With columnCount 4 and answerIndex 3 it gives 0.
                            if (n - 1 == (answerOrder == 0 ? answerIndex : answerIndex + 1 & columnCount - 1)) {
                                cursorSprite.moveTo(choice.bounds.left, ((Widget) cursorSprite).bounds.top);
                            }
                            addWidget(slot, choice);
                            AppHost.invalidate(choice);
                        }
                        AppHost.invalidate(cursorSprite);
                        break;
                    }
            }
        }
    }

    private static final void onSequenceEnd(int slot, int frame) {
        if (frame == rowLengths[slot] - 1) {
            removeLast(4);
            addItem((byte) 5, 0, false, false);
        }
    }

    private static final void onSplashEnd(int slot, int frame) {
        if (frame == rowLengths[slot] - 1) {
            addItem((byte) 2, 0, false, false);
        }
    }

    private static final void onLogoEnd(int slot, int frame) {
        if (frame == rowLengths[slot] - 1) {
            addItem((byte) 3, 0, false, false);
        }
    }

    private static final void queueFollowUp(int slot, int frame) {
        queueEntry(79);
    }

    private static final void onTitleEnd(int slot, int frame) {
        if (frame == rowLengths[slot] - 1) {
            addItem((byte) 4, 0, false, false);
        }
    }

    private static final void showConfirmItems(int slot, int frame) {
        if (!GameState.finished && !confirmAction) {
            addItem((byte) 61, 0, false, true);
            addItem((byte) 62, 0, false, true);
        }
    }

    private static final void animateBlinkCell(int slot, int frame) {
        if (frame == rowLengths[slot] - 1) {
            updateItem((byte) 49, frame - 2);
        } else if (frame % 3 != 0 && frame % 3 != 2) {
            directionBits |= 1 << slot;
        } else {
            directionBits &= ~(1 << slot);
        }
        getCellH(slot, 0).setFrameCode(cellCode(frame));
    }

    private static final void animateRow(int slot, int frame) {
        getCellH(slot, 0).setFrameCode(rowCode(frame));
        // After the round is over the slot bit is left as it was on the last frame before.
        if (!GameState.roundOver) {
            if ((frame & 1) == 0) {
                directionBits &= ~(1 << slot);
                return;
            }
            directionBits |= 1 << slot;
        }
    }

    private static final void shakeBoard(int slot, int frame) {
        int offsetX = 0;
        int buttonCodeValue;
        // The button sprite switches at frame 8 and the flag sprite at frame 6.
        if (frame < 8) {
            buttonCodeValue = buttonFrameCode();
        } else {
            buttonCodeValue = buttonFrameCodeAlt();
        }
        Widget button = getCellS(slot, 2);
        replaceWidget(button, new SpriteImage((short) button.bounds.left, (short) button.bounds.right,
                (short) button.bounds.top, buttonCodeValue, (byte) 0), true);
        int flagCode;
        if (frame <= 5) {
            flagCode = shadowFrameCode();
        } else {
            flagCode = flagFrameCode();
        }
        Widget flag = getCellS(slot, 3);
        replaceWidget(flag, new SpriteImage((short) flag.bounds.left, (short) flag.bounds.top, flagCode, (byte) 0), true);
        Widget background = getCellS(slot, 0);
        replaceWidget(background, new TextItem((short) background.bounds.left, (short) background.bounds.top,
                (short) background.bounds.width(), (short) background.bounds.height(), fullCells, (byte) 0, (byte) 1,
                (byte) fullCells.length), true);
        Widget board;
        // The board cell is removed and redrawn as one TextBlock per character, laid out left to
        // right by each character's width.
        removeWidget(board = getCellS(slot, 1));
        Random random = new Random();
        int shaking = 0;
        // The letters jitter only on frames 8 to 16. Java's % keeps the sign, so each offset lies
        // in -4..4.
        if (frame >= 8 && frame < 17) {
            shaking = 1;
        }
        for (int n = 0; n < boardView.chars.length; n++) {
            TextBlock letter = new TextBlock(
                    (short) (board.bounds.left + offsetX + (shaking != 0 ? random.nextInt() % 5 : 0)),
                    (short) (board.bounds.top + (shaking != 0 ? random.nextInt() % 5 : 0)),
                    (short) charWidth(boardView.chars[n], boardView.styles[n]),
                    (short) board.bounds.height(), (byte) 0, (byte) 0, 1);
            letter.setChar(boardView.chars[n], boardView.styles[n], -1);
            letter.setEffect((byte) 30);
            addWidget(slot, letter);
            offsetX += charWidth(boardView.chars[n], boardView.styles[n]);
        }
    }

    private static final void showNextItemUnlessContinuing(int slot, int frame) {
        if (!isContinue) {
            addItem((byte) 20, 0, false, false);
        }
    }

    private static final void blinkSlot(int slot, int frame) {
        if (!GameState.roundOver) {
            if ((frame & 1) == 0) {
                directionBits &= ~(1 << slot);
                return;
            }
            directionBits |= 1 << slot;
        }
    }

    private static final void showRoundResult(int slot, int frame) {
        if (GameState.roundOver) {
            // Runs only after the round is over: it closes the slot of item 48, drops three items
            // and queues the result item (57 for outcome 1, else 58) followed by 19.
            finishSlot(findSlot(48), true);
            removeLast(3);
            addItem((byte) (GameState.outcome == 1 ? 57 : 58), chargeLevel, false, true);
            addItem((byte) 19, 0, false, false);
        }
    }

    private static final void showScoreItems(int slot, int frame) {
        removeLast(1);
        addItem((byte) 48, 0, false, false);
        addItem((byte) 50, column2, false, false);
        addItem((byte) 51, column3, false, false);
        addItem((byte) 49, chargeLevel, false, false);
        // frameIndex above 1 uses item 17; 0 or 1 use item 16. animateSelection and centerMarker
        // look up the same item numbers.
        if (frameIndex > 1) {
            addItem((byte) 17, 0, false, true);
            return;
        }
        addItem((byte) 16, 0, false, true);
    }

    private static final void showStatus(int slot, int frame) {
        if (frame == rowLengths[slot] - 1) {
            // Without a font nothing is drawn, and the slot is not finished, so it is checked
            // again next frame.
            if (font == null) {
                return;
            }
            Widget cursorCell = getCellA(slot, 0);
            char[] cursorChars = new StringBuffer().append("").append(cursor).toString().toCharArray();
            TextBlock cursorText;
            (cursorText = new TextBlock((short) cursorCell.bounds.left, (short) cursorCell.bounds.top,
                    (short) cursorCell.bounds.width(), (short) cursorCell.bounds.height(), (byte) 1, (byte) 0,
                    cursorChars.length)).setChars(cursorChars, (byte) 1, -1);
            replaceWidget(cursorCell, cursorText, true);
            Widget carryCell = getCellA(slot, 1);
            char[] carryChars = new StringBuffer().append("").append(carryOver).toString().toCharArray();
            TextBlock carryText = new TextBlock((short) carryCell.bounds.left, (short) carryCell.bounds.top,
                    (short) carryCell.bounds.width(), (short) carryCell.bounds.height(), (byte) 1, (byte) 0,
                    carryChars.length);
            Widget carryWidget = carryText;
            carryText.setChars(carryChars, (byte) 1, -1);
            replaceWidget(carryCell, carryWidget, true);
            Widget fontCell = AppHost.widgetGrid[slot][cellsA[3]];
            switch (currentLevel) {
                case 1:
                    replaceWidget(fontCell, font, false);
                    break;
                default:
                    if (fontStore != null) {
                        replaceWidget(fontCell, fontStore, true);
                        addWidget(slot, font);
                        break;
                    }
                    replaceWidget(fontCell, font, true);
                    break;
            }
            // The marker appears for carryOver 10 or any odd value up to 5, negatives included. It
            // sits 2 px inside cell 2, one layer above the carry text.
            if (carryOver == 10 || carryOver <= 5 && carryOver % 2 != 0) {
                Widget marker = getCellH(slot, 2);
                addWidget(slot, new SpriteImage((short) (marker.bounds.left + 2), (short) (marker.bounds.top + 2), 86,
                        (byte) (carryWidget.layer + 1)));
            }
            finishSlot(slot, true);
        }
    }

    private static final void buildLetterGrid(int slot, int frame) {
        // Returns once item 74 has a slot, so the grid is built only once.
        if (findSlot(74) >= 0) {
            return;
        }
        gridX = ((Widget) AppHost.widgetGrid[slot][cellsH[1]]).bounds.left;
        gridY = ((Widget) AppHost.widgetGrid[slot][cellsH[1]]).bounds.top;
        gridWidth = ((Widget) AppHost.widgetGrid[slot][cellsH[1]]).bounds.width();
        gridHeight = ((Widget) AppHost.widgetGrid[slot][cellsH[1]]).bounds.height();
        // Seven columns with a 4 px gap: a grid 136 wide gives cells 20 wide and letters 16 wide,
        // and 7 * 20 - 4 = 136 fits exactly. Rows overlap by 1 px because each letter is
        // cellHeight + 1 tall.
        int cellWidth = (gridWidth + 4) / 7;
        int cellHeight = gridHeight - 1;
        if (((StateMachine) instance).state != 43) {
            // On cursor 0 or levelSizes[0], the letters are only stored in boardCells and
            // revealLetterGrid adds them later. Otherwise they are added now between batchUpdate
            // on and off.
            if (cursor == 0 || cursor == levelSizes[0]) {
                instance.boardCells = new Widget[49];
                for (int row = 0; row < 7; row++) {
                    for (int col = 0; col < 7; col++) {
                        TextBlock letter;
                        (letter = new TextBlock((short) (gridX + col * cellWidth), (short) (gridY + row * cellHeight),
                                (short) (cellWidth - 4), (short) (cellHeight + 1), (byte) 1,
                                AppHost.widgetGrid[slot][AppHost.slotCounts[slot] - 1].layer, 1))
                                .setChar(boardLetters[row * 7 + col], (byte) 2, -1);
                        instance.boardCells[row * 7 + col] = letter;
                    }
                }
                activeMask |= 1 << slot;
                addItem((byte) 74, 0, false, false);
                return;
            }
            AppHost.batchUpdate = true;
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < 7; col++) {
                    TextBlock letter;
                    (letter = new TextBlock((short) (gridX + col * cellWidth), (short) (gridY + row * cellHeight),
                            (short) (cellWidth - 4), (short) (cellHeight + 1), (byte) 1,
                            AppHost.widgetGrid[slot][AppHost.slotCounts[slot] - 1].layer, 1))
                            .setChar(boardLetters[row * 7 + col], (byte) 2, -1);
                    AppHost.gridCells[row * 7 + col] = letter;
                    addWidget(slot, letter);
                }
            }
            activeMask |= 1 << slot;
            AppHost.batchUpdate = false;
            addItem((byte) 74, 0, false, false);
        }
    }

    private static final void revealLetterGrid(int slot, int frame) {
        if (frame == 0) {
            // revealStep restarts at 0. The timer resumed here is paused again in closeLetterGrid.
            GameState.revealStep = 0;
            Sound.play(4, 1, true);
            if (lastEvent >= 0) {
                resumeTimer(lastEvent);
            }
        }
        // closeLetterGrid nulls boardCells, so reveal frames after closing do nothing.
        if (instance.boardCells == null) {
            return;
        }
        // A diagonal appears every third frame from frame 5. Step s is (frame - 5) / 3 + 1 and
        // covers cells with row + col = s - 1. Step 3 adds cells 2, 8 and 14. After step 7 the
        // diagonals shorten: step 8 adds 6 cells from 13 to 43, and step 13 adds only cell 48.
        // From step 14 on the count is zero or less, so nothing is added.
        if (frame >= 5 && (frame - 5) % 3 == 0) {
            int targetSlot = findSlot(70);
            int count = (frame - 5) / 3 + 1;
            int startRow = 0;
            GameState.revealStep = count;
            if (GameState.revealStep > 7) {
                count = 14 - count;
                startRow = GameState.revealStep - 7;
            }
            // reveal one anti-diagonal of the 7x7 grid per step
            for (int n = 0; n < count; n++) {
                addWidget(targetSlot, instance.boardCells[GameState.revealStep - 1 + 6 * (startRow + n)]);
            }
        }
    }

    private static final void closeLetterGrid(int slot, int frame) {
        Sound.play(3, -1, true);
        if (lastEvent >= 0) {
            pauseTimer(lastEvent);
        }
        if (instance.boardCells != null) {
            instance.boardCells = null;
        }
        selectColumn(cursorCol);
        AppHost.refreshLayout();
        canvasView.setSoftKeys(22, (byte) 62, 26, (byte) 63);
    }

    private static final void showHighScores(int slot, int frame) {
        TextItem title;
        (title = getCellA(slot, 0)).setTextId(42);
        byte[][] names;
        int[] scores;
        // States 37, 38 and 39 each select their own names and scores table.
        switch (((StateMachine) instance).state) {
            case 37:
                names = dataPagesA;
                scores = levelThresholds;
                break;
            case 38:
                names = dataPagesB;
                scores = sampleOffsets;
                break;
            case 39:
                names = dataPagesC;
                scores = levelTable;
                break;
            default:
                names = new byte[2][];
                scores = new int[2];
                break;
        }
        for (int rank = 0; rank < 5; rank++) {
            // Cells 6 to 10 hold the rank numbers 1 to 5. Cell 6 only gets its font here; its text
            // is left as it was.
            if (rank > 0) {
                TextItem number;
                (number = getCellA(slot, 5 + rank)).fontId = 3;
                number.setText(ByteText.fromString(new StringBuffer().append(rank + 1).append(".").toString()));
            }
            TextItem row = getCellA(slot, rank + 1);
            byte[] scoreText = ByteText.fromString(new StringBuffer().append(" ").append(scores[rank]).toString());
            byte[] nameText = ByteText.concat(names[rank], ByteText.fromString(" "));
            // pad the name with dots up to the score column
            while (textWidth(nameText = ByteText.concat(nameText, ByteText.fromString(".")), row.fontId)
                    + textWidth(scoreText, row.fontId) < ((Widget) row).bounds.width()
                            - textWidth(ByteText.fromString(" "), row.fontId)) {}
            row.setText(ByteText.concat(nameText, scoreText));
        }
        TextItem firstNumber;
        (firstNumber = getCellA(slot, 6)).fontId = 3;
    }

    private static final void setModeSprite(int slot, int frame) {
        if (GameState.mode == 0) {
            getCellH(slot, 2).setSprite((short) 48, (short) 12);
        }
    }

    private static final void showNextItem(int slot, int frame) {
        addItem((byte) 20, 0, false, false);
    }

    private static final void animateSelection(int slot, int frame) {
        Widget marker = getCellH(slot, 0);
        if (frame == 0) {
            Rect target;
            if (frameIndex > 1) {
                target = ((Widget) (SpriteImage) AppHost.findItem(17, columnCount)).bounds;
            } else {
                target = ((Widget) (TextItem) AppHost.findItem(16, columnCount)).bounds;
            }
            marker.moveTo(target.left + (target.width() - marker.bounds.width() >> 1),
                    target.top + (target.height() - marker.bounds.height() >> 1));
            // Only stage type 2 advances this slot's animFrames entry.
            if (getStageType() == 2) {
                animFrames[slot]++;
            }
            return;
        }
        // After frame 0 the marker goes, and the input widget is replaced by plain answerText: an
        // edit field plus text cell for stage 0, the field cell for stage 1.
        removeWidget(marker);
        switch (getStageType()) {
            case 0:
                {
                    EditField field = (EditField) AppHost.findItem(16, 1);
                    Widget answerCell = (TextItem) AppHost.findItem(16, 0);
                    removeWidget(field);
                    replaceWidget(answerCell, new TextItem((short) answerCell.bounds.left, (short) answerCell.bounds.top,
                            (short) answerCell.bounds.width(), (short) answerCell.bounds.height(), answerText, (byte) 0,
                            (byte) 1, (byte) 0), false);
                    break;
                }
            case 1:
                {
                    Widget fieldCell = (EditField) AppHost.findItem(17, 0);
                    replaceWidget(fieldCell, new TextItem((short) fieldCell.bounds.left, (short) fieldCell.bounds.top,
                            (short) fieldCell.bounds.width(), (short) fieldCell.bounds.height(), answerText, (byte) 3,
                            (byte) 1, (byte) 0), false);
                    return;
                }
            default:
                break;
        }
    }

    private static final void onMissAnimationEnd(int slot, int frame) {
        // The fourth miss ends the round: the score slots of items 50 and 51 are hidden and state
        // 23 is scheduled.
        if (difficulty2 == 4) {
            setSlotVisible(findSlot(50), false);
            setSlotVisible(findSlot(51), false);
            GameState.roundOver = true;
            instance.scheduleStateWithEntry((byte) 23);
            return;
        }
        removeLast(2);
        loadQuestion(false);
        if (frameIndex == 1) {
            addItem((byte) 16, 0, false, true);
            return;
        }
        addItem((byte) 17, 0, false, true);
    }

    private static final void centerMarker(int slot, int frame) {
        Widget marker = getCellH(slot, 0);
        if (frame == 0) {
            Rect target;
            if (frameIndex > 1) {
                target = ((Widget) (SpriteImage) AppHost.findItem(17, columnCount)).bounds;
            } else {
                target = ((Widget) (TextItem) AppHost.findItem(16, columnCount)).bounds;
            }
            marker.moveTo(target.left + (target.width() - marker.bounds.width() >> 1),
                    target.top + (target.height() - marker.bounds.height() >> 1));
            return;
        }
        removeWidget(marker);
    }

    private static final void onHitAnimationEnd(int slot, int frame) {
        removeLast(2);
        // A countdown of 7 ends the set. With hasSaved the widgets are reset and the result screen
        // is built; otherwise the next round starts in state 21.
        if (countdown == 7) {
            if (hasSaved) {
                AppHost.resetWidgets();
                addItem((byte) 6, 0, false, true);
                addItem((byte) 54, 0, false, false);
                addItem((byte) (GameState.outcome == 1 ? 55 : 56), 0, false, true);
                addItem((byte) 18, 0, false, false);
                instance.scheduleStateWithEntry((byte) 23);
                return;
            }
            nextRound();
            instance.scheduleStateWithEntry((byte) 21);
            return;
        }
        loadQuestion(false);
        if (frameIndex == 1) {
            addItem((byte) 16, 0, false, true);
            return;
        }
        addItem((byte) 17, 0, false, true);
    }

    private static final void liftSprites(int slot, int frame) {
        // Only in state 11 are both sprites raised by 35 px, and they move again on every frame
        // this runs.
        if (((StateMachine) instance).state == 11) {
            getCellH(slot, 0).moveBy(0, -35);
            getCellH(slot, 1).moveBy(0, -35);
        }
    }
}
