import javax.microedition.rms.RecordStore;

public final class FontMetrics extends StateMachine{
	public static long timestamp = -1L;
	private static int[][] scoreGrid = new int[15][5];
	private static long startTime;
	private static int counter;
	public static final int[][] rankTable;
	public static final int[][] rowTable;
	public static final int[][] bonusTable;
	public static final int[][] stepTable;
	public static final int[] levelSizes;
	public static final int baseValue;
	public static byte[] letters;
	public static byte[] answer;
	public static byte[] guess;
	public static int[] letterCodes;
	public static int[] letterCounts;
	public static int score;
	private static byte[][][] frameData;
	public static FontMetrics instance;
	public static short[] animFrames;
	public static short[] rowLengths;
	public static byte[] actionTypes;
	public static short[] hitCounts;
	public static short[] missCounts;
	public static byte[] rowBytes;
	public static short directionBits;
	public static short activeMask;
	public static short cursorPos;
	public static short dirtyMask;
	public static short gapH;
	public static short activeBits;
	public static short gapF;
	public static byte[] attrBytes;
	public static short[] heights;
	private static byte[] cellsA;
	private static byte[] cellsS;
	private static byte[] cellsH;
	private static byte[] cellsB;
	public static int bytesRead;
	public static short gapD;
	public static int mirrorBits;
	private static int[] scratch;
	private static int eventCount;
	public static final void  allocateWordBuffers(){
		for(int i=0;i<5;i++){
			dataPagesA[i] = new byte[7];
			dataPagesB[i] = new byte[7];
			dataPagesC[i] = new byte[7];
		}
	}
	//--------- INITIALIZATION ----------
	public static final void initLevelOne(){
		byte[] helpstring = Resources.getAuxChunk(120);
		int[] indexes = TextUtil.indicesOf(helpstring, TextUtil.stringToBytes("|"));
		for(int i=0; i < 5; ++i){
			// The text is split on '|' into five words, so it needs at least four separators. The
			// third argument is a length, not an end index: for "AB|CDE|..." word 1 starts at 3
			// with length 6-2-1 = 3.
			dataPagesA[i] = TextUtil.copyOfRange(helpstring, (i == 0?0:(indexes[i-1]+1)), (i == 0?indexes[i]:(i == 4?(helpstring.length - indexes[i-1]-1):(indexes[i]-indexes[i-1]-1))));
			// Thresholds drop by 59 per level: 475, 416, 357, 298, 239.
			levelThresholds[i] = 475-i*59;
		}

		saveRecords();
	}

	public static final void initLevelTwo(){
		byte[] helpstring = Resources.getAuxChunk(120);
		int[] indexes = TextUtil.indicesOf(helpstring, TextUtil.stringToBytes("|"));
		for(int i=0; i < 5; ++i){
			dataPagesB[i] = TextUtil.copyOfRange(helpstring, (i == 0?0:(indexes[i-1]+1)), (i == 0?indexes[i]:(i == 4?(helpstring.length - indexes[i-1]-1):(indexes[i]-indexes[i-1]-1))));
			// The multipliers run 11, 9, 7, 5, 3 times pointsFor(6).
			sampleOffsets[i] = (11-i*2)*FontMetrics.pointsFor(6);
		}
		saveRecords();
	}

	public static final void initLevelThree(){
		int bound = levelSizes[0]*bonusTable[0][0] + levelSizes[1]*bonusTable[0][1];
		int halfbound = bound>>1;
		// The five values step from bound down to about half of it. For bound 1000, halfbound is
		// 500 and other is 125, giving 1000, 875, 750, 625, 500.
		int other = ((bound - halfbound)/4);
		byte[] helpstring = Resources.getAuxChunk(120);
		int[] indexes = TextUtil.indicesOf(helpstring, TextUtil.stringToBytes("|"));
		for(int i=0; i < 5; ++i){
			dataPagesC[i] = TextUtil.copyOfRange(helpstring, (i == 0?0:(indexes[i-1]+1)), (i == 0?indexes[i]:(i == 4?(helpstring.length - indexes[i-1]-1):(indexes[i]-indexes[i-1]-1))));
			levelTable[i] = bound-i*other;
		}
		saveRecords();
	}
	
