import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Per-row layout steps. Each takes a row n and a cell index n2 within that row, and adjusts the
 * cells of AppHost.rows according to instance.state and GameState.
 */
public final class FontMetrics extends StateMachine {
    public static long lastTick = -1L;
    private static int[][] cellGrid = new int[15][5];
    private static int selection;
    public static final int[][] actionTable;
    public static final int[][] pageOrder;
    public static final int[][] layoutTable;
    public static final int[][] frameTable;
    public static final int slotCount;
    public static final int[] highlightedLetters;
    public static byte[] textBuffer;
    public static int stageNumber;
    public static int extraScore;
    public static int firstModeScore;
    public static int roundIndex;
    public static int bonusOffset;
    public static int secondModeScore;
    public static LetterCell focusedCell;
    public static boolean isContinue;
    public static int hitCount;
    public static int cursorX;
    public static byte soundMode;
    public static int outcome;
    public static int thirdModeScore;
    public static final int[] heightTable;
    private static byte[][][] textPages;
    public static RecordStore recordStore;
    public static byte saveSlot;
    public static boolean saveDirty;
    public static int[] frameCodes;
    public static FontMetrics instance;
    public static short[] rowLengths;
    public static short[] heights;
    private static byte[] cellIndices;
    private static int gridState;
    public Widget[] buttonList = null;
    public static int gridTop;

    private static final void layoutResultRow(int n, int n2) {
        // This runs only on the row's last cell, once every cell it reads is in place.
        if (n2 == FontMetrics.rowLengths[n] - 1) {
            TextItem title = FontMetrics.getCellA(n, 1);
            title.alignment = 1;
            title.setTextId(41);
            TextItem object = FontMetrics.getCellA(n, 0);
            object.font = 3;
            Widget object2 = FontMetrics.getCellS(n, 0);
            FontMetrics.removeWidget(object2);
            // The larger of hitCount and cursorX is written first, together with its slot. On a
            // tie bl is false, so cursorX and GameState.multiplier lead.
            boolean bl = hitCount > cursorX;
            int n3 = bl ? hitCount : cursorX;
            int n4 = bl ? cursorX : hitCount;
            int n5 = bl ? GameState.speed : GameState.multiplier;
            int n6 = bl ? GameState.multiplier : GameState.speed;
            int n7 = -1;
            // Slots 0..3 map to the same text ids as n8 below, and each slot gets its own icon and
            // x nudge (-4, 0, +4, 0). Any other slot leaves n7 at -1 and places no icon.
            switch (n5) {
                case 0: {
                    // object2 has already been removed from the row, but its bounds are still read
                    // as the anchor for the icon.
                    FontMetrics.placeWidget(n, (Widget)new SpriteImage((short)(object2.bounds.left - 4), (short)object2.bounds.top, 720943, (byte)0));
                    n7 = 65;
                    break;
                }
                case 1: {
                    FontMetrics.placeWidget(n, (Widget)new SpriteImage((short)object2.bounds.left, (short)object2.bounds.top, 720944, (byte)0));
                    n7 = 63;
                    break;
                }
                case 2: {
                    FontMetrics.placeWidget(n, (Widget)new SpriteImage((short)(object2.bounds.left + 4), (short)object2.bounds.top, 196689, (byte)0));
                    n7 = 69;
                    break;
                }
                case 3: {
                    FontMetrics.placeWidget(n, (Widget)new SpriteImage((short)object2.bounds.left, (short)object2.bounds.top, 196686, (byte)0));
                    n7 = 67;
                    break;
                }
            }
            int n8 = -1;
            switch (n6) {
                case 0: {
                    n8 = 65;
                    break;
                }
                case 1: {
                    n8 = 63;
                    break;
                }
                case 2: {
                    n8 = 69;
                    break;
                }
                case 3: {
                    n8 = 67;
                    break;
                }
            }
            object.setText(FontMetrics.wrapText(n7, n3, n8, n4, object.bounds, object.font));
        }
    }

