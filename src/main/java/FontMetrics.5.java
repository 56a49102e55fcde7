import javax.microedition.rms.RecordStore;

public final class FontMetrics extends StateMachine
{
    public static long lastTick = -1L;

    private static int[][] scoreTable = new int[15][5];

    private static int errorCount;

    private static long startTime;

    private static int layer;

    private static int pageIndex;

	public static final int[][] actionTable;

	public static final int[][] menuLayout;

	public static final int[][] bonusTable;

	public static final int tileCount;

	public static final int[] columnOffsets;

    private static int[][] glyphData;

    public static byte[] attrBytes;

    public static byte[] buttonLabels;

    public static int score;

    public static int hitCount;

    public static byte[] charMap;

	public static int rowCount;

	public static int columnCount;

	public static int columnCount2;

    public static int bestScore;

	public static int currentLevel2;

	public static int unlockCount;

    public static int countdown;

    public static int lastIndex;

	public static byte[] hintData;

    public static int bonusPoints;

    public static int difficulty;

    public static int frameIndex;

    public static int gridLeft;

    public static TextBlock boardView;

    public static boolean isContinue;

    public static int gridTop;

    public static int answerIndex;

    public static int columnCount3;

    public static int answerOrder;

	public static byte currentLevel;

    public static int boardSize;

    public static boolean musicOn;

    public static int column2;

    public static int column3;

    private static byte[][][] buttonBitmap;

	public static RecordStore recordStore;

    public static byte buttonCode;

    public static int answerSlot;

    public static boolean gameOver;

    public static boolean confirmAction;

	public static int[] levelThresholds;

	public static FontMetrics instance;

    public static short[] animFrames;

	public static short[] rowCounters;

    public static byte[] fontData;

    public static short[] heights;

    public static byte[] actionTypes;

    public static short directionBits;

    public static short activeMask;

    public static short gapH;

    public static short activeBits;

    public static short dirtyMask;

	private static byte[] cellBytes;

    public static int bytesRead;

    public static int mirrorBits;

    private static int closeX;

    private static int closeY;

    private static int animPhase;

    public Widget[] buttonList = null;

    public static int baseOffset;

    private int pressTicks = 0;

    public int pendingSlot = -1;

    private static int cursorTarget;

    public static int lastSelection;

    public static int cellHeight;

    public static int cursor;

    /**
     * Appends the widget to list winIndex and records its position through setAnchor, so
     * removeWidget and replaceWidget can find it later. A null widget or a full list is silently
     * ignored.
     */
    public static final void placeWidget(int winIndex, Widget widget)
    {
		if (widget == null)
			return;
		if (Screen.slotCounts[winIndex] >= Screen.slots[winIndex].length)
			return;
		Screen.slots[winIndex][Screen.slotCounts[winIndex]] = widget;
		widget.setAnchor(Screen.slotCounts[winIndex], winIndex);
		Screen.slotCounts[winIndex]++;
    }

    /**
     * Removes a widget from the list its anchor points to: offsetY below zero means
     * Screen.mainList, otherwise slot list offsetY, and offsetX is its index there. The list must
     * hold at least one entry, because the last position is cleared unconditionally.
     */
    public static final void removeWidget(Widget widget)
    {
		byte savedState = widget.savedState;
		byte idx2 = widget.offsetY;
		byte idx1 = widget.offsetX;
		Widget[] array;
		int count;
		if (idx2 < 0) 
		{
			array = Screen.mainList;
			count = Screen.mainCount;
		} 
		else 
		{
			array = Screen.slots[idx2];
			count = Screen.slotCounts[idx2];
		}
		// shift the later entries down over the removed one
		for (int p = 0; p < count; p++) 
		{
			// savedState values stay dense. Every entry ranked above the removed one moves down by
			// one, so ranks 0,1,2,3 with rank 1 removed become 0,1,2.
			if (array[p].savedState > savedState)
				array[p].savedState--;
			// Entries after the removed index shift left one place and their offsetX follows, so
			// each anchor still matches its position.
			if (p > idx1) 
			{
				array[p - 1] = array[p];
				array[p - 1].offsetX--;
			}
		}
		array[count - 1] = null;
		if (idx2 < 0)
			Screen.mainCount--;
		else 
		{
			Screen.detachWidget(widget);
			Screen.slotCounts[idx2]--;
		}
    }

