import javax.microedition.rms.RecordStore;

/**
 * Each handler here is called with a section and the current frame of that section. Most do their
 * setup only on the final frame, stepCounts[section] - 1.
 */
public final class FontMetrics extends StateMachine {
    public static long lastTick = -1L;
    private static int[][] scoreTable = new int[15][5];
    private static long startTime;
    private static int animPhase;
    public static final int[][] stageSteps;
    public static final int[][] actionTable;
    public static final int[][] bonusTable;
    public static final int baseValue;
    private static int[][] grid;
    public static byte[] mainMenuLabels;
    public static int pageIndex;
    public static int level;
    public static byte[] helpPageText;
    public static int answerIndex;
    public static int cursor;
    public static int highScore;
    public static byte[] buttonLabels;
    public static int roundsPlayed;
    public static int roundCount;
    public static int flagSet;
    public static int rankIndex;
    public static TextBlock boardView;
    public static boolean twoPlayer;
    public static int playerOneScore;
    public static int playerTwoScore;
    public static byte variant;
    public static int lastIndex;
    public static final int[] indexTable;
    private static byte[][][] glyphData;
    public static RecordStore recordStore;
    public static byte buttonCode;
    public static int difficulty;
    public static boolean musicOn;
    public static boolean soundMode;
    public static FontMetrics instance;
    public static short[] sectionOffsets;
    public static short[] stepCounts;
    private static int elapsed;
    public Widget[] buttonList = null;
    private static int frameCounter;

    private static final void leaveResultScreen(int section, int frame) {
        GameState.waiting = false;
        // waiting is always cleared, but the return to state 20 is queued only from state 23.
        if (((StateMachine) instance).state == 23) {
            queueState((byte) 20, 0, false, false);
        }
    }

    private static final void closeScreen(int section, int frame) {
        queueState((byte) 20, 0, false, false);
    }

    private static final void setupIntroText(int section, int frame) {
        TextItem text;
        (text = getCellA(section, 0)).font = 3;
        text.setTextId(43);
        Widget frameArea = getCellH(section, 1);
        Bounds barBounds = new Bounds(frameArea.bounds);
        ScrollBar bar = new ScrollBar(barBounds, (byte) 3, 7, 1, true, (byte) 1);
        Widget barWidget = bar;
        bar.setHighlighted(true);
        addWidget(section, barWidget);
        Layer.add(barWidget);
        // The frame keeps its y but takes the scroll bar's x.
        frameArea.moveTo(barWidget.bounds.x, frameArea.bounds.y);
        Layer.add(text);
        int nextState = 23;
        // The screen goes to state 24 in mode 1, or in mode 0 with choice 0. Every other
        // combination goes to state 23.
        if (GameState.mode == 0 && GameState.choice == 0 || GameState.mode == 1) {
            nextState = 24;
        }
        queueState((byte) nextState, 0, false, true);
    }

