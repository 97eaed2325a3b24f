/*
 * Runs the game as a full-screen canvas with its own loop thread. The constructor loads equipment,
 * skill and string tables from resources into static arrays, sizes the Scene image arrays and
 * makes the title screen current. run() calls tick() about every 40 ms while the canvas is
 * visible; tick hands at most one buffered key to currentScreen, lets it update, then repaints
 * synchronously. Key callbacks only store codes, so screens see input on the loop thread.
 * hideNotify sets paused, after which paint shows a tip screen and only a key normalised to -6
 * resumes.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SceneManager extends FullCanvas implements Runnable {
    GameAppBase app;
    final boolean ready = false;
    boolean exitRequested;
    /**
     * Static so other classes can reach the active scene; tick, paint and the key and visibility
     * callbacks all dispatch to whatever it holds at that moment.
     */
    public static Scene currentScreen = null;
    Thread gameThread;
    /**
     * Each of startGameThread and stopGameThread rebuilds one of startTime and elapsedTime from
     * the other and the clock. For example, startTime 1000 and a start at 5000 give elapsedTime
     * 4000; a stop at 9000 then sets startTime to 5000.
     */
    private long startTime;
    private long elapsedTime;
    private long lastEventTime;
    private long frameStamp;
    private int tickCounter;
    public int frameCount;
    public int lastKey;
    GameState worldScreen;
    BattleAssets battleScreen;
    StartAssets titleScreen;
    LoadScene loadScreen;
    boolean paused;

    /**
     * Created when the class loads, so the static randomInt works before any SceneManager exists.
     */
    private static Random rng;
    /**
     * Volatile because showNotify and hideNotify write it on the platform event thread while run()
     * reads it on the loop thread.
     */
    private volatile boolean isVisible;
    /**
     * Each holds the latest raw key code until handleKeyInput consumes it. A value of 0 means
     * nothing is pending, and a second press before the next tick overwrites the first.
     */
    int pendingPressKey;
    int pendingReleaseKey;
    /**
     * When 1, the next paint while paused starts a new loop thread and resets this to 0.
     */
    byte restartFlag;

    static {
        SceneManager.rng = new Random();
    }

    protected SceneManager(GameAppBase app) {
        this.gameThread = null;
        this.lastEventTime = -1L;
        this.frameStamp = 0L;
        this.tickCounter = 0;
        this.frameCount = 0;
        this.lastKey = 0;
        this.worldScreen = null;
        this.battleScreen = null;
        this.titleScreen = null;
        this.loadScreen = null;
        this.paused = false;
        this.restartFlag = 0;
        this.app = app;
        this.titleScreen = new StartAssets();

        this.loadScreen = new LoadScene();
        this.worldScreen = new GameState();
        this.battleScreen = new BattleAssets();
        // Data loads before the string tables and before any screen becomes current. A read error
        // inside a loader is caught there, leaving that table's later entries null.
        this.loadEquipmentData();
        this.loadSkillData();
        Scene.spriteBank = new Image[24];
        Scene.logoImages = new Image[1];
        Scene.menuImages = new Image[13];
        Scene.cloudImages = new Image[4];
        Scene.battleImages = new Image[8];
        Scene.bgImages = new Image[1];
        Scene.effectImages = new Image[4];

        // Thirteen slots, one per resource read in loadStringTables.
        Scene.stringTables = new String[13][];
        this.loadStringTables();
        // Only the title and load screens get an owner here; the world and battle screens are
        // created without one.
        this.titleScreen.setOwner(this);
        this.loadScreen.setOwner(this);
        this.titleScreen.switchState((byte) -128, (byte) 0);
        SceneManager.currentScreen = this.titleScreen;
    }

    /**
     * Returns a value from min to max inclusive. The magnitude of nextInt() is reduced modulo the
     * span max + 1 - min and shifted by min, so randomInt(0, 99) yields 0..99 and randomInt(1,
     * 100) yields 1..100.
     */
    public static int randomInt(int min, int max) {
        int n = SceneManager.rng.nextInt();
        if (n < 0) {
            n = -n;
        }
        return n % (max + 1 - min) + min;
    }

    /**
     * Returns a permutation of 1..n. The array starts as 1..n, and each of the first n/2 positions
     * is swapped with a random position, so later positions move only when picked. n = 1 does no
     * swap, and n = 0 gives an empty array.
     */
    public static int[] shuffledIndices(int n) {
        final int[] array = new int[n];
        for (int i = 0; i < array.length; ++i) {
            array[i] = i + 1;
        }
        for (int j = 0; j < array.length / 2; ++j) {
            final int n2 = array[j];
            final int randomInt = randomInt(0, array.length - 1);
            array[j] = array[randomInt];
            array[randomInt] = n2;
        }
        return array;
    }

    /**
     * Reads big-endian values: a count and one ignored short, then per record one ignored short,
     * three bytes and ten shorts, 25 bytes in all. Each UnitStats takes its array index as id, not
     * the skipped short.
     */
    private void loadEquipmentData() {
        final DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("/bin/equipment.bin"));
        try {
            final short count = is.readShort();
            is.readShort();
            GameCanvas.items = new UnitStats[count];
            for (int i = 0; i < count; ++i) {
                GameCanvas.items[i] = new UnitStats();
                GameCanvas.items[i].id = (short) i;
                is.readShort();
                GameCanvas.items[i].kind = is.readByte();
                GameCanvas.items[i].level = is.readByte();
                GameCanvas.items[i].state = is.readByte();
                GameCanvas.items[i].hp = is.readShort();
                GameCanvas.items[i].attack = is.readShort();
                GameCanvas.items[i].defense = is.readShort();
                GameCanvas.items[i].speed = is.readShort();
                GameCanvas.items[i].exp = is.readShort();
                GameCanvas.items[i].gold = is.readShort();
                GameCanvas.items[i].mp = is.readShort();
                GameCanvas.items[i].maxHp = is.readShort();
                GameCanvas.items[i].maxMp = is.readShort();
            }
            is.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The header gives the record count and a fixed record length. Every record is read into the
     * same buffer, so parseSkillRecord must finish with it before the next readFully overwrites
     * it.
     */
    private void loadSkillData() {
        final DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("/bin/skill.bin"));
        try {
            final short count = is.readShort();
            GameCanvas.skills = new SpriteSheet[count];
            final byte[] array = new byte[is.readShort()];
            for (int i = 0; i < count; ++i) {
                is.readFully(array);
                GameCanvas.skills[i] = new SpriteSheet();
                GameCanvas.skills[i].id = (short) i;
                this.parseSkillRecord(array, GameCanvas.skills[i]);
            }
            is.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Consumes 22 bytes in a fixed order after a skipped short. element is copied into kind as
     * well, and three effect bytes close the record. Any further bytes in a longer record are
     * ignored.
     */
    private void parseSkillRecord(final byte[] array, final SpriteSheet spriteSheet) throws IOException {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        dataInputStream.readShort();
        spriteSheet.kind = (spriteSheet.element = dataInputStream.readByte());
        spriteSheet.cost = dataInputStream.readByte();
        spriteSheet.target = dataInputStream.readByte();
        spriteSheet.range = dataInputStream.readShort();
        spriteSheet.cooldown = dataInputStream.readShort();
        spriteSheet.hitType = dataInputStream.readByte();
        spriteSheet.power = dataInputStream.readShort();
        spriteSheet.hits = dataInputStream.readByte();
        spriteSheet.area = dataInputStream.readByte();
        spriteSheet.duration = dataInputStream.readShort();
        spriteSheet.moveType = dataInputStream.readByte();
        spriteSheet.tier = dataInputStream.readByte();
        spriteSheet.level = dataInputStream.readByte();
        spriteSheet.effects = new byte[3];
        for (int i = 0; i < spriteSheet.effects.length; ++i) {
            spriteSheet.effects[i] = dataInputStream.readByte();
        }
        dataInputStream.close();
        byteArrayInputStream.close();
    }

    private void loadStringTables() {
        // Screens look strings up by these fixed indices. System.gc runs once all thirteen loads
        // are done and their read buffers are garbage.
        Scene.stringTables[0] = this.readStringTable("/bin/generalName");
        Scene.stringTables[1] = this.readStringTable("/bin/monsterName");
        Scene.stringTables[2] = this.readStringTable("/bin/skillName");
        Scene.stringTables[3] = this.readStringTable("/bin/skillDiscription");
        Scene.stringTables[4] = this.readStringTable("/bin/equipmentName");
        Scene.stringTables[5] = this.readStringTable("/bin/equipmentDiscription");
        Scene.stringTables[6] = this.readStringTable("/bin/tip");
        Scene.stringTables[7] = this.readStringTable("/bin/systemMenu");
        Scene.stringTables[8] = this.readStringTable("/bin/music");
        Scene.stringTables[9] = this.readStringTable("/bin/about");
        Scene.stringTables[10] = this.readStringTable("/bin/help");
        Scene.stringTables[11] = this.readStringTable("/bin/over");
        Scene.stringTables[12] = this.readStringTable("/bin/task");
        System.gc();
    }

    private String[] readStringTable(final String s) {
        String[] table = null;
        final DataInputStream fileStream = new DataInputStream(this.getClass().getResourceAsStream(s));
        try {
            // header: its own length, then the payload length
            final short headerLength = fileStream.readShort();
            final int dataLength = fileStream.readInt();
            final byte[] array = new byte[dataLength];
            // The short and the int take 6 bytes, so skipping headerLength - 4 more lands on the
            // payload when headerLength counts the bytes after the short itself.
            fileStream.skipBytes(headerLength - 4);
            fileStream.readFully(array, 0, dataLength);
            fileStream.close();
            final DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(array));
            // Three payload bytes are ignored. The fourth, read as a signed byte, is the string
            // count, so at most 127 strings fit, and a negative count throws and leaves the table
            // null.
            dataStream.readByte();
            dataStream.readByte();
            dataStream.readByte();
            // Because table is assigned before the loop, a failed readUTF returns the array with
            // its remaining entries null. An error before this line returns null.
            table = new String[dataStream.readByte()];
            for (int i = 0; i < table.length; ++i) {
                table[i] = dataStream.readUTF();
            }
            dataStream.close();
        } catch (Exception ex) {
        }
        return table;
    }

    /**
     * Music restarts here only when not paused. hideNotify leaves paused true, so after a hide and
     * show the music waits for the resume key in keyPressed.
     */
    protected void showNotify() {
        this.isVisible = true;
        this.elapsedTime = System.currentTimeMillis() - this.startTime;
        if (this.gameThread == null) {
            this.startGameThread();
        }
        if (!this.paused && Scene.musicOn) {
            SceneManager.currentScreen.playMusic(Scene.musicId, -1);
        }
    }

    /**
     * run() stops ticking once isVisible is false, and paused keeps tick from updating until the
     * player resumes.
     */
    protected void hideNotify() {
        this.isVisible = false;
        this.paused = true;
        SceneManager.currentScreen.pause();
    }

    /**
     * Each call creates a new thread. An earlier thread exits at its next loop check, because
     * run() continues only while its own thread is gameThread.
     */
    public void startGameThread() {
        this.elapsedTime = System.currentTimeMillis() - this.startTime;
        (this.gameThread = new Thread(this)).start();
    }

    /**
     * Clearing gameThread ends run() after its current iteration; the thread is neither
     * interrupted nor joined.
     */
    public void stopGameThread() {
        this.startTime = System.currentTimeMillis() - this.elapsedTime;
        this.gameThread = null;
    }

    public void tick() {
        if (SceneManager.currentScreen == null || this.paused) {
            return;
        }
        this.handleKeyInput();
        // Set before update so the screen can clear it to skip this frame's repaint.
        // serviceRepaints then waits until paint has run, keeping drawing in step with update.
        Scene.needRepaint = true;
        SceneManager.currentScreen.update();
        if (Scene.needRepaint) {
            this.repaint();
            this.serviceRepaints();
        }
        // Exit is checked after the frame is drawn; stopGameThread makes run() leave its loop once
        // this tick returns.
        if (this.exitRequested) {
            this.stopGameThread();
            this.app.notifyDestroyed();
        }
        ++this.frameCount;
        // frameCount runs from 0 to 10000 and then wraps to 0.
        if (this.frameCount > 10000) {
            this.frameCount = 0;
        }
    }

    protected void keyPressed(final int n) {
        // While paused the press is consumed. Only a key normalised to -6 clears paused,
        // restarting music if it is on, and no key reaches the screen.
        if (this.paused) {
            if (this.normalizeKey(n) == -6) {
                if (Scene.musicOn) {
                    SceneManager.currentScreen.playMusic(Scene.musicId, -1);
                }
                this.paused = false;
            }
            return;
        }
        this.pendingPressKey = n;
    }

    protected void keyReleased(final int n) {
        this.pendingReleaseKey = n;
    }

    /**
     * Delivers at most one event per tick, and a press takes priority, so a release pending
     * alongside a press waits for the next tick.
     */
    private void handleKeyInput() {
        if (this.pendingPressKey != 0) {
            Scene.keyHandled = true;
            SceneManager.currentScreen.onKeyPress(this.normalizeKey(this.pendingPressKey));
            this.pendingPressKey = 0;
        } else if (this.pendingReleaseKey != 0) {
            SceneManager.currentScreen.onKeyRelease(this.normalizeKey(this.pendingReleaseKey));
            this.pendingReleaseKey = 0;
        }
    }

    /**
     * Folds numeric-pad codes onto negative codes: 50, 56, 52 and 54 (keys 2, 8, 4, 6) become -1
     * to -4. 53 and 42 (keys 5 and *) join -5 and -6 as -6, and 35 (key #) joins -7. Any other
     * code, 51 included, comes back unchanged.
     */
    private int normalizeKey(final int n) {
        switch (n) {
            case -1:
            case 50: {
                return -1;
            }
            case -2:
            case 56: {
                return -2;
            }
            case -3:
            case 52: {
                return -3;
            }
            case -4:
            case 54: {
                return -4;
            }
            case -5:
            case 42:
            case 53:
            case -6: {
                return -6;
            }
            case -7:
            case 35: {
                return -7;
            }
            case 51: {
                return 51;
            }
            default: {
                return n;
            }
        }
    }

    protected void paint(final Graphics graphics) {

        // Scene.graphics is valid only during paint and is cleared afterwards, so screens must do
        // their drawing from draw().
        Scene.graphics = graphics;
        if (this.paused) {
            if (this.restartFlag == 1) {
                this.startGameThread();
                this.restartFlag = 0;
            }
            // The pause screen covers the full 240 by screenHeight area and places tips[0]
            // vertically centred by taking one lineHeight off the height before halving.
            graphics.setClip(0, 0, 240, GameCanvas.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, GameCanvas.screenHeight);
            graphics.setColor(16777215);
            // 16777215 is white; the tip is centred on x 120 of a fixed 240-pixel width.
            graphics.drawString(GameCanvas.tips[0], 120, (GameCanvas.screenHeight - GameCanvas.lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            SceneManager.currentScreen.draw();
        }
        Scene.graphics = null;
    }

    /**
     * Each visible iteration ticks, then sleeps for the rest of a 40 ms frame, about 25 frames a
     * second. A 15 ms tick sleeps 25 ms, while a tick of 40 ms or more still sleeps 10 ms. An
     * interrupt ends the loop silently.
     */
    public void run() {
        final Thread currentThread = Thread.currentThread();
        try {
            while (currentThread == this.gameThread) {
                if (this.isVisible) {
                    Scene.frameCounter++;
                    final long currentTimeMillis = System.currentTimeMillis();
                    this.tick();
                    final long n = 40L - (System.currentTimeMillis() - currentTimeMillis);
                    if (n > 0L) {
                        Thread.sleep(n);
                    } else {
                        Thread.sleep(10L);
                    }
                }
            }
        } catch (InterruptedException ex) {
        }
    }
}