	/**
	 * Puts widget at oldWidget's anchor, which must be in one of Screen.slots (offsetY not
	 * negative). The current occupant gets updateLayout(70) before it is dropped. With b set, the
	 * new widget inherits the old one's savedState rank.
	 */
	public static final void replaceWidget(Widget oldWidget, Widget widget, boolean b)
	{
		byte idx2 = oldWidget.offsetY;
		byte idx1 = oldWidget.offsetX;
		if (Screen.slots[idx2][idx1] != null) 
		{
			Screen.slots[idx2][idx1].updateLayout((byte) 70);
			Screen.slots[idx2][idx1] = null;
		}
		Screen.slots[idx2][idx1] = widget;
		if (b)
			widget.savedState = oldWidget.savedState;
		widget.setAnchor(idx1, idx2);
	}
	
	/**
	 * The switch picks the handler by slot id, while w, the index from findSlot, is what the
	 * handlers and masks use. Afterwards the index is always set in gapH and cleared in dirtyMask,
	 * even for ids that have no handler.
	 */
	private static final void dispatchWidgetEvent(int slot, int state)
    {
    	int w;
    	w = findSlot(slot);
		switch (slot) 
		{
		case 0: // '\0'
		case 1: // '\001'
		case 2: // '\002'
		case 3: // '\003'
		case 4: // '\004'
		case 6: // '\006'
		case 7: // '\007'
		case 8: // '\b'
		case 10: // '\n'
		case 12: // '\f'
		case 13: // '\r'
		case 14: // '\016'
		case 16: // '\020'
		case 17: // '\021'
		case 18: // '\022'
		case 19: // '\023'
		case 20: // '\024'
		case 21: // '\025'
		case 22: // '\026'
		case 23: // '\027'
		case 24: // '\030'
		case 25: // '\031'
		case 26: // '\032'
		case 27: // '\033'
		case 29: // '\035'
		case 30: // '\036'
		case 31: // '\037'
		case 32: // ' '
		case 33: // '!'
		case 34: // '"'
		case 36: // '$'
		case 37: // '%'
		case 38: // '&'
		case 39: // '\''
		case 40: // '('
		case 41: // ')'
		case 44: // ','
		case 45: // '-'
		case 46: // '.'
		case 48: // '0'
		case 49: // '1'
		case 50: // '2'
		case 54: // '6'
		case 60: // '<'
		case 61: // '='
		case 63: // '?'
		case 64: // '@'
		case 65: // 'A'
		case 68: // 'D'
		case 69: // 'E'
		case 70: // 'F'
		case 71: // 'G'
		case 75: // 'K'
		case 76: // 'L'
		case 77: // 'M'
			// These ids have no handler; they only get the mask updates below.
			break;

		case 5: // '\005'
			showMessage(w, state);
			break;

		case 9: // '\t'
			handleBackKey(w, state);
			break;

		case 11: // '\013'
			markRowPending(w, state);
			break;

		case 15: // '\017'
			markRowCleared(w, state);
			break;

		case 28: // '\034'
			markDirty(w, state);
			break;

		case 35: // '#'
			onFocusChanged(w, state);
			break;

		case 42: // '*'
			handleRowKey(w, state);
			break;

		case 43: // '+'
			handleLevelKey(w, state);
			break;

		case 47: // '/'
			showResultScreen(w, state);
			break;

		case 51: // '3'
			handleGameOver(w, state);
			break;

		case 52: // '4'
			handleEndOfLevel(w, state);
			break;

		case 53: // '5'
			handleStartGame(w, state);
			break;

		case 55: // '7'
			playStartSound(w, state);
			break;

		case 56: // '8'
			handlePanelKey(w, state);
			break;

		case 57: // '9'
			finishLevel(w, state);
			break;

		case 58: // ':'
			moveCursorTo(w, state);
			break;

		case 59: // ';'
			playWarning(w, state);
			break;

		case 62: // '>'
			playIntro(w, state);
			break;

		case 66: // 'B'
			handleCheckKey(w, state);
			break;

		case 67: // 'C'
			handleMusic(w, state);
			break;

		case 72: // 'H'
			handleGridKey(w, state);
			break;

		case 73: // 'I'
			handleCellKey(w, state);
			break;

		case 74: // 'J'
			cleanupGame(w, state);
			break;

		// Only ids outside the listed set, such as negative ones or ones above 77, reach this
		// branch. It resets the index's animation counter and completes the slot.
		default:
			animFrames[w] = 0;
			setCompleted(w, true);
			break;
		}
		// The masks are shorts, so these compound assignments keep only bits 0 to 15. The index
		// from findSlot is expected to be in that range.
		gapH |= 1 << w;
		dirtyMask &= ~(1 << w);
		// Busy ends once no pending bit is left outside the active ones. For example, dirtyMask
		// 0b0110 with w = 1 leaves 0b0100. If bit 2 is set in activeMask and bytesRead is above 2,
		// nothing remains and setBusy(false) runs.
		short i1 = dirtyMask;
		for (int idx = 0; idx < bytesRead; idx++)
			if ((activeMask & 1 << idx) != 0)
				i1 &= ~(1 << idx);

		if (i1 == 0)
			Screen.setBusy(false);
	}
	
