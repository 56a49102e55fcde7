import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Static state and helpers for the 7 by 7 letter board, bitmap fonts and three top-five tables.
 * Every member is static.
 */
public final class FontMetrics extends StateMachine{


  public static long lastTick = -1;

  private static long startTime;
  private static int pageIndex;

  public static final int[][] actionTable;
  public static final int[][] bonusTable;
  public static final int[][] bonusTable2;
  public static final int[][] divisorTable;
  public static final int[][] costTable;
  public final static int[] levelSizes;

  public static int baseOffset;

  public static int       difficulty2;
  public static int       bestScore;
  public static int       difficulty;
  public static int columnCount2;
  public static char[] boardLetters;
  public static char[] altChars;
  public static int focusIndex;
  public static byte currentLevel;
  public static int unlockCount;
  public static int[] cardIds;
  public static int[] filledSlots;
  public static int cursorCol;
  public static boolean boardFull;
  public static boolean gameOver;
  public static int cursor;
  public static int score;
  public static int carryOver;

  public static CMidlet midlet;

  public static final int[] rowOffsets;
  public static final byte[] emptyBuffer;
  public static final int[] fontHeights;
  public static final Hashtable[] charIndexMaps;
  private static byte[][][] glyphData;

  public static RecordStore      recordStore;
  public static boolean hasBonus;
  public static byte curDir;
  public static boolean hintsEnabled;
  public static boolean confirmAction;
  public static boolean musicOn;

  public static byte[][] dataPagesA;
  public static int[]     levelThresholds;

  public static byte[][] dataPagesB;
  public static int[]     sampleOffsets;

  public static byte[][] dataPagesC;
  public static int[]     levelTable;

  private static int[]    pickSlots;
  private static int      errorCount;