    private static final void setupStepScreen(int section, int frame) {
        TextItem text;
        (text = getCellA(section, 0)).font = 3;
        text.alignment = 1;
        Layer.add(text);
        LinkBar link = getCellS(section, 0);
        Widget linkWidget = link;
        link.setColor(16641383);
        GameState.panelHeight = linkWidget.bounds.height();
        Layer.add(linkWidget);
        SpriteImage background;
        Layer.add(background = getCellH(section, 2));
        Widget upArrow;
        Layer.add(upArrow = getCellH(section, 3));
        Layer.navWidgets[0] = upArrow;
        Widget downArrow;
        Layer.add(downArrow = getCellH(section, 4));
        Layer.navWidgets[1] = downArrow;
        switch (stageSteps[GameState.stage][GameState.step]) {
            case 3:
                {
                    int titleWidth = getTextWidth(Resources.getText(36), 0);
                    // The shift applies to the difference, which centres the title within the
                    // body's width. A body 120 wide and a title 80 wide give an x offset of 20.
                    int titleX = ((Widget) text).bounds.x + (((Widget) text).bounds.width() - titleWidth >> 1);
                    int lineHeight = getFontHeight(0);
                    addWidget(section, new TextItem((short) titleX, (short) ((Widget) text).bounds.y, (short) titleWidth,
                            (short) lineHeight, 36, (byte) 0, (byte) 1, (byte) 0));
                    ((Widget) text).bounds.translate(0, -2 * lineHeight);
                    text.resize(0, 2 * lineHeight);
                    text.setTextId(37);
                    break;
                }
            case 4:
                {
                    int titleWidth = getTextWidth(Resources.getText(38), 0);
                    int titleX = ((Widget) text).bounds.x + (((Widget) text).bounds.width() - titleWidth >> 1);
                    int lineHeight = getFontHeight(0);
                    addWidget(section, new TextItem((short) titleX, (short) ((Widget) text).bounds.y, (short) titleWidth,
                            (short) lineHeight, 38, (byte) 0, (byte) 1, (byte) 0));
                    ((Widget) text).bounds.translate(0, -2 * lineHeight);
                    text.resize(0, 2 * lineHeight);
                    text.setTextId(39);
                    break;
                }
            case 6:
                if (((StateMachine) instance).state == 15) {
                    ((Widget) text).bounds.setSize(((Widget) text).bounds.width(),
                            ((Widget) text).bounds.height() - Resources.images[65].getHeight() - downArrow.bounds.height());
                    text.alignment = 1;
                    // Text ids are consecutive from 81, so page 1 shows id 81 and page 2 shows id
                    // 82.
                    text.setText(Resources.getText(81 + pageIndex - 1));
                    queueState((byte) 12, 0, false, false);
                    break;
                }
                if (((StateMachine) instance).state == 14) {
                    text.setTextId(78);
                }
                break;
            case 8:
                if (((StateMachine) instance).state == 14) {
                    text.setTextId(76);
                    break;
                }
                if (((StateMachine) instance).state == 34) {
                    text.setTextId(110);
                    break;
                }
                if (((StateMachine) instance).state == 15) {
                    text.setTextId(variant == 1 ? 109 : 110);
                    break;
                }
                text.setTextId(77);
                break;
            case 10:
                if (((StateMachine) instance).state == 14) {
                    text.setTextId(72);
                    break;
                }
                text.setTextId(73);
                break;
            case 11:
                if (((StateMachine) instance).state == 14) {
                    text.setTextId(74);
                    break;
                }
                text.setTextId(75);
                break;
            default:
                break;
        }
        // If the text fits, every scroll widget is hidden and the arrows are left unpositioned.
        if (!text.isTextOverflowing()) {
            hide(getCellH(section, 1));
            hide(linkWidget);
            hide(background);
            hide(upArrow);
            hide(downArrow);
            return;
        }
        // The down arrow sits half its own height below the bottom of the text.
        downArrow.moveTo(downArrow.bounds.x,
                ((Widget) text).bounds.y + ((Widget) text).bounds.height() + (downArrow.bounds.height() >> 1));
        // The view starts at the top, so scrolling up is disabled. Scrolling down is disabled too
        // when nothing follows.
        upArrow.setEnabled(false);
        if (!text.hasMore) {
            downArrow.setEnabled(false);
        }
    }

    private static final void updateRoundCounter(int section, int frame) {
        // The counters are only filled in on the final frame of animation 59.
        if (frame == Resources.getLength(59) - 1) {
            TextItem remaining;
            (remaining = getCellA(section, 0)).setText(ByteArrays.stringToBytes(new StringBuffer().append(7 - roundsPlayed).append("").toString()));
            Layer.add(remaining);
            TextItem score = getCellA(section, 1);
            if (twoPlayer) {
                score.setText(ByteArrays.stringToBytes(new StringBuffer()
                        .append(GameState.currentPlayer == 0 ? playerOneScore : playerTwoScore).append("").toString()));
            } else {
                score.setText(ByteArrays.stringToBytes(new StringBuffer().append(roundCount).append("").toString()));
            }
            Layer.add(score);
        }
    }

    private static final void cancelToMenu(int section, int frame) {
        // waiting is cleared before the return to state 20 is queued.
        GameState.waiting = false;
        queueState((byte) 20, 0, false, false);
    }

    private static final void closeDialog(int section, int frame) {
        queueState((byte) 20, 0, false, false);
    }

