/*
 * Runs the game's start-up screens and front-end menus as a state machine keyed on sceneState,
 * with onKeyPress, draw and update each switching on the same value, so a state number has to mean
 * the same screen in all three. States 0 and 20 count timer and animStep to stage an intro
 * animation, then hand this scene, titleScreen and state 8 to loadScreen.switchScene. In state
 * 8, update raises a chain of scroll counters until scrollD passes 310 and the scene moves to
 * state 7. The images array is filled per state by loadImages and dropped by releaseStateImages,
 * and changeScene runs both in that order. The main menu in state 1 leads to a new game, which
 * rebuilds units from /bin/general.bin, and to the save slots, settings, help and about pages and
 * the two leave prompts.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Fields used here but not declared, such as graphics, images, timer, sceneState and the draw
 * helpers, are inherited from Scene or its supertypes.
 */
public class StartAssets extends Scene {

    /**
     * A cursor that several screens share: 0 to 6 on the main menu, 0 or 1 in settings, 0 to 5 on
     * the help pages. drawItemBar and drawSelectedItem also use it to pick a 15-pixel row.
     */
    public byte selectedIndex;
    public static Image background;

    /**
     * Once timer passes 22, update adds one per tick in state 20, so animStep equals timer minus
     * 22 from then on. paint uses it to pick frames 9 to 11 and to index bounceOffsets.
     */
    int animStep = 0;
    int rowSpacing = 8;
    /**
     * Nine vertical pixel offsets, used one per tick for a bounce. For example, the middle column
     * uses animStep minus 12, so timer 34 reads entry 0 and timer 42 reads entry 8.
     */
    int[] bounceOffsets = {-10, -5, 0, 5, 0, -1, -2, -1, 0};
    /**
     * The intro lays out three cells itemWidth by itemHeight, side by side from baseX, and centres
     * each image in its cell.
     */
    int baseX = 42;
    int baseY = 100;
    int itemWidth = 52;
    int itemHeight = 100;
    /**
     * The strips of background this tall at the top and bottom are redrawn over the drifting
     * particles, so the particles never show there.
     */
    int topBarHeight = 56;
    int bottomBarHeight = 56;
    /**
     * Menu rows are centred vertically in the band from menuTop to the bottom of the screen.
     */
    int menuTop = 284;
    /**
     * The row of menuImages[9] that drawBackground shows next during its blink window.
     */
    int slideCounter;

    /**
     * Five [x, y] particle positions, created on the first drawParticles call and moved on every
     * call after that.
     */
    short[][] particles;

    public StartAssets() {
        type = 1;
    }

    public void onKeyPress(int keyCode) {
        // States 0 and 6 share the logo handler. States 8 and 20 fall to the default, so keys are
        // ignored while those animations run.
        switch (sceneState) {
            case 0:
                handleLogoKey(keyCode);
                return;
            case 1:
                handleMainMenu(keyCode);
                return;
            case 2:
                handleHelp(keyCode);
                return;
            case 3:
                handleSaveSlots(keyCode);
                return;
            case 4:
                handleAbout(keyCode);
                return;
            case 5:
                handleSettings(keyCode);
                return;
            case 6:
                handleLogoKey(keyCode);
                return;
            case 7:
                handleTitleKey(keyCode);
                return;
            case 21:
                handleConfirmExit(keyCode);
                return;
            case 22:
                handleMoreGames(keyCode);
                return;
            case 23:
                handleVisitPortal(keyCode);
                return;
            default:
                return;
        }
    }