	/**
	 * Unlike dispatchWidgetEvent, this chooses by the slot's entry in actionTypes, not by the slot
	 * id. Types with empty cases, and values outside 0 to 77, do nothing.
	 */
	private static final void updateWidget(int slot, int flags)
	{
		byte type = actionTypes[slot];
		switch (type)
		{
		case 0: // '\0'
			resetCellState(slot, flags);
			break;

		case 1: // '\001'
			handleKeyTwo(slot, flags);
			break;

		case 2: // '\002'
			handleKeyThree(slot, flags);
			break;

		case 3: // '\003'
			handleKeyFour(slot, flags);
			break;

		case 4: // '\004'
			handleStepFour(slot, flags);
			break;

		case 5: // '\005'
			break;
		
		case 6: // '\006'
			break;

		case 7: // '\007'
			handlePauseStep(slot, flags);
			break;

		case 8: // '\b'
			handleMoveStep(slot, flags);
			break;

		case 9: // '\t'
			updateMenuIcons(slot, flags);
			break;

		case 10: // '\n'
			onSelectExit(slot, flags);
			break;

		case 11: // '\013'
			onSelectStart(slot, flags);
			break;

		case 12: // '\f'
			handleDrawStep(slot, flags);
			break;

		case 13: // '\r'
			lastKey(slot, flags);
			break;

		case 14: // '\016'
			onLastRowSelected(slot, flags);
			break;

		case 15: // '\017'
			onFirstRowSelected(slot, flags);
			break;

		case 16: // '\020'
			drawScoreLabel(slot, flags);
			break;

		case 17: // '\021'
			drawTimeBar(slot, flags);
			break;

		case 18: // '\022'
			break;

		case 19: // '\023'
			break;

		case 20: // '\024'
			handleBoardStep(slot, flags);
			break;

		case 21: // '\025'
			drawRowLabel(slot, flags);
			break;

		case 22: // '\026'
			handleMenuStep(slot, flags);
			break;

		case 23: // '\027'
			break;

		case 24: // '\030'
			break;

		case 25: // '\031'
			handleRecordStep(slot, flags);
			break;

		case 26: // '\032'
			layoutActionBar(slot, flags);
			break;

		case 27: // '\033'
			onRowNavigate(slot, flags);
			break;

		case 28: // '\034'
			onSelectDefault(slot, flags);
			break;

		case 29: // '\035'
			break;

		case 30: // '\036'
			layoutMenuButtons(slot, flags);
			break;

		case 31: // '\037'
			layoutOptionButtons(slot, flags);
			break;

		case 32: // ' '
			layoutRowWidgets(slot, flags);
			break;

		case 33: // '!'
			handleCursorMove(slot, flags);
			break;

		case 34: // '"'
			layoutMenuWidgets(slot, flags);
			break;

		case 35: // '#'
			layoutPopupWidgets(slot, flags);
			break;

		case 36: // '$'
			handleColumnStep(slot, flags);
			break;

		case 37: // '%'
			handleSubmenuStep(slot, flags);
			break;

		case 38: // '&'
			handleEvalStep(slot, flags);
			break;

		case 39: // '\''
			handleQuestionStep(slot, flags);
			break;

		case 40: // '('
			handleAltStep(slot, flags);
			break;

		case 41: // ')'
			layoutSelectionRow(slot, flags);
			break;

		case 42: // '*'
			handleBattleStep(slot, flags);
			break;

		case 43: // '+'
			handlePlayStep(slot, flags);
			break;

		case 44: // ','
			handleCycleStep(slot, flags);
			break;

		case 45: // '-'
			handleAllocStep(slot, flags);
			break;

		case 46: // '.'
			handleFireStep(slot, flags);
			break;

		case 47: // '/'
			break;

		case 48: // '0'
			resetWidgetTimer(slot, flags);
			break;

		case 49: // '1'
			updateRowTiles(slot, flags);
			break;

		case 50: // '2'
			updateToggle(slot, flags);
			break;

		case 51: // '3'
			updateToggleMusic(slot, flags);
			break;

		case 52: // '4'
			updateSelector(slot, flags);
			break;

		case 53: // '5'
			updateCursorPos(slot, flags);
			break;

		case 54: // '6'
			updateHint(slot, flags);
			break;

		case 55: // '7'
			break;

		case 56: // '8'
			break;

		case 57: // '9'
			resetColors(slot, flags);
			break;

		case 58: // ':'
			break;

		case 59: // ';'
			break;

		case 60: // '<'
			handleConfirmStep(slot, flags);
			break;

		case 61: // '='
			layoutDialog(slot, flags);
			break;

		case 62: // '>'
			layoutStatusWidgets(slot, flags);
			break;

		case 63: // '?'
			updateCell(slot, flags);
			break;

		case 64: // '@'
			refreshCell(slot, flags);
			break;

		case 65: // 'A'
			setCellState(slot, flags);
			break;

		case 66: // 'B'
			handleHelpStep(slot, flags);
			break;

		case 67: // 'C'
			layoutSprites(slot, flags);
			break;

		case 68: // 'D'
			handleChoiceStep(slot, flags);
			break;

		case 69: // 'E'
			handleStatusStep(slot, flags);
			break;

		case 70: // 'F'
			layoutGrid(slot, flags);
			break;

		case 71: // 'G'
			drawStatusPanel(slot, flags);
			break;

		case 72: // 'H'
			break;

		case 73: // 'I'
			break;

		case 74: // 'J'
			handleLevelStep(slot, flags);
			break;

		case 75: // 'K'
			handleRowStep(slot, flags);
			break;

		case 76: // 'L'
			layoutDirectionArrows(slot, flags);
			break;

		case 77: // 'M'
			buildLetterGrid(slot, flags);
			break;
		}
	}
	