    private static final void setupChoiceResult(int section, int frame) {
        if (frame == stepCounts[section] - 1) {
            Widget area = getCellS(section, 0);
            TextItem message = getCellA(section, 0);
            TextItem caption = getCellA(section, 1);
            Widget barArea = getCellH(section, 1);
            SpriteImage background = getCellH(section, 2);
            TextItem prompt = getCellA(section, 2);
            Widget marker = getCellH(section, 3);
            hide(area);
            addWidget(section, new TextItem((short) area.bounds.x, (short) area.bounds.y, (short) area.bounds.width(),
                    (short) area.bounds.height(), GameState.currentPlayer == 0 ? 55 : 56, (byte) 0, (byte) 1, (byte) 0));
            message.font = 3;
            // the "%" in the template is replaced by the name of the current player's pick
            byte[] template;
            int markerIndex = ByteArrays.indexOf(template = Resources.getText(52), ByteArrays.stringToBytes("%"), 0);
            // The suffix runs from the byte after the marker to the end of the template, so its
            // size is template.length - markerIndex - 1. For a 20-byte template with "%" at 7, the
            // prefix is bytes 0..6 and the suffix is the 12 bytes starting at 8.
            message.setText(ByteArrays.concat(
                    ByteArrays.concat(ByteArrays.concat(null, ByteArrays.copyOfRange(template, 0, markerIndex)),
                            Resources.getText(getPickTextId(GameState.currentPlayer == 0 ? GameState.firstPick : GameState.secondPick))),
                    ByteArrays.copyOfRange(template, markerIndex + 1, template.length - markerIndex - 1)));
            caption.font = 3;
            caption.setTextId(53);
            Layer.add(barArea);
            ScrollBar bar;
            (bar = new ScrollBar(barArea.bounds, (byte) 3, 10, 1, true, (byte) 1)).setHighlighted(GameState.selection == 0);
            addWidget(section, bar);
            prompt.font = 3;
            prompt.alignment = 1;
            prompt.setText(Resources.getText(54));
            Layer.add(background);
            Layer.add(bar);
            // With a selection the marker is centred over the prompt. The shifts halve the size
            // differences, so a marker 10 wider than the prompt starts 5 to its left.
            if (GameState.selection > 0) {
                marker.moveTo(((Widget) prompt).bounds.x - (marker.bounds.width() - ((Widget) prompt).bounds.width() >> 1),
                        ((Widget) prompt).bounds.y - (marker.bounds.height() - ((Widget) prompt).bounds.height() >> 1));
            }
            Layer.add(marker);
        }
    }

    private static final void closePanel(int section, int frame) {
        queueState((byte) 20, 0, false, false);
    }

    private static final void updateStepFlags(int section, int frame) {
        // The final frame is checked first, so it takes precedence over the frame cases below.
        if (frame == stepCounts[section] - 1) {
            setSectionActive(section, !hasFlag((byte) 36));
            return;
        }
        // Frame 0 always activates the section. Frames 1, 6, 10 and 14 activate it only while flag
        // 36 is clear. All other frames leave it unchanged.
        switch (frame) {
            case 0:
                setSectionActive(section, true);
                return;
            case 1:
                setSectionActive(section, !hasFlag((byte) 36));
                return;
            case 6:
                setSectionActive(section, !hasFlag((byte) 36));
                return;
            case 10:
                setSectionActive(section, !hasFlag((byte) 36));
                return;
            case 14:
                setSectionActive(section, !hasFlag((byte) 36));
                break;
            default:
                break;
        }
    }

    private static final void setupNumberGrid(int section, int frame) {
        if (frame == stepCounts[section] - 1) {
            // Numbers run 1 to 10. Icons come from H cells 1..10 and labels from A cells 0..9, so
            // label cell = number - 1. numberIcons[0] is never set here.
            for (int number = 1; number < 11; number++) {
                SpriteImage icon;
                Layer.add(icon = getCellH(section, number));
                Layer.numberIcons[number] = icon;
                TextItem label;
                (label = getCellA(section, number - 1)).alignment = 1;
                label.setText(ByteArrays.stringToBytes(new StringBuffer().append("").append(number).toString()));
                Layer.add(label);
            }
            TextItem footer;
            (footer = getCellA(section, 10)).alignment = 1;
            footer.font = 0;
            footer.setTextId(80);
        }
    }

    private static final void setupSideButtons(int section, int frame) {
        TextItem title;
        (title = getCellA(section, 0)).setTextId(40);
        SpriteImage leftButton = getCellH(section, 4);
        Layer.sideIcons[0] = leftButton;
        SpriteImage rightButton = getCellH(section, 5);
        Layer.sideIcons[1] = rightButton;
    }