  private final static void generateBoard() {
    char[][] groups = new char[2][];
    boolean[] isValid = new boolean[2];
    int[] anchorSlot = new int[2];
    (anchorSlot = new int[2])[0] = -1;
    anchorSlot[1] = -1;
    int[] lastSlot = new int[2];
    (lastSlot = new int[2])[0] = -1;
    lastSlot[1] = -1;
    int[] dirChoice = new int[2];
    (dirChoice = new int[2])[0] = -1;
    dirChoice[1] = -1;
    Random rng;
    char[] letterPool;
    int splitPos;

    rng = new Random();

    letterPool = ByteArrays.toCharArray(ByteArrays.bytesToString(Resources.getAuxChunk(121)));

    // the word is split in two parts, each shorter than a board row
    do {
      splitPos = (rng.nextInt() & 0xffff) % altChars.length;
    }
    while (splitPos >= 7 || altChars.length - splitPos >= 7);

    // A split at 0 leaves the first part null. The second part then takes its own random anchor
    // instead of following the first.
    if (splitPos != 0) {
      groups[0] = new char[splitPos];
      System.arraycopy(altChars, 0, groups[0], 0, splitPos);
    }

    groups[1] = new char[altChars.length - splitPos];
    System.arraycopy(altChars, splitPos, groups[1], 0, altChars.length - splitPos);

    for (int x1 = 0; x1 < anchorSlot.length; ++x1) {
      if (groups[x1] == null) continue;
      boolean[] usedDirs = new boolean[8];
      boolean abort = false;
      do {
        // Slots number the board row by row, slot = row * 7 + column, 0 to 48. Directions are 0
        // up, 1 right, 2 down, 3 left, 4 up-right, 5 down-right, 6 down-left and 7 up-left.
        anchorSlot[x1] = (rng.nextInt() & 0xffff) % (7 * 7);

        dirChoice[x1] = (rng.nextInt() & 0xffff) & 7;

        if (x1 == 1 && groups[0] != null) {
          anchorSlot[1] = lastSlot[0];
          // the second part may not run back along the direction of the first one
          if ((dirChoice[0] == 0 && dirChoice[1] == 2) || (dirChoice[0] == 2 && dirChoice[1] == 0) || (dirChoice[0] == 1 && dirChoice[1] == 3) || (dirChoice[0] == 3 && dirChoice[1] == 1) || (dirChoice[0] == 4 && dirChoice[1] == 6) || (dirChoice[0] == 6 && dirChoice[1] == 4) || (dirChoice[0] == 5 && dirChoice[1] == 7) || (dirChoice[0] == 7 && dirChoice[1] == 5)) {
            isValid[1] = false;
            // Rejected directions are marked too, so they count toward the all-tried check below.
            usedDirs[dirChoice[1]] = true;
            continue;
          }
          // all directions tried: place the first part again
          abort = true;
          for (int x2 = 0; x2 < usedDirs.length; ++x2) {
            if (!usedDirs[x2]) {
              abort = false;
              break;
            }
          }
          if (abort) break;

        }

        // The first part's last slot is taken one step past its final letter, so it names the cell
        // where the second part begins. That extra step is why the first part's bounds checks use
        // the full length. Example: anchor 10, length 3, direction 1 gives 10 + 2 + 1 = 13, and
        // column 3 + 3 = 6 still lies inside the row.
        switch (dirChoice[x1]) {
          case 0:
            lastSlot[x1] = anchorSlot[x1] - (groups[x1].length - 1) * 7;
            if (x1 == 0) lastSlot[0] -= 7;
            isValid[x1] = lastSlot[x1] >= 0;
            break;
          case 1:
            lastSlot[x1] = anchorSlot[x1] + groups[x1].length - 1;
            if (x1 == 0) ++lastSlot[0];
            isValid[x1] = (anchorSlot[x1] % 7) + groups[x1].length - ((x1 == 0) ? 0 : 1) < 7;
            break;
          case 2:
            lastSlot[x1] = anchorSlot[x1] + (groups[x1].length - 1) * 7;
            if (x1 == 0) lastSlot[0] += 7;
            isValid[x1] = lastSlot[x1] < 7 * 7;
            break;
          case 3:
            lastSlot[x1] = anchorSlot[x1] - groups[x1].length + 1;
            if (x1 == 0) --lastSlot[0];
            isValid[x1] = (anchorSlot[x1] % 7) - groups[x1].length + ((x1 == 0) ? 0 : 1) >= 0;
            break;
          case 4:
            lastSlot[x1] = anchorSlot[x1] - (groups[x1].length - 1) * 6;
            if (x1 == 0) lastSlot[0] -= 6;
            isValid[x1] = (anchorSlot[x1] - (groups[x1].length - 1) * 7 - ((x1 == 0) ? 7 : 0)) >= 0 &&
                (anchorSlot[x1] % 7) + groups[x1].length - ((x1 == 0) ? 0 : 1) < 7;
            break;
          case 5:
            lastSlot[x1] = anchorSlot[x1] + (groups[x1].length - 1) * 8;
            if (x1 == 0) lastSlot[0] += 8;
            isValid[x1] = (anchorSlot[x1] + (groups[x1].length - 1) * 7 + ((x1 == 0) ? 7 : 0)) < 7 * 7 &&
                (anchorSlot[x1] % 7) + groups[x1].length - ((x1 == 0) ? 0 : 1) < 7;
            break;
          case 6:
            lastSlot[x1] = anchorSlot[x1] + (groups[x1].length - 1) * 6;
            if (x1 == 0) lastSlot[0] += 6;
            isValid[x1] = (anchorSlot[x1] + (groups[x1].length - 1) * 7 + ((x1 == 0) ? 7 : 0)) < 7 * 7 &&
                (anchorSlot[x1] % 7) - groups[x1].length + ((x1 == 0) ? 0 : 1) >= 0;
            break;
          case 7:
            lastSlot[x1] = anchorSlot[x1] - (groups[x1].length - 1) * 8;
            if (x1 == 0) lastSlot[0] -= 8;
            isValid[x1] = (anchorSlot[x1] - (groups[x1].length - 1) * 7 - ((x1 == 0) ? 7 : 0)) >= 0 &&
                (anchorSlot[x1] % 7) - groups[x1].length + ((x1 == 0) ? 0 : 1) >= 0;
            break;
        }

        if (x1 == 1) usedDirs[dirChoice[1]] = true;

      }
      while (!isValid[x1]);

      // Stepping back two lets the loop increment land on the first part again. It is placed anew,
      // and the second part gets a fresh set of tried directions.
      if (abort) x1 -= 2;
    }

    for (int x = 0; x < anchorSlot.length; ++x) {
      if (groups[x] == null) continue;
      // cardIds is indexed by letter position in the whole word, so the second part writes from
      // splitPos onward. cardIds[i] ends up as the slot of letter i.
      int posIndex = (x == 0) ? 0 : splitPos;
      int iCount = (x == 0) ? groups[0].length : altChars.length;
      switch (dirChoice[x]) {
        case 0:
          for (int i = posIndex; i < iCount; ++i) cardIds[i] = anchorSlot[x] - (i - posIndex) * 7;
          break;
        case 1:
          for (int i = posIndex; i < iCount; ++i) cardIds[i] = anchorSlot[x] + i - posIndex;
          break;
        case 2:
          for (int i = posIndex; i < iCount; ++i) {
            cardIds[i] = anchorSlot[x] + (i - posIndex) * 7;
          }
          break;
        case 3:
          for (int i = posIndex; i < iCount; ++i) {
            cardIds[i] = anchorSlot[x] - (i - posIndex);
          }
          break;
        case 4:
          for (int i = posIndex; i < iCount; ++i) {
            cardIds[i] = anchorSlot[x] - (i - posIndex) * 7 + i - posIndex;
          }
          break;
        case 5:
          for (int i = posIndex; i < iCount; ++i) {
            cardIds[i] = anchorSlot[x] + (i - posIndex) * 7 + i - posIndex;
          }
          break;
        case 6:
          for (int i = posIndex; i < iCount; ++i) {
            cardIds[i] = anchorSlot[x] + (i - posIndex) * 7 - (i - posIndex);
          }
          break;
        case 7:
          for (int i = posIndex; i < iCount; ++i) {
            cardIds[i] = anchorSlot[x] - (i - posIndex) * 7 - (i - posIndex);
          }
          break;
      }
    }

    // Empty cells hold '_' until here. Word letters go in first so the neighbour pass below can
    // tell word cells from filler.
    for (int i = 0; i < altChars.length; ++i) boardLetters[cardIds[i]] = altChars[i];

    int[] adjacentSlots = new int[8];
    for (int i = 0; i < altChars.length; ++i) {
      // Neighbours in order up-left, up, up-right, left, right, down-left, down, down-right; -1
      // marks a neighbour off the board.
      adjacentSlots[0] = ((cardIds[i] % 7) != 0) ? (cardIds[i] - 7 - 1) : -1;
      adjacentSlots[1] = (cardIds[i] >= 7) ? (cardIds[i] - 7) : -1;
      adjacentSlots[2] = ((cardIds[i] % 7) != 6) ? (cardIds[i] - 7 + 1) : -1;
      adjacentSlots[3] = ((cardIds[i] % 7) != 0) ? (cardIds[i] - 1) : -1;
      adjacentSlots[4] = ((cardIds[i] % 7) != 6) ? (cardIds[i] + 1) : -1;
      adjacentSlots[5] = ((cardIds[i] + 7) - 1 < 7 * 7 && (cardIds[i] % 7) != 0) ? ((cardIds[i] + 7) - 1) : -1;
      adjacentSlots[6] = (cardIds[i] + 7 < 7 * 7) ? (cardIds[i] + 7) : -1;
      adjacentSlots[7] = ((cardIds[i] + 7) + 1 < 7 * 7 && (cardIds[i] % 7) != 6) ? ((cardIds[i] + 7) + 1) : -1;

      // neighbours of a word letter get random letters that are not in the word
      for (int j = 0; j < adjacentSlots.length; ++j) {
        if (adjacentSlots[j] < 0) continue;
        // A neighbour that is already filled is kept unless it repeats this word letter outside
        // the word's own cells.
        if (boardLetters[adjacentSlots[j]] != '_') {
          if (boardLetters[adjacentSlots[j]] != altChars[i]) continue;
          boolean overlap = false;
          for (int y = 0; y < altChars.length; ++y) {
            if (adjacentSlots[j] == cardIds[y]) {
              overlap = true;
              break;
            }
          }
          if (overlap) continue;
        }
        for (; ; ) {
          boolean repeated = false;
          int pos = (rng.nextInt() & 0xffff) % letterPool.length;
          for (int ay = 0; ay < altChars.length; ++ay) {
            if (altChars[ay] == letterPool[pos]) {
              new StringBuffer().append("REPEATED LETTER !!!!!!!!!  ").append(letterPool[pos]).toString();
              repeated = true;
              break;
            }
          }
          if (!repeated) {
            boardLetters[adjacentSlots[j]] = letterPool[pos];
            break;
          }
        }
      }
    }
    // Cells away from the word take any pool letter, word letters included.
    for (int i = 0; i < 7 * 7; ++i) {
      if (boardLetters[i] == '_') {
        int pos = (rng.nextInt() & 0xffff) % letterPool.length;
        boardLetters[i] = letterPool[pos];
      }
    }

  }