    /**
     * Compares exact runtime classes, so a subclass never matches its parent. Null on either side
     * gives false.
     */
    public static final boolean sameWidgetType(Widget wL, Widget wR)
    {
		if (wL == null || wR == null)
			return false;
		else
			return wL.getClass() == wR.getClass();
    }
    
	public static final boolean isActive(byte slot)
    {
		int i = findSlot(slot);
		if (i < 0)
			return false;
		return (activeMask & 1 << i) != 0;
    }

    /**
     * An unknown slot counts as visible here, while isActive and isSelectable report false for it.
     */
    public static final boolean isVisible(byte slot)
    {
		int i = findSlot(slot);
		if (i < 0)
			return true;
		return (gapH & 1 << i) != 0;
    }

    public static final boolean isSelectable(byte slot)
    {
		int i = findSlot(slot);
		if (i < 0)
			return false;
		else
			return (activeBits & 1 << i) != 0;
	}

	/**
	 * There is no not-found check here, so slot must resolve through findSlot to a valid index.
	 */
	public static final void setWidgetDelay(byte slot, int f)
    {
    	int i = findSlot(slot);
		animFrames[i] = (short) f;
	}

    /**
     * One bit per index in an int, so i is meaningful from 0 to 31.
     */
    public static final void setRedrawFlag(int i)
    {
        mirrorBits |= 1 << i;
    }

    public static final void clearRedrawFlag(int i)
    {
        mirrorBits &= ~(1 << i);
    }
	   