    private static final void layoutMenuButtons(int n, int n2) {
        // Like the result row, this runs only once, on the last cell of the row.
        if (n2 == FontMetrics.rowLengths[n] - 1) {
            int n3;
            int n4;
            Widget object = FontMetrics.getCellA(n, 0);
            SpriteImage spriteImage = null;
            if (FontMetrics.instance.state == 31) {
                SpriteImage object2 = FontMetrics.getCellH(n, 8);
                SpriteImage object3 = FontMetrics.getCellH(n, 9);
                Widget object4 = FontMetrics.getCellH(n, 0);
                FontMetrics.removeWidget((Widget)object2);
                FontMetrics.removeWidget((Widget)object3);
                object.resizeTo(object.bounds.getWidth(), object4.bounds.getHeight() / 2 - 40);
                // In state 31 the two H cells are dropped and the button area is cut to half of
                // cell H0's height minus 40 before the buttons are spaced.
                FontMetrics.addItem((byte)29, Resources.getSequenceCount(29) - 1, false, false);
            }
            // States 26 and 16 show five buttons and take labels from text ids 1838+i; every other
            // state shows three, labelled from 106+i.
            n3 = FontMetrics.instance.state != 26 && FontMetrics.instance.state != 16 ? 3 : 5;
            FontMetrics.removeWidget(object);
            // The free height is shared by n3 buttons and n3+1 gaps. For example, a 200 px area
            // with 30 px buttons and n3 = 3 gives (200 - 90) / 4 = 27 px per gap.
            n4 = (object.bounds.getHeight() - n3 * Resources.getPosY(33, 1)) / (n3 + 1);
            // Only state 31 opens with a gap above the first button; otherwise the first button
            // sits at the top edge.
            int n5 = object.bounds.top + (FontMetrics.instance.state == 31 ? n4 : 0);
            // Centred horizontally. '>>' binds looser than '-', so this is (width - buttonWidth) /
            // 2.
            int n6 = object.bounds.left + (object.bounds.getWidth() - Resources.getPosX(33, 1) >> 1);
            int n7 = 0;
            while (n7 < n3) {
                spriteImage = new SpriteImage((short)n6, (short)n5, 131105, (byte)0);
                n5 += spriteImage.bounds.getHeight() + n4;
                FontMetrics.placeWidget(n, (Widget)spriteImage);
                AppHost.trackWidget((Widget)spriteImage);
                // Slot 0 of menuButtons is kept for the highlight sprite placed below, so buttons
                // fill 1..n3.
                AppHost.menuButtons[n7 + 1] = spriteImage;
                FontMetrics.placeWidget(n, (Widget)new TextItem((short)spriteImage.bounds.left, (short)spriteImage.bounds.top, (short)spriteImage.bounds.getWidth(), (short)spriteImage.bounds.getHeight(), (FontMetrics.instance.state != 26 && FontMetrics.instance.state != 16 ? 106 : 1838) + n7, (byte)3, (byte)1, (byte)0));
                ++n7;
            }
            // The highlighted button index is bonusOffset when GameState.selected is 1, otherwise
            // 0. State 16 overrides it with GameState.delay.
            n7 = GameState.selected == 1 ? FontMetrics.bonusOffset : 0;
            if (FontMetrics.instance.state == 16) {
                n7 = GameState.delay;
            }
            SpriteImage spriteImage2 = (SpriteImage)AppHost.findWidget(30, n7);
            // This centres the highlight over the chosen button. For example, an 80 px highlight
            // over a 70 px button starts 5 px left of it.
            int n8 = (spriteImage2.bounds.left - (Resources.getPosX(77, 0) - spriteImage2.bounds.getWidth() >> 1));
            int n9 = (spriteImage2.bounds.top - (Resources.getPosY(77, 0) - spriteImage2.bounds.getHeight() >> 1));
            spriteImage = new SpriteImage((short)n8, (short)n9, 65613, (byte)0);
            FontMetrics.placeWidget(n, (Widget)spriteImage);
            AppHost.trackWidget((Widget)spriteImage);
            AppHost.menuButtons[0] = spriteImage;
        }
    }

    private static final void resetCellState(int n, int n2) {
        if (n2 == 0) {
            // On the first cell, the placeholder H0 is replaced by a white (0xFFFFFF) square whose
            // side is Resources.getPosY(11, 3).
            Rect rect = ((Widget)FontMetrics.getCellH(n, 0)).bounds;
            int n3 = Resources.getPosY(11, 3);
            GradientBox gradientBox = new GradientBox((short)rect.left, (short)rect.top, (short)n3, (short)n3, 16777215);
            gradientBox.direction = 1;
            FontMetrics.placeWidget(n, gradientBox);
            FontMetrics.removeWidget(FontMetrics.getCellH(n, 0));
        }
        // heights[n] is zeroed on every cell, not only on the first.
        FontMetrics.heights[n] = 0;
    }