	//-------- RECORDS -------------
    
	public static RecordStore recordStore;

	public static byte minLevel;
	public static boolean hasBonus;	
	public static byte curDir; //direction
	public static byte buttonCode; //buttonID
	public static int highScore;
	public static boolean hintsEnabled;
	public static boolean confirmAction;
	public static boolean musicOn;
	public static byte[][] dataPagesA;
	public static int[] levelThresholds;
	public static byte[][] dataPagesB;
	public static int[] sampleOffsets;
	public static byte[][] dataPagesC;
	public static int[] levelTable;

	public static final void loadRecords(){
		try{
			byte[] data = recordStore.getRecord(1);
			int i=0;
			minLevel = data[i++];
			hasBonus = data[i++]==1;
			curDir = data[i++];
			buttonCode = data[i++];
			// Each int is read big-endian, high byte first, the same order packRecord writes it.
			highScore = shiftByte(data[i++],24)+shiftByte(data[i++],16)+shiftByte(data[i++],8)+shiftByte(data[i++],0);
			hintsEnabled = data[i++]==1;
			confirmAction = data[i++]==1;
			musicOn = data[i++]==1;
			for(int j=0; j<5; j++){
				dataPagesA[j] = TextUtil.stringToBytes(new String(data,i,7).trim());
				i+=7;
			}
			for(int j=0; j<5; j++){
				levelThresholds[j] = shiftByte(data[i++],24)+shiftByte(data[i++],16)+shiftByte(data[i++],8)+shiftByte(data[i++],0);
			}
			for(int j=0; j<5; j++){
				dataPagesB[j] = TextUtil.stringToBytes(new String(data,i,7).trim());
				i+=7;
			}
			for(int j=0; j<5; j++){
				sampleOffsets[j] = shiftByte(data[i++],24)+shiftByte(data[i++],16)+shiftByte(data[i++],8)+shiftByte(data[i++],0);
			}
			for(int j=0; j<5; j++){
				dataPagesC[j] = TextUtil.stringToBytes(new String(data,i,7).trim());
				i+=7;
			}
			for(int j=0; j<5; j++){
				levelTable[j] = shiftByte(data[i++],24)+shiftByte(data[i++],16)+shiftByte(data[i++],8)+shiftByte(data[i++],0);
			}
		}catch(Exception e){
			e.toString();
			("loadRecords : " + e.toString()).toString();
		}
	}

	public static final void saveRecords(){
		try{
			byte[] newdata = new byte[176];
			packRecord(newdata);
			// The store is deleted and created again so the new data is its first record, ID 1,
			// which is the ID loadRecords reads.
			RecordStore.deleteRecordStore("AMASpellingGame");
			recordStore = RecordStore.openRecordStore("AMASpellingGame", true);
			recordStore.addRecord(newdata,0,176);
			closeRecords();
		}catch(Exception e){
			("saveRecords : " + e.toString()).toString();
		}
	}
    