    /**
     * Builds a three-cell carousel over actionTable[GameState.frameCount] around GameState.score.
     * Cell 0 shows the current entry, cell 1 the previous one and cell 2 the next, both wrapping.
     * With four entries, score 0 shows 3 on the left and 1 on the right, and score 3 shows 0 on
     * the right. On the last row this method only adds item 33.
     */
    private static final void layoutRowWidgets(int slot, int row)
    {
    	if(row == rowCounters[slot] - 1) {
    		addItem((byte) 33, 0, false, true);
    		return;
    	}
    	 
        getCellB(slot, 0).textAlign = 1;
        getCellB(slot, 1).textAlign = 1;
        getCellB(slot, 2).textAlign = 1;
        
        getCellB(slot, 0).setTextId(actionTable[GameState.frameCount][GameState.score]);
        getCellB(slot, 1).setTextId(GameState.score > 0 ? actionTable[GameState.frameCount][GameState.score - 1] : actionTable[GameState.frameCount][actionTable[GameState.frameCount].length - 1]);
        getCellB(slot, 2).setTextId(GameState.score < actionTable[GameState.frameCount].length - 1 ? actionTable[GameState.frameCount][GameState.score + 1] : actionTable[GameState.frameCount][0]);
        getCellB(slot, 0).setFocused(true);
       
        for (int q = 0; q < 3; q++)
            Screen.cellSprites[q] = getCellB(slot, q);
        Widget widgetS = getCellS(slot, 0);
        // The placeholder sprite cell is taken out of the slot list first. placeWidget drops
        // widgets once the list is full, so this frees one place for the indicator sprites.
        removeWidget(widgetS);
        int firstSprOff = Resources.images[24].getWidth();
        // Centres the row of indicators in the placeholder's width. For example, a width of 100,
        // four entries, image 25 eight pixels wide and image 24 ten wide give (100 - 24 - 10) >> 1
        // = 33.
        int applyOffX = (widgetS.bounds.getWidth() - ((actionTable[GameState.frameCount].length - 1) * Resources.images[25].getWidth()) - firstSprOff) >> 1;
        int applyOffY = (Resources.images[24].getHeight() - Resources.images[25].getHeight()) >> 1;
        // Adds one indicator per entry, from last to first. The selected one uses image 24 and is
        // raised by half the height difference between images 24 and 25.
        for (int p = actionTable[GameState.frameCount].length; --p >= 0;)
            placeWidget(slot, new SpriteImage((short) (widgetS.bounds.left + applyOffX + (firstSprOff * p)), (short) (widgetS.bounds.top - (p == GameState.score ? applyOffY : 0)), 
                    p == GameState.score ? 24 : 25, (byte) 0));
 
    }

    /**
     * Same carousel as layoutRowWidgets. With a save present, row 0 also locks GameState and
     * completes the slot before the layout runs. The closing item 33 is added only when there is
     * no save.
     */
    private static final void layoutMenuWidgets(int slot, int row)
    {
    	if (row == 0 && GameState.hasSave) 
    	{
			GameState.locked = true;
			setCompleted(slot, true);
		}
    	if(row == rowCounters[slot] - 1) {
    		if (!GameState.hasSave) 
    			addItem((byte) 33, 0, false, true);
    		return;
    	}
    	 
        getCellB(slot, 0).textAlign = 1;
        getCellB(slot, 1).textAlign = 1;
        getCellB(slot, 2).textAlign = 1;
        
        getCellB(slot, 0).setTextId(actionTable[GameState.frameCount][GameState.score]);
        getCellB(slot, 1).setTextId(GameState.score > 0 ? actionTable[GameState.frameCount][GameState.score - 1] : actionTable[GameState.frameCount][actionTable[GameState.frameCount].length - 1]);
        getCellB(slot, 2).setTextId(GameState.score < actionTable[GameState.frameCount].length - 1 ? actionTable[GameState.frameCount][GameState.score + 1] : actionTable[GameState.frameCount][0]);
        getCellB(slot, 0).setFocused(true);
       
        
        Widget widgetS = getCellS(slot, 0);
        removeWidget(widgetS);
        int firstSprOff = Resources.images[24].getWidth();
        int applyOffX = (widgetS.bounds.getWidth() - ((actionTable[GameState.frameCount].length - 1) * Resources.images[25].getWidth()) - firstSprOff) >> 1;
        int applyOffY = (Resources.images[24].getHeight() - Resources.images[25].getHeight()) >> 1;
        for (int p = actionTable[GameState.frameCount].length; --p >= 0;)
            placeWidget(slot, new SpriteImage((short) (widgetS.bounds.left + applyOffX + (firstSprOff * p)), (short) (widgetS.bounds.top - (p == GameState.score ? applyOffY : 0)), 
                    p == GameState.score ? 24 : 25, (byte) 0));
 
    }