    public void draw() {
        switch (sceneState) {
            case 0:
                // Logo screen: a black fill, then image 14 at y 30 with image 6 centred just below
                // it, offset by image 14's height plus 10 pixels.
                graphics.setClip(0, 0, 240, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, GameCanvas.screenHeight);
                drawImageRegion(images[6], 120 - images[6].getWidth() / 2, 30 + images[14].getHeight() + 10, images[6].getWidth(), images[6].getHeight(), 0, 0);
                drawImageRegion(images[14], (240 - images[14].getWidth()) / 2, 30, images[14].getWidth(), images[14].getHeight(), 0, 0);
                // Image 15 appears from timer 30 on, the same threshold at which handleLogoKey
                // starts accepting keys.
                if (timer >= 30) {
                    drawImageRegion(images[15], 0, GameCanvas.screenHeight - images[15].getHeight(), images[15].getWidth(), images[15].getHeight(), 0, 0);
                    return;
                }
                return;
            case 1:
                drawMainMenu();
                // Soft-key labels sit 17 pixels above the bottom edge, at x 5 on the left and x
                // 223 on the right.
                drawSoftKey(5, (GameCanvas.screenHeight - 12) - 5, (byte) 0);
                drawSoftKey(223, (GameCanvas.screenHeight - 12) - 5, (byte) 1);
                return;
            case 2:
                drawBackground();
                drawHelp(32, GameCanvas.panelTop);
                return;
            case 3:
                drawSaveSlots();
                return;
            case 4:
                drawAbout(32, GameCanvas.panelTop);
                return;
            case 5:
                drawSettingsScene();
                drawSoftKey(5, (GameCanvas.screenHeight - 12) - 5, (byte) 0);
                drawSoftKey(223, (GameCanvas.screenHeight - 12) - 5, (byte) 1);
                return;
            case 6:
                drawSplashScene();
                return;
            case 7:
                drawTitle();
                return;
            case 8:
                drawBackground();
                return;
            case 20:
                graphics.setClip(0, 0, 240, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, GameCanvas.screenHeight);
                drawImageRegion(images[3], (240 - images[3].getWidth()) / 2, 0, images[3].getWidth(), images[3].getHeight(), 0, 0);
                // Up to timer 17, the three logo pieces sit still in the middle, right and left
                // cells. From 18 to 20 they slide down by (timer % 17) * rowSpacing, so timer 19
                // moves them 16 pixels. From 21 on they are no longer drawn.
                if (timer <= 17) {
                    drawImageRegion(images[4], baseX + itemWidth + ((itemWidth - images[4].getWidth()) / 2), baseY + ((itemHeight - images[4].getHeight()) / 2), images[4].getWidth(), images[4].getHeight(), 0, 0);
                    drawImageRegion(images[5], baseX + itemWidth + itemWidth + ((itemWidth - images[5].getWidth()) / 2), baseY + ((itemHeight - images[5].getHeight()) / 2), images[5].getWidth(), images[5].getHeight(), 0, 0);
                    drawImageRegion(images[6], baseX + ((itemWidth - images[6].getWidth()) / 2), baseY + ((itemHeight - images[6].getHeight()) / 2), images[6].getWidth(), images[6].getHeight(), 0, 0);
                } else if (timer <= 20) {
                    drawImageRegion(images[4], baseX + itemWidth + ((itemWidth - images[4].getWidth()) / 2), baseY + ((itemHeight - images[4].getHeight()) / 2) + ((timer % 17) * rowSpacing), images[4].getWidth(), images[4].getHeight(), 0, 0);
                    drawImageRegion(images[5], baseX + itemWidth + itemWidth + ((itemWidth - images[5].getWidth()) / 2), baseY + ((itemHeight - images[5].getHeight()) / 2) + ((timer % 17) * rowSpacing), images[5].getWidth(), images[5].getHeight(), 0, 0);
                    drawImageRegion(images[6], baseX + ((itemWidth - images[6].getWidth()) / 2), baseY + ((itemHeight - images[6].getHeight()) / 2) + ((timer % 17) * rowSpacing), images[6].getWidth(), images[6].getHeight(), 0, 0);
                }
                if (timer > 21) {
                    // The middle cell cycles images 9, 10 and 11 while animStep % 4 is below 3,
                    // and draws nothing when it is 3. From timer 34 it shows image 6 bouncing
                    // through bounceOffsets, then still after 42.
                    if (animStep % 4 < 3 && timer <= 33) {
                        drawImageRegion(images[9 + (animStep % 4)], baseX + itemWidth + ((itemWidth - images[9].getWidth()) / 2), baseY + ((itemHeight - images[9].getHeight()) / 2), images[9].getWidth(), images[9].getHeight(), 0, 0);
                    } else if (timer > 33) {
                        if (timer <= 42) {
                            drawImageRegion(images[6], baseX + itemWidth + ((itemWidth - images[6].getWidth()) / 2), baseY + ((itemHeight - images[6].getHeight()) / 2) + bounceOffsets[animStep - 12], images[6].getWidth(), images[6].getHeight(), 0, 0);
                        } else {
                            drawImageRegion(images[6], baseX + itemWidth + ((itemWidth - images[6].getWidth()) / 2), baseY + ((itemHeight - images[6].getHeight()) / 2), images[6].getWidth(), images[6].getHeight(), 0, 0);
                        }
                    }
                    // The right cell starts at timer 27 with its frame cycle shifted by one tick.
                    // From timer 47 it shows image 8 bouncing (animStep minus 25 gives indices 0
                    // to 8 through timer 55).
                    if (timer > 26 && (animStep - 1) % 4 < 3 && timer <= 46) {
                        drawImageRegion(images[9 + ((animStep - 1) % 4)], baseX + itemWidth + itemWidth + ((itemWidth - images[9].getWidth()) / 2), baseY + ((itemHeight - images[9].getHeight()) / 2), images[9].getWidth(), images[9].getHeight(), 0, 0);
                    } else if (timer > 46) {
                        if (timer <= 55) {
                            drawImageRegion(images[8], baseX + itemWidth + itemWidth + ((itemWidth - images[8].getWidth()) / 2), baseY + ((itemHeight - images[8].getHeight()) / 2) + bounceOffsets[animStep - 25], images[8].getWidth(), images[8].getHeight(), 0, 0);
                        } else {
                            drawImageRegion(images[8], baseX + itemWidth + itemWidth + ((itemWidth - images[8].getWidth()) / 2), baseY + ((itemHeight - images[8].getHeight()) / 2), images[8].getWidth(), images[8].getHeight(), 0, 0);
                        }
                    }
                    // The left cell starts last, at timer 29, shifted by three ticks. It ends on
                    // image 7, bouncing from timer 39 to 47 through animStep minus 17.
                    if (timer > 28 && (animStep - 3) % 4 < 3 && timer <= 38) {
                        drawImageRegion(images[9 + ((animStep - 3) % 4)], baseX + ((itemWidth - images[9].getWidth()) / 2), baseY + ((itemHeight - images[9].getHeight()) / 2), images[9].getWidth(), images[9].getHeight(), 0, 0);
                        return;
                    }
                    if (timer > 38) {
                        if (timer <= 47) {
                            drawImageRegion(images[7], baseX + ((itemWidth - images[7].getWidth()) / 2), baseY + ((itemHeight - images[7].getHeight()) / 2) + bounceOffsets[animStep - 17], images[7].getWidth(), images[7].getHeight(), 0, 0);
                            return;
                        } else {
                            drawImageRegion(images[7], baseX + ((itemWidth - images[7].getWidth()) / 2), baseY + ((itemHeight - images[7].getHeight()) / 2), images[7].getWidth(), images[7].getHeight(), 0, 0);
                            return;
                        }
                    }
                    return;
                }
                return;
            case 21:
                graphics.setClip(0, 0, 240, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, GameCanvas.screenHeight);
                drawImageRegion(images[0], (240 - images[0].getWidth()) / 2, 0, images[0].getWidth(), images[0].getHeight(), 0, 0);
                // The text is centred with anchor mode 1. The right label is placed 2 * charWidth
                // from the edge so that a two-character label ends at x 240.
                drawText("\u786e\u5b9a\u9000\u51fa\u5417\uff1f", 16777215, GameCanvas.font, 120, (GameCanvas.screenHeight - GameCanvas.lineHeight) / 2, 1, 0, 0);
                drawText("\u786e\u5b9a", 16777215, GameCanvas.font, 0, (GameCanvas.screenHeight - 5) - GameCanvas.lineHeight, 0, 0, 0);
                drawText("\u8fd4\u56de", 16777215, GameCanvas.font, 240 - (GameCanvas.charWidth * 2), (GameCanvas.screenHeight - 5) - GameCanvas.lineHeight, 0, 0, 0);
                return;
            case 22:
                graphics.setClip(0, 0, 240, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, GameCanvas.screenHeight);
                drawImageRegion(images[0], (240 - images[0].getWidth()) / 2, 0, images[0].getWidth(), images[0].getHeight(), 0, 0);
                // Three centred lines, spaced one lineHeight plus 5 pixels apart around the
                // vertical middle, with the same two corner labels as state 21.
                drawText("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 16777215, GameCanvas.font, 120, (((GameCanvas.screenHeight - GameCanvas.lineHeight) / 2) - 5) - GameCanvas.lineHeight, 1, 0, 0);
                drawText("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 16777215, GameCanvas.font, 120, (GameCanvas.screenHeight - GameCanvas.lineHeight) / 2, 1, 0, 0);
                drawText("wap.games.example", 16777215, GameCanvas.font, 120, ((GameCanvas.screenHeight - GameCanvas.lineHeight) / 2) + 5 + GameCanvas.lineHeight, 1, 0, 0);
                drawText("\u786e\u5b9a", 16777215, GameCanvas.font, 0, (GameCanvas.screenHeight - 5) - GameCanvas.lineHeight, 0, 0, 0);
                drawText("\u9000\u51fa", 16777215, GameCanvas.font, 240 - (GameCanvas.charWidth * 2), (GameCanvas.screenHeight - 5) - GameCanvas.lineHeight, 0, 0, 0);
                return;
            case 23:
                graphics.setClip(0, 0, 240, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, GameCanvas.screenHeight);
                drawImageRegion(images[0], (240 - images[0].getWidth()) / 2, 0, images[0].getWidth(), images[0].getHeight(), 0, 0);
                // Two centred lines: one ends just above the screen middle and the next starts 5
                // pixels below it.
                drawText("\u4f60\u786e\u5b9a\u8981\u8bbf\u95ee\u6e38\u620f", 16777215, GameCanvas.font, 120, (GameCanvas.screenHeight / 2) - GameCanvas.lineHeight, 1, 0, 0);
                drawText("\u9891\u9053\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f", 16777215, GameCanvas.font, 120, (GameCanvas.screenHeight / 2) + 5, 1, 0, 0);
                drawText("\u786e\u5b9a", 16777215, GameCanvas.font, 0, (GameCanvas.screenHeight - 5) - GameCanvas.lineHeight, 0, 0, 0);
                drawText("\u8fd4\u56de", 16777215, GameCanvas.font, 240 - (GameCanvas.charWidth * 2), (GameCanvas.screenHeight - 5) - GameCanvas.lineHeight, 0, 0, 0);
                return;
            default:
                return;
        }
    }

    public void update() {
        // Only states 0, 8 and 20 advance over time; every other state changes only through keys.
        switch (sceneState) {
            case 0:
                timer++;
                return;
            case 8:
                // Each layer starts scrolling only after the one before it has risen past its
                // image height, so the scroll counters start in sequence: scrollA, then scrollB,
                // scrollC and scrollD.
                scrollA += 15;
                if (scrollA > cloudImages[0].getHeight()) {
                    scrollB += 15;
                }
                if (scrollB > cloudImages[1].getHeight() - 15) {
                    scrollC += 15;
                }
                if (scrollC > cloudImages[2].getHeight()) {
                    scrollD += 15;
                }
                // With the title image h pixels tall, offsetY drops 15 per tick once scrollD
                // reaches h + 32 and is pinned to -15 once it reaches h + 62.
                if (scrollD >= menuImages[8].getHeight() + 17 + 15) {
                    offsetY -= 15;
                }
                if (scrollD >= menuImages[8].getHeight() + 17 + 45) {
                    offsetY = -15;
                }
                // After scrollD passes 310, the intro is done and the scene moves to state 7.
                if (scrollD > 310) {
                    switchState(sceneState, (byte) 7);
                    return;
                }
                return;
            case 20:
                timer++;
                // animStep starts counting at timer 23, which is what makes it equal timer minus
                // 22.
                if (timer > 22) {
                    animStep++;
                }
                // After about 70 ticks the intro ends. timer is reset before the handoff so that
                // later screens start their counting from zero.
                if (timer > 70) {
                    timer = 0;
                    sceneManager.loadScreen.switchScene(this, sceneManager.titleScreen, (byte) 8);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void onKeyRelease(int keyCode) {
    }

    public void setOwner(SceneManager sm) {
        sceneManager = sm;
    }

    public void onEnter() {
        // Drops the static background reference, then hands fixed id lists to releaseImages for the
        // menu, cloud and spriteBank arrays.
        background = null;
        int[] loadConfig = {0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        releaseImages(menuImages, loadConfig);
        int[] loadConfig2 = {0, 1, 2, 3};
        releaseImages(cloudImages, loadConfig2);
        int[] loadConfig3 = {1, 7, 11, 19, 20, 21, 22};
        releaseImages(spriteBank, loadConfig3);
    }

    public void changeScene(byte destState, byte targetState) {
        // Only when the target is 1 or 7 does the first argument go through releaseStateImages.
        // loadImages for the target always runs after that, so any release happens before the new
        // images load.
        switch (targetState) {
            case 1:
            case 7:
                releaseStateImages(destState);
                break;
            default:
                break;
        }
        loadImages(targetState);
    }

    public void releaseStateImages(byte stateId) {
        switch (stateId) {
            // Uses the same id list for spriteBank as onEnter and as loadImages case 3.
            case 3:
                int[] loadConfig = {1, 7, 11, 19, 20, 21, 22};
                releaseImages(spriteBank, loadConfig);
                return;
            case 6:
                int[] loadConfig2 = {0};
                releaseImages(images, loadConfig2);
                return;
            case 7:
            case 20:
                // Dropping images means every state that paints from it needs a loadImages call
                // before it is drawn.
                images = null;
                return;
            case 21:
            case 23:
                images = null;
                return;
            default:
                return;
        }
    }

    public void loadImages(byte stateId) {
        switch (stateId) {
            case 0:
                // Sixteen slots, filled only at 3 to 11, 14 and 15. Slots 0 to 2, 12 and 13 stay
                // null, and the state 0 and state 20 paint code reads only filled slots.
                images = new Image[16];
                images[3] = loadImage("/logo/bg.png");
                images[4] = loadImage("/logo/logo0.png");
                images[5] = loadImage("/logo/logo1.png");
                images[6] = loadImage("/logo/logo2.png");
                images[7] = loadImage("/logo/logo3.png");
                images[8] = loadImage("/logo/logo4.png");
                images[9] = loadImage("/logo/logo51.png");
                images[10] = loadImage("/logo/logo5.png");
                images[11] = loadImage("/logo/logo52.png");
                images[14] = loadImage("/logo/bgs.png");
                images[15] = loadImage("/logo/soundAsk.png");
                int[] loadConfig = {3, 8};
                loadSpriteSet(spriteBank, loadConfig, "normalUI");
                return;
            case 3:
                int[] loadConfig2 = {1, 7, 11, 19, 20, 21, 22};
                loadSpriteSet(spriteBank, loadConfig2, "normalUI");
                return;
            case 21:
            case 23:
                // A one-image array used by states 21 and 23. State 22 has no case here but paints
                // images[0], so it relies on this array still being in place.
                images = new Image[1];
                images[0] = loadImage("/logo/last.png");
                return;
            default:
                return;
        }
    }

    private void handleMainMenu(int keyCode) {
        switch (keyCode) {
            // -6 and -5 both confirm the highlighted entry. Each of the seven entries opens its
            // own state, or starts the game for entry 0.
            case -6:
            case -5:
                switch (selectedIndex) {
                    case 0:
                        // Unit data is rebuilt before the world screen is told to load event 1.
                        // startTime is zeroed first so the new game starts from zero.
                        loadGeneralData();
                        startTime = 0;
                        sceneManager.worldScreen.loadRequested = true;
                        sceneManager.worldScreen.loadEventData((short) 1);
                        sceneManager.loadScreen.switchScene(this, sceneManager.worldScreen, (byte) 0);
                        return;
                    case 1:
                        // The save slot list always opens on slot 0.
                        readSlotStages();
                        slotIndex = 0;
                        switchState(sceneState, (byte) 3);
                        return;
                    case 2:
                        switchState(sceneState, (byte) 23);
                        return;
                    case 3:
                        selectedIndex = 0;
                        switchState(sceneState, (byte) 5);
                        return;
                    case 4:
                        selectedIndex = 0;
                        switchState(sceneState, (byte) 2);
                        return;
                    case 5:
                        switchState(sceneState, (byte) 4);
                        return;
                    case 6:
                        switchState(sceneState, (byte) 21);
                        return;
                    default:
                        return;
                }
            case -4:
                // Forward wraps 6 to 0 and backward wraps 0 to 6. The other screens set
                // selectedIndex back to their own entry when they return, so the cursor comes back
                // where it was.
                selectedIndex = (byte) (selectedIndex + 1);
                if (selectedIndex >= 7) {
                    selectedIndex = 0;
                    return;
                }
                return;
            case -3:
                selectedIndex = (byte) (selectedIndex - 1);
                if (selectedIndex < 0) {
                    selectedIndex = 6;
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void handleSaveSlots(int keyCode) {
        switch (keyCode) {
            // Back returns to the menu with the cursor on entry 1, the entry that opened this
            // list.
            case -7:
                selectedIndex = 1;
                switchState(sceneState, (byte) 1);
                return;
            case -6:
            case -5:
                // A slot whose slotStages value is -1 or below ignores the confirm key.
                if (slotStages[slotIndex] > -1) {
                    selectedIndex = 0;
                    loadSlot(slotIndex);
                    sceneManager.loadScreen.switchScene(this, sceneManager.worldScreen, (byte) 0);
                    return;
                }
                return;
            case -2:
                // -2 and -1 step through the three slots 0 to 2, wrapping at both ends.
                slotIndex++;
                if (slotIndex > 2) {
                    slotIndex = 0;
                    return;
                }
                return;
            case -1:
                slotIndex--;
                if (slotIndex < 0) {
                    slotIndex = 2;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * slotStages[i] becomes the stage saved in slot i, or -1 for an empty slot.
     */
    private void readSlotStages() {
        for (int i = 0; i < slotStages.length; i++) {
            slotStages[i] = -1;
            DataInputStream in = GameState.readSlot(i);
            try {
                if (in != null) {
                    slotStages[i] = in.readShort();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the units, then puts the slot's game over them: the world loads its stage with the
     * leader on the saved cell.
     */
    private void loadSlot(int slot) {
        loadGeneralData();
        DataInputStream in = GameState.readSlot(slot);
        try {
            sceneManager.worldScreen.stage = in.readShort();
            sceneManager.worldScreen.cell = in.readShort();
            for (int i = 0; i < units.length; i++) {
                units[i].inParty = in.readBoolean();
                units[i].level = in.readShort();
                units[i].exp = in.readInt();
                units[i].hp = in.readInt();
            }
            for (int i = 0; i < Npc.flags.length; i++) {
                Npc.flags[i] = in.readBoolean();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        sceneManager.worldScreen.loadRequested = true;
    }

    private void handleSettings(int keyCode) {
        switch (keyCode) {
            case -7:
                selectedIndex = 3;
                switchState(sceneState, (byte) 1);
                return;
            case -6:
            case -5:
                // Row 0 sets musicOn and calls playMusic(0, -1) only when the flag was clear,
                // so confirming again does not restart playback. Row 1 clears the flag and stops
                // sound.
                if (selectedIndex == 0) {
                    if (!musicOn) {
                        musicOn = true;
                        playMusic(0, -1);
                    }
                } else {
                    musicOn = false;
                    stopSound();
                }
                selectedIndex = 3;
                switchState(sceneState, (byte) 1);
                return;
            case -4:
            case -3:
                // With two rows, adding one and taking the result mod 2 toggles the row, so both
                // -3 and -4 do the same thing.
                selectedIndex = (byte) (selectedIndex + 1);
                selectedIndex = (byte) (selectedIndex % 2);
                return;
            default:
                return;
        }
    }

    private void handleHelp(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                // Any of the three keys closes the help pages and puts the cursor back on menu
                // entry 4.
                selectedIndex = 4;
                switchState(sceneState, (byte) 1);
                return;
            case -4:
                selectedIndex = (byte) (selectedIndex + 1);
                selectedIndex = (byte) (selectedIndex % 6);
                return;
            case -3:
                // Adding 5 mod 6 steps back one page without going negative: page 0 becomes 5.
                selectedIndex = (byte) (selectedIndex + 5);
                selectedIndex = (byte) (selectedIndex % 6);
                return;
            default:
                return;
        }
    }

    private void handleAbout(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
                // selectedIndex is left alone, so the menu cursor is still on entry 5 when the
                // menu comes back.
                switchState(sceneState, (byte) 1);
                return;
            default:
                return;
        }
    }

    private void handleLogoKey(int keyCode) {
        // Keys are ignored until timer reaches 30. Both choices reset timer because the state 20
        // animation counts from zero.
        if (timer >= 30) {
            switch (keyCode) {
                case -7:
                    musicOn = false;
                    stopSound();
                    timer = 0;
                    switchState(sceneState, (byte) 20);
                    return;
                case -6:
                    // playMusic(14, 1) is called only when musicOn was clear, so a repeated
                    // press cannot start it twice.
                    if (!musicOn) {
                        musicOn = true;
                        playMusic(14, 1);
                    }
                    timer = 0;
                    switchState(sceneState, (byte) 20);
                    return;
                default:
                    return;
            }
        }
    }

    private void handleVisitPortal(int keyCode) {
        switch (keyCode) {
            case -7:
                switchState(sceneState, (byte) 1);
                return;
            case -6:
            case -5:
                // If platformRequest throws, the error is only printed, and exitRequested is still
                // set.
                try {
                    sceneManager.app.platformRequest("http://portal.example/gamecms/go/jpgd");
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
                sceneManager.exitRequested = true;
                return;
            default:
                return;
        }
    }

    private void handleConfirmExit(int keyCode) {
        switch (keyCode) {
            case -7:
                switchState(sceneState, (byte) 1);
                return;
            case -6:
            case -5:
                switchState(sceneState, (byte) 22);
                return;
            default:
                return;
        }
    }

    private void handleMoreGames(int keyCode) {
        switch (keyCode) {
            case -7:
                // In state 22, the -7 key leaves the game at once instead of going back to the
                // menu.
                sceneManager.exitRequested = true;
                return;
            case -6:
            case -5:
                try {
                    sceneManager.app.platformRequest("http://portal.example/gamecms/go/jpgd");
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
                sceneManager.exitRequested = true;
                return;
            default:
                return;
        }
    }

    private void handleTitleKey(int keyCode) {
        // Any key returns to the main menu
        switchState(sceneState, (byte) 1);
    }

    private void drawItemBar(int x, int y) {
        // The labels form a vertical strip of 15-pixel rows, so selectedIndex 3 takes the
        // 96-pixel-wide row at source y 45.
        drawImageRegion(menuImages[4], x, y, 96, 15, 0, selectedIndex * 15);
    }

    private void drawSelectedItem(int x, int y) {
        drawImageRegion(menuImages[3], x, y, 94, 15, 0, selectedIndex * 15);
    }

    private void drawArrow(int x, int y, int dir) {
        // Direction 0 draws the left arrow from menuImages[11]; any other value draws
        // menuImages[12].
        if (dir == 0) {
            drawImageRegion(menuImages[11], x, y, 21, 22, 0, 0);
        } else {
            drawImageRegion(menuImages[12], x, y, 21, 22, 0, 0);
        }
    }

    private void drawBackground() {
        // Draws the base image, then the particle layer three times. The translations of (80, 20)
        // and (60, 40) are each undone at once, so the layers sit at different offsets and later
        // drawing is back at the origin.
        drawImageRegion(background, 0, 0, background.getWidth(), background.getHeight(), 0, 0);
        drawParticles(menuImages[5]);
        graphics.translate(80, 20);
        drawParticles(menuImages[6]);
        graphics.translate(-80, -20);
        graphics.translate(60, 40);
        drawParticles(menuImages[7]);
        graphics.translate(-60, -40);
        // The top and bottom background strips are redrawn after the particles, which hides any
        // particle in those bands.
        drawImageRegion(background, 0, 0, background.getWidth(), topBarHeight, 0, 0);
        drawImageRegion(background, 0, GameCanvas.screenHeight - bottomBarHeight, background.getWidth(), bottomBarHeight, 0, GameCanvas.screenHeight - bottomBarHeight);
        // Every rising layer uses the bottom-bar line as its base. Its y is that line minus its
        // scroll counter until the counter reaches the image height, then stays fixed.
        if (scrollB > cloudImages[1].getHeight() - 15) {
            graphics.setClip(134, (GameCanvas.screenHeight - bottomBarHeight) - cloudImages[2].getHeight(), 240, cloudImages[2].getHeight());
            // Drawn with transform 2, a mirror, its x is max(254 - scrollC, 134), so it slides
            // left and stops at 134. Its y follows scrollB, the same as image 1.
            graphics.drawRegion(cloudImages[2], 0, 0, cloudImages[2].getWidth(), cloudImages[2].getHeight(), Sprite.TRANS_MIRROR, 254 - scrollC > 134 ? 254 - scrollC : 134, scrollB < cloudImages[1].getHeight() ? (GameCanvas.screenHeight - bottomBarHeight) - scrollB : (GameCanvas.screenHeight - bottomBarHeight) - cloudImages[1].getHeight(), 0);
        }
        if (scrollA > cloudImages[0].getHeight()) {
            graphics.setClip(0, (GameCanvas.screenHeight - bottomBarHeight) - cloudImages[3].getHeight(), 240, cloudImages[3].getHeight());
            // Image 3's x is max(220 - scrollB, 100). Image 1's x is min(scrollB - 120, 10), so it
            // slides in from the left and stops at 10.
            graphics.drawRegion(cloudImages[3], 0, 0, cloudImages[3].getWidth(), cloudImages[3].getHeight(), Sprite.TRANS_MIRROR, 220 - scrollB > 100 ? 220 - scrollB : 100, scrollB < cloudImages[1].getHeight() ? (GameCanvas.screenHeight - bottomBarHeight) - scrollB : (GameCanvas.screenHeight - bottomBarHeight) - cloudImages[1].getHeight(), 0);
            graphics.setClip(-60, (GameCanvas.screenHeight - bottomBarHeight) - cloudImages[1].getHeight(), 240, cloudImages[1].getHeight());
            graphics.drawImage(cloudImages[1], -120 + scrollB < 10 ? -120 + scrollB : 10, scrollB < cloudImages[1].getHeight() ? (GameCanvas.screenHeight - bottomBarHeight) - scrollB : (GameCanvas.screenHeight - bottomBarHeight) - cloudImages[1].getHeight(), 0);
        }
        // Image 0 rises first, at a fixed x of 60, clipped to a band as tall as itself.
        graphics.setClip(60, (GameCanvas.screenHeight - bottomBarHeight) - cloudImages[0].getHeight(), cloudImages[1].getWidth(), cloudImages[0].getHeight());
        graphics.drawImage(cloudImages[0], 60, scrollA < cloudImages[0].getHeight() ? (GameCanvas.screenHeight - bottomBarHeight) - scrollA : (GameCanvas.screenHeight - bottomBarHeight) - cloudImages[0].getHeight(), 0);
        if (scrollC > cloudImages[2].getHeight()) {
            graphics.setClip(0, 0, 240, GameCanvas.screenHeight);
            // The title drops in from above at y = scrollD - h. After scrollD passes h + 17 it is
            // held at y 17 plus offsetY. For example, with h = 80 and scrollD 45, the title is at
            // y -35.
            graphics.drawImage(menuImages[8], 120 - (menuImages[8].getWidth() / 2), scrollD <= menuImages[8].getHeight() + 17 ? scrollD - menuImages[8].getHeight() : (menuImages[8].getHeight() + 17) - menuImages[8].getHeight() + offsetY, 0);
        }
        // From scrollD 220 on, (frameCount / 2) % 10 gives ten steps of two frames each. Steps 0
        // to 2 show one 22-pixel row of menuImages[9] through a 43 by 22 clip. Each paint moves to
        // the next row. Steps 3 and 4 reset the row, and steps 5 to 9 draw nothing.
        if (scrollD >= 220 && (sceneManager.frameCount / 2) % 10 < 5) {
            if ((sceneManager.frameCount / 2) % 10 < 3) {
                graphics.setClip(81, ((GameCanvas.screenHeight - bottomBarHeight) - cloudImages[0].getHeight()) + 49, 43, 22);
                graphics.drawImage(menuImages[9], 81, (((GameCanvas.screenHeight - bottomBarHeight) - cloudImages[0].getHeight()) + 49) - (this.slideCounter * 22), 0);
                this.slideCounter++;
                return;
            }
            this.slideCounter = 0;
        }
    }

    private void drawInfoLine(int x, int y) {
        drawImageRegion(menuImages[2], x, y, 120, 17, 0, 0);
    }

    private void drawTitle() {
        drawBackground();
        // (frameCount % 25) / 13 is 0 for frames 0 to 12 of each 25, so the line shows for 13
        // frames and is hidden for 12.
        if ((sceneManager.frameCount % 25) / 13 == 0) {
            drawInfoLine(76, menuTop + ((GameCanvas.screenHeight - menuTop) - menuImages[2].getHeight()) / 2);
        }
    }

    private void drawMainMenu() {
        drawBackground();
        // The -10 and +10 translations net to zero. The left arrow lands at 49 + w and the right
        // at 170 - w, where w is the waveOffsets entry picked by (frameCount / 3) % 4, so the two
        // arrows move in mirror image.
        drawItemBar(92, menuTop + ((GameCanvas.screenHeight - menuTop) - 15) / 2);
        graphics.translate(-10, 0);
        drawArrow(59 + waveOffsets[(sceneManager.frameCount / 3) % 4], menuTop + ((GameCanvas.screenHeight - menuTop) - 22) / 2, 0);
        graphics.translate(10, 0);
        graphics.translate(10, 0);
        drawArrow(160 - waveOffsets[(sceneManager.frameCount / 3) % 4], menuTop + ((GameCanvas.screenHeight - menuTop) - 22) / 2, 1);
        graphics.translate(-10, 0);
    }

    private void drawSaveSlots() {
        drawBackground();
        drawSlotList(32, GameCanvas.panelTop);
    }

    private void drawSettingsScene() {
        drawBackground();
        // Same layout as the option screen, with a label at x 60 and the selected row at x 140.
        // The arrows land at 105 + w and 168 - w.
        drawImageRegion(menuImages[10], 60, menuTop + ((GameCanvas.screenHeight - menuTop) - 15) / 2, 27, 15, 0, 0);
        drawSelectedItem(140, menuTop + ((GameCanvas.screenHeight - menuTop) - 15) / 2);
        graphics.translate(-10, 0);
        drawArrow(115 + waveOffsets[(sceneManager.frameCount / 3) % 4], menuTop + ((GameCanvas.screenHeight - menuTop) - 22) / 2, 0);
        graphics.translate(10, 0);
        graphics.translate(10, 0);
        drawArrow(158 - waveOffsets[(sceneManager.frameCount / 3) % 4], menuTop + ((GameCanvas.screenHeight - menuTop) - 22) / 2, 1);
        graphics.translate(-10, 0);
    }

    private void drawSplashScene() {
        // Black screen, then three nested boxes centred on the middle line: 166 by 40, 160 by 32
        // and 145 by 22.
        fillRect(0, 0, 0, 240, GameCanvas.screenHeight, 0);
        fillRect(14330977, 40, (GameCanvas.screenHeight / 2) - 20, 166, 40, 0);
        fillRect(6698753, 42, (GameCanvas.screenHeight / 2) - 16, 160, 32, 0);
        fillRect(11631672, 47, (GameCanvas.screenHeight / 2) - 11, 145, 22, 0);
        drawImageRegion(menuImages[10], 60, (GameCanvas.screenHeight - 15) / 2, 27, 15, 0, 0);
        // Over the whole method the translations net to zero. The row lands at x 130, the left
        // arrow at 95 + w, and the right arrow, drawn untranslated, at 160 - w.
        graphics.translate(-10, 0);
        drawSelectedItem(140, (GameCanvas.screenHeight - 15) / 2);
        graphics.translate(10, 0);
        graphics.translate(-20, 0);
        drawArrow(115 + waveOffsets[(sceneManager.frameCount / 3) % 4], (GameCanvas.screenHeight - 22) / 2, 0);
        graphics.translate(20, 0);
        drawArrow(160 - waveOffsets[(sceneManager.frameCount / 3) % 4], (GameCanvas.screenHeight - 22) / 2, 1);
    }

    public void drawHelp(int x, int y) {
        drawPanelFrame(x, y);
        // stringTables[10] holds five entries per page: entry selectedIndex * 5 is the title, and the
        // next four are joined into the body. Page 2 uses title 10 and body 11 to 14.
        drawText(stringTables[10][selectedIndex * 5], 16773376, GameCanvas.font, x + 88, y + 12 + ((27 - GameCanvas.lineHeight) / 2), 1, 2, 0);
        // The arrows flank the title at x + 14 + w and x + 143 - w, 16 pixels below y.
        drawArrow((x + 88) - 69 + waveOffsets[(sceneManager.frameCount / 3) % 4] - 5, y + 21 - 5, 0);
        drawArrow((x + 88) + 60 - waveOffsets[(sceneManager.frameCount / 3) % 4] - 5, y + 21 - 5, 1);
        String text = "";
        for (int i = 1; i < 5; i++) {
            text += stringTables[10][(selectedIndex * 5) + i];
        }
        drawText(text, 0, 0, x + 12, y + 45, 152, 110);
    }

    private void drawAbout(int x, int y) {
        fillRect(0, 0, 0, 240, GameCanvas.screenHeight, 0);
        for (int i = 0; i < stringTables[9].length; i++) {
            // The block of rows is centred vertically: its top is (screenHeight - rows *
            // rowHeight) / 2 plus textOffsetY. Four rows of 20 on a 320-pixel screen start at 120
            // plus the offset.
            drawText(stringTables[9][i], 16777215, GameCanvas.font, 120, ((GameCanvas.screenHeight - (stringTables[9].length * GameCanvas.rowHeight)) / 2) + GameCanvas.textOffsetY + (i * GameCanvas.rowHeight), 1, 0, 0);
            drawSoftKey(5, (GameCanvas.screenHeight - 12) - 5, (byte) 0);
            drawSoftKey(223, (GameCanvas.screenHeight - 12) - 5, (byte) 1);
        }
    }

    private void loadGeneralData() {
        // Every slot gets a fresh Unit before reading starts, so slots beyond the record count
        // start as new objects.
        for (int i = 0; i < units.length; i++) {
            units[i] = new Unit();
        }
        DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream("/bin/general.bin"));
        try {
            // Header: a record count, then a short that is read and skipped. Each record also
            // starts with a short that is skipped.
            short length = inputStream.readShort();
            inputStream.readShort();
            for (int i2 = 0; i2 < length; i2++) {
                inputStream.readShort();
                // id, portraitId and nameIndex all take the record's position in the file, cast
                // through byte.
                units[i2].spriteId = units[i2].bspriteId = units[i2].nameIndex = units[i2].portraitId = units[i2].id = (short) (byte) i2;
                units[i2].job = inputStream.readShort();
                units[i2].troopType = inputStream.readShort();
                units[i2].moveRange = inputStream.readShort();
                units[i2].attackRange = inputStream.readShort();
                units[i2].leadership = inputStream.readShort();
                units[i2].level = inputStream.readByte();
                // One int sets both hp and maxHp, and one short sets both mp and maxMp, so every
                // unit starts at full strength.
                units[i2].hp = units[i2].maxHp = inputStream.readInt();
                units[i2].mp = units[i2].maxMp = inputStream.readShort();
                units[i2].attack = inputStream.readShort();
                units[i2].defense = inputStream.readShort();
                units[i2].magic = inputStream.readShort();
                units[i2].speed = inputStream.readShort();
                units[i2].hitRate = inputStream.readShort();
                units[i2].dodgeChance = inputStream.readShort();
                units[i2].attackGrowth = inputStream.readByte();
                units[i2].defenseGrowth = inputStream.readByte();
                units[i2].intelligenceGrowth = inputStream.readByte();
                units[i2].agilityGrowth = inputStream.readByte();
                units[i2].defaultWeapon = inputStream.readShort();
                units[i2].defaultArmor = inputStream.readShort();
                units[i2].defaultHelmet = inputStream.readShort();
                units[i2].defaultAccessory = inputStream.readShort();
                units[i2].weapon = inputStream.readShort();
                units[i2].armor = inputStream.readShort();
                units[i2].helmet = inputStream.readShort();
                units[i2].accessory = inputStream.readShort();
                // Negative entries fall back to the defaults
                if (units[i2].weapon < 0) {
                    units[i2].weapon = units[i2].defaultWeapon;
                }
                if (units[i2].armor < 0) {
                    units[i2].armor = units[i2].defaultArmor;
                }
                if (units[i2].helmet < 0) {
                    units[i2].helmet = units[i2].defaultHelmet;
                }
                if (units[i2].accessory < 0) {
                    units[i2].accessory = units[i2].defaultAccessory;
                }
                units[i2].aiType = inputStream.readByte();
                units[i2].animations = new short[6][4];
                // Six rows of three shorts are read per unit, and column 3 is computed. A sprite
                // with 8 frames and a start of 16 in column 2 gets 23.
                for (int i3 = 0; i3 < units[i2].animations.length; i3++) {
                    for (int i4 = 0; i4 < units[i2].animations[i3].length - 1; i4++) {
                        units[i2].animations[i3][i4] = inputStream.readShort();
                        // Last column holds the final frame of the animation
                        units[i2].animations[i3][3] = (short) ((GameCanvas.skills[units[i2].animations[i3][0]].frameCount + units[i2].animations[i3][2]) - 1);
                    }
                }
            }
            // The stream is closed only when the whole file reads without an exception.
            inputStream.close();
        } catch (Exception e) {
            // Read errors leave the remaining units at their defaults
        }
        // These run even after a read failure, so equipment, experience and flags are always set
        // up.
        initUnits();
        onLoaded();
        resetFlags();
    }

    private void initUnits() {
        for (int i = 0; i < units.length; i++) {
            // The equip ids may already have fallen back to the defaults. For levels above 1, unit
            // id 0 needs 100 + 20 * level experience and every other unit 110 + 20 * level; at
            // level 1 or below it is 50. At level 3 that is 160 and 170.
            units[i].equip(units[i].weapon, units[i].armor, units[i].helmet, units[i].accessory);
            units[i].exp = 0;
            units[i].nextExp = units[i].id == 0 ? units[i].level > 1 ? 100 + (20 * units[i].level) : 50 : units[i].level > 1 ? 110 + (20 * units[i].level) : 50;
        }
        // Only unit 0 starts in the party, and resetFlags also unlocks it.
        units[0].inParty = true;
        loadedCount++;
        resetCount++;
    }

    private void onLoaded() {
    }

    private void resetFlags() {
        units[0].unlocked = true;
        // Every flags and visited entry except index 0 is set true, and every states cell is set
        // to -2.
        for (int i = 0; i < Npc.flags.length; i++) {
            if (i != 0) {
                Npc.flags[i] = true;
            }
        }
        for (int i2 = 0; i2 < Npc.visited.length; i2++) {
            if (i2 != 0) {
                Npc.visited[i2] = true;
            }
        }
        for (int i3 = 0; i3 < Npc.states.length; i3++) {
            for (int i4 = 0; i4 < Npc.states[i3].length; i4++) {
                Npc.states[i3][i4] = -2;
            }
        }
    }

    private void drawParticles(Image particleImage) {
        // Particles start above the screen at y -23 minus a random value between topBarHeight and
        // three quarters of the screen height, so they enter at staggered times.
        if (this.particles == null) {
            this.particles = new short[5][2];
            for (int i = 0; i < 5; i++) {
                this.particles[i][1] = (short) (-23 - SceneManager.randomInt(this.topBarHeight, (GameCanvas.screenHeight * 3) / 4));
                this.particles[i][0] = (short) SceneManager.randomInt(0, 240);
            }
        }
        // drawBackground calls this three times per paint with different images, so the same five
        // particles are stepped three times per frame and appear in every layer at that layer's
        // offset.
        for (int i2 = 0; i2 < this.particles.length; i2++) {
            // A particle is drawn only when some of its 28 by 23 cell is past the left and top
            // edges.
            if (this.particles[i2][0] + 28 > 0 && this.particles[i2][1] + 23 > 0) {
                graphics.setClip(this.particles[i2][0], this.particles[i2][1], 28, 23);
                // The source strip holds four 28-pixel frames in 112 pixels. The frame is
                // ((frameCount / 4) + index) % 4, so at frameCount 13 particle 2 shows frame 1, at
                // offset 28.
                graphics.drawImage(particleImage, this.particles[i2][0] - (((((sceneManager.frameCount / 4) + i2) % 4) * 112) / 4), this.particles[i2][1], 0);
            }
            // y grows by one on every call, while x shrinks by one only on even frames, so
            // particles drift down and slowly left.
            if (sceneManager.frameCount % 2 == 0) {
                this.particles[i2][0]--;
            }
            this.particles[i2][1]++;
            // Once a particle has left on the left or below the bottom, it respawns at the top
            // with a random x on even frames. On odd frames it respawns at x 268, off the right
            // edge, with a random y in the middle band.
            if (this.particles[i2][0] <= -28 || this.particles[i2][1] > GameCanvas.screenHeight) {
                if (sceneManager.frameCount % 2 == 0) {
                    this.particles[i2][0] = (short) SceneManager.randomInt(0, 240);
                    this.particles[i2][1] = -23;
                } else {
                    this.particles[i2][0] = (short) (240 + 28);
                    this.particles[i2][1] = (short) SceneManager.randomInt(this.topBarHeight, (GameCanvas.screenHeight * 3) / 4);
                }
            }
        }
    }
}