    private static final void layoutCarouselCells(int n, int n2) {
        if (n2 == FontMetrics.rowLengths[n] - 1) {
            GradientBox gradientBox = FontMetrics.getCellS(n, 0);
            gradientBox.setColor(-100);
            Widget object = FontMetrics.getCellS(n, 1);
            FontMetrics.removeWidget(object);
            if (FontMetrics.instance.state == 13) {
                SpriteImage object2 = null;
                // The carousel holds one button per entry of pageOrder for the current level, and
                // each label is that entry's text id.
                int n3 = FontMetrics.pageOrder[GameState.level].length;
                int n4 = (object.bounds.getHeight() - n3 * Resources.getPosY(33, 1)) / (n3 + 1);
                // Unlike the menu, the carousel always starts with one gap above the first button.
                int n5 = object.bounds.top + n4;
                int n6 = object.bounds.left + (object.bounds.getWidth() - Resources.getPosX(33, 1) >> 1);
                int n7 = 0;
                while (n7 < n3) {
                    object2 = new SpriteImage((short)n6, (short)n5, 131105, (byte)0);
                    n5 += object2.bounds.getHeight() + n4;
                    FontMetrics.placeWidget(n, (Widget)object2);
                    AppHost.trackWidget((Widget)object2);
                    // As with the menu, carouselButtons[0] is the highlight and the buttons fill
                    // 1..n3.
                    AppHost.carouselButtons[n7 + 1] = object2;
                    FontMetrics.placeWidget(n, (Widget)new TextItem((short)object2.bounds.left, (short)object2.bounds.top, (short)object2.bounds.getWidth(), (short)object2.bounds.getHeight(), FontMetrics.pageOrder[GameState.level][n7], (byte)3, (byte)1, (byte)0));
                    ++n7;
                }
                object2 = (SpriteImage)AppHost.findWidget(31, 0);
                int n8 = (object2.bounds.left - (Resources.getPosX(77, 0) - object2.bounds.getWidth() >> 1));
                int n9 = (object2.bounds.top - (Resources.getPosY(77, 0) - object2.bounds.getHeight() >> 1));
                SpriteImage spriteImage = new SpriteImage((short)n8, (short)n9, 65613, (byte)0);
                FontMetrics.placeWidget(n, (Widget)spriteImage);
                AppHost.trackWidget((Widget)spriteImage);
                AppHost.carouselButtons[0] = spriteImage;
            } else if (FontMetrics.instance.state == 12) {
                FontMetrics.placeWidget(n, (Widget)new TextItem((short)object.bounds.left, (short)object.bounds.top, (short)object.bounds.getWidth(), (short)object.bounds.getHeight(), 48, (byte)3, (byte)1, (byte)0));
            }
        }
    }