	// 11 header bytes, then three blocks of five 7-byte words and five big-endian ints
	private static final void packRecord(byte[] newdata){
		int i=0;
		newdata[i++] = minLevel;
		newdata[i++] = (byte)(hasBonus?1:0);
		newdata[i++] = curDir; //direction
		newdata[i++] = buttonCode; //buttonID
		newdata[i++] = (byte)((highScore>>24)&0xff);
		newdata[i++] = (byte)((highScore>>16)&0xff);
		newdata[i++] = (byte)((highScore>>8)&0xff);
		newdata[i++] = (byte)((highScore>>0)&0xff);
		newdata[i++] = (byte)(hintsEnabled?1:0);
		newdata[i++] = (byte)(confirmAction?1:0);
		newdata[i++] = (byte)(musicOn?1:0);
		for(int j=0; j<5; j++){
			byte[] point = dataPagesA[j];
			for(int k=0; k<7; k++){
				// Words shorter than 7 bytes are padded with spaces, which loadRecords trims off;
				// bytes past the seventh are dropped.
				if(k>=point.length)
					newdata[i++] = ' ';
				else
					newdata[i++] = point[k];
			}
		}
    
		for(int j=0; j<5; j++){
			newdata[i++] = (byte)((levelThresholds[j]>>24)&0xff);
			newdata[i++] = (byte)((levelThresholds[j]>>16)&0xff);
			newdata[i++] = (byte)((levelThresholds[j]>> 8)&0xff);
			newdata[i++] = (byte)((levelThresholds[j]>> 0)&0xff);
		}

		for(int j=0; j<5; j++){
			byte[] point = dataPagesB[j];
			for(int k=0; k<7; k++){
				if(k>=point.length)
					newdata[i++] = ' ';
				else
					newdata[i++] = point[k];
			}
		}
    
		for(int j=0; j<5; j++){
			newdata[i++] = (byte)((sampleOffsets[j]>>24)&0xff);
			newdata[i++] = (byte)((sampleOffsets[j]>>16)&0xff);
			newdata[i++] = (byte)((sampleOffsets[j]>> 8)&0xff);
			newdata[i++] = (byte)((sampleOffsets[j]>> 0)&0xff);
		}
		for(int j=0; j<5; j++){
			byte[] point = dataPagesC[j];
			for(int k=0; k<7; k++){
				if(k>=point.length)
					newdata[i++] = ' ';
				else
					newdata[i++] = point[k];
			}
		}
    
		for(int j=0; j<5; j++){
			newdata[i++] = (byte)((levelTable[j]>>24)&0xff);
			newdata[i++] = (byte)((levelTable[j]>>16)&0xff);
			newdata[i++] = (byte)((levelTable[j]>> 8)&0xff);
			newdata[i++] = (byte)((levelTable[j]>> 0)&0xff);
		}
	}

	private static final int shiftByte(int b, int shift){
		// The mask undoes Java's sign extension of a byte, so (byte)0xC8 adds 200 rather than -56.
		return ((int)(b)&0xff)<<shift;
	}

	// ---- ITEM MANAGEMENT ----
	public static final int MAX_ITEMS = 10;
	private static final int ITEM_TIMER_OFFSET = 50;
	private static final int PARAM_EMPTY = -10;

	public static final void attachGame(FontMetrics game){
		instance = game;

		animFrames = new short[MAX_ITEMS];
		rowLengths = new short[MAX_ITEMS];
		attrBytes = new byte[MAX_ITEMS];
		heights = new short[MAX_ITEMS];
		actionTypes = new byte[MAX_ITEMS];
		hitCounts = new short[MAX_ITEMS];
		missCounts = new short[MAX_ITEMS];
		rowBytes = new byte[MAX_ITEMS];

		// slot 0 of each cell list holds its length
		cellsA = new byte[71];
		cellsS = new byte[71];
		cellsH = new byte[71];
		cellsB = new byte[71];
		cellsA[0]=0;
		cellsS[0]=0;
		cellsH[0]=0;
		cellsB[0]=0;

		directionBits = 0;
		activeMask = 0;
		cursorPos = 0;
		dirtyMask = 0;
		gapH = 0;
		activeBits = 0;
		gapF = 0;

		for(int i=0; i < MAX_ITEMS; ++i)
			actionTypes[i] = attrBytes[i] = PARAM_EMPTY;

		bytesRead = 0;
	}

