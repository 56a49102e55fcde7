/**
 * Holds shared settings, cursors and progress values as public static fields with no methods, so
 * any code can read and write them directly. State lives only in these statics: the class is final
 * and has no instance fields, so an instance would carry nothing. Values last for the life of the
 * class and nothing here resets them or synchronises access. Fields start at zero or false unless
 * given a value: selectedGame and exitKind start at -1, and pauseMenuKind, playerOnePick,
 * playerTwoPick, scale and zoom start at 1.
 */
public final class GameState
{
	public static boolean paused;
	public static int menuPage = 0;
	public static int menuEntry = 0;
	public static int pauseCursor = 0;
	public static int pauseMenuKind = 1;
	public static boolean soundOn = false;
	public static boolean pauseSetUp = false;
	public static boolean vibrate = false;
	public static byte pausedState;
	public static byte pausedPrevious;
	public static byte interruptedState;
	public static byte interruptedPrevious;
	public static byte loadCaller;
	public static byte loadTargetState;
	public static byte loadStage;
	public static boolean savedTransitionPending;
	public static boolean savedTransitionRunning;
	public static int hintStep = 0;
	public static boolean madeTopFive = false;
	public static boolean dirty = false;
	public static int cursorX = 0;
	public static int cursorY = 0;
	public static int selectedGame = -1;
	public static int choiceCursor = 0;
	public static int shownPlayer = 0;
	public static int playerOnePick = 1;
	public static int playerTwoPick = 1;
	public static int bonus = 0;
	public static int combo = 0;
	public static int timer = 0;
	public static int buttonCursor = 0;
	public static int scale = 1;
	public static int zoom = 1;
	public static boolean isFiring = false;
	public static boolean isJumping = false;
	public static boolean isPausedFlag = false;
	public static boolean sfxPlaying = false;
	public static boolean loaded = false;
	public static byte pendingVolume = 0;
	public static int lettersRevealed = 0;
	public static int lastDiagonal = 0;
	public static int exitKind = -1;
	public static byte exitCaller = 0;
	public static byte exitTargetState = 0;
	public static boolean goingBack = false;
	public static boolean advanceRequested = false;
	public static int savedMenuEntry = 0;
	public static boolean ready = false;
	public static int burstCount;
	public static boolean soundError;
	public static int currentPlayer;
	public static int playerOneAvatar;
	public static int playerTwoAvatar;
	public static int firstPick;
	public static int secondPick;
	public static int selection;
	public static int choice;
	public static boolean waiting;
	public static int panelHeight;
	public static int minThumbHeight;
	public static boolean finished;
	public static boolean inputActive;
	public static boolean roundOver;
	public static boolean roundActive;
	public static int raceAvatar;
	public static boolean newRound;
	public static boolean hasPending;
	public static int initialSlot;
	public static int progress;
	public static boolean viewUpdatePending;
	public static boolean useAlternateView;
	public static boolean viewSuppressed;
}