    private static final void setupSideButtonsActive(int section, int frame) {
        TextItem title;
        (title = getCellA(section, 0)).setTextId(40);
        setSectionActive(section, true);
        SpriteImage leftButton = getCellH(section, 4);
        Layer.sideIcons[0] = leftButton;
        SpriteImage rightButton = getCellH(section, 5);
        Layer.sideIcons[1] = rightButton;
    }

    private static final void setupPickScreen(int section, int frame) {
        if (frame == stepCounts[section] - 1) {
            TextItem message;
            (message = getCellA(section, 0)).font = 1;
            message.alignment = 0;
            Layer.add(message);
            Widget anchor;
            // anchor and area read the same S cell 0, so the title below covers the area where the
            // choice sprite is anchored.
            hide(anchor = getCellS(section, 0));
            Widget area;
            hide(area = getCellS(section, 0));
            TextItem title = new TextItem((short) area.bounds.x, (short) area.bounds.y, (short) area.bounds.width(),
                    (short) area.bounds.height(), GameState.currentPlayer == 0 ? 55 : 56, (byte) 3, (byte) 1, (byte) 0);
            // Text id 55 or 56 is picked by current player. Mode 0 overrides it with 61.
            if (GameState.mode == 0) {
                title.setTextId(61);
            }
            addWidget(section, title);
            message.font = 3;
            message.alignment = 0;
            // Each choice has its own sprite and text. Choices 0 and 2 shift the sprite 4 pixels
            // left and right of the anchor. An unknown choice adds neither sprite nor text.
            switch (GameState.choice) {
                case 0:
                    addWidget(section, new SpriteImage((short) (anchor.bounds.x - 4), (short) anchor.bounds.y, 720943, (byte) 0));
                    message.setTextId(66);
                    break;
                case 1:
                    addWidget(section, new SpriteImage((short) anchor.bounds.x, (short) anchor.bounds.y, 720944, (byte) 0));
                    message.setTextId(64);
                    break;
                case 2:
                    addWidget(section, new SpriteImage((short) (anchor.bounds.x + 4), (short) anchor.bounds.y, 196689, (byte) 0));
                    message.setTextId(70);
                    break;
                case 3:
                    addWidget(section, new SpriteImage((short) anchor.bounds.x, (short) anchor.bounds.y, 196686, (byte) 0));
                    message.setTextId(68);
                    break;
                default:
                    break;
            }
            Widget upArrow = getCellH(section, 1);
            Widget downArrow = getCellH(section, 2);
            SpriteImage leftButton = getCellH(section, 3);
            SpriteImage rightButton = getCellH(section, 4);
            if (!message.isTextOverflowing()) {
                hide(upArrow);
                hide(downArrow);
            } else {
                Layer.add(upArrow);
                Layer.navWidgets[0] = upArrow;
                Layer.add(downArrow);
                Layer.navWidgets[1] = downArrow;
                upArrow.setEnabled(false);
                if (!message.hasMore) {
                    downArrow.setEnabled(false);
                }
            }
            // The side buttons are registered whether or not the message scrolls.
            Layer.navWidgets[2] = leftButton;
            Layer.navWidgets[3] = rightButton;
        }
    }

    private static final void setupPickScreenWithSkip(int section, int frame) {
        // In state 48 this screen activates itself on frame 6 and requests an advance before the
        // final-frame setup runs.
        if (frame == 6 && ((StateMachine) instance).state == 48) {
            setSectionActive(section, true);
            GameState.advance = true;
        }
        if (frame == stepCounts[section] - 1) {
            TextItem message;
            (message = getCellA(section, 0)).font = 1;
            message.alignment = 0;
            Layer.add(message);
            Widget anchor;
            hide(anchor = getCellS(section, 0));
            Widget area;
            hide(area = getCellS(section, 0));
            TextItem title = new TextItem((short) area.bounds.x, (short) area.bounds.y, (short) area.bounds.width(),
                    (short) area.bounds.height(), GameState.currentPlayer == 0 ? 55 : 56, (byte) 3, (byte) 1, (byte) 0);
            if (GameState.mode == 0) {
                title.setTextId(61);
            }
            addWidget(section, title);
            message.font = 3;
            message.alignment = 0;
            switch (GameState.choice) {
                case 0:
                    addWidget(section, new SpriteImage((short) (anchor.bounds.x - 4), (short) anchor.bounds.y, 720943, (byte) 0));
                    message.setTextId(66);
                    break;
                case 1:
                    addWidget(section, new SpriteImage((short) anchor.bounds.x, (short) anchor.bounds.y, 720944, (byte) 0));
                    message.setTextId(64);
                    break;
                case 2:
                    addWidget(section, new SpriteImage((short) (anchor.bounds.x + 4), (short) anchor.bounds.y, 196689, (byte) 0));
                    message.setTextId(70);
                    break;
                case 3:
                    addWidget(section, new SpriteImage((short) anchor.bounds.x, (short) anchor.bounds.y, 196686, (byte) 0));
                    message.setTextId(68);
                    break;
                default:
                    break;
            }
            Widget upArrow = getCellH(section, 1);
            Widget downArrow = getCellH(section, 2);
            SpriteImage leftButton = getCellH(section, 3);
            SpriteImage rightButton = getCellH(section, 4);
            if (!message.isTextOverflowing()) {
                hide(upArrow);
                hide(downArrow);
            } else {
                Layer.add(upArrow);
                Layer.navWidgets[0] = upArrow;
                Layer.add(downArrow);
                Layer.navWidgets[1] = downArrow;
                upArrow.setEnabled(false);
                if (!message.hasMore) {
                    downArrow.setEnabled(false);
                }
            }
            Layer.navWidgets[2] = leftButton;
            Layer.navWidgets[3] = rightButton;
        }
    }

