public final class FontMetrics extends StateMachine {

    public static long timestamp = -1;

    private static int[][] grid = new int[15][5];

    private static int spareIndex;

    private static int spareCount;

    public static final int[][] layoutsOne;

    public static final int[][] layoutsTwo;

    public static final int[][] modeValues;

    public static final int[][] regionTable;

    public static final int[][] placementTable;

    public static final int[] stageLimits;

    public static final int[] stageOffsets;

    public static byte[] wordBuffer;

    public static byte[] letterBuffer;

    public static byte[] spareBytes;

    public static int wordIndex;

    public static int auxCounter;

    public static byte[] secretWord;

    public static byte[] revealedWord;

    public static int misses;

    public static int wordsSolved;

    public static int savedMisses;

    public static int score;

    public static TextBlock guessedBlock;

    public static boolean twoPlayer;

    public static int playerOneScore;

    public static int playerTwoScore;

    public static int playerOneWins;

    public static int playerTwoWins;

    public static byte[] playerTwoWord;

    public static byte[] playerOneWord;

    public static char[] slotChars;

    public static char[] puzzleLetters;

    public static int puzzleIndex;

    public static byte puzzleMode;

    public static int difficulty;

    public static int[] letterIds;

    public static int[] chosenIds;

    public static int selectionCount;

    public static boolean puzzleSolved;

    public static boolean puzzleTimedOut;

    public static int stage;

    public static int roundTime;

    public static int timerId;

    public static int timeLimit;

    public static TextBlock puzzleBlock;

    public static TextItem puzzleTitle;

    public static final int[] metrics;

    public static boolean altLayout;

    public static boolean ready;

    public static int[] playerSprites;

    public static short[] slotFrames;

    public static byte[] slotDelays;

    private static byte[] scratch;

    // Sprite ids are packed as (frame << 16) + image id.
    public static final int stepSprite(int i) {
        // Within each group of three steps the frame goes 2k, 2k+1, 2k+1, so i = 0..5 gives c = 0,
        // 1, 1, 2, 3, 3. c lands in the frame half and is added to the base id.
        int c = 2 * (i / 3) + (i % 3 >= 1 ? 1 : 0);
        return (c * 65536) + (GameState.playerOneAvatar == 0 ? 65583 : 65584);
    }

    public static final int frameSprite(int i) {
        // i goes straight into the frame half, so i = 2 adds 2 * 65536 to the base id.
        return (i * 65536) + (GameState.playerOneAvatar == 1 ? 65583 : 65584);
    }

    public static final void startWordGame(int gameMode) {
        wordsSolved = 0;
        score = 0;
        misses = 0;
        savedMisses = 0;
        loadWord(gameMode, true);
        guessedBlock.clear();
    }

    public static final void saveMisses() {
        savedMisses = misses;
    }

    public static final void startPlayerWord() {
        misses = 0;
        savedMisses = 0;
        wordsSolved = 0;
        // This picks the stored word of the current player. Scores and wins are kept, and only the
        // per-word counters reset.
        secretWord = GameState.currentPlayer == 0 ? ByteArrays.decode(playerOneWord) : ByteArrays.decode(playerTwoWord);
        revealedWord = new byte[secretWord.length];
        int length = secretWord.length;
        while (true) {
            length--;
            if (length >= 0) {
                revealedWord[length] = (byte) 45;
            } else {
                guessedBlock.clear();
                return;
            }
        }
    }

    public static final void startNewRound() {
        GameState.newRound = true;
        GameState.currentPlayer = 0;
    }

    public static final void resetScores() {
        playerTwoScore = 0;
        playerOneScore = 0;
        playerTwoWins = 0;
        playerOneWins = 0;
        // With the word cleared, guessLetter and matchMask need loadWord or startPlayerWord before
        // use.
        secretWord = null;
        revealedWord = null;
        savedMisses = 0;
        misses = 0;
    }