	public static final int addItem(byte type, int param, boolean moveForward, boolean timed){
		int index=0;
		// Takes the first free slot and returns -1 when all ten are used. Ten items fit in the
		// short bitmasks.
		while(index < MAX_ITEMS && actionTypes[index] != PARAM_EMPTY)
			++index;
		if(index >= MAX_ITEMS)
			return -1;

		rowBytes[index] = 1;
		actionTypes[index] = type;
		rowLengths[index] = (short)Resources.getSequenceCount(type);
		animFrames[index] = (short)param;
		// PARAM_EMPTY here means no loop frame, so advanceItem ends the item after its last frame.
		heights[index] = PARAM_EMPTY;

		if(!moveForward)
			directionBits &= ~(1<<index);
		else
			directionBits |= (1<<index);
		activeMask &= ~(1<<index);
		gapH &= ~(1<<index);
		activeBits |= (1<<index);

		if(rowLengths[index] > 1){
			if(timed){
				dirtyMask |= (1<<index);
				WidgetPanel.setAnimating(true);
			}else
				dirtyMask &= ~(1<<index);

			short durationMsec;
			// A timer starts only when frame 0 has a positive duration. Its event id is 50 plus
			// the slot index.
			if((durationMsec = readLetterCode(index,0)) > 0){
				attrBytes[index] = (byte)startTimer(durationMsec,ITEM_TIMER_OFFSET+index,false);
				resumeTimer(attrBytes[index]);
				gapF |= (1<<index);
			}else
				attrBytes[index] = PARAM_EMPTY;

		}else
			attrBytes[index] = PARAM_EMPTY;

		++bytesRead;

		refreshItem(index,animFrames[index]);

		return index;
	}

	public static final void setDisabled(int index, boolean disabled){
		if(disabled)
			cursorPos |= (1<<index);
		else
			cursorPos &= ~(1<<index);
	}

	public static final boolean isDisabled(int index){
		return(cursorPos & (1<<index)) != 0;
	}
	
	public static final void setCompleted(int index, boolean completed){
		if(index < 0) return;
		if(completed){
			activeMask |= (1<<index);

			short durationMsec;
			if(rowLengths[index] > 1 && (durationMsec = readLetterCode(index,0)) > 0 && attrBytes[index] >= 0){
				pauseTimer(attrBytes[index]);
				gapF &= ~(1<<index);
			}

			// stop animating once no other running timed item is left
			short mask = (short)(dirtyMask & ~(1<<index));
			for(int i=0; i < bytesRead; ++i){
				if(i == index) continue;
				if((activeMask & (1<<i)) != 0)
					mask &= ~(1<<i);
			}
			if(mask == 0){
				WidgetPanel.setAnimating(false);
			}

		}else{
			activeMask &= ~(1<<index);

			short durationMsec;
			if(rowLengths[index] > 1){

				if((durationMsec = readLetterCode(index,0)) > 0 && attrBytes[index] >= 0){
					resumeTimer(attrBytes[index]);
					// The timer is restarted from zero, not continued from where it was paused.
					resetTimer(attrBytes[index]);
					gapF |= (1<<index);
				}

				if((dirtyMask & (1<<index)) != 0){
					WidgetPanel.setAnimating(true);
				}
			}
		}
	}

	public static final void setMirrored(int index, boolean mirrored){
		if(index < 0) return;
		if(!mirrored)
			directionBits &= ~(1<<index);
		else
			directionBits |= (1<<index);
	}

	private static final TextItem getCellA(int id, int offset){
		// offset is 0-based; +1 skips the count held in slot 0.
		return (TextItem)WidgetPanel.slots[id][cellsA[offset+1]];
	}

	private static final GradientBox getCellS(int id, int offset){
		return (GradientBox)WidgetPanel.slots[id][cellsS[offset+1]];
	}

	private static final SpriteImage getCellH(int id, int offset){
		return (SpriteImage)WidgetPanel.slots[id][cellsH[offset+1]];
	}
	