    private static final void setupBoard(int section, int frame) {
        Widget anchor;
        hide(anchor = getCellS(section, 0));
        // The board view is placed at the anchor, and the button label is laid over the same S
        // cell 0.
        boardView.setPosition(anchor.bounds.x, anchor.bounds.y);
        addWidget(section, boardView);
        Widget area;
        hide(area = getCellS(section, 0));
        addWidget(section, new TextItem((short) area.bounds.x, (short) area.bounds.y, (short) area.bounds.width(),
                (short) area.bounds.height(), buttonLabels, (byte) 0, (byte) 1, (byte) 0));
    }

    private static final void finishRound(int section, int frame) {
        if (!twoPlayer) {
            Layer.clear();
            // Entries are 30 apart per rank, so rank 2 loads entry 1903.
            loadEntry(1843 + rankIndex * 30, false);
            // A round count of 0 also satisfies this test and goes to state 40.
            if (roundCount % 7 == 0) {
                instance.setState((byte) 40);
            } else {
                queueState((byte) 59, 0, false, true);
                queueState((byte) 60, 0, false, true);
            }
        } else if (GameState.currentPlayer == 0) {
            GameState.currentPlayer++;
            startTurn();
            instance.setState((byte) 25);
        } else {
            Layer.clear();
            instance.setState((byte) 28);
        }
        // This is cleared on every path, including the two-player hand-over.
        GameState.roundActive = false;
    }

    private static final void setupStepBar(int section, int frame) {
        // On the final frame this handler only queues state 39 and skips the redraw.
        if (frame == stepCounts[section] - 1) {
            queueState((byte) 39, 0, false, true);
            return;
        }
        MenuIcon current = getCellB(section, 0);
        MenuIcon previous = getCellB(section, 1);
        current.font = 1;
        previous.font = 1;
        current.setTextId(stageSteps[GameState.stage][GameState.step]);
        // At step 0 the previous label wraps to the last step of the same stage, not to the
        // previous stage.
        previous.setTextId(GameState.step > 0 ? stageSteps[GameState.stage][GameState.step - 1]
                : stageSteps[GameState.stage][stageSteps[GameState.stage].length - 1]);
        current.setHighlighted(true);
        for (int index = 0; index < 2; index++) {
            Layer.stepIcons[index] = getCellB(section, index);
        }
        // Slot 2 is cleared so no stale icon from another step bar stays registered.
        Layer.stepIcons[2] = null;
        Widget anchor;
        hide(anchor = getCellS(section, 0));
        // one indicator per step, centred; the current step uses the larger, raised image
        int width = Resources.images[24].getWidth();
        // Subtraction binds tighter than the shift, so the whole free width is halved. For an
        // anchor 100 wide, 5 steps, small image 10 wide and large image 14 wide: (100 - 4*10 - 14)
        // >> 1 = 23.
        int startX = anchor.bounds.width() - (stageSteps[GameState.stage].length - 1) * Resources.images[25].getWidth() - width >> 1;
        // This is half the height difference between the two images, so the larger image stays
        // centred on the row. For heights 14 and 10 the raise is 2.
        int raise = Resources.images[24].getHeight() - Resources.images[25].getHeight() >> 1;
        int length = stageSteps[GameState.stage].length;
        // The loop counts down from length - 1 to 0, so the indicators are added last step first.
        while (--length >= 0) {
            addWidget(section, new SpriteImage((short) (anchor.bounds.x + startX + width * length),
                    (short) (anchor.bounds.y - (length == GameState.step ? raise : 0)),
                    length == GameState.step ? 24 : 25, (byte) 0));
        }
    }