  /**
   * Toggles cursorCol in the selection. filledSlots lists picks in order, padded at the end with
   * 49, which no board slot can equal. When the list is full and cursorCol is not in it, nothing
   * changes.
   */
  public final static void advanceRound() {
    for (int i = 0; i < altChars.length; ++i) {
      if (filledSlots[i] == cursorCol) {
        // Removing a pick shifts the later ones left and pads the tail, so used entries stay
        // contiguous.
        for (int k = i; k < altChars.length - 1; ) {
          filledSlots[k] = filledSlots[++k];
        }
        filledSlots[altChars.length - 1] = 7 * 7;
        break;
      }
      else if (filledSlots[i] == 7 * 7) {
        filledSlots[i] = cursorCol;
        break;
      }
    }

    gameOver = true;
    if (filledSlots[altChars.length - 1] != 7 * 7) {
      boardFull = true;

      // The word counts as found when every pick is one of the word's slots. Pick order is not
      // checked.
      for (int i = 0; i < altChars.length; ++i) {
        boolean overlap = false;
        for (int k = 0; k < altChars.length; ++k) {
          if (filledSlots[i] == cardIds[k]) {
            overlap = true;
            break;
          }
        }
        if (overlap) continue;

        gameOver = false;
        break;
      }
      if (gameOver) {
        ++cursor;
        int i = 0;
        // i is the number of rounds up to and including the current level, so the level rises each
        // time the found count reaches a multiple of it. currentLevel must be at least 1, since
        // the tables below are indexed by currentLevel - 1.
        for (int k = 0; k < currentLevel; ++k) i += levelSizes[k];

        score += bonusTable[currentLevel - 1][unlockCount];
        // Integer division runs left to right and truncates at each step. Example: carryOver 100,
        // cost 10, bonus 3, divisor 2 gives 100 / 10 * 3 / 2 = 15.
        score += carryOver / costTable[currentLevel - 1][unlockCount] * bonusTable2[currentLevel - 1][unlockCount] / divisorTable[currentLevel - 1][unlockCount];

        new StringBuffer().append("SCORE: ").append(score).toString();
        if (cursor % i == 0) ++currentLevel;
      }
    }
    else
      boardFull = false;
  }