    private static final void updateButtonFrame(int n, int n2) {
        SpriteImage object = FontMetrics.getCellH(n, 0);
        switch (FontMetrics.instance.state) {
            case 15:
            case 21: {
                object.setSpriteCode(FontMetrics.statusFrameCode(GameState.ammo));
                return;
            }
            case 18: {
                // GameState.keyState decides the frame unless it equals 48; then
                // GameState.language is used instead.
                byte by = GameState.keyState != 48 ? GameState.keyState : GameState.language;
                switch (by) {
                    case 20: {
                        if (GameState.selected == 1) {
                            if (!isContinue) {
                                object.setSpriteCode(65);
                                break;
                            }
                            object.setSpriteCode(131152);
                            break;
                        }
                        object.setSpriteCode(65);
                        break;
                    }
                    case 26: {
                        if (!isContinue) {
                            object.setSpriteCode(65615);
                            break;
                        }
                        object.setSpriteCode(131152);
                        break;
                    }
                    case 19: {
                        if (GameState.selected == 2) {
                            object.setSpriteCode(131152);
                            break;
                        }
                        if (GameState.selected == 1) {
                            if (isContinue) {
                                object.setSpriteCode(131152);
                                break;
                            }
                            object.setSpriteCode(65615);
                            break;
                        }
                        // With selected 0 and nothing loaded, no frame is set, and the sprite
                        // keeps whatever code it already had.
                        if (GameState.selected != 0 || !GameState.loaded) break;
                        object.setSpriteCode(FontMetrics.statusFrameCode(GameState.ammo));
                        break;
                    }
                    case 21:
                    case 22: {
                        if (FontMetrics.hasProgress() || GameState.loaded) {
                            object.setSpriteCode(FontMetrics.statusFrameCode(GameState.ammo));
                            break;
                        }
                        object.setSpriteCode(65);
                        break;
                    }
                    case 23: {
                        int n3 = 65615;
                        if (GameState.speed == 1) {
                            n3 = 131152;
                        }
                        object.setSpriteCode(n3);
                        break;
                    }
                    case 25:
                    case 27:
                    case 29: {
                        int n4;
                        if (!isContinue) {
                            object.setSpriteCode(65615);
                            break;
                        }
                        n4 = GameState.ammo;
                        // Only when keyState is 48 and language is 29 is the ammo value flipped: 0
                        // shows frame 1, and any other value shows frame 0.
                        if (GameState.keyState == 48 && by == 29) {
                            n4 = GameState.ammo == 0 ? 1 : 0;
                        }
                        object.setSpriteCode(FontMetrics.statusFrameCode(n4));
                        break;
                    }
                    case 28: {
                        if (!isContinue) {
                            object.setSpriteCode(65615);
                            break;
                        }
                        object.setSpriteCode(FontMetrics.statusFrameCode(0));
                        // Two frames are shown side by side. The second starts at the first's
                        // right edge, then the first moves left by its own width, so the pair
                        // spans left - w .. left + w.
                        SpriteImage object2 = new SpriteImage((short)(object.bounds.left + object.bounds.getWidth()), (short)object.bounds.top, FontMetrics.statusFrameCode(1), (byte)0);
                        object.moveBy(-object.bounds.getWidth(), 0);
                        FontMetrics.placeWidget(n, (Widget)object2);
                        break;
                    }
                    case 31:
                    case 32:
                    case 33:
                    case 34: {
                        object.setSpriteCode(131152);
                        break;
                    }
                    case 35: {
                        if (GameState.selected == 0) {
                            int n5 = 65615;
                            if (GameState.speed == 1) {
                                n5 = 131152;
                            }
                            object.setSpriteCode(n5);
                            break;
                        }
                        if (GameState.selected == 1) {
                            object.setSpriteCode(65615);
                            break;
                        }
                        if (GameState.selected != 2) break;
                        object.setSpriteCode(131152);
                        break;
                    }
                    case 40: {
                        if (GameState.selected == 1) {
                            object.setSpriteCode(65615);
                            break;
                        }
                        object.setSpriteCode(131152);
                        break;
                    }
                    case 41:
                    case 42:
                    case 43: {
                        switch (GameState.selected) {
                            case 1: {
                                if (isContinue) {
                                    object.setSpriteCode(131152);
                                    return;
                                }
                                object.setSpriteCode(65615);
                                return;
                            }
                            case 2: {
                                object.setSpriteCode(131152);
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                    }
                }
                return;
            }
            case 19: {
                switch (GameState.selected) {
                    case 0: {
                        // As in the keyState branch, an unloaded game leaves the frame unchanged.
                        if (!GameState.loaded) break;
                        object.setSpriteCode(FontMetrics.statusFrameCode(GameState.ammo));
                        break;
                    }
                    case 1: {
                        if (isContinue) break;
                        object.setSpriteCode(65615);
                        break;
                    }
                    case 2: {
                        object.setSpriteCode(131152);
                        break;
                    }
                }
                return;
            }
            case 34: {
                object.setSpriteCode(131152);
                return;
            }
            case 40: {
                if (GameState.selected == 1) {
                    object.setSpriteCode(65615);
                    return;
                }
                object.setSpriteCode(131152);
                break;
            }
            default: {
                break;
            }
        }
    }

    private static final void layoutStateMessage(int n, int n2) {
        TextItem object = FontMetrics.getCellA(n, 0);
        // These are the defaults for every state. The cases below override the font, and most of
        // them do.
        object.font = 1;
        object.alignment = 1;
        switch (FontMetrics.instance.state) {
            case 7: {
                object.font = 3;
                object.resizeTo(object.bounds.getWidth(), object.bounds.getHeight() >> 1);
                object.setTextId(45);
                FontMetrics.addItem((byte)29, 0, false, false);
                FontMetrics.setCompleted(FontMetrics.findSlot(29), true);
                return;
            }
            case 8: {
                // Volume index 0 has its own item (44). Higher indexes pick frame volumeIndex - 1
                // of item 45.
                if (MidiPlayer.volumeIndex == 0) {
                    FontMetrics.addItem((byte)44, 0, false, false);
                    return;
                }
                FontMetrics.addItem((byte)45, MidiPlayer.volumeIndex - 1, false, false);
                return;
            }
            case 11: {
                object.font = 3;
                object.resizeTo(object.bounds.getWidth(), object.bounds.getHeight() >> 1);
                object.setTextId(49);
                FontMetrics.addItem((byte)57, Resources.getSequenceCount(57) - 1, false, false);
                return;
            }
            case 25: {
                object.font = 3;
                // The slot named is speed when ammo is 0, otherwise multiplier.
                int n3 = GameState.ammo == 0 ? GameState.speed : GameState.multiplier;
                byte[] template = Resources.getAuxChunk(57);
                // the name text replaces the '%' in the template
                int n4 = ByteArrays.indexOf(template, ByteArrays.stringToBytes("%"), 0);
                // The template's single '%' is replaced by the slot's name text: the head is the
                // bytes before the marker, and the tail is the template.length - n4 - 1 bytes
                // after it. A template without '%' has no marker position to split on.
                object.setText(ByteArrays.concat(ByteArrays.concat(ByteArrays.concat(ByteArrays.concat(ByteArrays.copyOfRange(template, 0, n4), Resources.getAuxChunk(FontMetrics.colorForSlot(n3))), ByteArrays.copyOfRange(template, n4 + 1, template.length - n4 - 1)), ByteArrays.stringToBytes("\n\n")), Resources.getAuxChunk(59)));
                return;
            }
            case 28: {
                byte[] object2 = Resources.getAuxChunk(41);
                int n3 = FontMetrics.measureText(object2, 0);
                int n6 = FontMetrics.getFontHeight(0);
                Widget object3 = FontMetrics.getCellH(n, 0);
                // Two single-line headings are centred over cell H0, one and two font heights
                // below its top.
                FontMetrics.placeWidget(n, (Widget)new TextItem((short)(object3.bounds.left + (object3.bounds.getWidth() - n3 >> 1)), (short)(object3.bounds.top + n6), (short)n3, (short)n6, object2, (byte)0, (byte)1, (byte)0));
                byte[] object4 = Resources.getAuxChunk(104);
                int n4 = FontMetrics.measureText(object4, 0);
                FontMetrics.placeWidget(n, (Widget)new TextItem((short)(object3.bounds.left + (object3.bounds.getWidth() - n4 >> 1)), (short)(object3.bounds.top + (n6 << 1)), (short)n4, (short)n6, object4, (byte)0, (byte)1, (byte)0));
                object.font = 3;
                int n7 = FontMetrics.colorForSlot(GameState.speed);
                int n8 = FontMetrics.colorForSlot(GameState.multiplier);
                object.setText(FontMetrics.wrapText(n7, hitCount, n8, cursorX, object.bounds, object.font));
                return;
            }
            case 40: {
                object.font = 3;
                object.bounds.setSize(object.bounds.getWidth(), object.bounds.getHeight() - Resources.charIndexMaps[65].getHeight());
                if (GameState.selected == 1) {
                    object.setTextId(116);
                } else {
                    object.setTextId(soundMode == 1 ? 118 : 117);
                }
                FontMetrics.addItem((byte)12, 0, false, false);
                return;
            }
            case 44: {
                object.font = 3;
                // Only languages 37..39 get this message. Other values leave the text unset with
                // font 3.
                switch (GameState.language) {
                    case 37:
                    case 38:
                    case 39: {
                        object.resizeTo(object.bounds.getWidth(), object.bounds.getHeight() >> 1);
                        object.setText(Resources.getAuxChunk(44));
                        FontMetrics.addItem((byte)29, 0, false, false);
                        FontMetrics.setCompleted(FontMetrics.findSlot(29), true);
                        break;
                    }
                }
                return;
            }
            case 45: {
                object.font = 3;
                // Actions 6..8 share one message and 13 has its own. Any other action only gets
                // item 29.
                switch (FontMetrics.actionTable[GameState.frameCount][GameState.score]) {
                    case 6:
                    case 7:
                    case 8: {
                        object.resizeTo(object.bounds.getWidth(), object.bounds.getHeight() >> 1);
                        object.setTextId(46);
                        break;
                    }
                    case 13: {
                        object.resizeTo(object.bounds.getWidth(), object.bounds.getHeight() >> 1);
                        object.setTextId(47);
                        break;
                    }
                }
                FontMetrics.addItem((byte)29, 1, false, false);
                return;
            }
            case 46: {
                object.font = 3;
                object.setTextId(50);
                break;
            }
        }
    }

    private static final void showTwoPageText(int n, int n2) {
        TextItem object = FontMetrics.getCellA(n, 0);
        object.alignment = 1;
        object.font = 3;
        object.setTextId(n2 == 0 ? 94 : 95);
        // Every page except the last sets the row's completed flag; the last page leaves it as it
        // was.
        if (n2 < FontMetrics.rowLengths[n] - 1) {
            FontMetrics.setCompleted(n, true);
        }
    }

    private static final void showFourPageText(int n, int n2) {
        TextItem object = FontMetrics.getCellA(n, 0);
        object.alignment = 1;
        object.font = 3;
        switch (n2) {
            case 0: {
                object.setTextId(97);
                break;
            }
            case 1: {
                object.setTextId(98);
                break;
            }
            case 2: {
                object.setTextId(99);
                break;
            }
            case 3: {
                object.setTextId(100);
                break;
            }
        }
        if (n2 < FontMetrics.rowLengths[n] - 1) {
            FontMetrics.setCompleted(n, true);
        }
    }

    private static final void showLetterGrid(int n, int n2) {
        // The three text pages come before the grid, and the grid is built only on the last page.
        if (n2 < FontMetrics.rowLengths[n] - 1) {
            TextItem object = FontMetrics.getCellA(n, 0);
            object.alignment = 1;
            object.font = 3;
            switch (n2) {
                case 0: {
                    object.setTextId(112);
                    break;
                }
                case 1: {
                    object.setTextId(111);
                    break;
                }
                case 2: {
                    object.setTextId(96);
                    break;
                }
            }
            FontMetrics.setCompleted(n, true);
            return;
        }
        // The cell at cellIndices[6] is the template the whole grid is measured from.
        int n3 = ((Widget)AppHost.rows[n][FontMetrics.cellIndices[6]]).bounds.left;
        int n4 = ((Widget)AppHost.rows[n][FontMetrics.cellIndices[6]]).bounds.top;
        // Column pitch is (width + 4) / 7, and each cell is 4 px narrower than its pitch. For
        // example, width 136 gives a 20 px pitch and 16 px cells.
        int n5 = (((Widget)AppHost.rows[n][FontMetrics.cellIndices[6]]).bounds.getWidth() + 4) / 7;
        // Rows step by height - 1 while each cell is height + 1 tall, so neighbouring rows overlap
        // by 2 px.
        int n6 = ((Widget)AppHost.rows[n][FontMetrics.cellIndices[6]]).bounds.getHeight() - 1;
        // Layout stays suspended while all 49 cells are placed, and is resumed only after the last
        // one.
        AppHost.suspendLayout = true;
        // 7x7 grid of letters; cells listed in highlightedLetters get the highlight colour
        for (int n7 = 0; n7 < 7; n7++) {
            for (int n8 = 0; n8 < 7; n8++) {
                // Every letter cell copies the style of the row's last cell.
                LetterCell letterCell = new LetterCell((short)(n3 + n8 * n5), (short)(n4 + n7 * n6), (short)(n5 - 4), (short)(n6 + 1), (byte)1, AppHost.rows[n][AppHost.rowCounts[n] - 1].style, 1);
                boolean highlighted = false;
                for (int n9 = 0; n9 < FontMetrics.highlightedLetters.length; n9++) {
                    // Highlight entries are row-major indexes 0..48, so row r and column c is r *
                    // 7 + c.
                    if (FontMetrics.highlightedLetters[n9] == n7 * 7 + n8) {
                        highlighted = true;
                        break;
                    }
                }
                // The letter string is read at the same row-major index, so it must hold at least
                // 49 characters.
                letterCell.setLetter("ITEKEJQMUEMBYNADMIAREZKGZTPDEJWITAIGEANENFTOPGKIE".charAt(n7 * 7 + n8), (byte)3, highlighted ? 720980 : -1);
                FontMetrics.placeWidget(n, letterCell);
            }
        }
        AppHost.suspendLayout = false;
    }

    private static final void showModeScore(int n, int n2) {
        TextItem object = FontMetrics.getCellA(n, 0);
        object.alignment = 1;
        object.font = 8;
        byte[] prefix = ByteArrays.concat(Resources.getAuxChunk(35), ByteArrays.stringToBytes("\n"));
        int n3 = -1;
        switch (GameState.selected) {
            case 0: {
                n3 = FontMetrics.firstModeScore;
                break;
            }
            case 1: {
                n3 = FontMetrics.secondModeScore;
                break;
            }
            case 2: {
                n3 = FontMetrics.thirdModeScore;
                break;
            }
        }
        // A selection outside 0..2 shows -1.
        object.setText(ByteArrays.concat(prefix, ByteArrays.stringToBytes(String.valueOf(n3))));
    }

    private static final void layoutInfoPanel(int n, int n2) {
        TextItem object = FontMetrics.getCellA(n, 0);
        object.font = 3;
        object.alignment = 1;
        AppHost.trackWidget(object);
        GradientBox gradientBox = FontMetrics.getCellS(n, 0);
        Widget background = gradientBox;
        gradientBox.setColor(16641383);
        // The panel height is recorded before any of the resizing below.
        GameState.panelHeight = background.bounds.getHeight();
        AppHost.trackWidget(background);
        SpriteImage closeButton = FontMetrics.getCellH(n, 1);
        AppHost.trackWidget(closeButton);
        Widget upArrow = FontMetrics.getCellH(n, 2);
        AppHost.trackWidget(upArrow);
        AppHost.scrollButtons[0] = upArrow;
        Widget downArrow = FontMetrics.getCellH(n, 3);
        AppHost.trackWidget(downArrow);
        AppHost.scrollButtons[1] = downArrow;
        switch (FontMetrics.actionTable[GameState.frameCount][GameState.score]) {
            case 3: {
                int n3 = FontMetrics.measureText(Resources.getAuxChunk(36), 0);
                int n4 = object.bounds.left + (object.bounds.getWidth() - n3 >> 1);
                int n5 = FontMetrics.getFontHeight(0);
                FontMetrics.placeWidget(n, (Widget)new TextItem((short)n4, (short)object.bounds.top, (short)n3, (short)n5, 36, (byte)0, (byte)1, (byte)0));
                // Shrinking by two font lines and then moving down by the same amount keeps the
                // bottom edge fixed and frees room for the heading.
                object.bounds.resizeBy(0, -(n5 << 1));
                object.moveBy(0, n5 << 1);
                object.setTextId(37);
                break;
            }
            case 4: {
                int n3 = FontMetrics.measureText(Resources.getAuxChunk(38), 0);
                int n4 = object.bounds.left + (object.bounds.getWidth() - n3 >> 1);
                int n5 = FontMetrics.getFontHeight(0);
                FontMetrics.placeWidget(n, (Widget)new TextItem((short)n4, (short)object.bounds.top, (short)n3, (short)n5, 38, (byte)0, (byte)1, (byte)0));
                object.bounds.resizeBy(0, -(n5 << 1));
                object.moveBy(0, n5 << 1);
                byte[] template = Resources.getAuxChunk(39);
                byte[][] keys = {Resources.getChunk((byte)4, 122), Resources.getChunk((byte)4, 123), Resources.getChunk((byte)4, 124)};
                byte[][] defaults = {Resources.getChunk((byte)4, 125), Resources.getChunk((byte)4, 126), Resources.getChunk((byte)4, 127)};
                byte[][] values = new byte[keys.length][];
                // each '%' in the template takes an application property, or its default
                for (int n6 = 0; n6 < keys.length; n6++) {
                    String appProperty;
                    // A missing application property falls back to the matching default chunk, so
                    // each values entry ends up non-null as far as this code is concerned.
                    if ((appProperty = ((MIDlet) CMIDlet.instance).getAppProperty(ByteArrays.bytesToString(keys[n6]))) == null) {
                        appProperty = ByteArrays.bytesToString(defaults[n6]);
                    }
                    values[n6] = ByteArrays.stringToBytes(appProperty);
                }
                int[] positions = ByteArrays.indexesOf(template, ByteArrays.stringToBytes("%"));
                // Each '%' takes the next property value in order. So the template needs at least
                // one marker, and no more than the three values in keys; positions[0] and
                // values[n6] index on that.
                byte[] text = ByteArrays.concat(ByteArrays.copyOfRange(template, 0, positions[0]), values[0]);
                for (int n6 = 1; n6 < positions.length; n6++) {
                    // This appends the literal text between the previous and the current marker.
                    // For example, markers at 4 and 9 give the 4 bytes 5..8, followed by the next
                    // value.
                    text = ByteArrays.concat(ByteArrays.concat(text, ByteArrays.copyOfRange(template, positions[n6 - 1] + 1, positions[n6] - positions[n6 - 1] - 1)), values[n6]);
                }
                // Everything after the last marker is appended unchanged.
                object.setText(ByteArrays.concat(text, ByteArrays.copyFrom(template, positions[positions.length - 1] + 1)));
                break;
            }
            case 6: {
                if (FontMetrics.instance.state == 21) {
                    // Stage texts start at chunk 81 for stage 1, so this assumes stageNumber >= 1.
                    object.bounds.setSize(object.bounds.getWidth(), object.bounds.getHeight() - Resources.charIndexMaps[65].getHeight() - downArrow.bounds.getHeight());
                    object.alignment = 1;
                    object.setText(Resources.getAuxChunk(81 + FontMetrics.stageNumber - 1));
                    FontMetrics.addItem((byte)12, 0, false, false);
                    break;
                }
                if (!GameState.loaded) {
                    object.setTextId(79);
                    break;
                }
                object.bounds.setSize(object.bounds.getWidth(), object.bounds.getHeight() - Resources.charIndexMaps[65].getHeight() - downArrow.bounds.getHeight());
                object.setTextId(93);
                FontMetrics.addItem((byte)12, 0, false, false);
                break;
            }
            case 8: {
                if (FontMetrics.instance.state == 14) {
                    object.setTextId(76);
                    break;
                }
                if (FontMetrics.instance.state == 34) {
                    object.bounds.setSize(object.bounds.getWidth(), object.bounds.getHeight() - Resources.charIndexMaps[65].getHeight());
                    object.setTextId(FontMetrics.outcome == 0 ? 109 : 110);
                    FontMetrics.addItem((byte)12, 0, false, false);
                    break;
                }
                if (FontMetrics.instance.state == 15) {
                    object.setTextId(soundMode == 1 ? 109 : 110);
                    break;
                }
                object.bounds.setSize(object.bounds.getWidth(), object.bounds.getHeight() - Resources.charIndexMaps[65].getHeight() - downArrow.bounds.getHeight());
                object.setTextId(77);
                FontMetrics.addItem((byte)12, 0, false, false);
                break;
            }
            case 10: {
                if (FontMetrics.instance.state == 14) {
                    object.setTextId(72);
                    break;
                }
                object.bounds.setSize(object.bounds.getWidth(), object.bounds.getHeight() - Resources.charIndexMaps[65].getHeight() - downArrow.bounds.getHeight());
                object.setTextId(73);
                FontMetrics.addItem((byte)12, 0, false, false);
                break;
            }
            case 11: {
                if (FontMetrics.instance.state == 14) {
                    object.setTextId(74);
                    break;
                }
                object.setTextId(75);
                break;
            }
        }
        // Background, close button and arrows are kept only when the text overflows; otherwise all
        // four are removed.
        if (!object.isTextOverflowing()) {
            FontMetrics.removeWidget(background);
            FontMetrics.removeWidget(closeButton);
            FontMetrics.removeWidget(upArrow);
            FontMetrics.removeWidget(downArrow);
            return;
        }
        // The down arrow sits half its own height below the text area's bottom edge.
        downArrow.moveTo(downArrow.bounds.left, object.bounds.top + object.bounds.getHeight() + (downArrow.bounds.getHeight() >> 1));
        // Scrolling starts at the top, so the up arrow begins inactive. The down arrow is also
        // inactive when the text cannot scroll.
        upArrow.setActive(false);
        if (!object.scrollable) {
            downArrow.setActive(false);
        }
    }
}