    public static final void loadWord(int i, boolean z) {
        wordIndex = pickUnique((byte) 1, i);
        secretWord = ByteArrays.decode(Resources.getAuxChunk(wordIndex));
        revealedWord = new byte[secretWord.length];
        int length = secretWord.length;
        while (true) {
            length--;
            if (length >= 0) {
                // Every position starts as '-' (byte 45), so a secret byte 45 counts as revealed
                // from the start because completion compares the two arrays.
                revealedWord[length] = (byte) 45;
            } else {
                misses = 0;
                savedMisses = 0;
                guessedBlock.clear();
                return;
            }
        }
    }

    public static final void clearWord() {
        secretWord = null;
        revealedWord = null;
    }

    public static final byte[] matchMask(byte letter) {
        // The mask has one entry per byte of secretWord, 1 where it equals letter and 0 elsewhere.
        // secretWord must already be loaded.
        byte[] data = new byte[secretWord.length];
        for (int x = 0; x < secretWord.length; x++) {
            if (secretWord[x] == letter) {
                data[x] = 1;
            }
        }
        return data;
    }

    // Returns 0 when out of guesses, 2 when the word is complete, 1 on a hit and -1 otherwise.
    public static final int guessLetter() {
        // Seven misses ends the word, and further calls return 0 without reading input.
        if (misses == 7) {
            return 0;
        }
        boolean v = false;
        TextEditor editor = (TextEditor) AppHost.getWidget(61, 2);
        byte[] bArr = editor.getInput();
        if (bArr.length == 0) {
            return -1;
        }
        editor.setStyle((byte) 19);
        if (guessedBlock.chars != null) {
            // Stored chars are narrowed to their low byte so they can be searched with the byte
            // input.
            byte[] bArr2 = new byte[guessedBlock.chars.length];
            for (int i = 0; i < bArr2.length; i++) {
                bArr2[i] = (byte) guessedBlock.chars[i];
            }
            // A repeated guess returns -1 before any miss is counted or any text changes.
            if (ByteArrays.lastIndexOf(bArr2, bArr) != -1) {
                return -1;
            }
        }
        TextBlock wordBlock = (TextBlock) AppHost.getWidget(61, 1);
        // Only the first input byte is matched against the word, though the whole input is added
        // to the guessed list below.
        byte[] mask = matchMask(bArr[0]);
        for (int length = secretWord.length - 1; length >= 0; length--) {
            if (mask[length] == 1) {
                revealedWord[length] = secretWord[length];
                v = true;
            }
        }
        wordBlock.chars = null;
        char[] cArr = new char[revealedWord.length];
        for (int i2 = 0; i2 < cArr.length; i2++) {
            // Adding 256 maps negative bytes to chars 128..255 instead of sign-extending them.
            cArr[i2] = revealedWord[i2] < 0 ? (char) (revealedWord[i2] + 256) : (char) revealedWord[i2];
        }
        wordBlock.appendChars(cArr, (byte) 0, -1);
        char[] cArr2 = new char[bArr.length];
        for (int i3 = 0; i3 < cArr2.length; i3++) {
            cArr2[i3] = bArr[i3] < 0 ? (char) (bArr[i3] + 256) : (char) bArr[i3];
        }
        guessedBlock.appendChars(cArr2, v ? (byte) 9 : (byte) 10, -1);
        Widget keyImage = (SpriteImage) AppHost.getWidget(61, 3);
        // The key image sits 4 pixels past the end of the guessed text, and the editor is centred
        // on it and shifted 3 pixels right.
        keyImage.moveTo(((Widget) guessedBlock).bounds.left + guessedBlock.textWidth() + 4, keyImage.bounds.top);
        editor.moveTo(keyImage.bounds.left + ((keyImage.bounds.getWidth() - ((Widget) editor).bounds.getWidth()) / 2) + 3, ((Widget) editor).bounds.top);
        if (!v) {
            misses++;
            TextItem counterItem = (TextItem) AppHost.getWidget(60, 0);
            // The counter shows the guesses left, 7 - misses.
            counterItem.setText(ByteArrays.stringToBytes(new StringBuffer().append(7 - misses).append("").toString()));
            // If item 63 is already showing, it is restarted after one tick rather than queued
            // again.
            if (isActive((byte) 63)) {
                setWidgetDelay((byte) 63, 1);
                setCompleted(findSlot(63), false);
            } else if (!isSelectable((byte) 63)) {
                int delay = 1;
                if (isSelectable((byte) 64)) {
                    // The delay is the frames of sequence 63 left after slot 64's current frame,
                    // with a floor of 1. For example, 10 frames with slot 64 on frame 4 gives 10 -
                    // 1 - 4 = 5.
                    delay = (Resources.getSequenceCount(63) - 1) - slotFrames[findSlot(64)];
                    if (delay <= 0) {
                        delay = 1;
                    }
                }
                removeLast(1);
                addItem((byte) 63, delay, false, false);
            }
        }
        // Completion is tested before the miss limit, and a miss never reveals a letter, so a
        // guess that finishes the word always returns 2.
        if (ByteArrays.equals(revealedWord, secretWord)) {
            wordsSolved++;
            // The overall score grows in both modes, and two-player games also add to the current
            // player's own total below.
            score += pointsFor(misses);
            TextItem scoreItem = (TextItem) AppHost.getWidget(60, 1);
            if (twoPlayer) {
                if (GameState.currentPlayer == 0) {
                    playerOneScore += pointsFor(misses);
                    playerOneWins++;
                } else {
                    playerTwoScore += pointsFor(misses);
                    playerTwoWins++;
                }
                scoreItem.setText(ByteArrays.stringToBytes(new StringBuffer().append(GameState.currentPlayer == 0 ? playerOneWins : playerTwoWins).append("").toString()));
            } else {
                scoreItem.setText(ByteArrays.stringToBytes(new StringBuffer().append(wordsSolved).append("").toString()));
            }
            // The pause flag and refresh come before the end-of-word items are queued.
            GameState.isPausedFlag = true;
            AppHost.refresh();
            addItem((byte) 66, 0, false, true);
            addItem((byte) 60, Resources.getSequenceCount(60) - 1, false, true);
            addItem((byte) 65, 0, false, false);
            addItem((byte) 63, 0, false, false);
            return 2;
        } else if (misses == 7) {
            return 0;
        } else {
            if (v) {
                return 1;
            }
            return -1;
        }
    }

