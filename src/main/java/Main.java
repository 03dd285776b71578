/*
 * Runs the MIDlet's lifetime. It creates the canvas, queues the first mode, then drives a timed
 * loop on its own thread that applies pause requests, starts queued modes, updates the active mode
 * and the engine, and repaints. StartMode queues modes under modeLock, and the loop thread starts
 * them in InitModoSincrono, so screens initialise between frames rather than mid-update. The rest
 * loads UTF-8 string tables, maps logical input ids onto canvas key checks, and packs progress and
 * a settings flag big-endian into buffers kept in the record stores "TVR" and "SYS".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Main extends MIDlet implements Runnable {
	/**
	 * Counts frames the loop has updated; it only advances while not paused.
	 */
	public static int ms_iFrame;

	/**
	 * Number of ticks the last frame spanned, worked out in run from elapsed time; never below 1
	 * once the loop has set it.
	 */
	public static int ms_iFrameTicks;

	public static int ms_iFrameRemainder;

	public static long ms_lStartTime;

	public static long currentTime;

	public static long nextFrameTime;

	public static final byte FPS_BASE = 8;

	public static final byte FPS_MENU = 20;

	public static final byte FPS_RACE = 20;

	public static byte FPS = 20;

	/**
	 * Derived from FPS, so at 20 fps one tick is 50 ms; setFps keeps the two in step.
	 */
	public static int MILLISPERTICK = 1000 / FPS;

	public static final int MAX_FRAMETIME = 1500;

	public static long ms_lTickTime;

	public static Display display;

	public static boolean ms_iAutopauseAvailable = false;

	public static boolean ms_bInterrup;

	public static boolean ms_bPause;

	/**
	 * The loop turns this request into ms_bPause at the start of its next frame.
	 */
	public static boolean ms_bRequestPause;

	public static boolean ms_bRequestUnpause;

	public static boolean ms_bMidletStarted;

	public static boolean exitRequested = false;

	public static boolean loadingFlag = false;

	public static String modeLocation;

	public static String appState;

	public static String gmgType;

	/**
	 * The GameCanvas is constructed here, before startApp reads GameCanvas.instance.
	 */
	public Main() {
		Main.ms_Main = this;
		ms_bPause = false;
		ms_bRequestPause = false;
		ms_iFrame = 0;
		Options.active = false;
		ms_bMidletStarted = false;
		new GameCanvas();
	}

	public static Main ms_Main;

	/**
	 * startApp runs again after each pauseApp; ms_bMidletStarted keeps the loop thread from
	 * starting twice, and later calls only forward showNotify.
	 */
	public void startApp() {
		if (!ms_bMidletStarted) {
			ms_bMidletStarted = true;
			Main.display = Display.getDisplay(this);
			Main.display.setCurrent(GameCanvas.instance);
			// Queued before the thread starts, so the loop's first InitModoSincrono call starts
			// mode 1.
			StartMode(1, 0);
			new Thread(this).start();
		} else
			GameCanvas.instance.showNotify();
	}

	public void pauseApp() {
		GameCanvas.instance.hideNotify();
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Only raises a flag; the loop sees it on its next pass and calls quit from the loop thread.
	 */
	public void exitApp() {
		exitRequested = true;
	}

	public final void quit() {
		try {
			Engine.shutdown();
			destroyApp(true);
			notifyDestroyed();
			Main.ms_Main = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Starts every mode queued since the last frame, in order; if two were queued, both inits run
	 * and activeMode ends on the last. Holding modeLock keeps StartMode from adding entries while
	 * the queue drains. Codes other than 1 and 2 are recorded but get no init, and modeActive
	 * turns true only after the inits run.
	 */
	public static void InitModoSincrono() {
		synchronized (Main.modeLock) {
			if (queuedModes > 0) {
				for (int i = 0; i < queuedModes; i++) {
					activeMode = modeQueue[i];
					switch (activeMode) {
					case 1:
						Stage.startGame();
						break;
					case 2:
						MenuScreen.init();
						break;
					}
				}
				queuedModes = 0;
				modeActive = true;
			}
		}
	}

	/**
	 * activeMode and modeParam are set outside the lock. Clearing modeActive stops the loop from
	 * updating the mode until InitModoSincrono has started it. The queue has four slots and is
	 * drained once per frame.
	 */
	public static void StartMode(int iEstado, int iParam) {
		activeMode = iEstado;
		modeParam = iParam;

		synchronized (modeLock) {
			modeActive = false;
			modeQueue[queuedModes] = activeMode;
			queuedModes++;
		}
	}

	public void run() {
		ms_iFrameTicks = 1;
		Main.ms_lStartTime = System.currentTimeMillis();
		Main.nextFrameTime = Main.ms_lStartTime;
		LoadingScreen.show(GameCanvas.instance);

		try {
			while (!exitRequested) {
				if (ms_bRequestPause) {
					ms_bPause = true;
					ms_bRequestPause = false;
				}
				if (ms_bRequestUnpause) {
					ms_bRequestUnpause = false;
				}

				InitModoSincrono();

				if (!ms_bPause) {
					// Exceptions from the mode update are caught here, so Engine.update and the
					// repaint still run on that frame.
					if (activeMode > 0 && modeActive) {
						try {
							switch (activeMode) {
							case 1:
								Stage.updateScreen();
								break;
							case 2:
								MenuScreen.update();
								break;
							}
						} catch (Exception e) {
						}
					}

					Engine.update();
					Main.ms_iFrame++;

					GameCanvas.instance.repaint();
					// serviceRepaints waits for the paint to finish, so the frame's drawing is
					// done before timing is measured.
					GameCanvas.instance.serviceRepaints();
				}

				Main.currentTime = System.currentTimeMillis();
				// Whole ticks since this frame was due: with 50 ms ticks, nextFrameTime 1000 and
				// now 1130, this gives 2, and nextFrameTime later moves to 1100.
				Main.ms_iFrameTicks = (int) ((Main.currentTime - Main.nextFrameTime) / Main.MILLISPERTICK);
				// Under one tick elapsed: spin until a full tick has passed since nextFrameTime,
				// then count it as one; 30 ms elapsed means 20 ms of spinning.
				if (Main.ms_iFrameTicks <= 0) {
					Main.ms_iFrameTicks = 1;
					while ((Main.ms_lTickTime = System.currentTimeMillis()
							- Main.nextFrameTime) < Main.MILLISPERTICK) {
					}
				}
				try {
					// The 20 ms sleep comes after the tick count is taken, so it lengthens the
					// next frame's elapsed time.
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}

				Main.nextFrameTime += Main.ms_iFrameTicks * Main.MILLISPERTICK;
			}
		} catch (Exception e) {
		}
		// Reached when exit was requested or an exception escaped the loop.
		Main.ms_Main.quit();
	}

	/**
	 * FPS must not be 0, since the tick length divides by it.
	 */
	public static void setFps(byte iFps) {
		FPS = iFps;
		MILLISPERTICK = 1000 / FPS;
	}

	/**
	 * Clears ms_bPause at once instead of waiting for the loop. Engine.playSound is called with
	 * sound 0 when a stage screenId is above 2 in mode 1, or a menu screenId is at most 6 in mode
	 * 2.
	 */
	public static void unpauseGame() {
		ms_bInterrup = false;
		ms_bRequestUnpause = true;
		ms_bPause = false;
		if (activeMode > 0 && modeActive) {
			if (activeMode == 1) {
				Stage.resumeTimer = 0;
				if ((Stage.screenId < 2) && (Stage.screenId != 1)) {
					ms_bPause = false;
				}
				if (Stage.screenId > 2) {
					Engine.playSound((byte) 0, true, 500);
				}
			} else if (activeMode == 2) {
				if (MenuScreen.screenId <= 6) {
					Engine.playSound((byte) 0, true, 500);
				}
				Stage.resumeTimer = 0;
			}
		}
	}

	/**
	 * Starts at -1 so the first switchMode call always runs.
	 */
	public static byte currentMode = -1;

	/**
	 * Reruns when the mode changes or the selected language differs from the loaded one. Mode 1
	 * reloads strings, overwrites entry 113 with "v" and the MIDlet-Version property, and zeroes
	 * pendingCount. Mode 0 loads only while strings[0] is null, which holds for the initial
	 * all-null array.
	 */
	public static void switchMode(byte mode) {
		if (mode != currentMode || Stage.selectedLanguage != language) {
			switch (mode) {
			case 1:
				setLanguage(Stage.selectedLanguage);
				strings[113] = "v" + ms_Main.getAppProperty("MIDlet-Version");
				resetPending();
				clearPending();
				break;
			case 2:
				setLanguage(Stage.selectedLanguage);
				break;
			case 0:
				if (strings[0] == null)
					setLanguage(9999);
				break;
			}
			currentMode = mode;

		}
	}

	/**
	 * These sum to 37+25+81+60 = 203 entries, which sizes only the initial array; setLanguage
	 * replaces it with one sized by the file's line count.
	 */
	public static final int[] sectionSizes = new int[] { 37, 25, 81, 60 };

	public static final int totalSize = sectionSizes[0] + sectionSizes[1]
			+ sectionSizes[2] + sectionSizes[3];

	public static String[] strings = new String[totalSize];

	/**
	 * Splits the resource on '\n' bytes and decodes each line as UTF-8; bytes after the last '\n'
	 * are not added, so the final line needs a terminating newline. '^' becomes a newline, and a
	 * trailing '\r' is dropped so CRLF files work. Any exception, such as a missing resource,
	 * returns null.
	 */
	public static final String[] loadLangData(String fileName) {
		try {
			byte[] data = ResourceLoader.getInstance().loadResource(fileName);
			Vector lines = new Vector();
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			ByteArrayOutputStream bb = new ByteArrayOutputStream();
			int b = is.read();
			while (b != -1) {
				if (b != '\n')
					bb.write(b);
				if (b == '\n') {
					lines.addElement(new String(bb.toByteArray(), "UTF-8"));
					bb.reset();
				}
				b = is.read();
			}
			String[] strings = new String[lines.size()];
			for (int i = 0; i < lines.size(); i++) {
				strings[i] = (String) lines.elementAt(i);
				strings[i] = replace(strings[i], "^", "\n");

				if (strings[i].endsWith("\r"))
					strings[i] = strings[i].substring(0, strings[i].length() - 1);
			}
			return strings;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Replaces non-overlapping matches left to right: replace("a^b^", "^", "\n") appends "a\n",
	 * then "b\n", then the empty rest, giving "a\nb\n". An empty source or pattern returns src
	 * unchanged.
	 */
	public static final String replace(String src, String pat, String val) {
		StringBuffer buffer = new StringBuffer();
		int srcLen, patLen;

		if ((srcLen = src.length()) == 0)
			return src;
		if ((patLen = pat.length()) == 0)
			return src;
		int idx = src.indexOf(pat);
		while (idx != -1) {
			if (idx != 0)
				buffer.append(src.substring(0, idx))
						.append(val);
			else
				buffer.append(val);

			src = src.substring(idx + patLen);
			idx = src.indexOf(pat);
		}
		buffer.append(src);

		return buffer.toString();
	}

	public static int language = 0;

	public static void setLanguage(int lang) {
		// every language is read from the same file; the index is only remembered
		strings = loadLangData("lang.dat");
		Main.language = lang;
		System.gc();
	}

	/**
	 * Big-endian; masking each byte with 0xff stops sign extension, so bytes FF 00 00 01 give
	 * 0xFF000001, which is -16777215.
	 */
	public static int readInt(byte[] buf, int offset) {
		return ((buf[offset] & 0xff) << 24)
				+ ((buf[offset + 1] & 0xff) << 16)
				+ ((buf[offset + 2] & 0xff) << 8)
				+ (buf[offset + 3] & 0xff);
	}

	/**
	 * Big-endian: bytes 0x01 0x02 give 258.
	 */
	public static short readShort(byte[] buf, int offset) {
		return (short) ((buf[offset] & 0xFF) << 8 | (buf[offset + 1] & 0xFF));
	}

	/**
	 * Returns the byte count so callers can advance offset by the result; writeShort does the same
	 * with 2.
	 */
	public static int writeInt(int src, byte[] dst, int offset) {
		dst[offset++] = (byte) (src >> 24 & 0xff);
		dst[offset++] = (byte) (src >> 16 & 0xff);
		dst[offset++] = (byte) (src >> 8 & 0xff);
		dst[offset++] = (byte) (src & 0xff);
		return 4;
	}

	public static int writeShort(short src, byte[] dst, int offset) {
		dst[offset++] = (byte) (src >> 8 & 0xff);
		dst[offset++] = (byte) (src & 0xff);
		return 2;
	}

	/**
	 * One byte per gridCounts and gridLimits entry, 4 bytes per rows*cols cell of each grid with
	 * grid 0 counted twice, plus 41 bytes.
	 */
	public static final int bufferSize = Stage.gridCounts.length + Stage.gridLimits.length
			+ 4
			* ((Stage.gridRows[0] * Stage.gridCols[0] + Stage.gridRows[0] * Stage.gridCols[0])
					+ (Stage.gridRows[1] * Stage.gridCols[1])
					+ (Stage.gridRows[2] * Stage.gridCols[2])
					+ (Stage.gridRows[3] * Stage.gridCols[3])
					+ (Stage.gridRows[4] * Stage.gridCols[4]))
			+ 40 + 1;

	public static byte[] saveBuffer = new byte[bufferSize];

	/**
	 * Two bytes are stored for "SYS", but only byte 0 is ever set.
	 */
	public static byte[] flagBuffer = new byte[2];

	/**
	 * Shared by all store methods; each reopens the store by name before using it.
	 */
	private static RecordStore recordStore = null;

	/**
	 * Opening with create true ensures there is a store to delete, and it is closed first because
	 * an open store cannot be deleted. A RecordStoreException still counts as success; any other
	 * exception returns false, which makes writeStore skip the write.
	 */
	public static boolean deleteStore(String name) {
		recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			if (recordStore != null) {
				recordStore.closeRecordStore();
				RecordStore.deleteRecordStore(name);
				recordStore = null;
			}
			return true;
		} catch (RecordStoreException e) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Closes the store that a read or write left open, so that it can be deleted.
	 */
	private static void closeStore() {
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Opens without creating, so a missing store throws. The catch then deletes the store and null
	 * is returned. Record IDs start at 1, and the loop keeps only the last record read. An empty
	 * store is deleted and gives null.
	 */
	public static byte[] readStore(String name) {
		recordStore = null;
		byte[] result = null;
		try {
			recordStore = RecordStore.openRecordStore(name, false);
			int recId = 0;
			int lastRecord = recordStore.getNumRecords();
			if (lastRecord == 0) {
				recordStore.closeRecordStore();
				deleteStore(name);
				return null;
			}
			while (recId < lastRecord) {

				result = recordStore.getRecord(recId + 1);
				recId++;

			}

			recordStore.closeRecordStore();

		} catch (Exception ex) {

			closeStore();
			deleteStore(name);
		}
		return result;
	}

	/**
	 * Deleting first means the store holds a single record. type 1 writes saveBuffer, type 0
	 * writes flagBuffer, and any other type writes nothing. If len exceeds the space available,
	 * the store is left empty.
	 */
	public static void writeStore(String name, int len, int type) {

		if (!deleteStore(name))
			return;

		recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore(name, true);
			if (len > recordStore.getSizeAvailable()) {
				recordStore.closeRecordStore();
				return;
			}
			if (type == 1) {
				recordStore.addRecord(saveBuffer, 0, len);
			} else if (type == 0) {
				recordStore.addRecord(flagBuffer, 0, len);
			}
			recordStore.closeRecordStore();

		} catch (Exception ex) {

			closeStore();
			deleteStore(name);
		}

	}

	/**
	 * Reading must mirror saveState field for field and in the same order, gated by the same
	 * hasScoreRow and hasTimeRow flags. Changing those flags between a save and a load
	 * misaligns every later field.
	 */
	public static boolean loadState(int iFlag) {
		int offset = 0;
		if (iFlag == 1) {

			byte[] recordData = readStore("TVR");
			if (recordData == null)
				return false;
			else {
				// Two bytes per grid index, interleaved as count then limit.
				for (int i = 0; i < Stage.gridCounts.length; i++) {

					Stage.gridCounts[i] = recordData[offset++];
					Stage.gridLimits[i] = recordData[offset++];

				}
				for (int i = 0; i < Stage.hasScoreRow.length; i++) {
					if (Stage.hasScoreRow[i]) {
						for (int j = 0; j < Stage.stageScoreRows[i].length; j++) {
							for (int k = 0; k < Stage.stageScoreRows[i][j].length; k++) {
								Stage.stageScoreRows[i][j][k] = readInt(recordData,
										offset);
								offset += 4;
							}
						}
					}
				}

				for (int i = 0; i < Stage.hasTimeRow.length; i++) {
					if (Stage.hasTimeRow[i]) {
						for (int j = 0; j < Stage.stageTimeRows[i].length; j++) {
							for (int k = 0; k < Stage.stageTimeRows[i][j].length; k++) {
								Stage.stageTimeRows[i][j][k] = readInt(recordData,
										offset);
								offset += 4;
							}
						}
					}
				}

				for (int i = 0; i < Stage.hasScoreRow.length; i++) {
					if (Stage.hasScoreRow[i]) {

						Stage.stageProgress[i] = readInt(recordData, offset);
						offset += 4;

						Stage.stageBest[i] = readInt(recordData, offset);
						offset += 4;

					}
				}

				for (int i = 0; i < Stage.hasTimeRow.length; i++) {
					if (Stage.hasTimeRow[i]) {

						Stage.stageFlags[i] = readShort(recordData, offset);
						offset += 2;
					}
				}

			}
		}

		if (iFlag == 0) {
			byte[] recordData = readStore("SYS");
			if (recordData == null)
				return false;
			else {
				// Only the first byte counts: 0x01 turns vibration on, anything else turns it off.
				if (recordData[offset] == 0x01)
					GameCanvas.vibrationEnabled = true;
				else
					GameCanvas.vibrationEnabled = false;
			}
		}

		// Also true when iFlag is neither 0 nor 1, since nothing is read.
		return true;
	}

	/**
	 * save 1 lays out counts and limits interleaved, then score rows, time rows, progress and best
	 * for each score stage, then flags for each time stage. offset ends as the used length, and
	 * only that many bytes are stored. save 0 writes the vibration flag, and any other value
	 * writes nothing.
	 */
	public static void saveState(int save) {
		int offset = 0;
		if (save == 1) {
			for (int i = 0; i < Stage.gridCounts.length; i++) {
				saveBuffer[offset++] = Stage.gridCounts[i];
				saveBuffer[offset++] = Stage.gridLimits[i];
			}
			for (int i = 0; i < Stage.hasScoreRow.length; i++) {
				if (Stage.hasScoreRow[i]) {
					for (int j = 0; j < Stage.stageScoreRows[i].length; j++) {
						for (int k = 0; k < Stage.stageScoreRows[i][j].length; k++) {
							offset += writeInt(Stage.stageScoreRows[i][j][k], saveBuffer,
									offset);

						}
					}
				}
			}

			for (int i = 0; i < Stage.hasTimeRow.length; i++) {
				if (Stage.hasTimeRow[i]) {
					for (int j = 0; j < Stage.stageTimeRows[i].length; j++) {
						for (int k = 0; k < Stage.stageTimeRows[i][j].length; k++) {
							offset += writeInt(Stage.stageTimeRows[i][j][k], saveBuffer,
									offset);

						}
					}
				}
			}

			for (int i = 0; i < Stage.hasScoreRow.length; i++) {
				if (Stage.hasScoreRow[i]) {
					offset += writeInt(Stage.stageProgress[i], saveBuffer, offset);

					offset += writeInt(Stage.stageBest[i], saveBuffer, offset);
				}
			}

			for (int i = 0; i < Stage.hasTimeRow.length; i++) {
				if (Stage.hasTimeRow[i]) {
					offset += writeShort(Stage.stageFlags[i], saveBuffer, offset);
				}
			}
			writeStore("TVR", offset, save);

		} else {
			if (save == 0) {
				if (GameCanvas.vibrationEnabled)
					flagBuffer[0] = 0x01;
				else
					flagBuffer[0] = 0x00;

				writeStore("SYS", 2, save);
			}
		}
	}

	public static int pendingCount;

	/**
	 * ORs the canvas checks for a logical id, and short-circuiting means that once one check
	 * succeeds the rest are not called. Soft-key checks take no consume flag. Ids 4 and 12 check
	 * soft key 0, ids 5, 11 and 13 check soft key 1, and unknown ids return false.
	 */
	public static boolean isKeyPressed(int id, boolean consume) {
		boolean pressed = false;
		switch (id) {
		case 0:
			pressed = GameCanvas.consumeKeyBit(50, consume)
					|| GameCanvas.consumeAction(1, consume);
			break;
		case 1:
			pressed = GameCanvas.consumeKeyBit(56, consume)
					|| GameCanvas.consumeAction(6, consume);
			break;
		case 2:
			pressed = GameCanvas.consumeKeyBit(52, consume)
					|| GameCanvas.consumeAction(2, consume);
			break;
		case 3:
			pressed = GameCanvas.consumeKeyBit(54, consume)
					|| GameCanvas.consumeAction(5, consume);
			break;
		case 4:
			pressed = GameCanvas.consumeSoftKey(0)
					|| GameCanvas.consumeAction(8, consume)
					|| GameCanvas.consumeKeyBit(53, consume);
			break;
		case 5:
			pressed = GameCanvas.consumeSoftKey(1);
			break;
		case 6:
			pressed = GameCanvas.consumeAction(8, consume)
					|| GameCanvas.consumeKeyBit(53, consume);
			break;
		case 7:
			pressed = GameCanvas.consumeKeyBit(55, consume);
			break;
		case 8:
			pressed = GameCanvas.consumeKeyBit(57, consume);
			break;
		case 9:
			pressed = GameCanvas.consumeKeyBit(49, consume);
			break;
		case 10:
			pressed = GameCanvas.consumeKeyBit(51, consume);
			break;
		case 11:
			pressed = GameCanvas.consumeSoftKey(1);
			break;
		case 12:
			pressed = GameCanvas.consumeSoftKey(0);
			break;
		case 13:
			pressed = GameCanvas.consumeSoftKey(1);
			break;
		}
		return pressed;
	}

	public static void resetPending() {
		pendingCount = 0;
	}

	public static void clearPending() {
		pendingCount = 0;
	}

	/**
	 * Mode codes waiting for InitModoSincrono; queuedModes counts the filled slots.
	 */
	public static int modeQueue[] = new int[4];

	public static int activeMode;

	public static int modeParam = 0;

	public static byte queuedModes = 0;

	public static boolean modeActive = false;

	public static int ms_iTimer;

	public static int ms_iDelay;

	/**
	 * Guards modeQueue, queuedModes and modeActive between StartMode callers and the loop thread.
	 */
	public static Object modeLock = new Object();

}