    /**
     * Here row 0 is the control row: it adds item 33 only when a save exists. The carousel is laid
     * out for every other row.
     */
    private static final void layoutPopupWidgets(int slot, int row)
    {
    	if(row == 0) {
    		if(GameState.hasSave)
    			addItem((byte) 33, 0, false, true);
    		return;
    	}
    	
    	getCellB(slot, 0).textAlign = 1;
        getCellB(slot, 1).textAlign = 1;
        getCellB(slot, 2).textAlign = 1;
        
        getCellB(slot, 0).setTextId(actionTable[GameState.frameCount][GameState.score]);
        getCellB(slot, 1).setTextId(GameState.score > 0 ? actionTable[GameState.frameCount][GameState.score - 1] : actionTable[GameState.frameCount][actionTable[GameState.frameCount].length - 1]);
        getCellB(slot, 2).setTextId(GameState.score < actionTable[GameState.frameCount].length - 1 ? actionTable[GameState.frameCount][GameState.score + 1] : actionTable[GameState.frameCount][0]);
        getCellB(slot, 0).setFocused(true);
       
        Widget widgetS = getCellS(slot, 0);
        removeWidget(widgetS);
        int firstSprOff = Resources.images[24].getWidth();
        int applyOffX = (widgetS.bounds.getWidth() - ((actionTable[GameState.frameCount].length - 1) * Resources.images[25].getWidth()) - firstSprOff) >> 1;
        int applyOffY = (Resources.images[24].getHeight() - Resources.images[25].getHeight()) >> 1;
        for (int p = actionTable[GameState.frameCount].length; --p >= 0;)
            placeWidget(slot, new SpriteImage((short) (widgetS.bounds.left + applyOffX + (firstSprOff * p)), (short) (widgetS.bounds.top - (p == GameState.score ? applyOffY : 0)), 
                    p == GameState.score ? 24 : 25, (byte) 0));
 
    }
    
    private static final void onFocusChanged(int slot, int row)
    {
		GameState.locked = true;
	}

	/**
	 * Key 4 steps forward only while the slot's direction bit is clear, and key 3 steps back only
	 * while it is set. Both wrap around the table. Row 0 completes the slot and publishes the
	 * three cells to Screen.cellSprites.
	 */
	private static final void handleCursorMove(int slot, int row)
	{
		heights[slot] = 0;
		 
		if (row == 4 && (directionBits & (1 << slot)) == 0)
            GameState.score = GameState.score < actionTable[GameState.frameCount].length - 1 ? GameState.score + 1 : 0;
        else if (row == 3 && (directionBits & (1 << slot)) != 0)
            GameState.score = GameState.score > 0 ? GameState.score - 1 : actionTable[GameState.frameCount].length - 1; 
        getCellB(slot, 0).textAlign = 1;
        getCellB(slot, 1).textAlign = 1;
        getCellB(slot, 2).textAlign = 1;
        getCellB(slot, 0).setTextId(actionTable[GameState.frameCount][GameState.score]);
        getCellB(slot, 1).setTextId(GameState.score > 0 ? actionTable[GameState.frameCount][GameState.score - 1] : actionTable[GameState.frameCount][actionTable[GameState.frameCount].length - 1]);
        getCellB(slot, 2).setTextId(GameState.score < actionTable[GameState.frameCount].length - 1 ? actionTable[GameState.frameCount][GameState.score + 1] : actionTable[GameState.frameCount][0]);
        getCellB(slot, 0).focused = true;

        if (row == 0) {
            setCompleted(slot, true);
            for (int p = 0; p < 3; p++)
                Screen.cellSprites[p] = getCellB(slot, p);
        }
        Widget widgetS = getCellS(slot, 0);
        removeWidget(widgetS);
        int firstSprOff = Resources.images[24].getWidth();
        int applyOffX = (widgetS.bounds.getWidth() - ((actionTable[GameState.frameCount].length - 1) * Resources.images[25].getWidth()) - firstSprOff) >> 1;
        int applyOffY = (Resources.images[24].getHeight() - Resources.images[25].getHeight()) >> 1;
        for (int p = actionTable[GameState.frameCount].length; --p >= 0;)
            placeWidget(slot, new SpriteImage((short) (widgetS.bounds.left + applyOffX + (firstSprOff * p)), (short) (widgetS.bounds.top - (p == GameState.score ? applyOffY : 0)), 
                    p == GameState.score ? 24 : 25, (byte) 0));
 
      }
	
	private static final void resetWidgetTimer(int slot, int state)
    {
		heights[slot] = 0;
	}
	