  /**
   * Each table holds five entries, highest first. The new entry goes in at the first place whose
   * value it equals or beats, so a tie ranks above the older entry. The fifth entry drops off, and
   * a value below all five is not stored. The caller's array is stored itself, not a copy.
   */
  public final static void insertTopEntry(byte strtSet, byte[] str) {
    byte[][] texts;
    int[] sltArray;
    int score;
    // The value to rank is read from the matching field, not passed in.
    switch (strtSet) {
      case 0:
        texts = dataPagesA;
        sltArray = levelThresholds;
        score = bestScore;
        break;
      case 1:
        texts = dataPagesB;
        sltArray = sampleOffsets;
        score = columnCount2;
        break;
      case 2:
        texts = dataPagesC;
        sltArray = levelTable;
        score = FontMetrics.score;
        break;
      default:
        texts = new byte[2][];
        sltArray = new int[2];
        score = 0;
        break;
    }

    for (int i = 0; i < 5; ++i) {
      if (score < sltArray[i]) continue;
      for (int y = 4; y > i; --y) {
        texts[y] = texts[y - 1];
        sltArray[y] = sltArray[y - 1];
      }
      texts[i] = str;
      sltArray[i] = score;
      break;
    }

    switch (strtSet) {
      case 0:
        dataPagesA = texts;
        levelThresholds = sltArray;
        break;
      case 1:
        dataPagesB = texts;
        sampleOffsets = sltArray;
        break;
      case 2:
        dataPagesC = texts;
        levelTable = sltArray;
        break;
      default:
        break;
    }
    // The tables are saved whether or not the entry made the list.
    saveRecords();
  }