	private static final SpriteItem getCellB(int id, int offset){
		return (SpriteItem)WidgetPanel.slots[id][cellsB[offset+1]];
	}
	

	public static final void refreshItem(int id, int param){
		WidgetPanel.rebuilding = true;
		// The cell lists are rebuilt from empty on every refresh, so earlier offsets are dropped.
		cellsA[0]=0;
		cellsH[0]=0;
		cellsS[0]=0;
		cellsB[0]=0;

		for(int i=0; i < bytesRead; ++i)
			setRedrawFlag(i);
		int count = Resources.getEntryFlag(actionTypes[id],param);
		int i=0;
		for(; i < count; ++i){

			Widget element = Resources.createSprite(actionTypes[id],param,i);

			if(getHits(id) != 0 || getMisses(id) != 0)
				element.moveBy(getHits(id),getMisses(id));

			if(i < WidgetPanel.slotSizes[id]){
				Widget old = WidgetPanel.slots[id][i];
				// A widget of the same type is reused and updated, not replaced, so state such as
				// focus carries over.
				if(sameWidgetType(old,element)){
					if(old.mode == 3){ // sprite image
						((SpriteImage)old).setSprite(((SpriteImage)element).imageIndex,((SpriteImage)element).spriteIndex);
						((SpriteImage)old).setOpacity(((SpriteImage)element).opacity);
					}else if(old.mode == 2){ // sprite item
						if(((SpriteItem)element).image == ((SpriteItem)old).image && ((SpriteItem)element).spriteIndex == ((SpriteItem)old).spriteIndex){
							((SpriteItem)element).focused = ((SpriteItem)old).focused;
						}else{
							((SpriteItem)old).setSprite(((SpriteItem)element).image, ((SpriteItem)element).spriteIndex);
						}
					}
					old.savedState = element.savedState;
					if(!(old.bounds.sameBounds(element.bounds))){
						// updateLayout is called on both the old and the new bounds when a reused
						// widget moves.
						old.updateLayout((byte)70);
						old.bounds = new Rect(element.bounds);
						old.updateLayout((byte)70);
					}
					element = old;
				}else
					replaceWidget(old,element,false);

			}else
				placeWidget(id,element);

			if(element.mode == 5) // text
				cellsA[++cellsA[0]] = element.offsetX;
			else if(element.mode == 3) // sprite image
				cellsH[++cellsH[0]] = element.offsetX;
			else if(element.mode == 4) // gradient box
				cellsS[++cellsS[0]] = element.offsetX;
			else if(element.mode == 2) // sprite item
				cellsB[++cellsB[0]] = element.offsetX;
		}
		// This sets the slot size to the number of widgets just built.
		WidgetPanel.setSlotSize(i,id);
		WidgetPanel.layoutSlot(id, WidgetPanel.slotOffsets[id]);
		updateWidget(id, param);
		for(int j=0; j < bytesRead; ++j)
			clearRedrawFlag(j);
		WidgetPanel.rebuilding = false;
	}

	public static final int findSlot(int type){
		for(int i=0; i < MAX_ITEMS; ++i){
			if(actionTypes[i] == type)
				return i;
		}
		// Callers can pass this -10 to getHits and getMisses, which return 0 for negative indices.
		return PARAM_EMPTY;
	}

	public static final int getHits(int index){
		if(index < 0) return 0;
		return hitCounts[index];
	}

	public static final int getMisses(int index){
		if(index < 0) return 0;
		return missCounts[index];
	}

	// 16-bit value stored low byte first
	public static final short readLetterCode(int id, int frame){
		byte type = actionTypes[id];
		// Low byte first: entry bytes 0xE8, 0x03 give 0x03E8 = 1000 ms.
		return (short)(((short)((Resources.entries[type][frame][1]&0xff)<<8))|(short)(Resources.entries[type][frame][0]&0xff));
	}

