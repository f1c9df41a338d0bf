import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class MainGameCanvas extends Canvas implements Runnable {
    static final int currentLanguage = 2;
    static int lastDeathCount = 0;
    static int flashTimer = -1;
    static int pendingIndex = -1;
    static Random random = new Random();
    static Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font fontMedium = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static Font fontTitle = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static Font fontHeader = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static int frameCounter;
    static int stateTimer = 0;
    static int idleCounter = 0;
    static int screenState = 8;
    static int menuPage = 0;
    static volatile boolean paused = false;
    static boolean dialogActive = false;
    static boolean cameraFrozen = false;
    static boolean returnToDialog = false;
    static int savedState = -1;
    static int cameraX;
    static int cameraY;
    static int cameraOffsetY;
    static Image hudImage;
    static Actor camera;
    static Actor focusActor;
    static Actor playerActor;
    static Actor partnerActor;
    static boolean partnerPresent;
    public static boolean levelDone = false;
    static int chapter = 1;
    static int maxChapter = 1;
    static int[] levelStats;
    static boolean chapterSelectNeeded = false;
    static int menuIndex;
    static int controlsPage;
    static int storyPageIndex;
    static int spawnWave = 0;
    static int spawnTimer = 70;
    static int spawnRate = 2;
    static int spawnMode = 0;
    static boolean spawnEnabled = true;
    static int[] weaponAmmo;
    static boolean[] weaponOwned;
    static int selectedWeapon;
    static boolean[] unlockFlags = {false, false, true};
    static int[] cameraTarget = {0, 0};
    static boolean cameraPinned = false;
    static int stage = 0;
    static int letterbox = 0;
    static int letterboxSpeed = 0;
    static int lives = 5;
    static int respawnDelay = 0;
    static int deviceModel = 1;
    static int helpSection = 0;
    static int keyZero = 512;
    static int keyFire = 16385;
    static int keyUp = 2050;
    static int keyDown = 131076;
    static int keyLeft = 8200;
    static int keyRight = 32784;
    static int keySeven = 65536;
    static int keyNine = 262144;
    static int keyUpAlt = keyUp;
    static int keyOne = 1024;
    static int keyThree = 4096;
    static int keyNone = 0;
    static String[] soundLabels;
    static String[] menuLabels;
    static String[] pauseMenuLabels;
    static String[] pauseShortLabels;
    static String appVersion;
    static String dataFileName;
    static int dataChunkCount;
    static int[] dataChunkOffsets;
    static byte[][] dataChunks;
    static int[] imageSizes = {146, 1055, 161};
    static int scrollValue = 0;
    static String[] creditLines = null;
    static Graphics currentGraphics;
    static int checkpointX = -1;
    static int checkpointY = -1;
    static boolean checkpointFacing = false;
    static boolean checkpointPartner = false;
    static boolean doorOpened;
    static int dialogueIndex = -1;
    static int bubbleStep;
    static int bubbleOpening;
    static int dialogueTimer;
    static int[] scriptFlags;
    static int introTextIndex = 0;
    static int bubbleTail;
    int bubbleX;
    int bubbleY;
    int bubbleWidth;
    int bubbleHeight;
    Image cachedDialogueImage;
    static String[] dialogueLines = new String[10];
    static int cachedRow = -1;
    static int cachedIndex = -1;
    static int cachedLineCount = -1;
    static boolean bubbleRounded = false;
    static String secretCodeInput = "____";
    static int secretCodeIndex;
    static String secretCodeCarnage = "1984";
    static String secretCodeHidden = "8364nnnn";
    static int secretCodeDelay = 0;
    static boolean secretCodeDone = false;
    static int storyRow = -1;
    static int blinkCounter = 0;
    static boolean redrawAbout = true;
    static int previousState = 0;
    static boolean playerDying = false;
    private int loadPercent;
    int chapterSelect = 0;
    static Actor[] actors = null;
    static int actorCount = 0;
    static int freeSlots = 0;
    static int playerSlot = -1;
    static int lastSlot = -1;
    static int tileCountA = 0;
    static int tilesetWidthA = 0;
    static int tilesetHeightA = 0;
    static byte[] collisionCellsA = null;
    static byte[] tilesetPixelsA;
    static int tileCountB = 0;
    static int tilesetWidthB = 0;
    static int tilesetHeightB = 0;
    static byte[] collisionCellsB = null;
    static byte[] tilesetPixelsB;
    static int tilesetIdA = -1;
    static int paletteIdA = -1;
    static int tilesetIdB = -1;
    static int paletteIdB = -1;
    static short[] paletteScratch = new short[1024];
    static short[] tilePaletteA;
    static short[] tilePaletteB;
    static Image tileAtlasA;
    static Image tileAtlasB;
    static int[] levelTilesetTable = {0, 1, 7, -1, 0, 1, 2, -1, 2, 5, 8, 9, 2, 5, 0, 3, 3, 4, 10, 11, 3, 4, 10, 11, 3, 4, 1, 4};
    static Image mapImage = null;
    static Graphics mapGraphics = null;
    static boolean mapValid = false;
    static int lastMapOffsetX = -240;
    static int lastMapOffsetY = -320;
    static int tileOffsetX;
    static int tileOffsetY;
    static int mapTileX;
    static int mapTileY;
    static int mapWidth = 0;
    static int mapHeight = 0;
    static byte[] tileIndexA = null;
    static byte[] tileIndexB = null;
    static byte[][] tileCache = null;
    static int[] tileLookup = null;
    static int loadedChapter = -1;
    static int[] collisionTable = null;
    static int[] objectTable = null;
    static String[][] storyPages = new String[20][];
    static int[][] storyPageFlags = new int[20][];
    static byte[][] levelCache = null;
    static int[] levelColors = {-12800284, -999312, 0, 0, -15712080, -15712080, -3125200};
    static int[] rgbBuffer = new int[1024];
    static int drawCounter = 0;
    static Image hudPanel = null;
    static Image sidebarImage = null;
    static Sprite hudSprite;
    static int objectiveIcon = 0;
    static byte hudValid = 0;
    static int heldKeys = 0;
    static int pressedKeys = 0;
    static int releasedKeys = 0;
    static int keyState = 0;
    static int pendingRelease = 0;
    static int inputDelay = 0;
    static int lastKeys = 0;
    static int newKeys = 0;
    static long freeMemoryKb;
    static boolean redrawPending = false;
    static boolean visible = false;
    static boolean hidden = false;
    static boolean pausedBySystem = false;
    static long lastFrameTime;
    static boolean timerRunning;
    static boolean lowMemory = false;
    static int[] glyphBits = new int[768];
    static int[] glyphWidths = new int[96];
    static int[] glyphHeights = new int[96];
    static int[] pixelBuffer = new int[64];
    static int textColor = -9371904;
    static boolean textDrew = false;
    static String errorMessage = null;
    static Exception lastException = null;
    static boolean errorRecorded = false;
    static int errorCount = 0;
    static int warningCount = 0;
    static long lastTick = 0L;
    static long tickStart = 0L;
    static boolean soundEnabled = true;
    static int queuedTrack = -1;
    static int currentTrack = -1;
    public static Player[] soundPlayers = null;
    static InputStream[] soundStreams = null;
    static VolumeControl[] volumeControls = null;
    static long musicStartTime = 0L;
    static long musicPauseTime = 0L;
    static long lastSoundTime = 0L;
    static int volume = 100;
    static boolean[] trackIsWav = {false, false, false, false, false, false, false, true, true, true, false, false, false, false};
    static boolean trackPlaying = false;
    static int trackRepeatCount = 0;
    static Player musicPlayer = null;
    static int introTimer = 30;

    private static void refreshSoundLabels() {
        if (soundEnabled) {
            pauseMenuLabels[1] = soundLabels[0];
            menuLabels[4] = soundLabels[0];
        } else {
            pauseMenuLabels[1] = soundLabels[1];
            menuLabels[4] = soundLabels[1];
            stopSound();
        }
    }

    MainGameCanvas() {
        initMenuStrings();
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        setFullScreenMode(true);
        new Thread(this).start();
    }

    static void initMenuStrings() {
        soundLabels = new String[]{"Sound: On ", "Sound: Off"};
        menuLabels = new String[]{"Continue", "Start", "Secret Code", "Controls", soundLabels[0], "About", "Exit"};
        pauseMenuLabels = new String[]{"Resume", soundLabels[0], "Menu", menuLabels[6]};
        pauseShortLabels = new String[]{pauseMenuLabels[0], pauseMenuLabels[1], pauseMenuLabels[2]};
    }

    private static boolean loadDataFile(String fileName, boolean cacheChunks) {
        if (fileName == dataFileName) {
            return false;
        }
        unloadDataFile();
        dataFileName = fileName;
        // retry until the archive has been read completely
        while (true) {
            try {
                InputStream resourceAsStream = random.getClass().getResourceAsStream(fileName);
                System.gc();
                dataChunkCount = resourceAsStream.read() & 0xff;
                dataChunkCount += (resourceAsStream.read() & 0xff) << 8;
                dataChunkOffsets = new int[dataChunkCount];
                for (int i = 0; i < dataChunkCount; i++) {
                    dataChunkOffsets[i] = resourceAsStream.read() & 0xff;
                    dataChunkOffsets[i] += (resourceAsStream.read() & 0xff) << 8;
                    dataChunkOffsets[i] += (resourceAsStream.read() & 0xff) << 16;
                    dataChunkOffsets[i] += (resourceAsStream.read() & 0xff) << 24;
                }
                if (cacheChunks) {
                    dataChunks = new byte[dataChunkCount][];
                    for (int i = 0; i < dataChunkCount - 1; i++) {
                        int size = dataChunkOffsets[i + 1] - dataChunkOffsets[i];
                        if (size > 0) {
                            dataChunks[i] = new byte[size];
                            for (int j = 0; j < size; j++) {
                                dataChunks[i][j] = (byte) resourceAsStream.read();
                            }
                        }
                    }
                }
                resourceAsStream.close();
                resourceAsStream = null;
                System.gc();
                return true;
            } catch (Exception ex) {
                // try again
            }
        }
    }

    private static void unloadDataFile() {
        dataFileName = null;
        dataChunkOffsets = null;
        for (int i = 0; i < dataChunkCount; i++) {
            dataChunks[i] = null;
        }
        dataChunks = null;
        dataChunkCount = 0;
        Runtime.getRuntime().gc();
    }

    private static byte[] getDataChunk(int index, boolean copy) {
        while (true) {
            System.gc();
            try {
                if (index >= 0 && index < dataChunkCount - 1) {
                    int size = dataChunkOffsets[index + 1] - dataChunkOffsets[index];
                    if (size != 0) {
                        if (dataChunks == null) {
                            InputStream resourceAsStream = random.getClass().getResourceAsStream(dataFileName);
                            resourceAsStream.skip(2 + 4 * dataChunkCount + dataChunkOffsets[index]);
                            byte[] chunk = new byte[size];
                            resourceAsStream.read(chunk);
                            resourceAsStream.close();
                            resourceAsStream = null;
                            System.gc();
                            return chunk;
                        }
                        if (!copy) {
                            return dataChunks[index];
                        }
                        byte[] chunk = new byte[size];
                        System.arraycopy(dataChunks, index, chunk, 0, size);
                        return chunk;
                    }
                    return null;
                }
            } catch (Exception ex) {
                continue;
            }
            return null;
        }
    }

    static Image loadImageAt(int index) {
        byte[] data = null;
        try {
            InputStream resourceAsStream = random.getClass().getResourceAsStream("/i");
            for (int i = 0; i < index; i++) {
                resourceAsStream.skip(imageSizes[i]);
            }
            data = new byte[imageSizes[index]];
            resourceAsStream.read(data);
            resourceAsStream.close();
            resourceAsStream = null;
        } catch (Exception ex) {
        }
        Image image = null;
        try {
            image = Image.createImage(data, 0, imageSizes[index]);
            Sprite.imageMemory += image.getWidth() * image.getHeight();
        } catch (Exception ex) {
        }
        data = null;
        return image;
    }

    private boolean runLoadStep(int step) {
        try {
            switch (step) {
                case 0:
                    saveOrLoadProgress(false);
                    deviceModel = 1;
                    refreshSoundLabels();
                    appVersion = cMIDlet.instance.getAppProperty("MIDlet-Version");
                    loadPercent = 0;
                    break;
                case 1: {
                    loadDataFile("/s", true);
                    int spriteLength = 0;
                    int i = 0;
                    try {
                        for (; i < 25; i++) {
                            byte[] chunk = getDataChunk(i, false);
                            Sprite.sprites[i].load(chunk, 0);
                            chunk = null;
                            System.gc();
                        }
                        System.out.println("sprite len  " + spriteLength);
                    } catch (Exception ex) {
                    }
                    loadPercent = 10;
                    break;
                }
                case 6:
                    loadSpriteSet(25, "/XIII");
                    loadPercent = 35;
                    break;
                case 7:
                    loadSpriteSet(26, "/jones");
                    loadPercent = 50;
                    break;
                case 8:
                    loadSpriteSet(27, "/SPAD");
                    loadPercent = 75;
                    break;
                case 9:
                    loadSpriteSet(28, "/killer");
                    System.out.println("killer frames " + Sprite.sprites[28].frames.length);
                    System.out.println("killer palettes " + Sprite.sprites[28].paletteCount);
                    loadPercent = 90;
                    break;
                case 10:
                    loadPercent = 95;
                    break;
                case 11:
                    tilesetPixelsA = new byte[28672];
                    tilesetPixelsB = new byte[28672];
                    loadPercent = 100;
                    break;
                case 12:
                    camera = Actor.createCamera();
                    playerActor = Actor.spawn(1, 25, camera, 0, 0, 0, 3);
                    partnerActor = Actor.spawn(1, 26, camera, 0, 0, 0, 1);
                    focusActor = playerActor;
                    levelStats = new int[6];
                    weaponAmmo = new int[4];
                    weaponOwned = new boolean[4];
                    scriptFlags = new int[24];
                    loadPercent = 100;
                    break;
                case 13:
                    resetChapterState();
                    lastFrameTime = System.currentTimeMillis();
                    hudImage = loadImageAt(0);
                    loadPercent = 100;
                    break;
                case 14:
                    pressedKeys = 0;
                    inputDelay = 6;
                    stateTimer = 0;
                    stopMusic();
                    createMusicPlayer("/10.mid", "audio/midi");
                    screenState = 24;
                    break;
                case 21:
                    menuIndex = maxChapter <= 1 ? 1 : 0;
                    pressedKeys = 0;
                    inputDelay = 6;
                    stateTimer = 0;
                    screenState = 4;
                    if (soundEnabled && musicPlayer != null) {
                        resumeMusic();
                    }
                    break;
                default:
                    break;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    static void showDialogue(int index) {
        if (scriptFlags[index] > 0) {
            return;
        }
        scriptFlags[index] = 1;
        dialogueIndex = index;
        bubbleStep = 0;
        bubbleOpening = 1;
        if (storyPageFlags[storyRow][dialogueIndex] != 8) {
            screenState = 18;
        } else {
            screenState = 20;
        }
        bubbleTail = 12;
        dialogueTimer = 0;
        if (playerActor.state == 1 || playerActor.state == 5) {
            playerActor.setState(0);
        }
        if (partnerActor.state == 1) {
            partnerActor.setState(0);
        }
    }

    static void centerCamera(int x, int y) {
        int wrapX = 65536;
        int wrapY = 65536;
        while (x > -cameraX + wrapX) {
            cameraX -= wrapX;
        }
        while (x < -cameraX) {
            cameraX += wrapX;
        }
        while (y > -cameraY + wrapY) {
            cameraY -= wrapY;
        }
        while (y < -cameraY) {
            cameraY += wrapY;
        }
        camera.posX = cameraX;
        camera.posY = cameraY;
    }

    private void drawChapterCard(Graphics graphics) {
        graphics.setColor(-5500388);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(-9830393);
        graphics.fillRect(0, 22, 240, 78);
        if (unlockFlags[0]) {
            Sprite.get(25).palette = 1;
        } else {
            Sprite.get(25).palette = 0;
        }
        int offsetY = 0;
        Sprite.get(25).draw(graphics, 32, 95, 298 + offsetY, 16384);
        Font font = graphics.getFont();
        graphics.setFont(fontMedium);
        drawOutlinedText(graphics, new StringBuffer().append("x ").append(lives).toString(), 125, 279 + offsetY, -214524, -9830393, 20);
        graphics.setFont(font);
    }

    private void drawBubble(Graphics graphics, int x, int top, int margin, int spread, int height, int side, boolean rounded) {
        if (bubbleTail == 0) {
            top += 34;
        }
        int tipX1 = x + 5 + 16;
        int baseY = top + height - 1;
        int tipX = x - 11 + 7 + 16;
        int tipY = top + height + bubbleTail + 10 - 4;
        int tipX2 = x - 5 + 16;
        int left = x - margin;
        graphics.setColor(-1);
        graphics.fillRoundRect(left, top, 240 - left * 2, height, rounded ? 30 : 10, rounded ? 30 : 10);
        graphics.setColor(-16777216);
        graphics.drawRoundRect(left, top, 240 - left * 2, height, rounded ? 30 : 10, rounded ? 30 : 10);
        bubbleX = left;
        bubbleY = top;
        bubbleWidth = 240 - left * 2;
        bubbleHeight = height;
        tipX -= 10;
        // mirror the tail for speakers on the right side
        if ((side & 1) != 0) {
            tipX1 = 240 - tipX1;
            tipX = 240 - tipX;
            tipX2 = 240 - tipX2;
        }
        if (bubbleTail == 0) {
            return;
        }
        if (rounded) {
            graphics.setColor(-1);
            graphics.fillTriangle(tipX1, baseY, tipX, tipY, tipX2, baseY);
            graphics.setColor(-16777216);
            baseY++;
            graphics.drawLine(tipX1, baseY, tipX, tipY);
            if ((side & 1) != 0) {
                graphics.drawLine(tipX2 + 1, baseY, tipX + 1, tipY);
            } else {
                graphics.drawLine(tipX2 - 1, baseY, tipX - 1, tipY);
            }
        }
    }

    private void drawCenteredText(Graphics graphics, String text, int lineHeight, int top) {
        int lineCount = 0;
        for (String line = getLine(text, lineCount); line != null; line = getLine(text, lineCount)) {
            lineCount++;
        }
        int y;
        switch (top) {
            case -2:
                y = 267 - lineHeight * lineCount >> 1;
                break;
            case -1:
                y = 320 - lineHeight * lineCount >> 1;
                break;
            default:
                y = top;
                break;
        }
        int index = 0;
        for (String line = getLine(text, index); line != null; line = getLine(text, index)) {
            if (line.endsWith("Version ")) {
                drawOutlinedText(graphics, new StringBuffer().append(line).append(cMIDlet.instance.getAppProperty("MIDlet-Version")).toString(),
                        120, y, 16776960, -9830393, 17);
            } else if (line.endsWith("1984")) {
                if (!unlockFlags[0]) {
                    graphics.setColor(-1);
                    graphics.drawString(line, 120, y, 17);
                }
            } else if (!line.endsWith(":") && !line.endsWith("AND") && !line.endsWith("TEAM") && !line.endsWith("XIII")
                    && !line.endsWith("ASSURANCE")) {
                drawOutlinedText(graphics, line, 120, y, -214524, -9830393, 17);
            } else {
                drawOutlinedText(graphics, line, 120, y, 16776960, -9830393, 17);
            }
            y += lineHeight;
            index++;
        }
    }

    private void drawHelpPage(Graphics graphics) {
        graphics.setColor(-5500388);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(6946823);
        graphics.fillRect(0, 267, 240, 20);
        int arrowY = 267 + (20 - hudImage.getHeight() >> 1);
        if (storyPageIndex > 0) {
            graphics.drawRegion(hudImage, 0, 0, 7, 11, 0, 14, arrowY, 20);
        }
        if (storyPageIndex < storyPages[15 + helpSection].length - 1) {
            graphics.drawRegion(hudImage, 7, 0, 7, 11, 0, 220, arrowY, 20);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.clipRect(0, 0, 240, 320);
        graphics.setColor(-214524);
        graphics.setFont(fontHeader);
        int lineCount = 0;
        String page = storyPages[15 + helpSection][storyPageIndex];
        for (String line = getLine(page, lineCount); line != null; line = getLine(page, lineCount)) {
            lineCount++;
        }
        graphics.setFont(fontSmall);
        int y = (arrowY - 22 * lineCount) / 2;
        int index = 0;
        for (String line = getLine(page, index); line != null; line = getLine(page, index)) {
            graphics.drawString(line, 120, y, 17);
            y += 22;
            index++;
        }
    }

    void drawDialogue(Graphics graphics) {
        int side = 0;
        Sprite portraitSprite = Sprite.get(12);
        String text = storyPages[storyRow][dialogueIndex];
        if (storyPageFlags[storyRow][dialogueIndex] > 2 && storyPageFlags[storyRow][dialogueIndex] < 8) {
            side = 1;
            portraitSprite = Sprite.get(13);
        }
        if (storyPageFlags[storyRow][dialogueIndex] == 2) {
            side = 1;
        }
        int lineCount;
        if (cachedRow == storyRow && cachedIndex == dialogueIndex) {
            lineCount = cachedLineCount;
        } else {
            lineCount = cachedLineCount = splitLines(text, dialogueLines);
            cachedRow = storyRow;
            cachedIndex = dialogueIndex;
            bubbleRounded = storyPageFlags[storyRow][dialogueIndex] != 8;
            cachedDialogueImage = null;
        }
        int padding = 10;
        if ((side & 1) != 0) {
            int frame = 0;
            if (storyPageFlags[storyRow][dialogueIndex] == 2) {
                frame = 0;
            } else if (storyPageFlags[storyRow][dialogueIndex] > 2 && storyPageFlags[storyRow][dialogueIndex] < 8) {
                frame = storyPageFlags[storyRow][dialogueIndex] - 3 << 2;
            }
            if (bubbleStep < 4) {
                portraitSprite.draw(graphics, frame, 240 - 35 * bubbleStep / 4 + 1, 272, 49152);
            } else {
                portraitSprite.draw(graphics, frame, 206, 272, 49152);
            }
        }
        int height = 18 + 20 * lineCount + 2 * (lineCount - 1);
        if (bubbleStep == 2) {
            drawBubble(graphics, 40 + padding, 285 - height, 22 + padding, 34 - padding, height, side, bubbleRounded);
        } else if (bubbleStep == 3) {
            drawBubble(graphics, 30 + padding, 275 - height, 22 + padding, 74 - padding, height, side, bubbleRounded);
        } else if (bubbleStep > 3) {
            drawBubble(graphics, 25 + padding, 265 - height, 25 + padding, 96 - padding, height, side, bubbleRounded);
        }
        if (bubbleStep > 4) {
            int textY = 165 - 13 * lineCount + 3;
            if (bubbleTail == 0) {
                textY += 34;
            }
            if (cachedDialogueImage == null) {
                int line = 0;
                graphics.setFont(fontSmall);
                graphics.setColor(-16777216);
                cachedDialogueImage = Image.createImage(bubbleWidth - 10, bubbleHeight - 10);
                Graphics imageGraphics = cachedDialogueImage.getGraphics();
                imageGraphics.setColor(-1);
                imageGraphics.fillRect(0, 0, cachedDialogueImage.getWidth(), cachedDialogueImage.getHeight());
                imageGraphics.setColor(-16777216);
                imageGraphics.setFont(fontSmall);
                int y = 2;
                while (line < cachedLineCount) {
                    imageGraphics.drawString(dialogueLines[line++], cachedDialogueImage.getWidth() >> 1, y, 17);
                    y += 22;
                }
            }
            graphics.drawImage(cachedDialogueImage, bubbleX + 5, bubbleY + 5, 0);
        }
    }

    private void drawSecretCodeScreen(Graphics graphics) {
        if ((pressedKeys & 0x20) != 0) {
            stateTimer = 0;
            menuPage = 0;
            heldKeys = 0;
            pressedKeys = 0;
            menuIndex = maxChapter <= 1 ? 1 : 0;
            screenState = 4;
            return;
        }
        char[] code = secretCodeInput.toCharArray();
        if (secretCodeDone) {
            waitUntil(2000L);
            if (unlockFlags[1] && unlockFlags[2]) {
                screenState = 1;
            } else {
                if (secretCodeInput.compareTo(secretCodeCarnage) != 0) {
                    unlockFlags[0] = false;
                    secretCodeDone = false;
                } else {
                    unlockFlags[0] = true;
                    maxChapter = 7;
                }
                screenState = 4;
            }
            secretCodeDone = false;
            stateTimer = 0;
            menuPage = 0;
            heldKeys = 0;
            pressedKeys = 0;
            menuIndex = 1;
            return;
        }
        graphics.setColor(-5500388);
        graphics.fillRect(0, 0, 240, 320);
        stateTimer++;
        graphics.setColor(-9830393);
        graphics.fillRect(0, 72, 240, 65);
        graphics.setFont(fontHeader);
        switch (currentLanguage) {
            case 1:
                drawOutlinedText(graphics, "Entrez le", 120, 75, -214524, -9830393, 17);
                drawOutlinedText(graphics, "code secret:", 120, 95, -214524, -9830393, 17);
                graphics.setFont(fontSmall);
                drawOutlinedText(graphics, "Retour", 2, 319, -214524, -9830393, 36);
                break;
            case 2:
                drawOutlinedText(graphics, "Enter the", 120, 75, -214524, -9830393, 17);
                drawOutlinedText(graphics, "Secret Code:", 120, 95, -214524, -9830393, 17);
                graphics.setFont(fontSmall);
                drawOutlinedText(graphics, "Back", 2, 319, -214524, -9830393, 36);
                break;
            case 3:
                drawOutlinedText(graphics, "Introduce el", 120, 75, -214524, -9830393, 17);
                drawOutlinedText(graphics, "c\u00f3digo secreto:", 120, 95, -214524, -9830393, 17);
                graphics.setFont(fontSmall);
                drawOutlinedText(graphics, "Atr\u00e1s", 2, 319, -214524, -9830393, 36);
                break;
            case 4:
                drawOutlinedText(graphics, "Gib den Geheim", 120, 75, -214524, -9830393, 17);
                drawOutlinedText(graphics, "Code ein:", 120, 95, -214524, -9830393, 17);
                graphics.setFont(fontSmall);
                drawOutlinedText(graphics, "Zur\u00fcck", 2, 319, -214524, -9830393, 36);
                break;
            case 5:
                drawOutlinedText(graphics, "Inserisci il", 120, 75, -214524, -9830393, 17);
                drawOutlinedText(graphics, "codice segreto:", 120, 95, -214524, -9830393, 17);
                graphics.setFont(fontSmall);
                drawOutlinedText(graphics, "Indietro", 2, 319, -214524, -9830393, 36);
                break;
            default:
                break;
        }
        graphics.setFont(fontHeader);
        // digit keys 0..9 map to bits 9..18; turn the bit position into a digit
        if (pressedKeys >= keyZero && pressedKeys <= keyNine) {
            code[secretCodeIndex] = '0';
            pressedKeys >>= 10;
            while (pressedKeys > 0) {
                pressedKeys >>= 1;
                code[secretCodeIndex]++;
            }
            secretCodeInput = new String(code);
            secretCodeIndex++;
            secretCodeDelay = 0;
        }
        if (secretCodeIndex >= code.length) {
            int x = 93;
            for (int i = 0; i < code.length; i++) {
                drawOutlinedText(graphics, new StringBuffer().append("").append(code[i]).toString(), x, 118, -214524, -9830393, 20);
                x += 16;
            }
            if (secretCodeDelay++ < 20) {
                return;
            }
            graphics.setColor(-9830393);
            graphics.fillRect(0, 72, 240, 65);
            String message = "";
            secretCodeIndex--;
            switch (currentLanguage) {
                case 1:
                    if (secretCodeInput.compareTo(secretCodeCarnage) == 0) {
                        message = "mode carnage !";
                        break;
                    }
                    if (unlockFlags[2] && secretCodeInput.compareTo(secretCodeHidden) == 0) {
                        message = "A POIIIIL !";
                        unlockFlags[1] = true;
                        break;
                    }
                    message = "Invalide !";
                    break;
                case 2:
                    if (secretCodeInput.compareTo(secretCodeCarnage) == 0) {
                        message = "Carnage Mode !";
                        break;
                    }
                    if (unlockFlags[2] && secretCodeInput.compareTo(secretCodeHidden) == 0) {
                        message = "Woohooooo !";
                        unlockFlags[1] = true;
                        break;
                    }
                    message = "Wrong Code !";
                    break;
                case 3:
                    if (secretCodeInput.compareTo(secretCodeCarnage) == 0) {
                        message = "\u00a1Modo Matanza!";
                        break;
                    }
                    if (unlockFlags[2] && secretCodeInput.compareTo(secretCodeHidden) == 0) {
                        message = "Woohooooo !";
                        unlockFlags[1] = true;
                        break;
                    }
                    message = "\u00a1C\u00f3digo Incorrecto!";
                    break;
                case 4:
                    if (secretCodeInput.compareTo(secretCodeCarnage) == 0) {
                        message = "Gemetzel Modus!";
                        break;
                    }
                    if (unlockFlags[2] && secretCodeInput.compareTo(secretCodeHidden) == 0) {
                        message = "Woohooooo !";
                        unlockFlags[1] = true;
                        break;
                    }
                    message = "Ung\u00fcltig!";
                    break;
                case 5:
                    if (secretCodeInput.compareTo(secretCodeCarnage) == 0) {
                        message = "Modo Carneficio!";
                        break;
                    }
                    if (unlockFlags[2] && secretCodeInput.compareTo(secretCodeHidden) == 0) {
                        message = "Woohooooo !";
                        unlockFlags[1] = true;
                        break;
                    }
                    message = "Codice non valido!";
                    break;
                default:
                    break;
            }
            drawOutlinedText(graphics, message, 120, 98, -214524, -9830393, 17);
            secretCodeDone = true;
            return;
        }
        if ((stateTimer & 3) >= 2) {
            code[secretCodeIndex] = ' ';
        }
        int x = 93;
        for (int i = 0; i < code.length; i++) {
            drawOutlinedText(graphics, new StringBuffer().append("").append(code[i]).toString(), x, 118, -214524, -9830393, 20);
            x += 16;
        }
    }

    static int getChapterRow() {
        int row = -1;
        if (chapter < 4) {
            switch (deviceModel) {
                case 0:
                    row = 3 * (chapter - 1) + 1;
                    break;
                case 1:
                case 2:
                case 3:
                    row = 3 * (chapter - 1);
                    break;
                case 4:
                    row = 3 * (chapter - 1) + 2;
                    break;
                default:
                    break;
            }
        } else {
            row = 6 + chapter - 1;
        }
        return row;
    }

    private boolean runReloadStep(int step) {
        try {
            switch (step) {
                case 0:
                    Sprite.sprites = new Sprite[29];
                    for (int i = 0; i < 29; i++) {
                        Sprite.sprites[i] = new Sprite(i);
                    }
                    loadPercent = 10;
                    break;
                case 1: {
                    loadDataFile("/s", true);
                    int spriteLength = 0;
                    int i = 0;
                    try {
                        for (; i < 25; i++) {
                            byte[] chunk = getDataChunk(i, false);
                            Sprite.sprites[i].load(chunk, 0);
                            chunk = null;
                            System.gc();
                        }
                        System.out.println("sprite len  " + spriteLength);
                    } catch (Exception ex) {
                    }
                    loadPercent = 20;
                    break;
                }
                case 2:
                    loadSpriteSet(25, "/XIII");
                    loadPercent = 35;
                    break;
                case 3:
                    loadSpriteSet(26, "/jones");
                    loadPercent = 50;
                    break;
                case 4:
                    loadSpriteSet(27, "/SPAD");
                    loadPercent = 75;
                    break;
                case 5:
                    loadSpriteSet(28, "/killer");
                    System.out.println("killer frames " + Sprite.sprites[28].frames.length);
                    System.out.println("killer palettes " + Sprite.sprites[28].paletteCount);
                    loadPercent = 90;
                    break;
                case 6:
                    restoreActorImages();
                    loadPercent = 100;
                    break;
                case 7:
                    menuIndex = 0;
                    pressedKeys = 0;
                    inputDelay = 6;
                    stateTimer = 0;
                    screenState = 5;
                    break;
                default:
                    break;
            }
            return true;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Ex:::").append(ex.getMessage()).toString());
            return false;
        }
    }

    private void renderState(Graphics graphics) {
        currentGraphics = graphics;
        switch (screenState) {
            case 0:
                updateGameplay(graphics);
                break;
            case 1:
                if (stateTimer > 0) {
                    graphics.setColor(-5500388);
                    graphics.fillRect(0, 0, 240, 320);
                    drawTitleScreen(graphics, stateTimer);
                    if (stateTimer > 0 && stateTimer < 14) {
                        graphics.setFont(fontHeader);
                        drawCenteredText(graphics, storyPages[13 + stage][0], 18, stage == 1 ? 37 : -1);
                    }
                }
                if (visible) {
                    while (!runLoadStep(stateTimer)) {
                    }
                }
                if (stateTimer == 0) {
                    drawTitleScreen(mapGraphics, 20);
                }
                stateTimer++;
                break;
            case 3:
                stateTimer++;
                levelDone = false;
                drawChapterCard(graphics);
                if (stateTimer == 1) {
                    graphics.setFont(fontHeader);
                    graphics.setColor(-214524);
                    storyRow = getChapterRow();
                    switch (currentLanguage) {
                        case 1:
                            graphics.drawString(new StringBuffer().append("Chapitre ").append(chapter).toString(), 120, 29, 17);
                            graphics.setFont(fontSmall);
                            graphics.drawString("Chargement...", 120, 83, 33);
                            break;
                        case 2:
                            graphics.drawString(new StringBuffer().append("Chapter ").append(chapter).toString(), 120, 29, 17);
                            graphics.setFont(fontSmall);
                            graphics.drawString("Loading...", 120, 83, 33);
                            break;
                        case 3:
                            graphics.drawString(new StringBuffer().append("Cap\u00edtulo ").append(chapter).toString(), 120, 29, 17);
                            graphics.setFont(fontSmall);
                            graphics.drawString("Cargando...", 120, 83, 33);
                            break;
                        case 4:
                            graphics.drawString(new StringBuffer().append("Kapitel ").append(chapter).toString(), 120, 29, 17);
                            graphics.setFont(fontSmall);
                            graphics.drawString("L\u00e4dt ...", 120, 83, 33);
                            break;
                        case 5:
                            graphics.drawString(new StringBuffer().append("Capitolo ").append(chapter).toString(), 120, 29, 17);
                            graphics.setFont(fontSmall);
                            graphics.drawString("Caricamento in corso...", 120, 83, 33);
                            break;
                        default:
                            break;
                    }
                    for (int i = 0; i < 24; i++) {
                        scriptFlags[i] = 0;
                    }
                    doorOpened = false;
                    break;
                }
                if (stateTimer == 2) {
                    lastFrameTime = System.currentTimeMillis();
                    for (int i = 0; i < 6; i++) {
                        levelStats[i] = 0;
                    }
                    Actor.resetAll();
                    hudPanel = Image.createImage(240, 64);
                    Sprite.imageMemory += 15360;
                    hudPanel.getGraphics().setColor(-4517598);
                    hudPanel.getGraphics().fillRect(0, 0, 240, 64);
                    sidebarImage = loadImageAt(2);
                    loadLevelGraphics();
                    runScript(false);
                    saveOrLoadProgress(true);
                    inputDelay = 6;
                    stateTimer = 0;
                    screenState = 9;
                }
                break;
            case 4:
                drawMainMenu(graphics);
                break;
            case 5: {
                previousState = screenState;
                if (stateTimer == 0 || redrawPending) {
                    redrawPending = false;
                    paused = true;
                    renderWorld(graphics);
                    paused = false;
                    Runtime.getRuntime().gc();
                }
                stateTimer++;
                int boxHeight = 96;
                int boxWidth = 115;
                int boxX = (240 - boxWidth) / 2;
                int boxY = (320 - boxHeight - 64) / 2;
                int textY = boxY;
                textY -= 2;
                int margin = 10;
                if ((pressedKeys & keyUp) != 0) {
                    graphics.setFont(fontSmall);
                    drawOutlinedText(graphics, pauseMenuLabels[menuIndex], boxX + 20, margin + 0 + textY + menuIndex * 20, -214524, -9830393, 20);
                    graphics.setColor(-214524);
                    graphics.fillRect(boxX + 9, 3 + margin + 0 + boxY + 4 + menuIndex * 20, 4, 4);
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 3;
                    }
                } else if ((pressedKeys & keyDown) != 0) {
                    graphics.setFont(fontSmall);
                    drawOutlinedText(graphics, pauseMenuLabels[menuIndex], boxX + 20, margin + 0 + textY + menuIndex * 20, -214524, -9830393, 20);
                    graphics.setColor(-214524);
                    graphics.fillRect(boxX + 9, 3 + margin + 0 + boxY + 4 + menuIndex * 20, 4, 4);
                    menuIndex++;
                    if (menuIndex > 3) {
                        menuIndex = 0;
                    }
                } else if ((pressedKeys & 0x4041) != 0) {
                    if (menuIndex == 0) {
                        if (returnToDialog) {
                            screenState = savedState;
                            returnToDialog = false;
                            renderWorld(graphics);
                            drawDialogue(graphics);
                        } else {
                            inputDelay = 10;
                            screenState = 0;
                            saveOrLoadProgress(true);
                        }
                        keyState = 0;
                        heldKeys = 0;
                        pressedKeys = 0;
                        cameraFrozen = false;
                    } else if (menuIndex == 1) {
                        soundEnabled = !soundEnabled;
                        refreshSoundLabels();
                        if (soundEnabled) {
                            playSound(2);
                        }
                    } else if (menuIndex == 2) {
                        cameraFrozen = true;
                        screenState = 23;
                        System.gc();
                    } else if (menuIndex == 3) {
                        cameraFrozen = true;
                        screenState = 21;
                    }
                    if (menuIndex != 1) {
                        menuIndex = menuPage == 0 && maxChapter <= 1 ? 1 : 0;
                    }
                    stateTimer = 0;
                    break;
                }
                if (stateTimer >= 1) {
                    if (returnToDialog) {
                        drawDialogue(graphics);
                    }
                    graphics.setColor(-1062464740);
                    graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
                    graphics.setColor(-1057963520);
                    graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
                    graphics.setFont(fontSmall);
                    for (int i = 0; i < 4; i++) {
                        if (i != menuIndex) {
                            drawOutlinedText(graphics, pauseMenuLabels[i], boxX + 20, margin + 0 + textY + i * 20, -214524, -9830393, 20);
                            graphics.fillRect(boxX + 9, 3 + margin + 0 + boxY + 4 + i * 20, 4, 4);
                        }
                    }
                    graphics.setColor(-1);
                    graphics.fillRect(boxX + 9, 3 + margin + 0 + boxY + 4 + menuIndex * 20, 4, 4);
                    graphics.setFont(fontSmall);
                    drawOutlinedText(graphics, pauseMenuLabels[menuIndex], boxX + 20, margin + 0 + textY + menuIndex * 20, -1, -9830393, 20);
                }
                Runtime.getRuntime().gc();
                break;
            }
            case 6: {
                if ((pressedKeys & keyLeft) != 0 && stateTimer > 0) {
                    stateTimer--;
                    pressedKeys = 0;
                    redrawAbout = true;
                }
                if ((pressedKeys & keyRight) != 0 && stateTimer < 5) {
                    redrawAbout = true;
                    stateTimer++;
                    pressedKeys = 0;
                }
                if (redrawAbout) {
                    graphics.setColor(-5500388);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setFont(fontSmall);
                    drawCenteredText(graphics, storyPages[18][stateTimer], 22, -2);
                    redrawAbout = false;
                }
                graphics.setColor(6946823);
                graphics.fillRect(0, 267, 240, 20);
                int arrowY = 267 + (20 - hudImage.getHeight() >> 1);
                if (stateTimer > 0) {
                    graphics.drawRegion(hudImage, 0, 0, 7, 11, 0, 14, arrowY, 20);
                }
                if (stateTimer < 5) {
                    graphics.drawRegion(hudImage, 7, 0, 7, 11, 0, 220, arrowY, 20);
                }
                int offsetY = 0;
                if ((++blinkCounter & 7) < 4) {
                    switch (currentLanguage) {
                        case 1:
                            graphics.setFont(fontSmall);
                            drawOutlinedText(graphics, "Pressez 5", 120, 267 + offsetY, -214524, -9830393, 17);
                            break;
                        case 2:
                            graphics.setFont(fontSmall);
                            drawOutlinedText(graphics, "Press 5", 120, 267 + offsetY, -214524, -9830393, 17);
                            break;
                        case 3:
                            graphics.setFont(fontSmall);
                            drawOutlinedText(graphics, "Pulsa 5", 120, 267 + offsetY, -214524, -9830393, 17);
                            break;
                        case 4:
                            graphics.setFont(fontSmall);
                            drawOutlinedText(graphics, "5 Dr\u00fccke", 120, 267 + offsetY, -214524, -9830393, 17);
                            break;
                        case 5:
                            graphics.setFont(fontSmall);
                            drawOutlinedText(graphics, "Premi 5", 120, 267 + offsetY, -214524, -9830393, 17);
                            break;
                        default:
                            break;
                    }
                }
                if ((pressedKeys & keyFire) != 0) {
                    stateTimer = 0;
                    screenState = 4;
                    menuPage = 0;
                    pressedKeys = 0;
                    stopMusic();
                    createMusicPlayer("/10.mid", "audio/midi");
                    if (soundEnabled && musicPlayer != null) {
                        resumeMusic();
                    }
                    redrawAbout = true;
                }
                break;
            }
            case 8:
                if (stateTimer == 0) {
                    while (true) {
                        try {
                            stage = -1;
                            hudImage = loadImageAt(1);
                            loadFont();
                            loadDataFile("/text", true);
                            loadStories(13 + stage);
                            stateTimer++;
                            break;
                        } catch (Exception ex) {
                            // try again
                        }
                    }
                }
                if (stage == -1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    drawSplash(graphics);
                    if (introTimer != -1) {
                        return;
                    }
                    soundPlayers = new Player[10];
                    soundStreams = new InputStream[10];
                    volumeControls = new VolumeControl[10];
                    loadAllSounds();
                    stage = 1;
                }
                stateTimer++;
                if (stateTimer == 25) {
                    screenState = 27;
                    stateTimer = 0;
                }
                break;
            case 9:
                if ((pressedKeys & 0x40) == 0 && stateTimer++ <= 75 && (pressedKeys & 0x7fe00) == 0) {
                    drawChapterCard(graphics);
                    textColor = -16384;
                    int row = getChapterRow();
                    String text = storyPages[row][introTextIndex];
                    String title = getLine(text, 0);
                    switch (currentLanguage) {
                        case 1:
                            graphics.setFont(fontPlain);
                            break;
                        case 2:
                        case 3:
                        case 4:
                            graphics.setFont(fontHeader);
                            break;
                        case 5:
                            graphics.setFont(fontHeader);
                            break;
                        default:
                            break;
                    }
                    drawOutlinedText(graphics, title, 120, 29, -214524, -9830393, 17);
                    int line = 1;
                    String firstLine = getLine(text, line);
                    String secondLine = getLine(text, line + 1);
                    int shift = secondLine.compareTo(" ") == 0 ? 10 : 0;
                    drawOutlinedText(graphics, firstLine, 120, 73 + shift, -214524, -9830393, 33);
                    if (secondLine != "") {
                        drawOutlinedText(graphics, secondLine, 120, 92, -214524, -9830393, 33);
                        line++;
                    }
                    line++;
                    getLine(text, line);
                    int count;
                    for (count = 0; getLine(text, line + count) != null; count++) {
                    }
                    String current = getLine(text, line);
                    int y = 87 + (75 - count * 22) / 2 + 2;
                    graphics.setFont(fontMedium);
                    for (; current != null; current = getLine(text, line)) {
                        drawOutlinedText(graphics, current, 120, y, -214524, -9830393, 17);
                        y += 22;
                        line++;
                    }
                    graphics.setFont(fontPlain);
                    int skipOffset = 30;
                    switch (currentLanguage) {
                        case 1:
                            drawOutlinedText(graphics, "Pass.", 215, 267 + skipOffset, -214524, -9830393, 17);
                            break;
                        case 2:
                            drawOutlinedText(graphics, "Skip", 222, 267 + skipOffset, -214524, -9830393, 17);
                            break;
                        case 3:
                            drawOutlinedText(graphics, "Pasar", 216, 267 + skipOffset, -214524, -9830393, 17);
                            break;
                        case 4:
                            drawOutlinedText(graphics, "Skip", 222, 267 + skipOffset, -214524, -9830393, 17);
                            break;
                        case 5:
                            drawOutlinedText(graphics, "Salta", 215, 267 + skipOffset, -214524, -9830393, 17);
                            break;
                        default:
                            break;
                    }
                    graphics.setFont(fontSmall);
                    break;
                }
                stopMusic();
                inputDelay = 6;
                screenState = 0;
                hudValid = 0;
                focusActor.setState(0);
                break;
            case 10: {
                if (stateTimer == 0) {
                    resetChapterState();
                    resetLevel(true);
                    Runtime.getRuntime().gc();
                }
                textColor = -16384;
                stateTimer++;
                graphics.setColor(-5500388);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setFont(fontLarge);
                switch (currentLanguage) {
                    case 1:
                        drawOutlinedText(graphics, "Bien", 53, 50, -1, -16777216, 17);
                        drawOutlinedText(graphics, "Jou\u00e9 !", 53, 68, -1, -16777216, 17);
                        break;
                    case 2:
                        drawOutlinedText(graphics, "WELL", 73, 50, -1, -16777216, 17);
                        drawOutlinedText(graphics, "DONE!", 73, 68, -1, -16777216, 17);
                        break;
                    case 3:
                        drawOutlinedText(graphics, "\u00a1BIEN", 67, 50, -1, -16777216, 17);
                        drawOutlinedText(graphics, "JUGADO!", 67, 74, -1, -16777216, 17);
                        break;
                    case 4:
                        drawOutlinedText(graphics, "GUT", 77, 54, -1, -16777216, 17);
                        drawOutlinedText(graphics, "GEMACHT!", 77, 72, -1, -16777216, 17);
                        break;
                    case 5:
                        graphics.setFont(fontTitle);
                        drawOutlinedText(graphics, "Complimenti!", 72, 54, -1, -16777216, 17);
                        break;
                    default:
                        break;
                }
                Sprite portrait = Sprite.get(20);
                if (unlockFlags[0]) {
                    portrait.palette = 2;
                } else {
                    portrait.palette = 0;
                }
                int offsetX = 0;
                switch (currentLanguage) {
                    case 4:
                        offsetX = 12;
                        break;
                    default:
                        break;
                }
                portrait.draw(graphics, 0, offsetX + 30 + 99, 57, 16384);
                graphics.setFont(fontSmall);
                int seconds = levelStats[5] / 1000;
                int minutes = seconds / 60;
                int remainder = seconds % 60;
                int baseY = -15;
                int rowY = 94;
                switch (currentLanguage) {
                    case 1: {
                        int top = -15;
                        int lineY = 94;
                        graphics.setFont(fontHeader);
                        drawOutlinedText(graphics, "Debriefing", 23, top + 10 + 26 + lineY, -214524, -16777216, 20);
                        lineY += 28;
                        graphics.setFont(fontSmall);
                        drawOutlinedText(graphics, "Ennemis tu\u00e9s : ", 7, top + 10 + 26 + lineY, -214524, -9830393, 20);
                        lineY += 18;
                        drawOutlinedText(graphics, new StringBuffer().append("").append(levelStats[1]).toString(), 70, top + 10 + 26 + lineY,
                                -214524, -9830393, 24);
                        lineY += 18;
                        drawOutlinedText(graphics, "Balles tir\u00e9es : ", 7, top + 10 + 26 + lineY, -214524, -9830393, 20);
                        lineY += 18;
                        drawOutlinedText(graphics, new StringBuffer().append("").append(levelStats[0]).toString(), 70, top + 10 + 26 + lineY,
                                -214524, -9830393, 24);
                        lineY += 18;
                        drawOutlinedText(graphics, "Temps : ", 7, top + 10 + 26 + lineY, -214524, -9830393, 20);
                        lineY += 18;
                        drawOutlinedText(graphics, new StringBuffer().append("").append(minutes / 10 % 10).append(minutes % 10).append(":")
                                .append(remainder / 10 % 10).append(remainder % 10).toString(), 125, top + 10 + 26 + lineY,
                                -214524, -9830393, 24);
                        break;
                    }
                    case 2: {
                        int top = -15;
                        int lineY = 94;
                        graphics.setFont(fontHeader);
                        drawOutlinedText(graphics, "Debriefing", 23, top + 10 + 26 + lineY, -214524, -16777216, 20);
                        lineY += 28;
                        graphics.setFont(fontSmall);
                        drawOutlinedText(graphics, "Enemies Killed: ", 7, top + 10 + 26 + lineY, -214524, -9830393, 20);
                        lineY += 18;
                        drawOutlinedText(graphics, new StringBuffer().append("").append(levelStats[1]).toString(), 70, top + 10 + 26 + lineY,
                                -214524, -9830393, 24);
                        lineY += 18;
                        drawOutlinedText(graphics, "Bullets Shot: ", 7, top + 10 + 26 + lineY, -214524, -9830393, 20);
                        lineY += 18;
                        drawOutlinedText(graphics, new StringBuffer().append("").append(levelStats[0]).toString(), 70, top + 10 + 26 + lineY,
                                -214524, -9830393, 24);
                        lineY += 18;
                        drawOutlinedText(graphics, "Time: ", 7, top + 10 + 26 + lineY, -214524, -9830393, 20);
                        lineY += 18;
                        drawOutlinedText(graphics, new StringBuffer().append("").append(minutes / 10 % 10).append(minutes % 10).append(":")
                                .append(remainder / 10 % 10).append(remainder % 10).toString(), 125, top + 10 + 26 + lineY,
                                -214524, -9830393, 24);
                        break;
                    }
                    case 3:
                        graphics.setFont(fontHeader);
                        drawOutlinedText(graphics, "Resumen", 25, baseY + 10 + 26 + rowY, -214524, -16777216, 20);
                        graphics.setFont(fontSmall);
                        rowY += 28;
                        drawOutlinedText(graphics, "Enemigos", 7, baseY + 10 + 26 + rowY, -214524, -9830393, 20);
                        rowY += 18;
                        drawOutlinedText(graphics, "Eliminados:", 7, baseY + 10 + 26 + rowY, -214524, -9830393, 20);
                        rowY += 18;
                        drawOutlinedText(graphics, new StringBuffer().append("").append(levelStats[1]).toString(), 70, baseY + 10 + 26 + rowY,
                                -214524, -9830393, 24);
                        rowY += 18;
                        drawOutlinedText(graphics, "Disparos: ", 7, baseY + 10 + 26 + rowY, -214524, -9830393, 20);
                        rowY += 18;
                        drawOutlinedText(graphics, new StringBuffer().append("").append(levelStats[0]).toString(), 70, baseY + 10 + 26 + rowY,
                                -214524, -9830393, 24);
                        rowY += 18;
                        drawOutlinedText(graphics, "Tiempo: ", 7, baseY + 10 + 26 + rowY, -214524, -9830393, 20);
                        drawOutlinedText(graphics, new StringBuffer().append("").append(minutes / 10 % 10).append(minutes % 10).append(":")
                                .append(remainder / 10 % 10).append(remainder % 10).toString(), 125, baseY + 10 + 26 + rowY, -214524,
                                -9830393, 24);
                        break;
                    case 4: {
                        int top = 5;
                        int lineY = 94;
                        graphics.setFont(fontHeader);
                        drawOutlinedText(graphics, "Nachbesprechung", 5, top + 10 + 26 + lineY, -214524, -16777216, 20);
                        graphics.setFont(fontSmall);
                        lineY += 28;
                        drawOutlinedText(graphics, "Get\u00f6tete Feinde:", 7, top + 10 + 26 + lineY, -214524, -9830393, 20);
                        lineY += 18;
                        drawOutlinedText(graphics, new StringBuffer().append("").append(levelStats[1]).toString(), 70, top + 10 + 26 + lineY,
                                -214524, -9830393, 24);
                        lineY += 18;
                        drawOutlinedText(graphics, "Kugeln: ", 7, top + 10 + 26 + lineY, -214524, -9830393, 20);
                        lineY += 18;
                        drawOutlinedText(graphics, new StringBuffer().append("").append(levelStats[0]).toString(), 70, top + 10 + 26 + lineY,
                                -214524, -9830393, 24);
                        lineY += 18;
                        drawOutlinedText(graphics, "Zeit: ", 7, top + 10 + 26 + lineY, -214524, -9830393, 20);
                        drawOutlinedText(graphics, new StringBuffer().append("").append(minutes / 10 % 10).append(minutes % 10).append(":")
                                .append(remainder / 10 % 10).append(remainder % 10).toString(), 125, top + 10 + 26 + lineY,
                                -214524, -9830393, 24);
                        break;
                    }
                    case 5: {
                        int top = -15;
                        int lineY = 94;
                        graphics.setFont(fontHeader);
                        drawOutlinedText(graphics, "Debriefing", 23, top + 10 + 26 + lineY, -214524, -16777216, 20);
                        lineY += 28;
                        graphics.setFont(fontSmall);
                        drawOutlinedText(graphics, "Nemici uccisi: ", 7, top + 10 + 26 + lineY, -214524, -9830393, 20);
                        lineY += 20;
                        drawOutlinedText(graphics, new StringBuffer().append("").append(levelStats[1]).toString(), 70, top + 10 + 26 + lineY,
                                -214524, -9830393, 24);
                        lineY += 20;
                        drawOutlinedText(graphics, "Pallottole", 7, top + 10 + 26 + lineY, -214524, -9830393, 20);
                        lineY += 18;
                        drawOutlinedText(graphics, "sparate: ", 48, top + 10 + 26 + lineY, -214524, -9830393, 20);
                        lineY += 20;
                        drawOutlinedText(graphics, new StringBuffer().append("").append(levelStats[0]).toString(), 70, top + 10 + 26 + lineY,
                                -214524, -9830393, 24);
                        lineY += 20;
                        drawOutlinedText(graphics, "Tempo: ", 7, top + 10 + 26 + lineY, -214524, -9830393, 20);
                        lineY += 0;
                        drawOutlinedText(graphics, new StringBuffer().append("").append(minutes / 10 % 10).append(minutes % 10).append(":")
                                .append(remainder / 10 % 10).append(remainder % 10).toString(), 125, top + 10 + 26 + lineY,
                                -214524, -9830393, 24);
                        break;
                    }
                    default:
                        break;
                }
                graphics.setFont(fontPlain);
                int skipOffset = 30;
                switch (currentLanguage) {
                    case 1:
                        drawOutlinedText(graphics, "Pass.", 218, 267 + skipOffset, -214524, -9830393, 17);
                        break;
                    case 2:
                        drawOutlinedText(graphics, "Skip", 222, 267 + skipOffset, -214524, -9830393, 17);
                        break;
                    case 3:
                        drawOutlinedText(graphics, "Pasar", 217, 267 + skipOffset, -214524, -9830393, 17);
                        break;
                    case 4:
                        drawOutlinedText(graphics, "Skip", 222, 267 + skipOffset, -214524, -9830393, 17);
                        break;
                    case 5:
                        drawOutlinedText(graphics, "Salta", 220, 267 + skipOffset, -214524, -9830393, 17);
                        break;
                    default:
                        break;
                }
                graphics.setFont(fontSmall);
                if ((pressedKeys & 0x40) == 0 && stateTimer <= 85) {
                    break;
                }
                stopSound();
                if (chapter == 8) {
                    stateTimer = 0;
                    if (chapterSelectNeeded) {
                        System.gc();
                        screenState = 17;
                        inputDelay = 6;
                        break;
                    }
                    System.gc();
                    screenState = 16;
                    break;
                }
                System.gc();
                screenState = 3;
                stateTimer = 0;
                break;
            }
            case 16:
                if (stateTimer == 0) {
                    resetLevel(true);
                    stateTimer++;
                    break;
                }
                stateTimer = 0;
                inputDelay = 6;
                if (maxChapter <= chapter && maxChapter < 7) {
                    maxChapter++;
                }
                if (chapter == 8) {
                    chapter = 1;
                    screenState = 4;
                    menuIndex = 1;
                    if (chapterSelectNeeded) {
                        menuPage = 2;
                        chapterSelect = chapter;
                    } else {
                        menuPage = 0;
                    }
                } else {
                    chapter++;
                    screenState = 10;
                    if (soundEnabled) {
                        stopSound();
                        playMusic("/13.mid", "audio/midi");
                    }
                    chapterSelectNeeded = false;
                    if (chapter == 8) {
                        chapterSelectNeeded = true;
                    }
                }
                resetChapterState();
                break;
            case 17:
                if (!hidden) {
                    if (stateTimer == 0 || redrawPending) {
                        redrawPending = false;
                        if (stateTimer == 0) {
                            resetLevel(true);
                            chapter = 1;
                        }
                        graphics.setColor(-5500388);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setFont(fontSmall);
                        drawCenteredText(graphics, storyPages[19][0], 20, 15);
                    }
                    stateTimer++;
                    try {
                        graphics.setColor(-5500388);
                        int panelHeight = 93;
                        graphics.fillRect(0, 320 - panelHeight, 240, panelHeight);
                        graphics.setFont(fontSmall);
                        graphics.setColor(-214524);
                        switch (currentLanguage) {
                            case 1:
                                graphics.drawString("Suivant", 240, 320, 40);
                                break;
                            case 2:
                                graphics.drawString("Next", 240, 320, 40);
                                break;
                            case 3:
                                graphics.drawString("Siguiente", 240, 318, 40);
                                break;
                            case 4:
                                graphics.drawString("Weiter", 240, 320, 40);
                                break;
                            case 5:
                                graphics.drawString("Pros.", 240, 320, 40);
                                break;
                            default:
                                break;
                        }
                        focusActor.parent = null;
                        focusActor.posX = 15360;
                        focusActor.posY = 38400;
                        playerActor.flags &= ~Actor.facingLeftFlag;
                        focusActor.sprite = Sprite.get(25);
                        if (unlockFlags[0]) {
                            focusActor.sprite.palette = 1;
                        } else {
                            focusActor.sprite.palette = 0;
                        }
                        graphics.setClip(0, 0, 240, 320);
                        graphics.clipRect(0, 0, 240, 320);
                        focusActor.setState(1);
                        focusActor.render(graphics);
                    } catch (Exception ex) {
                    }
                    if ((pressedKeys & 0x40) != 0) {
                        menuPage = 0;
                        screenState = 6;
                        chapter = 1;
                        stateTimer = 0;
                        saveOrLoadProgress(true);
                    }
                }
                break;
            case 20:
                if ((pressedKeys & 0x40) != 0) {
                    menuIndex = 0;
                    stateTimer = 0;
                    savedState = screenState;
                    screenState = 5;
                    returnToDialog = true;
                    break;
                }
                updateGameplay(graphics);
                // fall through: the dialogue is drawn over the running game
            case 18:
                if ((pressedKeys & 0x40) != 0) {
                    menuIndex = 0;
                    stateTimer = 0;
                    savedState = screenState;
                    screenState = 5;
                    returnToDialog = true;
                } else {
                    try {
                        if ((++dialogueTimer > 15 && pressedKeys != 0 || dialogueTimer > minOf(60, storyPages[storyRow][dialogueIndex].length() << 1)) && bubbleStep > 6) {
                            bubbleOpening = 0;
                        }
                        if (bubbleOpening == 0) {
                            if (bubbleStep > 0) {
                                bubbleStep--;
                            } else {
                                dialogActive = false;
                                inputDelay = 6;
                                screenState = 0;
                                this.cachedDialogueImage = null;
                            }
                        } else if (bubbleStep < 20) {
                            bubbleStep++;
                        }
                        if (storyPageFlags[storyRow][dialogueIndex] != 8 && bubbleStep <= 4) {
                            renderWorld(graphics);
                        }
                        drawDialogue(graphics);
                        hudValid = 0;
                    } catch (Exception ex) {
                    }
                }
                break;
            case 19:
                drawSecretCodeScreen(graphics);
                break;
            case 21:
                graphics.setColor(-1062464740);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(-1062464740);
                graphics.fillRect(25, 88, 190, 80);
                graphics.setColor(-1057963520);
                graphics.drawRect(25, 88, 190, 80);
                graphics.setFont(fontSmall);
                switch (currentLanguage) {
                    case 1:
                        graphics.drawString("Es tu s\u00fbr ?", 120, 105, 17);
                        break;
                    case 2:
                        graphics.drawString("This will quit", 120, 98, 17);
                        graphics.drawString("the current game.", 120, 118, 17);
                        graphics.drawString("Are you sure?", 120, 138, 17);
                        break;
                    case 3:
                        graphics.drawString("\u00bfEs usted seguro?", 120, 105, 17);
                        break;
                    case 4:
                        graphics.drawString("Sind Sie sicher?", 120, 105, 17);
                        break;
                    case 5:
                        graphics.drawString("Siete sicuri?", 120, 105, 17);
                        break;
                    default:
                        break;
                }
                graphics.setColor(-214524);
                graphics.setFont(fontSmall);
                switch (currentLanguage) {
                    case 1:
                        graphics.drawString("Oui", 226, 300, 17);
                        graphics.drawString("Non", 18, 300, 17);
                        break;
                    case 2:
                        graphics.drawString("Yes", 220, 300, 17);
                        graphics.drawString("No", 18, 300, 17);
                        break;
                    case 3:
                        graphics.drawString("S\u00ed", 229, 300, 17);
                        graphics.drawString("No", 15, 300, 17);
                        break;
                    case 4:
                        graphics.drawString("Ja", 230, 300, 17);
                        graphics.drawString("Nein", 20, 300, 17);
                        break;
                    case 5:
                        graphics.drawString("Si", 229, 300, 17);
                        graphics.drawString("No", 15, 300, 17);
                        break;
                    default:
                        break;
                }
                if ((pressedKeys & 0x40) != 0) {
                    screenState = -1;
                    break;
                }
                if ((pressedKeys & 0x20) != 0) {
                    paused = true;
                    renderWorld(graphics);
                    paused = false;
                    screenState = previousState;
                    return;
                }
                break;
            case 22:
                graphics.setColor(-1062464740);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(-1062464740);
                graphics.fillRect(25, 88, 190, 80);
                graphics.setColor(-1057963520);
                graphics.drawRect(25, 88, 190, 80);
                graphics.setColor(-214524);
                graphics.setFont(fontSmall);
                switch (currentLanguage) {
                    case 1:
                        graphics.drawString("Oui", 226, 300, 17);
                        graphics.drawString("Non", 18, 300, 17);
                        break;
                    case 2:
                        graphics.drawString("Yes", 220, 300, 17);
                        graphics.drawString("No", 18, 300, 17);
                        break;
                    case 3:
                        graphics.drawString("S\u00ed", 229, 300, 17);
                        graphics.drawString("No", 15, 300, 17);
                        break;
                    case 4:
                        graphics.drawString("Ja", 230, 300, 17);
                        graphics.drawString("Nein", 20, 300, 17);
                        break;
                    case 5:
                        graphics.drawString("Si", 229, 300, 17);
                        graphics.drawString("No", 15, 300, 17);
                        break;
                    default:
                        break;
                }
                graphics.setFont(fontSmall);
                switch (currentLanguage) {
                    case 1:
                        graphics.drawString("Es tu s\u00fbr ?", 120, 105, 17);
                        break;
                    case 2:
                        graphics.drawString("This will quit", 120, 98, 17);
                        graphics.drawString("the current game.", 120, 118, 17);
                        graphics.drawString("Are you sure?", 120, 138, 17);
                        break;
                    case 3:
                        graphics.drawString("\u00bfEs usted seguro?", 120, 105, 17);
                        break;
                    case 4:
                        graphics.drawString("Sind Sie sicher?", 120, 105, 17);
                        break;
                    case 5:
                        graphics.drawString("Siete sicuri?", 120, 105, 17);
                        break;
                    default:
                        break;
                }
                if ((pressedKeys & 0x40) != 0) {
                    screenState = -1;
                    cameraFrozen = false;
                    break;
                }
                if ((pressedKeys & 0x20) != 0) {
                    inputDelay = 10;
                    keyState = 0;
                    heldKeys = 0;
                    pressedKeys = 0;
                    screenState = 4;
                    cameraFrozen = false;
                    saveOrLoadProgress(true);
                }
                break;
            case 23:
                graphics.setColor(-1062464740);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(-1062464740);
                graphics.fillRect(25, 88, 190, 80);
                graphics.setColor(-1057963520);
                graphics.drawRect(25, 88, 190, 80);
                graphics.setFont(fontSmall);
                switch (currentLanguage) {
                    case 1:
                        graphics.drawString("Es tu s\u00fbr ?", 120, 105, 17);
                        break;
                    case 2:
                        graphics.drawString("This will quit", 120, 98, 17);
                        graphics.drawString("the current game.", 120, 118, 17);
                        graphics.drawString("Are you sure?", 120, 138, 17);
                        break;
                    case 3:
                        graphics.drawString("\u00bfEs usted seguro?", 120, 105, 17);
                        break;
                    case 4:
                        graphics.drawString("Sind Sie sicher?", 120, 105, 17);
                        break;
                    case 5:
                        graphics.drawString("Siete sicuri?", 120, 105, 17);
                        break;
                    default:
                        break;
                }
                graphics.setColor(-214524);
                graphics.setFont(fontSmall);
                switch (currentLanguage) {
                    case 1:
                        graphics.drawString("Oui", 226, 300, 17);
                        graphics.drawString("Non", 18, 300, 17);
                        break;
                    case 2:
                        graphics.drawString("Yes", 220, 300, 17);
                        graphics.drawString("No", 18, 300, 17);
                        break;
                    case 3:
                        graphics.drawString("S\u00ed", 229, 300, 17);
                        graphics.drawString("No", 15, 300, 17);
                        break;
                    case 4:
                        graphics.drawString("Ja", 230, 300, 17);
                        graphics.drawString("Nein", 20, 300, 17);
                        break;
                    case 5:
                        graphics.drawString("Si", 229, 300, 17);
                        graphics.drawString("No", 15, 300, 17);
                        break;
                    default:
                        break;
                }
                if ((pressedKeys & 0x40) != 0) {
                    screenState = 4;
                    cameraFrozen = false;
                    menuPage = 0;
                    returnToDialog = false;
                    this.cachedDialogueImage = null;
                    resetLevel(true);
                    resetChapterState();
                    Runtime.getRuntime().gc();
                    break;
                }
                if ((pressedKeys & 0x20) != 0) {
                    paused = true;
                    renderWorld(graphics);
                    paused = false;
                    screenState = previousState;
                    return;
                }
                break;
            case 24:
                graphics.setColor(-1062464740);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(-214524);
                graphics.setFont(fontSmall);
                switch (currentLanguage) {
                    case 1:
                        graphics.drawString("Oui", 226, 300, 17);
                        graphics.drawString("Non", 18, 300, 17);
                        break;
                    case 2:
                        graphics.drawString("Yes", 220, 300, 17);
                        graphics.drawString("No", 18, 300, 17);
                        break;
                    case 3:
                        graphics.drawString("S\u00ed", 229, 300, 17);
                        graphics.drawString("No", 15, 300, 17);
                        break;
                    case 4:
                        graphics.drawString("Ja", 230, 300, 17);
                        graphics.drawString("Nein", 20, 300, 17);
                        break;
                    case 5:
                        graphics.drawString("Si", 229, 300, 17);
                        graphics.drawString("No", 15, 300, 17);
                        break;
                    default:
                        break;
                }
                graphics.setFont(fontSmall);
                switch (currentLanguage) {
                    case 1:
                        graphics.drawString("Voulez-vous activer", 120, 98, 17);
                        graphics.drawString("les sons dans le jeu ?", 120, 120, 17);
                        break;
                    case 2:
                        graphics.drawString("Do you want", 120, 98, 17);
                        graphics.drawString("enable sound in game?", 120, 120, 17);
                        break;
                    case 3:
                        graphics.drawString("\u00bfQuieres activar ", 120, 98, 17);
                        graphics.drawString("los sonidos en el juego?", 120, 120, 17);
                        break;
                    case 4:
                        graphics.drawString("M\u00f6chtest du die", 120, 98, 17);
                        graphics.drawString("Sounds im Spiel aktivieren?", 120, 120, 17);
                        break;
                    case 5:
                        graphics.drawString("Vuoi attivare", 120, 98, 17);
                        graphics.drawString("l'audio durante il gioco?", 120, 120, 17);
                        break;
                    default:
                        break;
                }
                if ((pressedKeys & 0x40) != 0) {
                    menuIndex = maxChapter <= 1 ? 1 : 0;
                    pressedKeys = 0;
                    inputDelay = 6;
                    stateTimer = 15;
                    screenState = 1;
                    soundEnabled = true;
                    refreshSoundLabels();
                    break;
                }
                if ((pressedKeys & 0x20) != 0) {
                    pressedKeys = 0;
                    inputDelay = 6;
                    stateTimer = 15;
                    screenState = 1;
                    soundEnabled = false;
                    refreshSoundLabels();
                }
                break;
            case 27:
                if (stage == 1) {
                    graphics.setColor(-5500388);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setFont(fontSmall);
                    drawCenteredText(graphics, storyPages[13 + stage - 1][0], 22, stage == 1 ? 45 : -1);
                }
                if (stateTimer == 0) {
                    Sprite.sprites = new Sprite[29];
                    for (int i = 0; i < 29; i++) {
                        Sprite.sprites[i] = new Sprite(i);
                    }
                    mapImage = Image.createImage(288, 288);
                    Sprite.imageMemory += 82944;
                    mapGraphics = mapImage.getGraphics();
                }
                stateTimer++;
                if (stateTimer == 2) {
                    screenState = 1;
                    stateTimer = 0;
                }
                break;
            case 28:
                if (stateTimer == 0) {
                    loadPercent = 0;
                    graphics.setColor(-5500388);
                    graphics.fillRect(0, 0, 240, 320);
                    graphics.setFont(fontHeader);
                    drawCenteredText(graphics, "Reloading.....", 18, stage == 1 ? 37 : -1);
                } else {
                    drawTitleScreen(graphics, stateTimer);
                    graphics.setFont(fontHeader);
                    drawCenteredText(graphics, "Reloading.....", 18, stage == 1 ? 37 : -1);
                }
                if (visible && stateTimer > 0) {
                    while (!runReloadStep(stateTimer - 1)) {
                    }
                }
                stateTimer++;
                break;
            default:
                break;
        }
        // red fade shown while the player is dying
        if (flashTimer >= 0 && !hidden) {
            stopSound();
            flashTimer--;
            int alpha = 255 * (28 - flashTimer) / 28;
            if (alpha > 255) {
                alpha = 255;
            }
            graphics.setColor(alpha << 24 | 0xac121c);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setFont(fontTitle);
            if (lives >= 1) {
                stopSound();
                switch (currentLanguage) {
                    case 1:
                        drawOutlinedText(graphics, "TE LAISSE", 120, 85, -1, -16777216, 17);
                        drawOutlinedText(graphics, "PAS ABATTRE !", 120, 110, -1, -16777216, 17);
                        break;
                    case 2:
                        drawOutlinedText(graphics, "DON'T GET", 120, 85, -1, -16777216, 17);
                        drawOutlinedText(graphics, "YOURSELF KILLED !!", 120, 110, -1, -16777216, 17);
                        break;
                    case 3:
                        drawOutlinedText(graphics, "\u00a1NO DEJES", 120, 85, -1, -16777216, 17);
                        drawOutlinedText(graphics, "QUE TE MATEN!", 120, 110, -1, -16777216, 17);
                        break;
                    case 4:
                        drawOutlinedText(graphics, "BLEIB AM LEBEN!", 120, 92, -1, -16777216, 17);
                        break;
                    case 5:
                        drawOutlinedText(graphics, "NON FARTI", 120, 85, -1, -16777216, 17);
                        drawOutlinedText(graphics, "UCCIDERE!", 120, 110, -1, -16777216, 17);
                        break;
                    default:
                        break;
                }
            } else if (screenState != 9) {
                switch (currentLanguage) {
                    case 1:
                        drawOutlinedText(graphics, "GAME OVER", 120, 140, -1, -16777216, 17);
                        break;
                    case 2:
                        drawOutlinedText(graphics, "GAME OVER", 120, 140, -1, -16777216, 17);
                        break;
                    case 3:
                        drawOutlinedText(graphics, "FIN DEL JUEGO", 120, 140, -1, -16777216, 17);
                        break;
                    case 4:
                        drawOutlinedText(graphics, "GAME OVER", 120, 140, -1, -16777216, 17);
                        break;
                    case 5:
                        drawOutlinedText(graphics, "GAME OVER", 120, 140, -1, -16777216, 17);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void updateGameplay(Graphics graphics) {
        if (levelDone && (chapter != 6 || chapter == 6 && !isEnemyNear())) {
            screenState = 16;
            stateTimer = 0;
            return;
        }
        if (screenState != 20 && (pressedKeys & 0x40) != 0 && flashTimer <= 0) {
            menuIndex = 0;
            stateTimer = 0;
            screenState = 5;
            return;
        }
        updateActors();
        if (!cameraPinned) {
            cameraTarget[0] = focusActor.posX;
            cameraTarget[1] = focusActor.posY - cameraOffsetY;
            stage = focusActor.flags;
        } else if (!focusActor.inRange(0)) {
            cameraPinned = false;
        }
        cameraX = -cameraTarget[0] + ((stage & Actor.facingLeftFlag) == 0 ? 8192 : 20480);
        cameraY = -cameraTarget[1] + 20480;
        if (cameraPinned && (stage & 0x10000000) == 0) {
            camera.posX = cameraX;
            camera.posY = cameraY;
        }
        renderWorld(graphics);
        if (!levelDone && spawnEnabled && spawnMode != 0) {
            if (spawnMode == 1) {
                spawnEnemy(false);
            } else if (spawnMode == 2) {
                spawnEnemy(true);
            } else {
                spawnEnemy((random.nextInt() & 1) != 0);
            }
        }
        if (playerDying) {
            updateDeath();
        }
    }

    static void updateDeath() {
        if (flashTimer <= 0) {
            levelStats[4]++;
            if (lastDeathCount != levelStats[4]) {
                if (soundEnabled) {
                    stopSound();
                    playMusic("/12.mid", "audio/midi");
                }
                lastDeathCount = levelStats[4];
                flashTimer = 28;
                System.gc();
            }
        } else if (flashTimer == 1) {
            respawnDelay = 0;
            flashTimer = 0;
            playerDying = false;
            Actor.resetAll();
            runScript(true);
            Runtime.getRuntime().gc();
            inputDelay = 6;
            stateTimer = 0;
            if (--lives < 0) {
                screenState = 4;
                menuPage = 0;
            } else {
                screenState = 9;
            }
        }
    }

    private void drawTitleScreen(Graphics graphics, int step) {
        graphics.setClip(0, 0, 240, 320);
        graphics.clipRect(0, 0, 240, 320);
        if (step == 21) {
            graphics.drawImage(mapImage, 0, 0, 20);
            if (unlockFlags[0]) {
                switch (currentLanguage) {
                    case 1:
                        drawOutlinedText(graphics, "CARNAGE !!!", 240, 4, 268220932, 258605063, 24);
                        break;
                    case 2:
                        drawOutlinedText(graphics, "CARNAGE !!!", 240, 4, 268220932, 258605063, 24);
                        break;
                    case 3:
                        drawOutlinedText(graphics, "MATANZA !!!", 240, 4, 268220932, 258605063, 24);
                        break;
                    case 4:
                        drawOutlinedText(graphics, "GEMETZEL !!!", 240, 4, 268220932, 258605063, 24);
                        break;
                    case 5:
                        drawOutlinedText(graphics, "CARNEFICIO !!!", 240, 4, 268220932, 258605063, 24);
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        if (step != 15 && step != 20 && !redrawPending) {
            graphics.setColor(-5500388);
            graphics.fillRect(0, 267, 240, 300);
        } else {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(-5500388);
            graphics.fillRect(0, 0, 240, 320);
        }
        graphics.setColor(6946823);
        graphics.fillRect(0, 267, 240, 20);
        if (step >= 1 && step <= 14) {
            graphics.setColor(16776960);
            graphics.drawRect(65, 272, 109, 9);
            graphics.fillRect(66, 273, (loadPercent + 8) * 100 / 100, 8);
            graphics.setFont(fontSmall);
            drawOutlinedText(graphics, "\u00a9Examplesoft2004", 120, 293, -214524, -9830393, 17);
            return;
        }
        if (step == 0) {
            return;
        }
        int offsetY = -25;
        Sprite part = Sprite.get(21);
        part.palette = !unlockFlags[0] ? 0 : 2;
        if (step == 15) {
            part.palette = 1;
        }
        if (step >= 15) {
            part.draw(graphics, 0, 167, 41 + offsetY, 16384);
        }
        Sprite part2 = Sprite.get(22);
        part2.palette = 0;
        if (step == 16) {
            part2.palette = 1;
        }
        if (step >= 16) {
            part2.draw(graphics, 0, 11, 153 + offsetY, 16384);
        }
        Sprite part3 = Sprite.get(23);
        part3.palette = !unlockFlags[0] ? 0 : 2;
        if (step == 17) {
            part3.palette = 1;
        }
        if (step >= 17) {
            part3.draw(graphics, 0, 166, 169 + offsetY, 16384);
        }
        Sprite part4 = Sprite.get(24);
        part4.palette = unlockFlags[0] ? 2 : 0;
        if (step == 18) {
            part4.palette = 1;
        }
        if (step >= 18) {
            part4.draw(graphics, 0, 71, 26 + offsetY, 16384);
        }
        Sprite part5 = Sprite.get(19);
        part5.palette = 0;
        if (step == 19) {
            part5.palette = 1;
        }
        if (step >= 19) {
            part5.draw(graphics, 0, 9, 33 + offsetY, 16384);
        }
        graphics.setFont(fontSmall);
    }

    private void drawMainMenu(Graphics graphics) {
        graphics.setColor(-5500388);
        graphics.fillRect(0, 0, 240, 320);
        stateTimer++;
        if (stateTimer == 1) {
            drawTitleScreen(mapGraphics, 20);
        }
        if (menuPage != 1 || menuIndex != 0) {
            drawTitleScreen(graphics, 21);
        }
        if (menuPage != 1) {
            int arrowY = 267 + (20 - hudImage.getHeight() >> 1);
            graphics.drawRegion(hudImage, 0, 0, 7, 11, 0, 14, arrowY, 20);
            graphics.drawRegion(hudImage, 7, 0, 7, 11, 0, 220, arrowY, 20);
            graphics.setClip(0, 0, 240, 320);
            graphics.clipRect(0, 0, 240, 320);
            graphics.setColor(-214524);
            graphics.setFont(fontHeader);
        }
        switch (menuPage) {
            case 0:
                if (menuIndex == 0 && maxChapter <= 1) {
                    menuIndex = 1;
                }
                graphics.drawString(menuLabels[menuIndex], 120, 266, 17);
                graphics.setFont(fontSmall);
                drawOutlinedText(graphics, "\u00a9Examplesoft2004", 120, 293, -214524, -9830393, 17);
                if ((stateTimer & 7) < 4) {
                    graphics.setFont(fontSmall);
                    switch (currentLanguage) {
                        case 1:
                            drawOutlinedText(graphics, "Pressez 5", 120, 246, -214524, -9830393, 17);
                            break;
                        case 2:
                            drawOutlinedText(graphics, "Press 5", 120, 246, -214524, -9830393, 17);
                            break;
                        case 3:
                            drawOutlinedText(graphics, "Pulsa 5", 120, 246, -214524, -9830393, 17);
                            break;
                        case 4:
                            drawOutlinedText(graphics, "5 Dr\u00fccke", 120, 246, -214524, -9830393, 17);
                            break;
                        case 5:
                            drawOutlinedText(graphics, "Premi 5", 120, 246, -214524, -9830393, 17);
                            break;
                        default:
                            break;
                    }
                }
                if ((pressedKeys & keyLeft) != 0) {
                    menuIndex--;
                    if (menuIndex == 0 && maxChapter <= 1) {
                        menuIndex--;
                    }
                    if (menuIndex < 0) {
                        menuIndex = menuLabels.length - 1;
                    }
                    break;
                }
                if ((pressedKeys & keyRight) != 0) {
                    menuIndex++;
                    if (menuIndex == 0 && maxChapter <= 1) {
                        menuIndex++;
                    }
                    if (menuIndex >= menuLabels.length) {
                        menuIndex = 0;
                    }
                    break;
                }
                if ((pressedKeys & keyFire) != 0) {
                    switch (menuIndex) {
                        case 0:
                            if (chapter < 1 || chapter > 7) {
                                chapter = 1;
                            }
                            lives = 5;
                            stateTimer = 0;
                            screenState = 3;
                            resetChapterState();
                            resetLevel(true);
                            stopMusic();
                            break;
                        case 1:
                            lives = 5;
                            stateTimer = 0;
                            menuPage = 2;
                            chapterSelect = 1;
                            resetChapterState();
                            resetLevel(true);
                            stopMusic();
                            break;
                        case 2:
                            stateTimer = 0;
                            secretCodeInput = "____";
                            secretCodeIndex = 0;
                            screenState = 19;
                            break;
                        case 3:
                            menuPage = 1;
                            controlsPage = 0;
                            storyPageIndex = 0;
                            stateTimer = 1;
                            break;
                        case 4:
                            soundEnabled = !soundEnabled;
                            refreshSoundLabels();
                            if (soundEnabled) {
                                playMusic("/10.mid", "audio/midi");
                                break;
                            }
                            stopMusic();
                            break;
                        case 5:
                            stateTimer = 0;
                            screenState = 6;
                            break;
                        default:
                            stopMusic();
                            screenState = 22;
                            break;
                    }
                    if (menuIndex != 4) {
                        menuIndex = 0;
                    }
                }
                break;
            case 1:
                helpSection = 1;
                if ((pressedKeys & keyLeft) != 0 && storyPageIndex > 0) {
                    storyPageIndex--;
                }
                if ((pressedKeys & keyRight) != 0 && storyPageIndex < storyPages[15 + helpSection].length - 1) {
                    storyPageIndex++;
                }
                drawHelpPage(graphics);
                if ((pressedKeys & keyFire) != 0) {
                    menuPage = 0;
                    menuIndex = maxChapter <= 1 ? 1 : 0;
                    saveOrLoadProgress(true);
                    if (menuPage != 1) {
                        menuIndex = menuPage == 0 && maxChapter <= 1 ? 1 : 0;
                        storyPageIndex = 0;
                    }
                }
                if ((stateTimer & 7) < 4) {
                    graphics.setFont(fontSmall);
                    int offsetY = 0;
                    switch (currentLanguage) {
                        case 1:
                            drawOutlinedText(graphics, "Pressez 5", 120, 267 + offsetY, -214524, -9830393, 17);
                            break;
                        case 2:
                            drawOutlinedText(graphics, "Press 5", 120, 267 + offsetY, -214524, -9830393, 17);
                            break;
                        case 3:
                            drawOutlinedText(graphics, "Pulsa 5", 120, 267 + offsetY, -214524, -9830393, 17);
                            break;
                        case 4:
                            drawOutlinedText(graphics, "5 Dr\u00fccke", 120, 267 + offsetY, -214524, -9830393, 17);
                            break;
                        case 5:
                            drawOutlinedText(graphics, "Premi 5", 120, 267 + offsetY, -214524, -9830393, 17);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                if (maxChapter <= 1) {
                    graphics.setColor(-5500388);
                    graphics.fillRect(0, 0, 240, 320);
                    stateTimer = 0;
                    screenState = 3;
                    break;
                }
                graphics.setColor(-214524);
                graphics.setFont(fontHeader);
                switch (currentLanguage) {
                    case 1:
                        if (chapterSelect != 0) {
                            graphics.drawString(new StringBuffer().append("Chapitre ").append(chapterSelect).toString(), 120, 265, 17);
                            break;
                        }
                        graphics.drawString("Retour", 120, 266, 17);
                        break;
                    case 2:
                        if (chapterSelect != 0) {
                            graphics.drawString(new StringBuffer().append("Chapter ").append(chapterSelect).toString(), 120, 265, 17);
                            break;
                        }
                        graphics.drawString("Back", 120, 266, 17);
                        break;
                    case 3:
                        if (chapterSelect != 0) {
                            graphics.drawString(new StringBuffer().append("Cap\u00edtulo ").append(chapterSelect).toString(), 120, 265, 17);
                            break;
                        }
                        graphics.drawString("Atr\u00e1s", 120, 266, 17);
                        break;
                    case 4:
                        if (chapterSelect != 0) {
                            graphics.drawString(new StringBuffer().append("Kapitel ").append(chapterSelect).toString(), 120, 265, 17);
                            break;
                        }
                        graphics.drawString("Zur\u00fcck", 120, 266, 17);
                        break;
                    case 5:
                        if (chapterSelect != 0) {
                            graphics.drawString(new StringBuffer().append("Capitolo ").append(chapterSelect).toString(), 120, 265, 17);
                            break;
                        }
                        graphics.drawString("Indietro", 120, 266, 17);
                        break;
                    default:
                        break;
                }
                if ((stateTimer & 7) < 4) {
                    graphics.setFont(fontSmall);
                    switch (currentLanguage) {
                        case 1:
                            drawOutlinedText(graphics, "Pressez 5", 120, 246, -214524, -9830393, 17);
                            break;
                        case 2:
                            drawOutlinedText(graphics, "Press 5", 120, 246, -214524, -9830393, 17);
                            break;
                        case 3:
                            drawOutlinedText(graphics, "Pulsa 5", 120, 246, -214524, -9830393, 17);
                            break;
                        case 4:
                            drawOutlinedText(graphics, "5 Dr\u00fccke", 120, 246, -214524, -9830393, 17);
                            break;
                        case 5:
                            drawOutlinedText(graphics, "Premi 5", 120, 246, -214524, -9830393, 17);
                            break;
                        default:
                            break;
                    }
                }
                if ((pressedKeys & keyLeft) != 0) {
                    chapterSelect--;
                    if (chapterSelect < 0) {
                        chapterSelect = 7;
                    }
                    if (chapterSelect > maxChapter) {
                        chapterSelect = maxChapter;
                    }
                    break;
                }
                if ((pressedKeys & keyRight) != 0) {
                    chapterSelect++;
                    if (chapterSelect > 7) {
                        chapterSelect = 0;
                    }
                    if (chapterSelect > maxChapter) {
                        chapterSelect = 0;
                    }
                    break;
                }
                if ((pressedKeys & keyFire) != 0) {
                    if (chapterSelect != 0) {
                        stateTimer = 0;
                        chapter = chapterSelect;
                        screenState = 3;
                        break;
                    }
                    screenState = 4;
                    menuPage = 0;
                    break;
                }
                if ((pressedKeys & 4) != 0) {
                    menuIndex = 0;
                    stateTimer = 0;
                    menuPage = 2;
                    chapterSelect = chapter;
                }
                break;
            default:
                break;
        }
    }

    private static void drawOutlinedText(Graphics graphics, String str, int x, int y, int color, int outlineColor, int anchor) {
        graphics.setColor(outlineColor);
        graphics.drawString(str, x - 1, y - 1, anchor);
        graphics.drawString(str, x - 1, y, anchor);
        graphics.drawString(str, x - 1, y + 1, anchor);
        graphics.drawString(str, x + 1, y - 1, anchor);
        graphics.drawString(str, x + 1, y, anchor);
        graphics.drawString(str, x + 1, y + 1, anchor);
        graphics.drawString(str, x, y - 1, anchor);
        graphics.drawString(str, x, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(str, x, y, anchor);
    }

    private static void saveOrLoadProgress(boolean save) {
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore("XIII", true);
            RecordEnumeration enumerateRecords = openRecordStore.enumerateRecords(null, null, false);
            if (save) {
                byte[] data = new byte[10];
                data[0] = (byte) chapter;
                data[1] = (byte) maxChapter;
                data[2] = soundEnabled ? (byte) 1 : (byte) 0;
                data[3] = unlockFlags[2] ? (byte) 1 : (byte) 0;
                data[4] = (byte) deviceModel;
                if (enumerateRecords.hasNextElement()) {
                    openRecordStore.setRecord(enumerateRecords.nextRecordId(), data, 0, data.length);
                } else {
                    openRecordStore.addRecord(data, 0, data.length);
                }
            } else if (enumerateRecords.hasNextElement()) {
                byte[] record = openRecordStore.getRecord(enumerateRecords.nextRecordId());
                chapter = record[0];
                maxChapter = record[1];
                soundEnabled = record[2] != 0;
                unlockFlags[2] = record[3] != 0;
                deviceModel = record[4];
            } else {
                // no saved data yet: pick the layout for the handset model
                String property = System.getProperty("microedition.platform");
                if (property.startsWith("Nokia6600")) {
                    deviceModel = 2;
                } else if (property.startsWith("Nokia3650")) {
                    deviceModel = 0;
                } else if (property.startsWith("NokiaN-Gage")) {
                    deviceModel = 4;
                } else if (property.startsWith("Nokia3660")) {
                    deviceModel = 3;
                } else {
                    deviceModel = 1;
                }
            }
            enumerateRecords.destroy();
        } catch (Exception ex) {
        }
        try {
            if (openRecordStore != null) {
                openRecordStore.closeRecordStore();
                openRecordStore = null;
            }
        } catch (Exception ex) {
        }
    }

    static boolean addActor(Actor actor) {
        for (int i = 0; i < 128; i++) {
            if (actors[i] == null) {
                actors[i] = actor;
                if (freeSlots == 0) {
                    actorCount++;
                } else {
                    freeSlots--;
                }
                lastSlot = i;
                actor.slot = i;
                return true;
            }
        }
        return false;
    }

    static void removeActor(Actor actor) {
        for (int i = 0; i < 128; i++) {
            if (actors[i] != null) {
                if (actors[i].parent == actor) {
                    removeActor(actors[i]);
                }
                if (actors[i] == actor) {
                    Actor.freePool[actor.poolIndex] = true;
                    actors[i] = null;
                    freeSlots++;
                }
            }
        }
    }

    private static void resetLevel(boolean full) {
        Actor.lockActive = false;
        Actor.levelFlag = false;
        spawnMode = 0;
        spawnEnabled = true;
        hudValid = 0;
        partnerPresent = false;
        cameraPinned = false;
        letterbox = 0;
        letterboxSpeed = 0;
        if (chapter == 1 || chapter == 2) {
            loadedChapter = -1;
        }
        if (chapter <= 3) {
            objectiveIcon = 0;
        } else if (chapter >= 5) {
            objectiveIcon = 8;
        } else {
            objectiveIcon = -1;
        }
        for (int i = 0; i < 128; i++) {
            actors[i] = null;
        }
        actorCount = 0;
        freeSlots = 0;
        mapValid = false;
        timerRunning = false;
    }

    private static void resetChapterState() {
        respawnDelay = 0;
        checkpointX = -1;
        checkpointY = -1;
        checkpointFacing = false;
        checkpointPartner = false;
        partnerPresent = false;
        cameraPinned = false;
        letterbox = 0;
        letterboxSpeed = 0;
        hudPanel = null;
        sidebarImage = null;
        if (!unlockFlags[0]) {
            if (chapter != 2 && chapter != 7) {
                for (int i = 0; i < 4; i++) {
                    weaponOwned[i] = false;
                    weaponAmmo[i] = 0;
                }
            }
        } else {
            for (int i = 0; i < 4; i++) {
                weaponOwned[i] = true;
                weaponAmmo[i] = 5000;
            }
        }
        weaponOwned[0] = true;
        weaponAmmo[0] = -1;
        selectedWeapon = 0;
    }

    private static void loadTileset(int tilesetId, int layer) {
        byte[] target;
        if (layer == 0) {
            if (tilesetIdA == tilesetId) {
                return;
            }
            target = tilesetPixelsA;
        } else {
            if (tilesetIdB == tilesetId) {
                return;
            }
            target = tilesetPixelsB;
        }
        try {
            byte[] dataChunk = getDataChunk(14 + tilesetId, false);
            InputStream resourceAsStream = random.getClass()
                    .getResourceAsStream(new StringBuffer().append("/tileset").append(tilesetId).append(".img").toString());
            int fileSize = (short) (resourceAsStream.read() & 0xff) + (short) ((resourceAsStream.read() & 0xff) << 8);
            int width = (short) (resourceAsStream.read() & 0xff) + (short) ((resourceAsStream.read() & 0xff) << 8);
            int height = (short) (resourceAsStream.read() & 0xff) + (short) ((resourceAsStream.read() & 0xff) << 8);
            int tileCount = width / 16 * (height / 16);
            int word = (resourceAsStream.read() & 0xff) + ((resourceAsStream.read() & 0xff) << 8);
            short[] palette = new short[word];
            for (int i = 0; i < word; i++) {
                palette[i] = (short) (resourceAsStream.read() & 0xff);
                palette[i] += (short) ((resourceAsStream.read() & 0xff) << 8);
                if ((palette[i] & 0xfff) == 3855) {
                    palette[i] = 4095;
                }
            }
            int written = 0;
            int read = 0;
            // run-length decoding: values above 127 repeat the next byte
            try {
                while (read < fileSize) {
                    read++;
                    int value = resourceAsStream.read() & 0xff;
                    if (value > 127) {
                        read++;
                        word = resourceAsStream.read() & 0xff;
                        while (--value >= 128) {
                            target[written++] = (byte) word;
                        }
                        continue;
                    }
                    target[written++] = (byte) value;
                }
            } catch (Exception ex) {
                System.out.println("b len= " + target.length + " k = " + written + " idx = " + read + " fsize = " + fileSize);
            }
            System.out.println(" K======================================== " + word);
            System.out.println(" K======================================== /tileset" + tilesetId + ".img");
            resourceAsStream.close();
            if (layer == 0) {
                collisionCellsA = dataChunk;
                tileCountA = tileCount;
                tilePaletteA = palette;
                tilesetWidthA = width;
                tilesetHeightA = height;
                tilesetIdA = tilesetId;
                paletteIdA = -1;
            } else {
                collisionCellsB = dataChunk;
                tileCountB = tileCount;
                tilePaletteB = palette;
                tilesetWidthB = width;
                tilesetHeightB = height;
                tilesetIdB = tilesetId;
                paletteIdB = -1;
            }
            palette = null;
        } catch (Exception ex) {
            recordError(ex, "creating tileset");
        }
    }

    private static void loadLevelGraphics() {
        loadDataFile("/l", true);
        loadTileset(levelTilesetTable[chapter - 1 << 2], 0);
        if (levelTilesetTable[1 + (chapter - 1 << 2)] != -1) {
            loadTileset(levelTilesetTable[1 + (chapter - 1 << 2)], 1);
        } else {
            tilesetPixelsB = null;
        }
        if (levelTilesetTable[2 + (chapter - 1 << 2)] != -1 && levelTilesetTable[2 + (chapter - 1 << 2)] != paletteIdA) {
            paletteIdA = levelTilesetTable[2 + (chapter - 1 << 2)];
            byte[] dataChunk = getDataChunk(20 + levelTilesetTable[2 + (chapter - 1 << 2)], false);
            int count = (dataChunk[1] & 0xff) - 1;
            int i = 0;
            try {
                for (i = 0; i < count; i++) {
                    tilePaletteA[i] = (short) (dataChunk[2 + (i << 1)] & 0xff | (dataChunk[3 + (i << 1)] & 0xff) << 8);
                }
            } catch (Exception ex) {
                System.out.println(ex.getMessage() + " " + count + " " + "index = " + i + " pal1 len = " + tilePaletteA.length);
                System.out.println(" 2 + (i << 1) " + (2 + (i << 1) & 0xff) + " 3 + (i << 1) " + (3 + (i << 1) & 0xff)
                        + " index = " + i + " buff len = " + dataChunk.length);
            }
        }
        if (tilesetPixelsB != null && levelTilesetTable[3 + (chapter - 1 << 2)] != -1 && levelTilesetTable[3 + (chapter - 1 << 2)] != paletteIdA) {
            paletteIdB = levelTilesetTable[3 + (chapter - 1 << 2)];
            byte[] dataChunk = getDataChunk(20 + levelTilesetTable[3 + (chapter - 1 << 2)], false);
            int count = (dataChunk[1] & 0xff) - 1;
            for (int i = 0; i < count; i++) {
                tilePaletteB[i] = (short) (dataChunk[2 + (i << 1)] & 0xff | (dataChunk[3 + (i << 1)] & 0xff) << 8);
                if ((tilePaletteB[i] & 0xfff) == 3855) {
                    tilePaletteB[i] = 4095;
                }
            }
        }
        if (chapter != loadedChapter) {
            loadedChapter = chapter;
            try {
                byte[] layerA = getDataChunk(0 + chapter - 1, false);
                int pos = 0;
                mapWidth = layerA[pos++] & 0xff;
                mapHeight = layerA[pos++] & 0xff;
                tileIndexA = new byte[mapWidth * mapHeight];
                try {
                    for (int i = 0; i < tileIndexA.length; i++) {
                        tileIndexA[i] = layerA[pos++];
                    }
                } catch (Exception ex) {
                }
                byte[] layerB = getDataChunk(7 + chapter - 1, false);
                int posB = 0;
                mapWidth = layerB[posB++] & 0xff;
                mapHeight = layerB[posB++] & 0xff;
                tileIndexB = new byte[mapWidth * mapHeight];
                try {
                    for (int i = 0; i < tileIndexB.length; i++) {
                        tileIndexB[i] = layerB[posB++];
                    }
                } catch (Exception ex) {
                }
                tileCountA = tilesetPixelsA.length / 1024;
                System.out.println("nr tiles1 " + tileCountA);
                System.gc();
                // build one horizontal strip of 32x32 tiles per layer
                int[] pixels = new int[1024 * tileCountA];
                for (int tile = 0; tile < tileCountA; tile++) {
                    int base = tile * 1024;
                    int offset = 0;
                    int pixelIndex = 0;
                    try {
                        for (int row = 0; row < 32; row++) {
                            pixelIndex = 32 * tileCountA * row + tile * 32;
                            for (int col = 0; col < 32; col++) {
                                if ((tilesetPixelsA[base + offset] & 0xff) < tilePaletteA.length) {
                                    pixels[pixelIndex++] = Sprite.toRgb(tilePaletteA[tilesetPixelsA[base + offset] & 0xff]);
                                }
                                offset++;
                            }
                        }
                    } catch (Exception ex) {
                        System.out.println("creare tiles1 " + ex + " tile index = " + tile + " index = " + (tilesetPixelsA[base + offset++] & 0xff));
                        System.out.println("temp len = " + pixels.length + " pY = " + pixelIndex + " pal1 len = " + tilePaletteA.length);
                        System.out.println("b len = " + tilesetPixelsA.length + " b index = " + (base + offset++));
                    }
                }
                tileAtlasA = Image.createRGBImage(pixels, 32 * tileCountA, 32, false);
                pixels = null;
                System.gc();
                tileCountB = tilesetPixelsB.length / 1024;
                System.out.println("nr tiles2 " + tileCountB);
                int[] pixelsB = new int[tileCountB * 32 * 32];
                for (int tile = 0; tile < tileCountB; tile++) {
                    int base = tile * 1024;
                    try {
                        int offset = 0;
                        for (int row = 0; row < 32; row++) {
                            int pixelIndex = 32 * tileCountB * row + tile * 32;
                            for (int col = 0; col < 32; col++) {
                                pixelsB[pixelIndex++] = Sprite.toRgb(tilePaletteB[tilesetPixelsB[base + offset++] & 0xff]);
                            }
                        }
                    } catch (Exception ex) {
                        System.out.println("kkkkkkkkkkkkk " + tile + " " + tileCountB);
                    }
                }
                tileAtlasB = Image.createRGBImage(pixelsB, 32 * tileCountB, 32, true);
                pixelsB = null;
                System.gc();
            } catch (Exception ex) {
                System.out.println("xxxxxxxxxxxxxx " + ex);
            }
        }
    }

    static int tileAt(int x, int y) {
        if (x >= 0 && x < mapWidth * 2 && y >= 0 && y < mapHeight * 2) {
            if (tileIndexB != null) {
                byte tile = tileIndexB[(x >> 1) + (y >> 1) * mapWidth];
                if (tile > -1) {
                    if (tile > tileCountB) {
                        return 248;
                    }
                    int cellX = tile % (tilesetWidthB / 32) * 2 + (x & 1);
                    int cellY = tile / (tilesetWidthB / 32) * 2 + (y & 1);
                    byte value = collisionCellsB[cellX + cellY * (tilesetWidthB / 32 * 2)];
                    if (value != 0) {
                        return 0xf0 | value;
                    }
                }
            }
            byte tile = tileIndexA[(x >> 1) + (y >> 1) * mapWidth];
            if (tile <= 0) {
                return 0;
            }
            if (tile > tileCountA) {
                return 8;
            }
            int cellX = tile % (tilesetWidthA / 32) * 2 + (x & 1);
            int cellY = tile / (tilesetWidthA / 32) * 2 + (y & 1);
            return collisionCellsA[cellX + cellY * (tilesetWidthA / 32 * 2)];
        }
        return -1;
    }

    static int tileAtPixel(int x, int y) {
        return tileAt(x >> 3, y >> 3);
    }

    private static void loadStories(int first) {
        for (int chunk = 0; chunk <= 19; chunk++) {
            boolean retry = true;
            while (retry) {
                retry = false;
                try {
                    byte[] dataChunk = getDataChunk(chunk, false);
                    String line = "";
                    String[] pages = new String[120];
                    int[] flags = new int[120];
                    int page = 0;
                    for (int i = 0; i < 32; i++) {
                        pages[i] = "";
                    }
                    for (int i = 0; i < dataChunk.length; i++) {
                        char character = (char) (dataChunk[i] & 0xff);
                        if (character != '\n') {
                            if (character == '\r') {
                                // an empty line starts a new page
                                if (line.length() == 0) {
                                    page++;
                                } else if (pages[page].length() != 0) {
                                    pages[page] = new StringBuffer().append(pages[page]).append("\n").toString();
                                }
                                pages[page] = new StringBuffer().append(pages[page]).append(line).toString();
                                line = "";
                            } else if (character == '#') {
                                i++;
                                flags[page] = dataChunk[i] - 48;
                            } else {
                                line = new StringBuffer().append(line).append(character).toString();
                            }
                        }
                    }
                    storyPages[chunk] = new String[page];
                    storyPageFlags[chunk] = new int[page];
                    for (int i = 0; i < page; i++) {
                        storyPages[chunk][i] = pages[i];
                        storyPageFlags[chunk][i] = flags[i];
                    }
                    for (int i = 0; i < 32; i++) {
                        pages[i] = null;
                    }
                    System.gc();
                } catch (Exception ex) {
                    retry = true;
                }
            }
        }
    }

    static void runScript(boolean respawn) {
        inputDelay = 6;
        resetLevel(false);
        int pos = 0;
        int[] params = new int[16];
        for (int i = 0; i < 24; i++) {
            if (scriptFlags[i] == 1) {
                scriptFlags[i] = 0;
            }
        }
        loadDataFile("/scripts", true);
        byte[] script = getDataChunk(chapter - 1, false);
        while (pos < script.length) {
            for (int i = 0; i < 16; i++) {
                params[i] = 0;
            }
            int count = script[pos++] & 0xff;
            for (int i = 0; i < count; i++) {
                params[i] = ((script[pos] & 0xff) << 8) + (script[pos + 1] & 0xff);
                pos += 2;
            }
            int command = params[0];
            int x = params[1];
            int y = params[2];
            for (int i = 0; i < 13; i++) {
                Actor.spawnParams[i] = params[i + 3];
            }
            switch (command) {
                case 0: {
                    playerActor.sprite = Sprite.get(25);
                    if (x == 0 && y == 0) {
                        continue;
                    }
                    if (Actor.spawnParams[1] == 0) {
                        focusActor = playerActor;
                        if (checkpointX == -1 && checkpointY == -1) {
                            checkpointX = x << 8;
                            checkpointY = y << 8;
                            checkpointFacing = Actor.spawnParams[0] != 0;
                        } else {
                            levelStats[2] = 0;
                            levelStats[1] = 0;
                        }
                    }
                    addActor(playerActor);
                    playerActor.parent = camera;
                    playerSlot = lastSlot;
                    if (checkpointX == -1 && checkpointY == -1) {
                        playerActor.setPosition(x << 8, y << 8, checkpointFacing);
                    } else {
                        playerActor.setPosition(checkpointX, checkpointY, checkpointFacing);
                    }
                    if (Actor.spawnParams[1] == 2) {
                        playerActor.vars[5] = 770;
                        continue;
                    }
                    playerActor.vars[5] = Actor.spawnParams[1];
                    continue;
                }
                case 1: {
                    Actor.spawn(Actor.soldierType, 27, camera, x, y, 18, 1);
                    continue;
                }
                case 2: {
                    partnerPresent = true;
                    partnerActor.sprite = Sprite.get(26);
                    if (x == 0 && y == 0) {
                        continue;
                    }
                    if (Actor.spawnParams[1] == 0 && !respawn) {
                        focusActor = partnerActor;
                        if (checkpointX == -1 && checkpointY == -1) {
                            checkpointX = x << 8;
                            checkpointY = y << 8;
                            checkpointFacing = Actor.spawnParams[0] != 0;
                        }
                    }
                    addActor(partnerActor);
                    partnerActor.parent = camera;
                    if (checkpointX == -1 && checkpointY == -1 || !checkpointPartner || respawn) {
                        partnerActor.setPosition(x << 8, y << 8, checkpointFacing);
                    } else {
                        partnerActor.setPosition(checkpointX, checkpointY, checkpointFacing);
                    }
                    if (Actor.spawnParams[1] == 2) {
                        partnerActor.vars[5] = 770;
                        continue;
                    }
                    partnerActor.vars[5] = Actor.spawnParams[1];
                    continue;
                }
                case 3: {
                    Actor.spawn(Actor.bossType, 16, camera, x, y, Actor.spawnParams[0], 1);
                    continue;
                }
                case 5: {
                    Actor.spawn(3, 14, camera, x, y, 0, 0);
                    continue;
                }
                case 6: {
                    Actor.spawn(6, 1, camera, x, y, 0, 2);
                    continue;
                }
                case 7: {
                    Actor.spawn(Actor.hunterType, 27, camera, x, y, 30, 1);
                    continue;
                }
                case 10: {
                    if (doorOpened && (chapter == 1 && Actor.spawnParams[2] == 1050 || chapter == 2 && Actor.spawnParams[2] == 1001)) {
                        continue;
                    }
                    Actor.spawn(1048590, -1, camera, x, y, 1, 0);
                    continue;
                }
                case 11: {
                    if (respawn && Actor.spawnParams[2] != 0) {
                        continue;
                    }
                    Actor.spawn(1048596, -1, camera, x, y, 31, 0);
                    continue;
                }
                case 12: {
                    Actor.spawn(1048597, -1, camera, x, y, 31, 0);
                    continue;
                }
                case 13: {
                    Actor.spawn(1048590, -1, camera, x, y, 2, 0);
                    continue;
                }
                case 20: {
                    Actor.spawn(1179653, 3, camera, x, y, 31, 0);
                    continue;
                }
                case 21: {
                    Actor.spawn(1048584, 5, camera, x, y, 31, 2);
                    continue;
                }
                case 22: {
                    Actor.spawn(12, 18, camera, x, y, 31, 0);
                    continue;
                }
                case 23: {
                    Actor.spawn(12, 5, camera, x, y, 31, 0);
                    continue;
                }
                case 40: {
                    Actor.spawn(18, 7, camera, x, y, 31, 2);
                    continue;
                }
                case 50: {
                    Actor.spawn(1048599, 17, camera, x, y, 31, 0);
                    continue;
                }
                case 100:
                    introTextIndex = params[1] - 1;
                    continue;
                case 1000: {
                    Actor.spawn(1048595, 4, camera, x, y, 31, 0);
                    continue;
                }
                default:
                    continue;
            }
        }
        if (soundEnabled) {
            stopSound();
            playMusic("/11.mid", "audio/midi");
        }
    }

    void spawnEnemy(boolean fromRight) {
        spawnTimer -= spawnRate;
        if (spawnTimer > 0) {
            return;
        }
        if (spawnWave >= 3) {
            if (spawnTimer > -70) {
                return;
            }
            spawnWave = 0;
        }
        // count the enemies currently alive on screen
        spawnTimer = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            if (actor != null && (actor.type & 0x10000) != 0 && actor.inRange(0) && actor.health > 0) {
                spawnTimer++;
            }
        }
        if (spawnTimer >= 3) {
            return;
        }
        int kind = Math.abs(random.nextInt() % (2 + (chapter >> 1)));
        Actor.spawnParams[0] = 0;
        Actor.spawnParams[1] = 9999;
        Actor.spawnParams[2] = 15;
        Actor.spawnParams[3] = 15;
        Actor.spawnParams[4] = 1;
        Actor.spawnParams[5] = fromRight ? 1 : 0;
        Actor.spawnParams[6] = kind;
        Actor.spawnParams[7] = 1;
        Actor.spawnParams[8] = -(random.nextInt() & 1) << 1;
        if (kind > 1) {
            Actor.spawnParams[6]++;
        }
        if (chapter > 4) {
            Actor.spawnParams[6] += 2;
        }
        spawnTimer = 70 - (spawnRate == 2 ? 0 : random.nextInt() & 0x1f);
        spawnWave++;
        Actor enemy = Actor.spawn(Actor.soldierType, 27, camera, (-cameraX >> 8) + (fromRight ? 128 : 4), (-cameraY >> 8) + 48, 18, 1);
        enemy.flags |= 0x20000000;
        enemy.vars[6] -= 3;
    }

    static void setCheckpoint(int x, int y, boolean facing, boolean withPartner) {
        checkpointX = x << 8;
        checkpointY = y << 8;
        checkpointFacing = facing;
        checkpointPartner = withPartner;
        for (int i = 0; i < 24; i++) {
            if (scriptFlags[i] == 1) {
                scriptFlags[i] = 2;
            }
        }
    }

    static void handleScriptEvent(int event) {
        if (event == 0) {
            return;
        }
        if (event == 500) {
            levelDone = true;
            stateTimer = 0;
        } else if (event >= 600 && event < 700) {
            switch (event) {
                case 600:
                case 601:
                case 602:
                case 603:
                    break;
                case 604:
                case 605:
                case 606:
                    spawnRate = 2;
                    break;
                case 610:
                case 611:
                    spawnEnabled = (event & 1) == 0;
                    return;
                case 620: {
                    Actor.spawnParams[0] = 7;
                    Actor.spawnParams[1] = 25;
                    Actor.spawnParams[2] = 0;
                    Actor.spawnParams[3] = 0;
                    Actor.spawn(22, 8, null, 100, 52, 32, 2);
                    return;
                }
                case 650:
                    letterboxSpeed = 4;
                    return;
                case 651:
                    letterboxSpeed = -4;
                    return;
                default:
                    return;
            }
            if (event <= 603) {
                spawnRate = 1;
            } else {
                event -= 3;
            }
            spawnRate++;
            spawnMode = event - 600;
        } else if (event >= 1000 && event < 2000) {
            int group = event - 1000;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] != null && (actors[i].type & 0x100000) != 0 && actors[i].groupId == group) {
                    actors[i].triggered = true;
                    if (actors[i].type == 1048596 || actors[i].type == 1048597) {
                        actors[i].flags |= 0x20000000;
                    }
                    if (actors[i].type == 1048581) {
                        actors[i].state = 1;
                        actors[i].dirty = 1;
                        actors[i].type = 1179653;
                    }
                }
            }
        } else if (event >= 2000 && event < 3000) {
            int group = event - 2000;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] != null && (actors[i].type & 0x100000) != 0 && actors[i].groupId == group) {
                    actors[i].triggered = false;
                    if (actors[i].type == 1048599) {
                        if (soundEnabled) {
                            playSound(3);
                        }
                    } else if (actors[i].type == 1179653) {
                        if (soundEnabled) {
                            playSound(3);
                        }
                        actors[i].state = 0;
                        actors[i].dirty = 1;
                        actors[i].type = 1048581;
                        if (chapter == 6 || chapter == 3) {
                            Actor.lockActive = false;
                        }
                    } else if (actors[i].type == 1048597) {
                        cameraPinned = false;
                    }
                }
            }
        } else if (event >= 3000 && event < 4000) {
            int action = event - 3000;
            if (action >= 500 && action < 600) {
                Actor boss = null;
                for (int i = 0; i < actorCount; i++) {
                    boss = actors[i];
                    if (boss != null && boss.type == Actor.bossType) {
                        break;
                    }
                    boss = null;
                }
                if (boss == null) {
                    return;
                }
                boss.vars[0] = 0;
                boss.action = 0;
                boss.vars[1] = 0;
                boss.vars[4] = 0;
                switch (action) {
                    case 500:
                        boss.velY = -1536;
                        boss.action = 31;
                        boss.vars[5] = 35;
                        return;
                    case 501:
                        boss.action = 32;
                        boss.vars[5] = 32;
                        return;
                    case 502:
                        boss.action = 33;
                        boss.vars[5] = 33;
                        return;
                    case 503:
                        boss.action = 35;
                        return;
                    case 504:
                    case 505:
                        boss.velY = -1536;
                        boss.action = 4;
                        boss.vars[5] = 35;
                        boss.vars[7] = action == 504 ? 1 : 2;
                        return;
                    case 506:
                        boss.vars[1] = -32768;
                        boss.vars[4] = 16384;
                        boss.action = 2;
                        boss.vars[5] = 32;
                        return;
                    case 550:
                        boss.flags &= ~Actor.facingLeftFlag;
                        boss.vars[2] = 290816;
                        boss.vars[3] = 30720;
                        boss.vars[1] = -32768;
                        boss.vars[4] = 16384;
                        return;
                    case 551:
                        boss.flags &= ~Actor.facingLeftFlag;
                        boss.vars[2] = 37120;
                        boss.vars[3] = 32000;
                        boss.vars[1] = -32768;
                        boss.vars[4] = 16384;
                        return;
                    case 552:
                        boss.vars[2] = 175360;
                        boss.vars[3] = 4096;
                        return;
                    case 553:
                        boss.flags &= ~Actor.facingLeftFlag;
                        boss.vars[2] = 196608;
                        boss.vars[3] = 11520;
                        boss.action = 33;
                        boss.vars[5] = 33;
                        return;
                    case 554:
                        boss.vars[2] = 363520;
                        boss.vars[3] = 41984;
                        return;
                    default:
                        return;
                }
            }
            switch (action) {
                case 0:
                    if (doorOpened) {
                        break;
                    }
                    if (soundEnabled) {
                        stopSound();
                        playSound(3);
                    }
                    tileIndexB[60 + 6 * mapWidth] = -1;
                    tileIndexB[60 + 7 * mapWidth] = -1;
                    tileIndexB[60 + 8 * mapWidth] = -1;
                    tileIndexB[60 + 9 * mapWidth] = 1;
                    tileIndexB[61 + 9 * mapWidth] = 1;
                    tileIndexB[62 + 9 * mapWidth] = 1;
                    mapValid = false;
                    doorOpened = true;
                    break;
                case 1:
                    if (doorOpened) {
                        break;
                    }
                    if (soundEnabled) {
                        stopSound();
                        playSound(3);
                    }
                    tileIndexB[26 + 6 * mapWidth] = -1;
                    tileIndexB[26 + 7 * mapWidth] = -1;
                    tileIndexB[26 + 8 * mapWidth] = 1;
                    tileIndexB[27 + 8 * mapWidth] = 1;
                    tileIndexB[28 + 8 * mapWidth] = 1;
                    mapValid = false;
                    doorOpened = true;
                    break;
                case 2:
                    if (doorOpened) {
                        break;
                    }
                    if (soundEnabled) {
                        stopSound();
                        playSound(3);
                    }
                    tileIndexB[36 + 8 * mapWidth] = -1;
                    tileIndexB[36 + 9 * mapWidth] = -1;
                    tileIndexB[36 + 10 * mapWidth] = -1;
                    tileIndexB[36 + 11 * mapWidth] = 1;
                    tileIndexB[37 + 11 * mapWidth] = 1;
                    tileIndexB[38 + 11 * mapWidth] = 1;
                    mapValid = false;
                    doorOpened = true;
                    break;
                case 10:
                    partnerActor.posX = 126976;
                    partnerActor.posY = 18176;
                    partnerActor.action = 0;
                    partnerActor.vars[5] = 770;
                    partnerActor.flags &= ~Actor.facingLeftFlag;
                    break;
                case 11:
                    playerActor.setState(16);
                    playerActor.action = 30;
                    break;
                case 12: {
                    int i = 0;
                    while (true) {
                        if (i >= actorCount) {
                            break;
                        }
                        Actor actor = actors[i];
                        if (actor != null && actor.type == Actor.hunterType) {
                            actor.action = 4;
                            break;
                        }
                        i++;
                    }
                    break;
                }
                case 14:
                    Actor.spawnParams[0] = 1;
                    Actor.spawnParams[1] = 0;
                    Actor.spawn(1179653, 3, camera, 502, 64, 31, 0).flags |= 0x20000000;
                    break;
                case 15:
                    partnerActor.vars[4] = 1;
                    partnerActor.action = 11;
                    partnerActor.setState(16);
                    break;
                case 16:
                    Actor.spawnParams[0] = 1;
                    Actor.spawnParams[1] = 0;
                    Actor.spawn(1179653, 3, camera, 1150, 162, 31, 0).flags |= 0x20000000;
                    break;
                case 17: {
                    Actor.spawnParams[0] = 1;
                    Actor.spawnParams[1] = 0;
                    Actor door = Actor.spawn(1179653, 3, camera, 1002, 160, 31, 0);
                    Actor.doorValue = 88;
                    door.flags |= 0x20000000;
                    break;
                }
                case 18:
                    focusActor.controlFlags |= 1;
                    focusActor.setState(3);
                    break;
                case 19:
                    focusActor.controlFlags &= ~1;
                    focusActor.setState(0);
                    break;
                case 20: {
                    Actor.spawnParams[0] = 0;
                    Actor.spawnParams[1] = 9999;
                    Actor.spawnParams[2] = 10;
                    Actor.spawnParams[3] = 10;
                    Actor.spawnParams[4] = 1;
                    Actor.spawnParams[5] = 0;
                    Actor.spawnParams[6] = 1;
                    Actor.spawnParams[7] = 1;
                    Actor.spawnParams[8] = -1;
                    boolean carnage = unlockFlags[0];
                    unlockFlags[0] = false;
                    Actor enemy = Actor.spawn(Actor.soldierType, 27, camera, 120, 263, 18, 1);
                    unlockFlags[0] = carnage;
                    if (carnage) {
                        enemy.vars[10]++;
                    }
                    enemy.flags |= 0x20000000;
                    enemy.controlFlags &= ~5;
                    break;
                }
                case 21:
                    Actor.spawnParams[0] = 0;
                    Actor.spawnParams[1] = 9999;
                    Actor.spawnParams[2] = 10;
                    Actor.spawnParams[3] = 10;
                    Actor.spawnParams[4] = 1;
                    Actor.spawnParams[5] = 1;
                    Actor.spawnParams[6] = 1;
                    Actor.spawnParams[7] = 1;
                    Actor.spawnParams[8] = 0;
                    Actor.spawn(Actor.soldierType, 27, camera, 265, 71, 18, 1).flags |= 0x20000000;
                    break;
                case 22:
                    Actor.spawnParams[0] = 0;
                    Actor.spawnParams[1] = 9999;
                    Actor.spawnParams[2] = 10;
                    Actor.spawnParams[3] = 10;
                    Actor.spawnParams[4] = 1;
                    Actor.spawnParams[5] = 0;
                    Actor.spawnParams[6] = 1;
                    Actor.spawnParams[7] = 1;
                    Actor.spawnParams[8] = 0;
                    Actor.spawn(Actor.soldierType, 27, camera, 100, 71, 18, 1).flags |= 0x20000000;
                    break;
                case 23:
                    objectiveIcon = 4;
                    hudValid = 0;
                    break;
                case 50:
                    for (int i = 0; i < actorCount; i++) {
                        Actor actor = actors[i];
                        if (actor != null && actor.type == 3) {
                            actor.action = 2;
                        }
                    }
                    break;
                case 69:
                    unlockFlags[2] = true;
                    saveOrLoadProgress(true);
                    break;
                case 610:
                    if (focusActor.vars[1] > 0) {
                        focusActor.vars[5] = 0;
                    }
                    focusActor.vars[1] = -8;
                    focusActor.vars[5] += 16;
                    break;
                case 611:
                    if (focusActor.vars[1] < 0) {
                        focusActor.vars[5] = 0;
                    }
                    focusActor.vars[1] = 8;
                    focusActor.vars[5] += 16;
                    break;
                case 612:
                    if (focusActor.vars[4] > 0) {
                        focusActor.vars[6] = 0;
                    }
                    focusActor.vars[4] = -8;
                    focusActor.vars[6] += 16;
                    break;
                case 613:
                    if (focusActor.vars[4] < 0) {
                        focusActor.vars[6] = 0;
                    }
                    focusActor.vars[4] = 8;
                    focusActor.vars[6] += 16;
                    break;
                case 900:
                    screenState = -1;
                    break;
                default:
                    break;
            }
        } else if (event >= 4000 && event < 5000) {
            int group = event - 4000;
            for (int i = 0; i < actorCount; i++) {
                if (actors[i] != null && actors[i].groupId == group) {
                    actors[i].state = 1 - actors[i].state;
                }
            }
        } else if (event >= 700 && event <= 800) {
            // 700..749 address the player, 750..800 the partner
            if (!partnerPresent && event >= 750 && event <= 800) {
                return;
            }
            playerActor.action = 0;
            partnerActor.action = 0;
            if (focusActor == playerActor && event >= 750 && event <= 800 || focusActor == partnerActor && event >= 700 && event < 750) {
                if (focusActor == playerActor) {
                    focusActor = partnerActor;
                } else {
                    focusActor = playerActor;
                }
                centerCamera(focusActor.posX, focusActor.posY);
            }
            hudValid = 0;
            if (event >= 750) {
                event -= 50;
            }
            Actor other = focusActor == playerActor ? partnerActor : playerActor;
            switch (event) {
                case 700:
                    focusActor.vars[5] = 0;
                    if (partnerPresent) {
                        other.vars[5] = 2049;
                    }
                    break;
                case 701:
                    focusActor.vars[5] = 0;
                    if (partnerPresent && other.vars[5] == 2049) {
                        other.vars[5] = 770;
                    }
                    break;
                case 702:
                    focusActor.vars[5] = 770;
                    if (partnerPresent) {
                        other.vars[5] = 2051;
                    }
                    break;
                case 703:
                    focusActor.vars[5] = 770;
                    if (partnerPresent) {
                        other.vars[5] = 2052;
                    }
                    break;
                case 704:
                    focusActor.vars[5] = 261;
                    if (partnerPresent) {
                        other.vars[5] = 2051;
                    }
                    break;
                case 705:
                    focusActor.vars[5] = 261;
                    if (partnerPresent) {
                        other.vars[5] = 2052;
                    }
                    break;
                case 706:
                case 726:
                    focusActor.vars[5] = 0x306 | (event == 706 ? 1024 : 0);
                    if (partnerPresent) {
                        other.vars[5] = 2049;
                    }
                    break;
                case 707:
                case 727:
                    focusActor.vars[5] = 261;
                    if (partnerPresent) {
                        other.vars[5] = 0x306 | (event == 707 ? 1024 : 0);
                    }
                    break;
                case 709:
                    focusActor.controlFlags &= ~1;
                    focusActor.vars[5] = 2051;
                    break;
                case 710:
                    focusActor.controlFlags &= ~1;
                    focusActor.vars[5] = 2052;
                    break;
                case 711: {
                    focusActor.vars[5] = 770;
                    focusActor.velX = 0;
                    focusActor.velY = 0;
                    if (partnerPresent) {
                        other.vars[5] = 770;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static void updateActors() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].preUpdate();
            }
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                if ((actors[i].flags & 0x20000000) == 0 && !actors[i].inRange(1)) {
                    if (chapter == 4 && actors[i].type == 6) {
                        actors[i].update();
                        if (actors[i] != null && actors[i].slot != i) {
                            System.out.println("eroare aiciiiiiiiiiiii");
                        }
                    }
                } else {
                    actors[i].update();
                    if (actors[i] != null && actors[i].slot != i) {
                        System.out.println("eroare aiciiiiiiiiiiii");
                    }
                }
            }
        }
    }

    static void drawTile(int index, int x, int y) {
        byte tile = 0;
        if (tileIndexA[index] > -1) {
            if (tileIndexA[index] >= tileCountA) {
                tile = 0;
            } else {
                tile = tileIndexA[index];
            }
            drawClippedTile(mapGraphics, x, y, 32, 32, tileAtlasA, tile, x, y, 20);
        } else {
            mapGraphics.setClip(0, 0, 288, 288);
            mapGraphics.clipRect(x, y, 32, 32);
            if (chapter - 1 < levelColors.length && levelColors[chapter - 1] != 0) {
                mapGraphics.setColor(levelColors[chapter - 1]);
            } else {
                mapGraphics.setColor((tilePaletteA[0] & 0xf00) << 12 | (tilePaletteA[0] & 0xf0) << 8 | (tilePaletteA[0] & 0xf) << 4 | 0xf0f0f);
            }
            mapGraphics.fillRect(x, y, 32, 32);
            // twinkling stars in the night levels
            if (chapter >= 5) {
                if ((random.nextInt() & 7) == 0) {
                    int starX = x + 1 + Math.abs(random.nextInt() % 30);
                    int starY = y + 1 + Math.abs(random.nextInt() % 30);
                    mapGraphics.setColor(16777215);
                    mapGraphics.fillRect(starX, starY, 1, 1);
                    mapGraphics.setColor(1073741823);
                    mapGraphics.fillRect(starX - 1, starY - 1, 1, 1);
                    mapGraphics.fillRect(starX + 1, starY - 1, 1, 1);
                    mapGraphics.fillRect(starX - 1, starY + 1, 1, 1);
                    mapGraphics.fillRect(starX + 1, starY + 1, 1, 1);
                } else {
                    int count = (random.nextInt() & 3) - 1;
                    for (int i = 0; i < count; i++) {
                        mapGraphics.setColor(1073741823);
                        mapGraphics.fillRect(x + (random.nextInt() & 0x1f), y + (random.nextInt() & 0x1f), 1, 1);
                    }
                }
            }
        }
        if (tileIndexB != null && tileIndexB[index] > -1) {
            try {
                if (tileIndexB[index] >= tileCountB) {
                    tile = 0;
                } else {
                    tile = tileIndexB[index];
                }
                drawClippedTile(mapGraphics, x, y, 32, 32, tileAtlasB, tile, x, y, 20);
            } catch (Exception ex) {
                System.out.println("pppppppppppppppppppp" + ex + " " + tile + " " + tileCountB);
            }
        }
    }

    private static void drawMap(Graphics graphics) {
        int offsetX = -((camera.posX >> 8) * 32 / 16);
        int offsetY = -((camera.posY >> 8) * 32 / 16);
        mapTileX = offsetX / 32;
        mapTileY = offsetY / 32;
        int row = mapTileY;
        int y = 0;
        for (; row < mapHeight && y < 288; row++, y += 32) {
            int rowBase = row * mapWidth;
            int col = mapTileX;
            int x = 0;
            for (; col < mapWidth && x < 288; col++, x += 32) {
                drawTile(col + rowBase, x, y);
            }
        }
        tileOffsetX = offsetX % 32;
        tileOffsetY = offsetY % 32;
        camera.posX -= (0 - tileOffsetX << 8) * 16 / 32;
        camera.posY -= (0 - tileOffsetY << 8) * 16 / 32;
        mapGraphics.setClip(0, 0, 288, 288);
        mapGraphics.clipRect(0, 0, 288, 288);
        camera.posX += (0 - tileOffsetX << 8) * 16 / 32;
        camera.posY += (0 - tileOffsetY << 8) * 16 / 32;
        drawClippedImage(graphics, 0, 0, 256, 256, mapImage, 0 - tileOffsetX, 0 - tileOffsetY + 0, 20);
        lastMapOffsetX = offsetX;
        lastMapOffsetY = offsetY;
        mapValid = true;
    }

    private static void scrollMap(Graphics graphics, boolean full) {
        int offsetX = -(camera.posX >> 8) * 32 / 16;
        int offsetY = -(camera.posY >> 8) * 32 / 16;
        int dx = offsetX - lastMapOffsetX;
        int dy = offsetY - lastMapOffsetY;
        // small moves shift the cached map and redraw only the uncovered tiles
        if (dx < 32 && dx > -32 && dy < 32 && dy > -32 && mapValid) {
            int shiftX = 0;
            int rowShifted = 0;
            int colShifted = 0;
            if (dx != 0) {
                if (dx < 0) {
                    if (tileOffsetX + dx < 0) {
                        if (mapTileX > 0) {
                            mapTileX--;
                            tileOffsetX += 32 + dx;
                            colShifted = 1;
                            shiftX = 32;
                        }
                    } else {
                        tileOffsetX += dx;
                    }
                } else if (tileOffsetX + dx > 31) {
                    if (mapTileX < mapWidth - 1) {
                        mapTileX++;
                        tileOffsetX += dx - 32;
                        colShifted = 1;
                        shiftX = -32;
                    }
                } else {
                    tileOffsetX += dx;
                }
            }
            if (dy != 0) {
                if (dy < 0) {
                    if (tileOffsetY + dy < 0) {
                        if (mapTileY > 0) {
                            mapTileY--;
                            tileOffsetY += 32 + dy;
                            rowShifted = 1;
                        }
                    } else {
                        tileOffsetY += dy;
                    }
                } else if (tileOffsetY + dy > 31) {
                    if (mapTileY < mapHeight - 1) {
                        mapTileY++;
                        tileOffsetY += dy - 32;
                        rowShifted = 1;
                    }
                } else {
                    tileOffsetY += dy;
                }
            }
            if (colShifted != 0 || rowShifted != 0) {
                if (rowShifted != 0) {
                    if (dy > 0) {
                        for (int i = 0; i < 256; i += 32) {
                            mapGraphics.setClip(0, i, 288, 32);
                            mapGraphics.drawImage(mapImage, shiftX, -32, 20);
                        }
                    } else {
                        for (int i = 0; i < 256; i += 32) {
                            mapGraphics.setClip(0, 256 - i, 288, 32);
                            mapGraphics.drawImage(mapImage, shiftX, 32, 20);
                        }
                    }
                } else if (dx > 0) {
                    for (int i = 0; i < 256; i += 32) {
                        mapGraphics.setClip(i, 0, 32, 288);
                        mapGraphics.drawImage(mapImage, -32, 0, 20);
                    }
                } else {
                    for (int i = 0; i < 256; i += 32) {
                        mapGraphics.setClip(256 - i, 0, 32, 288);
                        mapGraphics.drawImage(mapImage, 32, 0, 20);
                    }
                }
            }
            camera.posX -= (0 - tileOffsetX << 8) * 16 / 32;
            camera.posY -= (0 - tileOffsetY << 8) * 16 / 32;
            if (colShifted != 0) {
                if (dx < 0) {
                    int row = mapTileY;
                    int y = 0;
                    for (; y < 288 && row < mapHeight; row++, y += 32) {
                        drawTile(mapTileX + row * mapWidth, 0, y);
                    }
                } else if (mapTileX + 8 < mapWidth) {
                    int col = mapTileX + 8;
                    int row = mapTileY;
                    int y = 0;
                    for (; y < 288 && row < mapHeight; row++, y += 32) {
                        drawTile(col + row * mapWidth, 256, y);
                    }
                }
            }
            if (rowShifted != 0) {
                if (dy < 0) {
                    int rowBase = mapTileY * mapWidth;
                    int col = mapTileX;
                    int x = 0;
                    for (; x < 288 && col < mapWidth; col++, x += 32) {
                        drawTile(col + rowBase, x, 0);
                    }
                } else if (mapTileY + 8 < mapHeight) {
                    int rowBase = (mapTileY + 8) * mapWidth;
                    int col = mapTileX;
                    int x = 0;
                    for (; x < 288 && col < mapWidth; col++, x += 32) {
                        drawTile(col + rowBase, x, 256);
                    }
                }
            }
            camera.posX += (0 - tileOffsetX << 8) * 16 / 32;
            camera.posY += (0 - tileOffsetY << 8) * 16 / 32;
            graphics.setClip(0, 0, 256, 278);
            graphics.drawImage(mapImage, 0 - tileOffsetX, 0 - tileOffsetY + 0, 20);
            lastMapOffsetX = offsetX;
            lastMapOffsetY = offsetY;
            return;
        }
        drawMap(graphics);
    }

    private static void renderWorld(Graphics graphics) {
        if (!cameraFrozen) {
            if (screenState == 9) {
                return;
            }
            int minX = -((mapWidth * 32 - 256 << 8) * 16 / 32);
            int minY = -((mapHeight * 32 - 256 << 8) * 16 / 32);
            if (cameraX > 0) {
                cameraX = 0;
            }
            if (cameraX < minX) {
                cameraX = minX;
            }
            if (cameraY > 0) {
                cameraY = chapter == 1 ? 3840 : 0;
            }
            if (cameraY < minY) {
                cameraY = minY;
            }
            // ease the camera towards its target
            camera.posX = (2 * camera.posX + cameraX) / 3;
            camera.posY = (2 * camera.posY + cameraY) / 3;
            camera.posX = camera.posX / 3 * 3;
            camera.posY = camera.posY / 3 * 3;
            if (camera.posX > 0) {
                camera.posX = 0;
            }
            if (camera.posX < minX) {
                camera.posX = minX;
            }
            if (camera.posY > 0) {
                camera.posY = 0;
            }
            if (camera.posY < minY) {
                camera.posY = minY;
            }
        }
        scrollMap(graphics, true);
        graphics.setClip(0, 0, 240, 320);
        graphics.clipRect(0, 0, 240, 320);
        drawCounter = 0;
        // group visible actors by layer; slot 0 of each list holds its length
        int[][] layers = new int[5][];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new int[128];
        }
        for (int i = 0; i < layers.length; i++) {
            layers[i][0] = 0;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && actors[i].inRange(0)) {
                layers[actors[i].layer][++layers[actors[i].layer][0]] = i;
            }
        }
        for (int i = 0; i < layers.length; i++) {
            for (int j = 1; j <= layers[i][0]; j++) {
                actors[layers[i][j]].draw(graphics);
            }
        }
        drawCounter = 0;
        if (focusActor.state == 16 && focusActor.action == 11) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (letterbox + letterboxSpeed > 0) {
            if (letterbox + letterboxSpeed < 28) {
                letterbox += letterboxSpeed;
            }
            graphics.setClip(0, 0, 240, 320);
            graphics.clipRect(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 256, letterbox);
            graphics.fillRect(0, 256 - letterbox, 256, letterbox);
        }
        drawHudPanel(graphics);
    }

    private static void drawHudPanel(Graphics graphics) {
        if (hudValid == 0) {
            hudValid = 1;
            hudSprite = Sprite.get(9);
            Graphics panelGraphics = hudPanel.getGraphics();
            panelGraphics.setColor(-4517598);
            panelGraphics.fillRect(0, 0, 240, 64);
            panelGraphics.setColor(-9830393);
            panelGraphics.fillRect(0, 0, 240, 5);
            panelGraphics.fillRect(0, 59, 240, 5);
            hudSprite.palette = 0;
            int baseX = 16;
            int baseY = -11;
            int ammoX = 5;
            int livesX = 0;
            hudSprite.draw(panelGraphics, 20, 16 + baseX, 58 + baseY, 16384);
            hudSprite.draw(panelGraphics, 20, 106 + ammoX + baseX, 61 + baseY, 16384);
            hudSprite.draw(panelGraphics, 24, 194 + livesX + baseX, 59 + baseY, 16384);
            hudSprite.draw(panelGraphics, 44, 235, 57, 16384);
            hudSprite.draw(panelGraphics, 7 + selectedWeapon << 2, 105 + ammoX + baseX, 62 + baseY, 16384);
            for (int i = 0; i < 5; i++) {
                if (i >= playerActor.health) {
                    hudSprite.palette = 1;
                }
                hudSprite.draw(panelGraphics, i << 2, 28 + baseX, 59 + baseY, 16384);
            }
            hudSprite.palette = 0;
            Sprite.get(12).draw(panelGraphics, 4, 14 + baseX, 62 + baseY, 16384);
            Sprite.get(11).draw(panelGraphics, selectedWeapon << 2, 93 + ammoX + baseX, 33 + baseY, 16384);
            if (objectiveIcon >= 0) {
                Sprite.get(15).draw(panelGraphics, objectiveIcon, 196 + livesX + baseX, 42 + baseY, 16384);
            }
            panelGraphics.setColor(6164498);
            panelGraphics.fillRect(125 + ammoX + baseX, 42 + baseY, 17, 7);
            panelGraphics.fillRect(191 + livesX + baseX, 52 + baseY, 13, 7);
            Sprite.get(12).draw(panelGraphics, 8, 180 + livesX + baseX, 46 + baseY, 16384);
            textColor = -1;
            drawBitmapText(panelGraphics, new StringBuffer().append("X ").append(lives).toString(), 192 + livesX + baseX, 53 + baseY, 20);
            textColor = -1;
            if (weaponAmmo[selectedWeapon] > 99) {
                weaponAmmo[selectedWeapon] = 99;
            }
            if (weaponAmmo[selectedWeapon] != -1 && weaponAmmo[selectedWeapon] <= 99) {
                drawBitmapText(panelGraphics, new StringBuffer().append("X ").append(weaponAmmo[selectedWeapon]).toString(), 126 + ammoX + baseX, 43 + baseY, 20);
            } else {
                // '{' is the infinity glyph of the bitmap font
                drawBitmapText(panelGraphics, "X {", 126 + ammoX + baseX, 43 + baseY, 20);
            }
            textColor = -16384;
        }
        graphics.drawImage(hudPanel, 0, 256, 20);
    }

    protected void keyPressed(int keyCode) {
        if (paused) {
            return;
        }
        if (inputDelay > 0) {
            return;
        }
        keyState = keyCodeToMask(keyCode);
        newKeys = ~lastKeys & keyState;
        lastKeys = keyState;
    }

    protected void keyRepeated(int keyCode) {
        if (paused) {
            return;
        }
        if (inputDelay > 0) {
            return;
        }
        keyState = keyCodeToMask(keyCode);
        newKeys = ~lastKeys & keyState;
        lastKeys = keyState;
    }

    protected void keyReleased(int keyCode) {
        if (paused) {
            return;
        }
        // a key released before its press was handled is cleared after the next frame
        if ((heldKeys & keyCodeToMask(keyCode)) != 0) {
            keyState &= ~keyCodeToMask(keyCode);
        } else {
            pendingRelease |= keyCodeToMask(keyCode);
        }
    }

    private static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -11:
                return 256;
            case -10:
                return 128;
            case -7:
                return 64;
            case -6:
                return 32;
            case -5:
                return 1;
            case -4:
                return 16;
            case -3:
                return 8;
            case -2:
                return 4;
            case -1:
                return 2;
            case KEY_POUND:
                return 1048576;
            case KEY_STAR:
                return 524288;
            case KEY_NUM0:
                return 512;
            case KEY_NUM1:
                return 1024;
            case KEY_NUM2:
                return 2048;
            case KEY_NUM3:
                return 4096;
            case KEY_NUM4:
                return 8192;
            case KEY_NUM5:
                return 16384;
            case KEY_NUM6:
                return 32768;
            case KEY_NUM7:
                return 65536;
            case KEY_NUM8:
                return 131072;
            case KEY_NUM9:
                return 262144;
            default:
                return 0;
        }
    }

    public void resumeGame() {
        if (paused) {
            paused = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        freeMemoryKb = Runtime.getRuntime().freeMemory() / 1024L;
        repaint();
    }

    public void pauseGame() {
        paused = true;
        redrawPending = true;
        Runtime.getRuntime().gc();
    }

    protected void clearActorImages() {
        for (int i = 0; i < 128; i++) {
            if (actors[i] != null) {
                actors[i].sprite = null;
            }
        }
    }

    protected void restoreActorImages() {
        for (int i = 0; i < 128; i++) {
            if (actors[i] != null) {
                actors[i].sprite = Sprite.get(actors[i].spriteId);
            }
        }
    }

    protected void hideNotify() {
        hidden = true;
        visible = false;
        redrawPending = true;
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        keyState = 0;
        pendingRelease = 0;
        inputDelay = 0;
        redrawAbout = true;
        switch (screenState) {
            case 0:
                // free the sprite data while in the background; it is reloaded in state 28
                paused = true;
                pausedBySystem = true;
                menuIndex = 0;
                stateTimer = 0;
                clearActorImages();
                for (int i = 0; i < 29; i++) {
                    Sprite.sprites[i].release();
                }
                Sprite.sprites = null;
                Runtime.getRuntime().gc();
                screenState = 28;
                break;
            case 3:
            case 4:
            case 9:
            case 10:
                pauseMusic();
                break;
            case 5:
                stateTimer = 0;
                break;
            case 18:
            case 20:
                menuIndex = 0;
                stateTimer = 0;
                savedState = screenState;
                screenState = 5;
                returnToDialog = true;
                break;
            case 28:
                paused = true;
                break;
            default:
                break;
        }
        System.gc();
        Runtime.getRuntime().totalMemory();
    }

    protected void showNotify() {
        paused = false;
        hidden = false;
        visible = true;
        switch (screenState) {
            case 3:
            case 4:
            case 9:
            case 10:
                if (soundEnabled) {
                    resumeMusic();
                }
                break;
            case 17:
                break;
            default:
                break;
        }
        if (pausedBySystem) {
            pausedBySystem = false;
        }
    }

    static void waitUntil(long delay) {
        while (System.currentTimeMillis() - lastFrameTime < delay) {
            Thread.yield();
        }
    }

    public void paint(Graphics graphics) {
        if (!paused) {
            updateAndRender(graphics);
        }
    }

    public void run() {
        setFullScreenMode(true);
        screenState = 8;
        frameCounter = 0;
        while (screenState != -1) {
            if (!paused) {
                Thread.yield();
                if (inputDelay > 0) {
                    inputDelay--;
                }
                long currentTimeMillis = System.currentTimeMillis();
                if (timerRunning) {
                    int elapsed = (int) (currentTimeMillis - lastFrameTime);
                    levelStats[5] += elapsed;
                    timerRunning = false;
                }
                lastFrameTime = currentTimeMillis;
                repaint();
                serviceRepaints();
                if (screenState != 8) {
                    waitUntil(66L);
                }
                frameCounter++;
            }
        }
        saveOrLoadProgress(true);
        cMIDlet.instance.destroyApp(true);
    }

    protected void updateAndRender(Graphics graphics) {
        if (paused) {
            return;
        }
        pressedKeys = ~heldKeys & keyState;
        releasedKeys = heldKeys & ~keyState;
        heldKeys = keyState;
        renderState(graphics);
        if (pendingRelease != 0) {
            keyState = 0;
        }
        pendingRelease = 0;
    }

    private void loadFont() {
        while (true) {
            try {
                loadDataFile("/d", true);
                InputStream resourceAsStream = "".getClass().getResourceAsStream("/d");
                for (int i = 0; i < 10; i++) {
                    resourceAsStream.read();
                }
                for (int i = 0; i < 768; i++) {
                    glyphBits[i] = resourceAsStream.read();
                }
                for (int i = 0; i < 96; i++) {
                    glyphWidths[i] = resourceAsStream.read();
                }
                for (int i = 0; i < 96; i++) {
                    glyphHeights[i] = resourceAsStream.read();
                }
                resourceAsStream.close();
                resourceAsStream = null;
                System.gc();
                return;
            } catch (Exception ex) {
                // try again
            }
        }
    }

    private static void drawBitmapText(Graphics graphics, String text, int x, int y, int anchor) {
        textDrew = false;
        int width = 0;
        int height = 7;
        int drawX = x;
        int drawY = y;
        int savedColor = textColor;
        if ((anchor & 0x2b) != 0) {
            for (int i = 0; i < text.length(); i++) {
                char charAt = text.charAt(i);
                if (charAt == '\n') {
                    height += 7;
                } else if (height == 7) {
                    if (charAt == ' ') {
                        width += 3;
                    } else if (charAt >= ' ') {
                        width += glyphWidths[charAt - 32] + 1;
                    }
                }
            }
            if ((anchor & 8) != 0) {
                drawX -= width - 1;
            } else if ((anchor & 1) != 0) {
                drawX -= width / 2;
            }
            if ((anchor & 0x20) != 0) {
                drawY -= height;
            } else if ((anchor & 2) != 0) {
                drawY -= height / 2;
            }
        }
        for (int i = 0; i < text.length(); i++) {
            int charAt = text.charAt(i);
            if (charAt == 32) {
                drawX += 3;
            } else if (charAt == 10) {
                drawX = x;
                if ((anchor & 9) != 0) {
                    int lineWidth = 0;
                    for (int j = i + 1; j < text.length(); j++) {
                        char next = text.charAt(j);
                        if (next == '\n') {
                            break;
                        }
                        if (next == ' ') {
                            lineWidth += 3;
                        } else if (next >= ' ') {
                            lineWidth += glyphWidths[next - 32] + 1;
                        }
                    }
                    if ((anchor & 8) != 0) {
                        drawX -= lineWidth - 1;
                    } else if ((anchor & 1) != 0) {
                        drawX -= lineWidth / 2;
                    }
                }
                drawY += 7;
            } else if (charAt < 32) {
                // control characters switch the text colour
                switch (charAt) {
                    case 1:
                        textColor = -1;
                        break;
                    case 2:
                        textColor = -16384;
                        break;
                    case 3:
                        textColor = -256;
                        break;
                    default:
                        break;
                }
            } else {
                charAt -= 32;
                int glyphWidth = glyphWidths[charAt];
                if (glyphWidth != 0) {
                    textDrew = true;
                    int glyphHeight = glyphHeights[charAt];
                    if (glyphHeight != 0) {
                        int base = charAt * 8;
                        int pixel = 0;
                        for (int row = 0; row < glyphHeight; row++) {
                            int bits = glyphBits[base + row];
                            int mask = 1;
                            for (int col = 0; col < glyphWidth; col++) {
                                pixelBuffer[pixel++] = (bits & mask) != 0 ? textColor : 0;
                                mask += mask;
                            }
                        }
                        graphics.setClip(0, 0, 240, 320);
                        graphics.clipRect(0, 0, 240, 320);
                        graphics.drawRGB(pixelBuffer, 0, glyphWidth, drawX, drawY, glyphWidth, glyphHeight, false);
                        drawX += glyphWidth + 1;
                    }
                }
            }
        }
        textColor = savedColor;
    }

    private static int splitLines(String text, String[] lines) {
        char[] charArray = text.toCharArray();
        int start = 0;
        int count = 0;
        for (int i = 0; i < charArray.length; i++) {
            if (charArray[i] == '\n') {
                lines[count++] = String.valueOf(charArray, start, i - start);
                start = i + 1;
            }
        }
        lines[count++] = String.valueOf(charArray, start, charArray.length - start);
        return count;
    }

    private static String getLine(String text, int index) {
        String line = "";
        int savedColor = textColor;
        int current = 0;
        for (int i = 0; i < text.length(); i++) {
            char charAt = text.charAt(i);
            if (charAt == '\n') {
                if (current == index) {
                    return line;
                }
                line = "";
                current++;
            } else if (charAt < ' ') {
                switch (charAt) {
                    case '\u0001':
                        textColor = -1;
                        break;
                    case '\u0002':
                        textColor = -13312;
                        break;
                    case '\u0003':
                        textColor = -256;
                        break;
                    default:
                        break;
                }
            } else {
                if (charAt == '}') {
                    charAt = '#';
                }
                line = new StringBuffer().append(line).append(charAt).toString();
            }
        }
        if (line != "" && current == index) {
            return line;
        }
        return null;
    }

    static void recordError(Exception exception, String message) {
        if (!errorRecorded) {
            errorRecorded = true;
            lastException = exception;
            errorMessage = message;
        }
    }

    static void loadSound(int index) {
        while (true) {
            try {
                System.gc();
                String name = new StringBuffer().append("/").append(index).append(trackIsWav[index] ? ".wav" : ".mid").toString();
                soundStreams[index] = random.getClass().getResourceAsStream(name);
                soundPlayers[index] = Manager.createPlayer(soundStreams[index], trackIsWav[index] ? "audio/x-wav" : "audio/midi");
                soundPlayers[index].prefetch();
                soundPlayers[index].realize();
                return;
            } catch (Exception ex) {
                // a handset that cannot play this track goes on without it
                recordError(ex, "loading sound");
                return;
            }
        }
    }

    static void loadAllSounds() {
        for (int i = 0; i < 10; i++) {
            loadSound(i);
        }
        System.gc();
    }

    static void playSound(int track) {
        if (soundEnabled && track >= 0 && track < 10 && soundPlayers[track] != null) {
            try {
                // let a playing sound finish unless it was interrupted twice already
                if (currentTrack != -1 && soundPlayers[currentTrack].getState() == Player.STARTED) {
                    if (trackRepeatCount != 2) {
                        trackPlaying = false;
                        trackRepeatCount++;
                        return;
                    }
                    stopSound();
                }
                currentTrack = track;
                soundPlayers[track].start();
                trackRepeatCount = 0;
                trackPlaying = true;
            } catch (Exception ex) {
            }
        }
    }

    public static void stopSound() {
        int track = currentTrack;
        if (track != -1 && track < 10) {
            try {
                while (soundPlayers[track].getState() == Player.STARTED) {
                    soundPlayers[track].stop();
                }
                currentTrack = -1;
            } catch (Exception ex) {
            }
        }
    }

    public static void playMusic(String name, String type) {
        stopMusic();
        createMusicPlayer(name, type);
        if (musicPlayer == null) {
            return;
        }
        resumeMusic();
    }

    public static void stopMusic() {
        if (musicPlayer == null) {
            return;
        }
        try {
            musicPlayer.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        musicPlayer.deallocate();
        musicPlayer.close();
        musicPlayer = null;
    }

    public static void resumeMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void pauseMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void createMusicPlayer(String name, String type) {
        try {
            musicPlayer = Manager.createPlayer(random.getClass().getResourceAsStream(name), type);
        } catch (Exception ex) {
            ex.printStackTrace();
            musicPlayer = null;
            return;
        }
        try {
            musicPlayer.realize();
        } catch (Exception ex) {
            ex.printStackTrace();
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
            return;
        }
        try {
            musicPlayer.prefetch();
        } catch (Exception ex) {
            ex.printStackTrace();
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        }
    }

    private static void loadSpriteSet(int index, String fileName) {
        Sprite.sprites[index] = new Sprite(index);
        try {
            loadDataFile(fileName, true);
            byte[] dataChunk = getDataChunk(0, false);
            Sprite.sprites[index].load(dataChunk, 0);
            dataChunk = null;
            System.gc();
        } catch (Exception ex) {
        }
    }

    static void drawClippedImage(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, Image image, int x, int y, int anchor) {
        if (x >= -32 && y >= -32 && x <= 256 && y < 320) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
            graphics.drawImage(image, x, y, anchor);
        }
    }

    static void drawClippedTile(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, Image image, int tile, int x, int y, int anchor) {
        if (x >= -32 && y >= -32 && x <= 256 && y < 320) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
            graphics.drawRegion(image, tile * 32, 0, 32, 32, 0, x, y, anchor);
        }
    }

    static void drawSplash(Graphics graphics) {
        actors = new Actor[128];
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(hudImage, 120, 160, 3);
        introTimer--;
    }

    public static boolean isEnemyNear() {
        for (int i = 0; i < 128; i++) {
            if (actors[i] != null && (actors[i].type & 0x10000) != 0 && Math.abs((actors[playerSlot].posY >> 8) - (actors[i].posY >> 8)) < 50
                    && Math.abs((actors[playerSlot].posX >> 8) - (actors[i].posX >> 8)) < 100
                    && (actors[playerSlot].posY == actors[i].posY || Math.abs((actors[playerSlot].posX >> 8) - (actors[i].posX >> 8)) < 100)
                    && cameraY >> 8 > -(actors[i].posY >> 8) && (cameraY >> 8) - 256 < -(actors[i].posY >> 8) && cameraX >> 8 > -(actors[i].posX >> 8)
                    && (cameraX >> 8) - 256 < -(actors[i].posX >> 8)) {
                return true;
            }
        }
        return false;
    }

    static int minOf(int first, int second) {
        return first > second ? second : first;
    }
}