  /**
   * Layout: a count byte, a height byte, then per glyph a header, a two-byte character code with
   * the high byte first, and count * 5 bytes of piece records. Returns at once if this font slot
   * is already filled, whatever data is passed.
   */
  public final static boolean loadFont(final byte[] data, int offset, final int index) {
    if (charIndexMaps[index] != null) return true;

    int position = offset;
    int charCount = data[position++];

    charIndexMaps[index] = new Hashtable(charCount);
    glyphData[index] = new byte[charCount][];
    fontHeights[index] = data[position++];

    new StringBuffer().append("font: ").append(index).append(" height: ").append(fontHeights[index]).toString();

    int c = 0;
    for (int i = 0; i < charCount; ++i) {
      int flags = 0;
      int xoffset = 0;
      int yoffset = 0;
      int ch;
      int chWidth;
      int chHeight;

      // A set first bit selects the 3-byte header: 7-bit width, 5-bit x and y offsets and 6-bit
      // count. A clear bit selects the 2-byte header: 9-bit width and 6-bit count, with zero
      // offsets.
      flags = readBits(1, data, (position * 8));

      if (flags > 0) {
        chWidth = readBits(7, data, (position * 8) + 1);
        xoffset = readBits(5, data, (position * 8) + 8);
        yoffset = readBits(5, data, (position * 8) + 13);
        chHeight = readBits(6, data, (position * 8) + 18);
        position += 2 + 1;
      }
      else {
        chWidth = readBits(9, data, (position * 8) + 1);
        chHeight = readBits(6, data, (position * 8) + 10);
        position += 2;
      }

      ch = ((( (data[position]) > 0) ? (data[position]) : 256 + data[position]) << 8);
      ch += ((( (data[position + 1]) > 0) ? (data[position + 1]) : 256 + data[position + 1]) );

      position += 2;

      charIndexMaps[index].put(new Character((char) ch), new Integer(i));
      // chHeight counts 5-byte piece records, not pixels. Each glyph array is a 4-byte header
      // (count, advance width, x offset, y offset) followed by those records.
      glyphData[index][i] = new byte[4 + ((chHeight * 5))];
      glyphData[index][i][0] = (byte) chHeight;
      glyphData[index][i][1] = (byte) chWidth;
      glyphData[index][i][2] = (byte) xoffset;
      glyphData[index][i][3] = (byte) yoffset;
      System.arraycopy(data, position, glyphData[index][i], 4, chHeight * 5);
      position += (chHeight * 5);
    }

    return true;
  }

  /**
   * Returns -1 both for a character missing from the font and for a font slot not yet loaded,
   * whose lookup throws and is caught.
   */
  public final static int indexOfChar(final char ch, final int font) {
    try {
      Integer num = (Integer) charIndexMaps[font].get(new Character(ch));
      if (num == null) {
        return -1;
      }

      return num.intValue();
    } catch (final Exception e) {
      e.printStackTrace();
    }

    return -1;
  }

  public final static int getCharWidth(final char ch, final int font) {

    if (ch == ' ') {
      return emptyBuffer[font];
    }

    final int index = indexOfChar(ch, font);

    if (index == -1) {
      return 5;
    }

    return glyphData[font][index][1];
  }

  public final static int measureText(final byte[] text, final int font) {
    return measureTextRange(text, 0, text.length, font);
  }

  public final static int measureTextRange(final byte[] text, final int s, final int e, final int font) {
    int width = 0;

    char ch;

    for (int i = s; i < e; i++) {
      ch = (char) readChar(text, i);

      if (ch == ' ') {
        width += emptyBuffer[font];
        continue;
      }

      final int index = indexOfChar(ch, font);

      if (index == -1) {
        if( ch=='\n' ) continue;
        width += 5;
        new StringBuffer().append("!!! Char not found: ").append(ch).append(" !!!").toString();
        continue;
      }
      width += glyphData[font][index][1];
    }

    return width;
  }