	public static final short lastItemCode(){
		// This needs at least one item; with none, bytesRead-1 is -1.
		return (short)actionTypes[bytesRead-1];
	}

	public static final void updateItems(){
		int i=0;
		for(; i < bytesRead; ++i){
			if(i < 0)
				continue;
			if((activeMask & (1<<i)) != 0)
				continue;

			if(attrBytes[i] != PARAM_EMPTY && isBitSet(getTimerEvent(attrBytes[i]))){
				// Clearing the handle first means an item that reaches its end is not polled
				// again.
				attrBytes[i] = PARAM_EMPTY;
				if(advanceItem(i) != PARAM_EMPTY){
					if((dirtyMask & 1<<i) != 0){
						WidgetPanel.setAnimating(true);
					}
					short durationMsec;
					if((durationMsec = readLetterCode(i,animFrames[i])) > 0){

						attrBytes[i] = (byte)startTimer(durationMsec,ITEM_TIMER_OFFSET+i,false);
						resumeTimer(attrBytes[i]);
						gapF |= (1<<i);
					}else{
						attrBytes[i] = PARAM_EMPTY;
						gapF &= ~(1<<i);
					}
					refreshItem(i,animFrames[i]);
				}
			}
		}
	}

	public static final int advanceItem(int index){
		if((directionBits & (1<<index)) == 0)
			animFrames[index] += rowBytes[index];
		else
			animFrames[index] -= rowBytes[index];

		// Bit 0 in directionBits means forward. For a 4-frame row going forward, frame 3 steps to
		// 4, and the item then jumps to heights or ends with a widget event.
		if(animFrames[index] >= rowLengths[index] || animFrames[index] < 0){
		   if(heights[index] == PARAM_EMPTY){
				dispatchWidgetEvent(actionTypes[index], animFrames[index]);
				return PARAM_EMPTY;
			}
			animFrames[index] = heights[index];
		}
		return 0;
	}

	public static final void reset(){
		if(bytesRead <= 0)
			return;

		for(int i=0; i < bytesRead; ++i){
			// Widget references are cleared before the timers stop and the count drops to zero.
			for(int k=0; k < WidgetPanel.slotSizes[i]; ++k)
				WidgetPanel.slots[i][k] = null;
			WidgetPanel.slotSizes[i] = 0;
		}
		for(int i=0; i < bytesRead; ++i)
			WidgetPanel.layoutSlot(i,WidgetPanel.slotOffsets[i]);
		for(int i=0; i < MAX_ITEMS; ++i)
			actionTypes[i] = PARAM_EMPTY;
		for(int i=0; i < bytesRead; ++i){
			if(attrBytes[i] >= 0){
				stopTimer(attrBytes[i]);
				attrBytes[i] = PARAM_EMPTY;
			}
		}
		bytesRead = 0;

		cursorPos = 0;
		dirtyMask = 0;
		activeMask = 0;
		gapH = 0;
		activeBits = 0;
		gapF = 0;

		for(int i=0; i < hitCounts.length; ++i){
			missCounts[i] = hitCounts[i] = 0;
		}
		WidgetPanel.content.invalidate(true);
		WidgetPanel.setAnimating(false);
	}

	public static final void removeLast(int count){
		if(count == 0)
			return;
		// Removing all items or more is handled as a full reset.
		if(count >= bytesRead){
			reset();
			return;
		}
		int index=bytesRead-count;
		for(; index < bytesRead; ++index){
			actionTypes[index] = PARAM_EMPTY;
			if(attrBytes[index] >= 0){
				stopTimer(attrBytes[index]);
				gapF &= ~(1<<index);
			}
			activeBits &= ~(1<<index);
			gapH &= ~(1<<index);
			activeMask &= ~(1<<index);
			cursorPos &= ~(1<<index);
			dirtyMask &= ~(1<<index);
			WidgetPanel.layoutSlot(index,WidgetPanel.slotOffsets[index]);
			WidgetPanel.setSlotSize(0,index);

		}
		bytesRead -= count;
		// Animation stays on only while some timed item is not completed.
		if(WidgetPanel.animating){
			boolean flag = false;
			for(int i=0; i < bytesRead; ++i){
				if((dirtyMask & (1<<i)) != 0 && (activeMask & (1<<i)) == 0){
					flag = true;
					break;
				}
			}
			if(!flag)
				WidgetPanel.setAnimating(false);
		}
	}