	/**
	 * On the last row, swaps the three placeholder cells for live widgets in place, keeping their
	 * savedState ranks. boardView takes cell 0's size and position, a text block holding hintData
	 * takes cell 1, and a focused text editor takes cell 2.
	 */
	private static final void layoutDialog(int slot, int row)
    {
		if(row == rowCounters[slot] - 1) {
		    Widget widget = getCellS(slot, 0);
		    replaceWidget(widget, boardView, true);
		    boardView.resizeTo(widget.bounds.getWidth(), widget.bounds.getHeight());
		    boardView.moveTo(widget.bounds.left, widget.bounds.top);
		    Screen.addWidget(boardView);
		    widget = getCellS(slot, 1);
		    TextBlock textBlock = new TextBlock(
		            (short) widget.bounds.left, 
		            (short) widget.bounds.top, 
		            (short) widget.bounds.getWidth(), 
		            (short) widget.bounds.getHeight(), 
		            (byte) 1, 
		            (byte) 0, 
		            10);
		    char[] textData = new char[hintData.length];
		    // hintData bytes are read as unsigned, so byte -1 becomes char 255 rather than a
		    // negative value.
		    for(int i = 0; i < textData.length; i++) {
		    	if(hintData[i] < 0)
		    		textData[i] = (char) (hintData[i] + 256);
		    	else
		    		textData[i] = (char) hintData[i];
		    }
		    textBlock.appendChars(textData, (byte) 0, -1);
		    replaceWidget(widget, (Widget) textBlock, true);
		    Screen.addWidget(textBlock);
		    Widget widget1 = getCellS(slot, 2);
		    TextEditor textEditor = new TextEditor(new Rect((short) widget1.bounds.left, (short) widget1.bounds.top, (short) widget1.bounds.right, (short) widget1.bounds.bottom), (byte) 1, 1, 16, false);
		    replaceWidget(widget1, textEditor, true);
		    Screen.addWidget(textEditor);
		    textEditor.setFocused(true);
		    

		    Widget widget2 = getCellH(slot, 2);
		    // When the board has text, cell H2 moves to 4 pixels right of that text and the editor
		    // is centred horizontally on H2.
		    if(boardView.chars != null) {
		    	widget2.moveTo(boardView.bounds.left + 4 + boardView.getTextWidth(), widget2.bounds.top);
		    	textEditor.moveTo(widget2.bounds.left + ((widget2.bounds.getWidth() - textEditor.bounds.getWidth())/2), textEditor.bounds.top);
		    }
		    Screen.addWidget(widget2);
		}
	}
	
	/**
	 * Sets the label of cell A 0 only for machine states 17 and 18; other states leave it
	 * unchanged.
	 */
	private static final void updateMenuIcons(int slot, int state)
    {
		TextItem cell = getCellA(slot, 0);
		cell.alignment = 1;
		switch(((StateMachine) (instance)).state) {
		
		case 17:
		 	cell.font = 1;
		 	// Volume index 0 uses item 44; any other index uses item 45 with the index lowered by
		 	// one.
		 	if (MidiPlayer.volumeIndex == 0)
				addItem((byte) 44, 0, false, false);
			else 
				addItem((byte) 45, MidiPlayer.volumeIndex - 1, false, false);
			break;
			
		case 18:
			cell.font = 3;
			// GameState.keyState picks the case, unless it is 48, in which case GameState.language
			// is used.
			byte language = GameState.keyState == 48 ? GameState.language : GameState.keyState;
			switch (language)
			{
			case 25:
			case 27:
				if(isContinue) 
				{
					byte[] mountData = Resources.getAuxChunk(GameState.ammo == 0 ?  101 : 102);
					// Splices a text chunk in place of the first '%' in the template. "A%B"
					// becomes "A", then the chunk chosen through colorForSlot, then "B".
					int indTemp = ByteArrays.indexOf(mountData, ByteArrays.stringToBytes("%"), 0);
					byte[] mount = ByteArrays.concat(null, ByteArrays.copyOfRange(mountData, 0, indTemp));
					mount = ByteArrays.concat(mount, Resources.getAuxChunk(colorForSlot(GameState.ammo == 0 ? GameState.speed : GameState.multiplier)));
					mount = ByteArrays.concat(mount, ByteArrays.copyOfRange(mountData, indTemp + 1, mountData.length - indTemp - 1));
					cell.setText(mount);
				} else
					cell.setTextId(105);
				break;
				
			case 32:
				cell.setTextId(113);
				break;
				
			case 29:
			case 26:
				cell.setTextId(119);
				break;
				
			case 21:
			case 22:
				if(GameState.loaded) {
					cell.setTextId(114);
					// Text 115 is shown as soon as bestScore reaches any of the first five
					// thresholds, otherwise 114. levelThresholds needs at least five entries.
					for(int i = 0; i < 5; i++) {
						if(FontMetrics.bestScore >= FontMetrics.levelThresholds[i]) {
							cell.setTextId(115);
							break;
						}
					}
				} else {
					if(hasProgress())
						cell.setTextId(92);
					else
						cell.setTextId(91);
				}		
				break;
				
			case 34:
				if(FontMetrics.currentLevel == 1)
					cell.setTextId(91);
				else
					cell.setTextId(113);
				break;
				
			case 41:
			case 42:
			case 43:
				switch(GameState.selected) {
					
				case 0:
					cell.setTextId(91);
					break;
					
				case 1:
					cell.setTextId(119);
					break;
					
				case 2:
					cell.setTextId(91);
					break;
					
				default:
					break;	
				}
				break;
			
			case 35:
				cell.setTextId(115);
				break;
			
			case 20:
			case 31:
				switch(GameState.selected) {
				
				case 0:
					cell.setTextId(91);
					break;
					
				case 1:
					cell.setTextId(119);
					break;
					
				case 2:
					cell.setTextId(91);
					break;
					
				default:
					break;	
				}
				break;
				
			case 23:
				if(GameState.inMenu)
					cell.setTextId(115);
				else
					cell.setTextId(114);
				break;
				
			case 28:
				if(isContinue)
					cell.setTextId(103);
				else {
					if(GameState.inMenu)
						cell.setTextId(115);
					else
						cell.setTextId(114);
				}
				break;
				
			case 40:
				if(GameState.selected == 1)
					cell.setTextId(105);
				else
					cell.setTextId(113);
				break;
				
			case 19:
				if(GameState.selected == 1)
					cell.setTextId(119);
				else {
					if(GameState.loaded) {
						if(GameState.inMenu)
							cell.setTextId(115);
						else
							cell.setTextId(114);
					}
					else
						cell.setTextId(91);
					}
				break;
				
			case 33:
				if(GameState.inMenu)
					cell.setTextId(115);
				else
					cell.setTextId(114);
				break;
				
			case 37:
			case 38:
				cell.setTextId(44);
				break;	
			
			case 39:
				cell.setTextId(44);
				break;	
			}	
			break;
		}
	}
	