    private static final void setupStepBarWithNext(int section, int frame) {
        MenuIcon current = getCellB(section, 0);
        MenuIcon previous = getCellB(section, 1);
        // The offsets are reset because this bar is redrawn on every frame, not just the last one.
        current.offset = 0;
        previous.offset = 0;
        current.font = 1;
        previous.font = 1;
        current.setTextId(stageSteps[GameState.stage][GameState.step]);
        previous.setTextId(GameState.step > 0 ? stageSteps[GameState.stage][GameState.step - 1]
                : stageSteps[GameState.stage][stageSteps[GameState.stage].length - 1]);
        current.setHighlighted(true);
        // Only frames 0 and 1 activate the section.
        if (frame == 0 || frame == 1) {
            setSectionActive(section, true);
        }
        Layer.stepIcons[0] = getCellB(section, 0);
        // On frame 1 the previous-step icon moves from slot 1 to slot 2. On every other frame it
        // stays in slot 1 and slot 2 is cleared.
        if (frame != 1) {
            Layer.stepIcons[1] = getCellB(section, 1);
            Layer.stepIcons[2] = null;
        } else {
            Layer.stepIcons[1] = null;
            Layer.stepIcons[2] = getCellB(section, 1);
        }
        Widget anchor;
        hide(anchor = getCellS(section, 0));
        int width = Resources.images[24].getWidth();
        int startX = anchor.bounds.width() - (stageSteps[GameState.stage].length - 1) * Resources.images[25].getWidth() - width >> 1;
        int raise = Resources.images[24].getHeight() - Resources.images[25].getHeight() >> 1;
        int length = stageSteps[GameState.stage].length;
        while (--length >= 0) {
            addWidget(section, new SpriteImage((short) (anchor.bounds.x + startX + width * length),
                    (short) (anchor.bounds.y - (length == GameState.step ? raise : 0)),
                    length == GameState.step ? 24 : 25, (byte) 0));
        }
    }

    private static final void setupAutoStepBar(int section, int frame) {
        // With auto play the bar requests an advance on its first frame.
        if (frame == 0 && GameState.autoPlay) {
            GameState.advance = true;
            setSectionActive(section, true);
        }
        if (frame == stepCounts[section] - 1) {
            // State 39 is queued, and its section activated, only when auto play is off. Either
            // way the final frame returns without redrawing.
            if (!GameState.autoPlay) {
                queueState((byte) 39, 0, false, true);
                setSectionActive(sectionForState(39), true);
            }
            return;
        }
        MenuIcon current = getCellB(section, 0);
        MenuIcon previous = getCellB(section, 1);
        current.font = 1;
        previous.font = 1;
        current.setTextId(stageSteps[GameState.stage][GameState.step]);
        previous.setTextId(GameState.step > 0 ? stageSteps[GameState.stage][GameState.step - 1]
                : stageSteps[GameState.stage][stageSteps[GameState.stage].length - 1]);
        current.setHighlighted(true);
        Widget anchor;
        hide(anchor = getCellS(section, 0));
        int width = Resources.images[24].getWidth();
        int startX = anchor.bounds.width() - (stageSteps[GameState.stage].length - 1) * Resources.images[25].getWidth() - width >> 1;
        int raise = Resources.images[24].getHeight() - Resources.images[25].getHeight() >> 1;
        int length = stageSteps[GameState.stage].length;
        while (--length >= 0) {
            addWidget(section, new SpriteImage((short) (anchor.bounds.x + startX + width * length),
                    (short) (anchor.bounds.y - (length == GameState.step ? raise : 0)),
                    length == GameState.step ? 24 : 25, (byte) 0));
        }
    }