	public static final void removeItem(int type){
		int entry;
		if((entry = findSlot(type)) == MAX_ITEMS || entry == PARAM_EMPTY)
			return;
		if(attrBytes[entry] >= 0){
			stopTimer(attrBytes[entry]);
			attrBytes[entry] = PARAM_EMPTY;
			gapF &= ~(1<<entry);
		}
		WidgetPanel.layoutSlot(entry,WidgetPanel.slotOffsets[entry]);
		WidgetPanel.setSlotSize(0,entry);

		// Items are kept packed in slots 0..bytesRead-1, so everything above the removed slot
		// moves down one.
		for(int i=entry; i < bytesRead-1; ++i){
			actionTypes[i] = actionTypes[i+1];
			attrBytes[i] = attrBytes[i+1];
			WidgetPanel.slots[i] = WidgetPanel.slots[i+1];
			WidgetPanel.slotSizes[i] = WidgetPanel.slotSizes[i+1];
			rowBytes[i] = rowBytes[i+1];
			rowLengths[i] = rowLengths[i+1];
			animFrames[i] = animFrames[i+1];
			heights[i] = heights[i+1];
			hitCounts[i] = hitCounts[i+1];
			missCounts[i] = missCounts[i+1];
		}
		// drop bit `entry` from each mask, moving the higher bits down by one
		activeBits = (short)(((activeBits&(~((1<<(entry+1))-1)))>>1)|(activeBits&((1<<(entry))-1)));
		gapF = (short)(((gapF&(~((1<<(entry+1))-1)))>>1)|(gapF&((1<<(entry))-1)));
		gapH = (short)(((gapH&(~((1<<(entry+1))-1)))>>1)|(gapH&((1<<(entry))-1)));
		directionBits = (short)(((directionBits&(~((1<<(entry+1))-1)))>>1)|(directionBits&((1<<(entry))-1)));
		activeMask = (short)(((activeMask&(~((1<<(entry+1))-1)))>>1)|(activeMask&((1<<(entry))-1)));
		gapD = (short)(((gapD&(~((1<<(entry+1))-1)))>>1)|(gapD&((1<<(entry))-1)));
		mirrorBits = (short)(((mirrorBits&(~((1<<(entry+1))-1)))>>1)|(mirrorBits&((1<<(entry))-1)));
		dirtyMask = (short)(((dirtyMask&(~((1<<(entry+1))-1)))>>1)|(dirtyMask&((1<<(entry))-1)));
		cursorPos = (short)(((cursorPos&(~((1<<(entry+1))-1)))>>1)|(cursorPos&((1<<(entry))-1)));

		--bytesRead;
		actionTypes[bytesRead] = PARAM_EMPTY;
		attrBytes[bytesRead] = PARAM_EMPTY;
		WidgetPanel.slotSizes[bytesRead] = 0;
		WidgetPanel.slots[bytesRead] = null;
		// After the shift, slots[bytesRead] and slots[bytesRead-1] point at the same array, so the
		// freed slot needs its own array.
		WidgetPanel.slots[bytesRead] = new Widget[70];

		if(WidgetPanel.animating){
			boolean flag = false;
			for(int i=0; i < bytesRead; ++i){
				if((dirtyMask & (1<<i)) != 0 && (activeMask & (1<<i)) == 0){
					flag = true;
					break;
				}
			}
			if(!flag)
				WidgetPanel.setAnimating(false);
		}
	}
}