    public static final int pointsFor(int i) {
        // Misses run from 0 to 7, so 0 misses gives 10 points and 7 misses gives 6, since (20 - 7)
        // / 2 truncates to 6.
        return (20 - i) / 2;
    }

    public static final int currentPlayerSprite() {
        int i = 64;
        // In two-player games avatar 0, like single-player play, keeps the default 64.
        if (twoPlayer) {
            int n2 = GameState.currentPlayer == 0 ? GameState.playerOneAvatar : GameState.playerTwoAvatar;
            switch (n2) {
                case 1:
                    i = 196688;
                    break;
                case 2:
                    i = 65617;
                    break;
                case 3:
                    i = 65614;
                    break;
            }
        }
        return i;
    }

    public static final int currentPlayerAltSprite() {
        int i = 65615;
        if (twoPlayer) {
            int n = GameState.currentPlayer == 0 ? GameState.playerOneAvatar : GameState.playerTwoAvatar;
            switch (n) {
                case 1:
                    i = 65616;
                    break;
                case 2:
                    i = 196689;
                    break;
                case 3:
                    i = 196686;
                    break;
            }
        }
        return i;
    }

    public static final int otherPlayerSprite() {
        int i = 65;
        if (twoPlayer) {
            // These sprites follow the opponent's avatar, not the current player's.
            int n = GameState.currentPlayer == 0 ? GameState.playerTwoAvatar : GameState.playerOneAvatar;
            switch (n) {
                case 0:
                    i = 131151;
                    break;
                case 1:
                    i = 131152;
                    break;
                case 2:
                    i = 131153;
                    break;
                case 3:
                    i = 131150;
                    break;
            }
        }
        return i;
    }