  public static final int getFontHeight(final int font) {
    return fontHeights[font];
  }

  /**
   * Returns break positions starting with 0; line k runs from breaks[k] up to breaks[k + 1]. sp
   * holds the index of the last space seen. A break at a space leaves that space at the head of
   * the next line.
   */
  public static final int[] wrapText(final byte[] text, final int width, final int font) {
    int[] breaks = new int[(text.length < 2) ? 2 : text.length];
    breaks[0] = 0;
    int breakCount = 1;

    char ch;
    int tw;
    int sp = 0;

    for (int i = 0; i < text.length; i++) {
      ch = readChar(text, i);

      if (ch == '\n') {
        tw = measureTextRange(text, breaks[breakCount - 1], i, font);
        if (tw <= width) {
          breaks[breakCount++] = i;
        } else {
          if (sp <= breaks[breakCount - 1]) {
            // no space to break at: cut the word where it stops fitting
            for (i = breaks[breakCount - 1] + 1; measureTextRange(text, breaks[breakCount - 1], i, font) < width; i++) {
            }
            // The loop stops at the first end that reaches the width, so one step back gives the
            // longest run still narrower. The second step back lets the loop increment resume
            // right at the new break.
            i--;
            breaks[breakCount++] = i;
            i--;
          }
          else{
            breaks[breakCount++] = sp;
            // Scanning restarts at the last space, which opens the new line.
            i = sp - 1;
          }
        }
      }
      else if (ch == ' ') {
        tw = measureTextRange(text, breaks[breakCount - 1], i, font);
        if (tw > width) {
          if (sp <= breaks[breakCount - 1]) {
            for (i = breaks[breakCount - 1] + 1; measureTextRange(text, breaks[breakCount - 1], i, font) < width; i++) {
            }
            i--;
            breaks[breakCount++] = i;
            i--;
          } else {
            breaks[breakCount++] = sp;
            i = sp - 1;
          }
        }
        sp = i;
      }

      if (i == text.length - 1) {
        tw = measureTextRange(text, breaks[breakCount - 1], text.length, font);
        if (tw > width) {
          if (sp <= breaks[breakCount - 1]) {
            for (i = breaks[breakCount - 1] + 1; measureTextRange(text, breaks[breakCount - 1], i, font) < width; i++) {
            }
            i--;
            breaks[breakCount++] = i;
            i--;
          }
          else{
            breaks[breakCount++] = sp;
            i = sp - 1;
          }
        } else {
          breaks[breakCount++] = text.length;
        }
      }
    }

    int[] finalBreaks = new int[breakCount];
    System.arraycopy(breaks, 0, finalBreaks, 0, breakCount);

    return finalBreaks;
  }

  /**
   * Text is one byte per character, read as codes 0 to 255. Example: byte -23 reads as 233.
   */
  public static final char readChar(final byte[] buffer, final int offset) {
    if (buffer[offset] < 0) {
      return (char) (256 + buffer[offset]);
    } else {
      return (char) (buffer[offset]);
    }
  }

  /**
   * Only the low 8 bits are kept, so codes above 255 do not come back unchanged from readChar.
   */
  public static final void writeChar(final byte[] buffer, final char value, final int offset) {
    buffer[offset] = (byte) value;
  }

  public final static void drawGlyph(final int index, final int x, final int y, final Graphics graphics, final int font) {
    // An unmapped character draws a red box 4 pixels wide and as tall as the font. Callers advance
    // 5 pixels past it, the same width measureTextRange counts.
    if (index < 0) {
      graphics.setColor(255 << 16);
      graphics.fillRect(x, y, 4, getFontHeight(font));
      return;
    }

    // Each 40-bit record holds source x and y in the font image (10 bits each), width and height
    // minus one (5 bits each), then the offset from the pen position (5 bits each). The first
    // record starts at bit 32, after the header; the second starts at 72.
    for (int j = 0; j < glyphData[font][index][0]; ++j) {
      graphics.drawRegion(Resources.images[rowOffsets[font]],
          readBits(10, glyphData[font][index], 32 + (40 * j)),
          readBits(10, glyphData[font][index], 42 + (40 * j)),
          readBits(5, glyphData[font][index], 52 + (40 * j)) + 1,
          readBits(5, glyphData[font][index], 57 + (40 * j)) + 1,
          0,
          x + (readBits(5, glyphData[font][index], 62 + (40 * j))),
          y + (readBits(5, glyphData[font][index], 67 + (40 * j))),
          Graphics.TOP | Graphics.LEFT);
    }
  }