    private static final void showStepBar(int section, int frame) {
        // With auto play, state 33 is queued on the first frame while the bar is still drawn.
        if (frame == 0 && GameState.autoPlay) {
            queueState((byte) 33, 0, false, true);
        }
        getCellB(section, 0).font = 1;
        getCellB(section, 1).font = 1;
        getCellB(section, 0).setTextId(stageSteps[GameState.stage][GameState.step]);
        getCellB(section, 1).setTextId(GameState.step > 0 ? stageSteps[GameState.stage][GameState.step - 1]
                : stageSteps[GameState.stage][stageSteps[GameState.stage].length - 1]);
        getCellB(section, 0).setHighlighted(true);
        Widget anchor;
        hide(anchor = getCellS(section, 0));
        int width = Resources.images[24].getWidth();
        int startX = anchor.bounds.width() - (stageSteps[GameState.stage].length - 1) * Resources.images[25].getWidth() - width >> 1;
        int raise = Resources.images[24].getHeight() - Resources.images[25].getHeight() >> 1;
        int length = stageSteps[GameState.stage].length;
        while (--length >= 0) {
            addWidget(section, new SpriteImage((short) (anchor.bounds.x + startX + width * length),
                    (short) (anchor.bounds.y - (length == GameState.step ? raise : 0)),
                    length == GameState.step ? 24 : 25, (byte) 0));
        }
    }

    private static final void requestAdvance(int section, int frame) {
        GameState.advance = true;
    }

    private static final void refreshStepBar(int section, int frame) {
        // This matches showStepBar: auto play queues state 33 on frame 0.
        if (frame == 0 && GameState.autoPlay) {
            queueState((byte) 33, 0, false, true);
        }
        getCellB(section, 0).font = 1;
        getCellB(section, 1).font = 1;
        getCellB(section, 0).setTextId(stageSteps[GameState.stage][GameState.step]);
        getCellB(section, 1).setTextId(GameState.step > 0 ? stageSteps[GameState.stage][GameState.step - 1]
                : stageSteps[GameState.stage][stageSteps[GameState.stage].length - 1]);
        getCellB(section, 0).setHighlighted(true);
        Widget anchor;
        hide(anchor = getCellS(section, 0));
        int width = Resources.images[24].getWidth();
        int startX = anchor.bounds.width() - (stageSteps[GameState.stage].length - 1) * Resources.images[25].getWidth() - width >> 1;
        int raise = Resources.images[24].getHeight() - Resources.images[25].getHeight() >> 1;
        int length = stageSteps[GameState.stage].length;
        while (--length >= 0) {
            addWidget(section, new SpriteImage((short) (anchor.bounds.x + startX + width * length),
                    (short) (anchor.bounds.y - (length == GameState.step ? raise : 0)),
                    length == GameState.step ? 24 : 25, (byte) 0));
        }
    }

    private static final void confirmAdvance(int section, int frame) {
        GameState.advance = true;
    }

    private static final void setupStepBarEnd(int section, int frame) {
        if (frame == stepCounts[section] - 1) {
            // Unlike the other step bars, state 39 is queued here with 1 as its second argument.
            queueState((byte) 39, 1, false, true);
            return;
        }
        MenuIcon current = getCellB(section, 0);
        MenuIcon previous = getCellB(section, 1);
        current.font = 1;
        previous.font = 1;
        current.setTextId(stageSteps[GameState.stage][GameState.step]);
        previous.setTextId(GameState.step > 0 ? stageSteps[GameState.stage][GameState.step - 1]
                : stageSteps[GameState.stage][stageSteps[GameState.stage].length - 1]);
        current.setHighlighted(true);
        // The previous-step icon is registered in slot 2 and slot 1 is cleared, as on frame 1 of
        // setupStepBarWithNext.
        Layer.stepIcons[0] = getCellB(section, 0);
        Layer.stepIcons[1] = null;
        Layer.stepIcons[2] = getCellB(section, 1);
        Widget anchor;
        hide(anchor = getCellS(section, 0));
        int width = Resources.images[24].getWidth();
        int startX = anchor.bounds.width() - (stageSteps[GameState.stage].length - 1) * Resources.images[25].getWidth() - width >> 1;
        int raise = Resources.images[24].getHeight() - Resources.images[25].getHeight() >> 1;
        int length = stageSteps[GameState.stage].length;
        while (--length >= 0) {
            addWidget(section, new SpriteImage((short) (anchor.bounds.x + startX + width * length),
                    (short) (anchor.bounds.y - (length == GameState.step ? raise : 0)),
                    length == GameState.step ? 24 : 25, (byte) 0));
        }
    }
}