	private static final void handleBackKey(int slot, int state)
    {
		// Acts only in machine state 40.
		if(((StateMachine) (instance)).state == 40) 
		{
			addItem((byte) 12, 0, false, true);
		}
	}
	
	private static final void layoutStatusWidgets(int slot, int state)
    {
    	int code = buttonFrameCode();
        Widget widget = getCellS(slot, 1);
        replaceWidget(widget, new SpriteImage((short) widget.bounds.left, (short) widget.bounds.right, (short) widget.bounds.top, code, (byte) 0), true);
        int flagCode = flagFrameCode();
        Widget flagWidget = getCellS(slot, 2);
        replaceWidget(flagWidget, new SpriteImage((short) flagWidget.bounds.left, (short) flagWidget.bounds.top, flagCode, (byte) 0), true);
        // The sprite code carries 68 in the low 16 bits and 7 - difficulty above them, so
        // difficulty 5 gives 68 + 2 * 65536 = 131140. Below difficulty 7 the sprite is aligned to
        // the cell's top-right.
        if (difficulty < 7) {
            Widget displaySprite = getCellS(slot, 0);
            Widget bonusSprite = new SpriteImage((short) 0, (short) 0, 68 + (7 - difficulty) * 65536, (byte) 0);
            bonusSprite.bounds.alignTop(displaySprite.bounds);
            bonusSprite.bounds.alignRight(displaySprite.bounds);
            replaceWidget(displaySprite, bonusSprite, true);
            return;
        }
        Widget unusedSprite = getCellS(slot, 1);
        removeWidget(unusedSprite);
        Widget displaySprite = getCellS(slot, 0);
        // 327748 is 5 * 65536 + 68, so this is the same 68 + (7 - difficulty) * 65536 code:
        // difficulty 7 gives 68 and difficulty 8 gives -65468. In this branch cell 1 is removed
        // and the sprite sits bottom-centred.
        Widget bonusSprite = new SpriteImage((short) 0, (short) 0, 327748 - (difficulty - 2) * 65536, (byte) 0);
        bonusSprite.bounds.alignBottom(displaySprite.bounds);
        bonusSprite.bounds.centerIn(displaySprite.bounds, false);
        replaceWidget(displaySprite, bonusSprite, true);
    }
}