    public static final int otherPlayerAltSprite() {
        int i = 66;
        if (twoPlayer) {
            int n = GameState.currentPlayer == 0 ? GameState.playerTwoAvatar : GameState.playerOneAvatar;
            switch (n) {
                case 0:
                    i = 65615;
                    break;
                case 1:
                    i = 65616;
                    break;
                case 2:
                    i = 196689;
                    break;
                case 3:
                    i = 196686;
                    break;
            }
        }
        return i;
    }

    public static final int avatarSprite(int i) {
        int sprite = -1;
        // Avatars outside 0..3 give -1.
        int n = i == 0 ? GameState.playerOneAvatar : GameState.playerTwoAvatar;
        switch (n) {
            case 0:
                sprite = 65615;
                break;
            case 1:
                sprite = 131152;
                break;
            case 2:
                sprite = 131153;
                break;
            case 3:
                sprite = 131150;
                break;
        }
        return sprite;
    }

    public static final void endPuzzle() {
        puzzleBlock = null;
        puzzleTitle = null;
        stage = 0;
        puzzleMode = 1;
        // A negative timerId means no timer, and resetting it to -1 stops a second call from
        // stopping it again.
        if (timerId >= 0) {
            stopTimer(timerId);
            timerId = -1;
        }
    }

    public static final void startPuzzle(int i) {
        // This is allocated before loadPuzzle, which fills all 49 slots with '_'.
        slotChars = new char[49];
        stage = 0;
        puzzleMode = 1;
        roundTime = 0;
        loadPuzzle(i, true);
        layoutPuzzle();
    }

    public static final void redrawBoard() {
        boolean z;
        if (puzzleBlock == null) {
            return;
        }
        // Each letter takes two cells, the letter and then a space, so 5 letters need capacity 10.
        puzzleBlock.capacity = puzzleLetters.length << 1;
        char[] cArr = new char[puzzleBlock.capacity];
        for (int i = 0; i < (puzzleLetters.length << 1); i++) {
            cArr[i] = (i & 1) == 0 ? puzzleLetters[i >> 1] : ' ';
        }
        // Only restyle when the block already shows the spaced-out letters.
        if (puzzleBlock.chars == null) {
            z = false;
        } else {
            // Lengths must match before the cell-by-cell comparison, which would otherwise read
            // past the shorter array.
            z = puzzleBlock.chars.length - cArr.length == 0;
            if (z) {
                for (int length = cArr.length - 1; length >= 0; length--) {
                    if (cArr[length] != puzzleBlock.chars[length]) {
                        z = false;
                    }
                }
            }
        }
        if (!z) {
            puzzleBlock.clear();
            switch (puzzleMode) {
                case 1:
                    for (int i2 = 0; i2 < puzzleLetters.length; i2++) {
                        boolean usedChar = false;
                        for (int i3 = 0; i3 < puzzleLetters.length; i3++) {
                            // A letter counts as used when any chosen id equals its letter id.
                            // chosenIds has one entry per letter, so the inner loop uses the same
                            // bound.
                            if (chosenIds[i3] == letterIds[i2]) {
                                usedChar = true;
                            }
                        }
                        puzzleBlock.appendChar(puzzleLetters[i2], usedChar ? (byte) 9 : (byte) 1, -1);
                        puzzleBlock.appendChar(' ', (byte) 3, -1);
                    }
                    break;
                default:
                    if (puzzleTitle != null) {
                        ((Widget) puzzleTitle).bounds.setSize(-1, getFontHeight(puzzleTitle.font));
                        puzzleTitle.setTextId(puzzleIndex + 1);
                        // Chosen ids fill from the front, and the first 49 ends the list, which
                        // keeps the empty marker from indexing slotChars.
                        for (int i4 = 0; i4 < puzzleLetters.length && chosenIds[i4] != 49; i4++) {
                            puzzleBlock.appendChar(slotChars[chosenIds[i4]], (byte) 3, -1);
                        }
                        break;
                    } else {
                        // Without a title nothing is drawn and nothing is committed.
                        return;
                    }
            }
        } else if (stage <= stageLimits[0]) {
            for (int i5 = 0; i5 < puzzleLetters.length; i5++) {
                boolean usedChar2 = false;
                for (int i6 = 0; i6 < puzzleLetters.length; i6++) {
                    if (chosenIds[i6] == letterIds[i5]) {
                        usedChar2 = true;
                        puzzleBlock.setStyleAt(i5 << 1, (byte) 9);
                        break;
                    }
                }
                if (!usedChar2) {
                    puzzleBlock.setStyleAt(i5 << 1, (byte) 1);
                }
            }
        } else {
            return;
        }
        puzzleBlock.commit((byte) 30);
    }