  public final static void drawText(final byte[] text, final int x, final int y, final Graphics graphics, final int font) {
    drawTextRange(text, 0, text.length, x, y, graphics, font);
  }

  public final static void drawTextRange(final byte[] text, final int s, final int e, final int x, final int y, final Graphics graphics, final int font) {
    if (Resources.images[rowOffsets[font]] == null) {
      graphics.drawString("null", x, y, Graphics.TOP | Graphics.LEFT);
    }
    else {

      int offset = 0;
      char ch;
      int index;

      for (int i = s; i < e; ++i) {
        ch = readChar(text, i);

        if( ch=='\n' ) continue;

        if (ch == ' ') {
          // A space that opens the range takes no width, so lines wrapped at a space are not
          // indented.
          if (i != s) {
            offset += emptyBuffer[font];
          }
          continue;
        }

        index = indexOfChar(ch, font);

        if (index == -1) {
          new StringBuffer().append("!!! Char not found111: ").append(ch).append(" !!!").toString();
        }

        drawGlyph(index, x + offset, y, graphics, font);

        // The 5-pixel advance for a missing glyph matches measureTextRange, so drawn and measured
        // widths agree.
        if (index == -1) {
          offset += 5;
        }
        else {
          offset += glyphData[font][index][1];
        }
      }
    }
  }

  /**
   * Example: byte 0xB4 is 10110100, and readBits(3, data, 1) takes the bits 0, 1, 1 and returns 3.
   * Lengths up to 31 give a non-negative result.
   */
  public static final int readBits(final int length, final byte[] data, final int offset) {
    int value = 0;

    // reads `length` bits starting at bit `offset`, most significant bit first
    for (int i = offset; i < offset + length; ++i) {
      if ( (data[ (i >> 3)] & (1 << (7 - (i & 7)))) != 0) {
        value |= (1 << ( (length - 1) - (i - offset)));
      }
    }
    return value;
  }

  /**
   * Opens the store, creating it if absent. A new store gets one 176-byte record built after the
   * defaults are set; an existing store is loaded. Exceptions are swallowed, and closeRecords runs
   * either way because it sits outside the try.
   */
  public static final void initRecordStore() {
    try {
      recordStore = RecordStore.openRecordStore("AMASpellingGame", true );
      if(recordStore.getNumRecords()<1){
        final byte[] RECORD_BUFFER = new byte[176];
        allocateWordBuffers();
        resetGame2();
        packRecord(RECORD_BUFFER);

        recordStore.addRecord(RECORD_BUFFER, 0, 176);
      }
      else{
        loadRecords();
      }
    } catch (Exception ex) {
      final Throwable e = ex;
      ex.toString();
      new StringBuffer().append("EXCEPTION : CController.init() : ").append(e.toString()).toString();
    }
    closeRecords();
  }

  public final static void closeRecords(){
    try {
      recordStore.closeRecordStore();
    } catch (Exception ex) {
      final Throwable e = ex;
      ex.toString();
      new StringBuffer().append("EXCEPTION : CController.closeRecords() : ").append(e.toString()).toString();
    }
  }

  /**
   * The game counts as running unless curDir is 1, the value endGame sets.
   */
  public final static boolean isRunning()
  {
    if ( curDir == 1 )
      return false;
    else
      return true;
  }

  public final static void endGame()
  {
    curDir = 1;
    saveRecords();
  }

  public final static void resetGame2(){
    endGame();
    hasBonus = false;
    initLevelOne();
    initLevelTwo();
    initLevelThree();
    hintsEnabled = true;
    confirmAction = true;
    musicOn = true;
  }

}
