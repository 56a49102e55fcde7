/**
 * Shared game settings and counters kept as static fields, so every class reads and writes one
 * copy. Fields start at the values shown, and nothing in this class resets them; any class that
 * needs a fresh start must set them itself.
 */
public final class GameState
{
	public static boolean paused;
	public static int frameCount = 0;
	public static int score = 0;
	public static int lives = 0;
	public static int level = 1;
	public static boolean soundOn = false;
	public static boolean musicOn = false;
	public static boolean vibrate = false;
	public static byte keyState;
	public static byte prevKey;
	public static byte direction;
	public static byte mode;
	public static byte subMode;
	public static byte tick;
	public static byte phase;
	public static boolean gameOver;
	public static boolean cheatEnabled;
	public static int stage = 0;
	public static boolean inMenu = false;
	public static boolean dirty = false;
	public static int cursorX = 0;
	public static int cursorY = 0;
	public static int selected = -1;
	public static int hp = 0;
	public static int ammo = 0;
	public static int speed = 1;
	public static int multiplier = 1;
	public static int bonus = 0;
	public static int combo = 0;
	public static int timer = 0;
	public static int delay = 0;
	public static int scale = 1;
	public static int zoom = 1;
	public static boolean isFiring = false;
	public static boolean isJumping = false;
	public static boolean isPausedFlag = false;
	public static boolean sfxPlaying = false;
	public static boolean loaded = false;
	public static byte difficulty = 0;
	public static int page = 0;
	public static int rank = 0;
	public static int target = -1;
	public static byte language = 0;
	public static byte region = 0;
	public static boolean hasSave = false;
	public static boolean locked = false;
	public static int randomSeed = 0;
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
	public static int outcome;
	public static boolean newRound;
	public static boolean hasPending;
	public static int initialSlot;
	public static int progress;
	public static boolean viewUpdatePending;
	public static boolean useAlternateView;
	public static boolean viewSuppressed;
}