    public static final void layoutPuzzle() {
        switch (puzzleMode) {
            case 1:
                if (puzzleBlock != null) {
                    puzzleBlock.moveTo(9, 9);
                    puzzleBlock.resize(220, 26);
                } else {
                    puzzleBlock = new TextBlock((short) 9, (short) 9, (short) 220, (short) 26, (byte) 1, (byte) 0, puzzleLetters.length << 1);
                }
                for (int i = 0; i < puzzleLetters.length; i++) {
                    puzzleBlock.appendChar(puzzleLetters[i], (byte) 1, -1);
                    puzzleBlock.appendChar(' ', (byte) 1, -1);
                }
                return;
            case 2:
                // The title is created once and kept until endPuzzle clears it.
                if (puzzleTitle == null) {
                    puzzleTitle = new TextItem((short) 9, (short) 9, (short) 220, (short) getFontHeight(3), puzzleIndex + 1, (byte) 3, (byte) 1, (byte) 0);
                }
                // The answer block is placed only when stage equals stageLimits[0], and it
                // overlaps the title's bottom edge by 2 pixels.
                if (stage == stageLimits[0]) {
                    if (puzzleBlock == null) {
                        puzzleBlock = new TextBlock((short) ((Widget) puzzleTitle).bounds.left, (short) ((Widget) puzzleTitle).bounds.bottom, (short) ((Widget) puzzleTitle).bounds.getWidth(), (short) getFontHeight(3), (byte) 1, (byte) 0, puzzleLetters.length << 1);
                    }
                    puzzleBlock.moveTo(((Widget) puzzleTitle).bounds.left, ((Widget) puzzleTitle).bounds.bottom - 2);
                    puzzleBlock.resize(((Widget) puzzleTitle).bounds.getWidth(), getFontHeight(3));
                }
                for (int i2 = 0; i2 < puzzleLetters.length && chosenIds[i2] != 49; i2++) {
                    puzzleBlock.appendChar(slotChars[chosenIds[i2]], (byte) 3, -1);
                }
                return;
            case 3:
                return;
            default:
                return;
        }
    }

    public static final void loadPuzzle(int i, boolean z) {
        puzzleIndex = pickUnique((byte) 2, i);
        puzzleLetters = ByteArrays.toCharArray(ByteArrays.bytesToString(ByteArrays.decode(Resources.getAuxChunk(puzzleIndex))));
        chosenIds = new int[puzzleLetters.length];
        puzzleSolved = false;
        puzzleTimedOut = false;
        letterIds = new int[puzzleLetters.length];
        // 49 marks an empty slot.
        for (int i2 = 0; i2 < puzzleLetters.length; i2++) {
            chosenIds[i2] = 49;
            letterIds[i2] = 49;
        }
        // slotChars must already hold 49 entries, which startPuzzle allocates before calling here.
        for (int i3 = 0; i3 < 49; i3++) {
            slotChars[i3] = '_';
        }
        // preparePuzzle runs after every id has been reset to 49, and the selection count is
        // zeroed after it.
        preparePuzzle();
        selectionCount = 0;
        if (stage == stageLimits[0]) {
            layoutPuzzle();
        }
        if (puzzleBlock != null) {
            redrawBoard();
        }
        // Any running timer is stopped first so only one timer id is live.
        if (timerId >= 0) {
            stopTimer(timerId);
            timerId = -1;
        }
        timerId = startTimer(1000, 83, true);
        resumeTimer(timerId);
        // puzzleMode is 1-based while modeValues rows are 0-based, and difficulty selects the
        // column.
        timeLimit = modeValues[puzzleMode - 1][difficulty];
    }

}
