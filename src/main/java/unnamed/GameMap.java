/*
 * Holds one tile map at a time and drives everything drawn on it. loadMap reads a binary grid
 * file, then places props, actors, NPCs and boxes chosen by map id and quest progress, and slices
 * the matching tileset. updateCamera and render are the per-frame entry points. updateCamera
 * advances the player, camera pans and screen shake, and turns the exit tile under the player into
 * a map change. render draws the layers, actors, scripted scenes, rain and the map name banner;
 * several of its steps also count frames and advance GameCanvas.questStage, so scene timing
 * depends on how often it is called. saveState and loadState keep camera, map id and box state in
 * record 2 of an RMS store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All geometry is in world pixels except where a method turns tile indices into pixels with <<4.
 * One tile is 16 px and the view is 240 by 320 px; the camera clamping and the visible-tile loop
 * in render both assume these sizes.
 */
public final class GameMap {

    /**
     * Map size in tiles, taken from the loaded ground grid. Stored as bytes, so each side can hold
     * at most 127 tiles before the cast wraps.
     */
    private byte mapWidth;
    private byte mapHeight;

    /**
     * Id of the loaded map. It is the draw filter for boxes, the index into GameData.mapNames, and
     * the key for the prop, actor, NPC and exit switches.
     */
    private byte mapId;
    /**
     * Top-left world pixel of the view. Layer offsets are set to its negation, with a 1 px jitter
     * added while shaking; render subtracts it from every world position it draws.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Restore point for restoreCamera. It is refreshed on every explicit placement and at the
     * start of each idle updateCamera, so restoreCamera undoes any camera move made since then.
     */
    private int lastCameraX;
    private int lastCameraY;
    /**
     * Built from overlayGrid and drawn after frontLayer, so its tiles cover the ground. It is also
     * the layer handed to actor and player updates.
     */
    private TileMap backLayer;
    /**
     * Built from groundGrid and drawn first in render.
     */
    private TileMap frontLayer;
    /**
     * Row-major [row][column] byte grids, read from the .map file in the order ground, overlay,
     * collision. collisionGrid is not handed to a TileMap; its nonzero values show arrows in
     * render and are exit codes in updateCamera.
     */
    private byte[][] groundGrid;
    private byte[][] overlayGrid;
    private byte[][] collisionGrid;
    /**
     * The whole tileset strip. It is held only while loadTiles cuts it into 16 px tiles, then
     * released.
     */
    private Image tileImage;
    /**
     * Tile slices shared by both layers. There are 77 slots, so the widest strip the loop can fill
     * without overrunning is 77*16 = 1232 px.
     */
    private Image[] tileImages;
    /**
     * Prop instances placed per map. Each frame they are drawn in two passes around the player for
     * depth and passed to the enemy, sprite and player updates.
     */
    private Vector mapObjects;
    /**
     * Actors that get health bars, damage effects, kill popups and quest kill counting. The list
     * is emptied and refilled on each map load.
     */
    private Vector sprites;
    /**
     * Wanderer instances, kept apart from sprites. They are updated and drawn in their own loop
     * after the projectiles, and they grant their own kill popups.
     */
    private Vector taotieSprites;

    // player reference
    private Hero player;
    /**
     * Pickup instances. They are painted each frame but not updated in this class; they are passed
     * to player.update.
     */
    private Vector staticNpcs;
    /**
     * Enemy instances. They are updated inside render on every frame, whatever the value of
     * GameCanvas.state.
     */
    private Vector dynamicNpcs;
    /**
     * Projectile2 instances, and the one list loadMap does not clear. Each entry carries the id of
     * the map it was made for, and render draws it only while that map is loaded.
     */
    private Vector boxes;
    private Vector effects;

    /**
     * Set once the map 2 box has been spawned, so later visits do not spawn a second one.
     * saveState stores it combined with the box's current state.
     */
    private boolean boxTaken;
    private Image rainImage;
    /**
     * A fixed pool of ten drops, drawn with rainImage on every map whose tileset has rain.
     */
    private AnimatedSprite[] rainDrops;

    /**
     * Shared image. render clips a 17 by 18 px region at its origin for the map 8 scene and passes
     * the whole image to actor icon and hit drawing.
     */
    private Image faceImage;
    /**
     * Image used by every kill popup that render creates.
     */
    private Image starImage;
    /**
     * ImageEffect instances drawn each render. The list is cleared on every map load, filled by
     * kills in render and passed to player.pickUpItems.
     */
    private Vector popups;
    /**
     * Loaded by the first refreshBoxes call and kept across map changes.
     */
    private Image boxImage;

    /**
     * Four images for the map 8 scripted scene. loadNpcs loads them only for map 8 and resets them
     * to null for every other map, so the map 8 branch of render is the only reader.
     */
    private Image[] tImages;
    /**
     * Two frames of the overlay figure; frameIndex picks which one is drawn.
     */
    private Image[] guanyinImages;
    /**
     * Second overlay image, positioned by bubbleX and bubbleY. Only map 8 past quest stage 86
     * loads it.
     */
    private Image ruLaiImage;
    /**
     * Frame counter shared by several scripted stages. Only render changes it, and a stage often
     * starts from the value the previous stage left. As a byte it must stay within -128..127.
     */
    private byte animCounter;
    /**
     * World position of the two-frame overlay. It starts at (96,320) and is moved by stages 120
     * and 134, or pinned to the camera.
     */
    private int targetX = 96;
    private int targetY = 320;
    /**
     * Index into guanyinImages, so only 0 and 1 are valid.
     */
    private int frameIndex;
    /**
     * World position of ruLaiImage. The value -100 keeps it off screen until a stage places it.
     */
    private int bubbleX = -100;
    private int bubbleY = -100;

    /**
     * Number of render calls left that show the map name banner.
     */
    private byte messageTimer;

    /**
     * True while a scripted pan runs. During a pan, updateCamera skips pickups and exit checks.
     */
    private boolean moving;
    /**
     * Pan position and goal, in pixels. All four are multiples of 16 because they come from tile
     * indices, so 4 px steps land exactly on the goal.
     */
    private int curX;
    private int curY;
    private int destX;
    private int destY;

    /**
     * Frames of screen shake left, counted down in updateCamera.
     */
    private int shakeTimer;

    /**
     * Owning canvas, used for repaints, HUD layout and the talk icon.
     */
    private GameCanvas game;

    public final byte getMapId() {
        return mapId;
    }

    /**
     * Creates the ten drops once; render reuses them for every rainy map.
     */
    private void initRainDrops() {
        rainDrops = new AnimatedSprite[10];
        for(int i=0; i<10;++i) rainDrops[i] = new AnimatedSprite();
    }

    /**
     * Replaces the whole map in a fixed order: loading screen, grid read, props, tiles, actors,
     * NPCs, boxes. loadTiles must come after the grid read because it sizes the map from
     * groundGrid. Camera and player position are not touched here, so callers follow up with
     * focusOn, setCameraPos or setPosition.
     */
    public final void loadMap(int id) {

        // Shows the loading screen, and the next line repaints so it appears before the blocking
        // resource reads below.
        LoadingScreen.getInstance().load(true);

        game.refreshScreen();
        // The GC request, short delay and cleared keys run before any new data is loaded. Keys
        // held during the transition therefore do not act on the new map.
        System.gc();
        GraphicsUtil.delay(100);
        GameCanvas.clearKeys();
        popups.removeAllElements();
        // The banner stays up for the next 30 render calls.
        messageTimer = 30;
        // mapId is set early, so everything below and the next render already treat the new map as
        // current.
        mapId = (byte)id;

        // The old grids are dropped and collected before the new ones are allocated, so only one
        // map's grids are held at a time.
        groundGrid = null;
        overlayGrid = null;
        collisionGrid = null;
        System.gc();

        // mapSize[0] is the row count and mapSize[1] the column count. loadTiles later takes the
        // width from groundGrid[0].length.
        int[] mapSize = new int[2];
        // The resource path is /mapdata/<id>.map, for example /mapdata/12.map for id 12.
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/mapdata/").append(id).append(".map").toString());

        DataInputStream reader = new DataInputStream(in);
        try {

            // File layout: two big-endian ints (rows, then columns), then rows*columns bytes for
            // each of the three grids. A map of 20 rows and 15 columns is therefore 8 + 3*300 =
            // 908 bytes.
            mapSize[0] = reader.readInt();
            mapSize[1] = reader.readInt();

            // All three grids get the same size, so a tile index valid in one is valid in the
            // others.
            groundGrid = new byte[mapSize[0]][mapSize[1]];
            overlayGrid = new byte[mapSize[0]][mapSize[1]];
            collisionGrid = new byte[mapSize[0]][mapSize[1]];

            // Bytes fill one row left to right before moving to the next row, matching the
            // [row][column] indexing used everywhere else.
            for (int i = 0; i < mapSize[0]; ++i) {
                for (int j = 0; j < mapSize[1]; ++j) {
                    groundGrid[i][j] = reader.readByte();
                }
            }

            for (int i = 0; i < mapSize[0]; ++i) {
                for (int j = 0; j < mapSize[1]; ++j) {
                    overlayGrid[i][j] = reader.readByte();
                }
            }

            for (int i = 0; i < mapSize[0]; ++i) {
                for (int j = 0; j < mapSize[1]; ++j) {
                    collisionGrid[i][j] = reader.readByte();
                }
            }

        }
        catch (IOException e) {
            System.out.println("load map error!@");
        }
        finally {
            // The stream is closed whether or not the read succeeded.
            try {
                reader.close();
            }
            catch (IOException e2) {
                System.out.println("get map data error");
            }
        }
        // Props are rebuilt from scratch on every load; an id with no case gets none.
        mapObjects.removeAllElements();
        switch (id) {
            // Prop positions here are world pixels, followed by two more ints and two flags as
            // Prop defines them. One image is loaded per kind and shared by each prop of that
            // kind.
            case 24:
                {
                    Image light_ = GraphicsUtil.loadImage("/obj/light");
                    mapObjects.addElement(new Prop(light_, 80, 256, 8, 8, false, true));
                    mapObjects.addElement(new Prop(light_, 144, 256, 8, 8, false, true));
                    Image bottle_ = GraphicsUtil.loadImage("/obj/bottle");
                    mapObjects.addElement(new Prop(bottle_, 16, 128, 24, 20, false, true));
                    mapObjects.addElement(new Prop(bottle_, 16, 176, 24, 20, false, true));
                    Image flower_ = GraphicsUtil.loadImage("/obj/flower");
                    mapObjects.addElement(new Prop(flower_, 48, 272, 16, 16, false, true));
                    mapObjects.addElement(new Prop(flower_, 176, 272, 16, 16, false, true));
                    Image guizi_ = GraphicsUtil.loadImage("/obj/guizi");
                    mapObjects.addElement(new Prop(guizi_, 16, 48, 48, 32, false, true));
                    mapObjects.addElement(new Prop(guizi_, 192, 48, 48, 32, false, true));
                    Image bed_ = GraphicsUtil.loadImage("/obj/bed");
                    mapObjects.addElement(new Prop(bed_, 112, 0, 48, 112, false, true));
                    Image pingfeng_ = GraphicsUtil.loadImage("/obj/pingfeng");
                    mapObjects.addElement(new Prop(pingfeng_, 80, 80, 96, 24, false, true));
                    break;
                }
            // Maps 5, 6, 0 and 12 reuse the same /obj/lu image at different spots.
            case 5:
                {
                    Image lu_ = GraphicsUtil.loadImage("/obj/lu");
                    mapObjects.addElement(new Prop(lu_, 138, 176, 40, 20, false, true));
                    Image zhu_ = GraphicsUtil.loadImage("/obj/zhu");
                    mapObjects.addElement(new Prop(zhu_, 48, 32, 24, 16, false, true));
                    mapObjects.addElement(new Prop(zhu_, 48, 192, 24, 16, false, true));
                    mapObjects.addElement(new Prop(zhu_, 240, 32, 24, 16, false, true));
                    mapObjects.addElement(new Prop(zhu_, 240, 192, 24, 16, false, true));
                    mapObjects.addElement(new Prop(zhu_, 48, 336, 24, 16, false, true));
                    mapObjects.addElement(new Prop(zhu_, 240, 336, 24, 16, false, true));
                    break;
                }
            case 6:
                {
                    Image lu_ = GraphicsUtil.loadImage("/obj/lu");
                    mapObjects.addElement(new Prop(lu_, 138, 144, 40, 20, false, true));
                    mapObjects.addElement(new Prop(lu_, 138, 256, 40, 20, false, true));
                    mapObjects.addElement(new Prop(lu_, 138, 368, 40, 20, false, true));
                    break;
                }
            case 0:
                {
                    Image lu_ = GraphicsUtil.loadImage("/obj/lu");
                    mapObjects.addElement(new Prop(lu_, 106, 208, 40, 20, false, true));
                    break;
                }
            // Maps 16 and 18 share this case, so they get the same four trees at the same places.
            case 16:
            case 18:
                {
                    Image tree_ = GraphicsUtil.loadImage("/obj/tree0");
                    mapObjects.addElement(new Prop(tree_, 32, 48, 24, 32, true, true));
                    mapObjects.addElement(new Prop(tree_, 64, 112, 24, 32, true, true));
                    mapObjects.addElement(new Prop(tree_, 128, 224, 24, 32, true, true));
                    mapObjects.addElement(new Prop(tree_, 192, 224, 24, 32, true, true));
                    break;
                }
            case 19:
                {
                    Image tree_ = GraphicsUtil.loadImage("/obj/tree0");
                    mapObjects.addElement(new Prop(tree_, 16, 128, 24, 32, true, true));
                    mapObjects.addElement(new Prop(tree_, 32, 144, 24, 32, true, true));
                    mapObjects.addElement(new Prop(tree_, 144, 176, 24, 32, true, true));
                    mapObjects.addElement(new Prop(tree_, 288, 208, 24, 32, true, true));
                    break;
                }
            case 17:
                {
                    Image tree_ = GraphicsUtil.loadImage("/obj/tree0");
                    mapObjects.addElement(new Prop(tree_, 16, 16, 24, 32, true, true));
                    mapObjects.addElement(new Prop(tree_, 288, 96, 24, 32, true, true));
                    mapObjects.addElement(new Prop(tree_, 144, 208, 24, 32, true, true));
                    mapObjects.addElement(new Prop(tree_, 240, 272, 24, 32, true, true));
                    mapObjects.addElement(new Prop(tree_, 400, 128, 24, 32, true, true));
                    break;
                }
            case 20:
                {
                    Image tree_ = GraphicsUtil.loadImage("/obj/tree0");
                    mapObjects.addElement(new Prop(tree_, 0, 0, 24, 32, true, true));
                    mapObjects.addElement(new Prop(tree_, 32, 32, 24, 32, true, true));
                    mapObjects.addElement(new Prop(tree_, 144, 16, 24, 32, true, true));
                    mapObjects.addElement(new Prop(tree_, 160, 64, 24, 32, true, true));
                    break;
                }
            // Three house props share one image; they are built with both flags true, as the tree
            // props are.
            case 23:
                {
                    Image house_ = GraphicsUtil.loadImage("/obj/house");
                    mapObjects.addElement(new Prop(house_, 128, 32, 110, 64, true, true));
                    mapObjects.addElement(new Prop(house_, 112, 176, 110, 64, true, true));
                    mapObjects.addElement(new Prop(house_, 288, 112, 110, 64, true, true));
                    break;
                }
            case 12:
                {
                    Image lu_ = GraphicsUtil.loadImage("/obj/lu");
                    mapObjects.addElement(new Prop(lu_, 26, 80, 40, 20, false, true));
                    mapObjects.addElement(new Prop(lu_, 170, 80, 40, 20, false, true));
                    break;
                }
            case 8:
                {
                    Image zhu_ = GraphicsUtil.loadImage("/obj/zhu");
                    mapObjects.addElement(new Prop(zhu_, 16, 128, 24, 16, false, true));
                    mapObjects.addElement(new Prop(zhu_, 192, 128, 24, 16, false, true));
                    mapObjects.addElement(new Prop(zhu_, 16, 208, 24, 16, false, true));
                    mapObjects.addElement(new Prop(zhu_, 192, 208, 24, 16, false, true));
                    break;
                }
            // The door props on maps 30, 28, 47 and 48 are the only ones built with the flags
            // true, false.
            case 30:
                {
                    Image door1_ = GraphicsUtil.loadImage("/obj/door1");
                    mapObjects.addElement(new Prop(door1_, 72, 132, 8, 8, true, false));
                    mapObjects.addElement(new Prop(door1_, 296, 132, 8, 8, true, false));
                    break;
                }
            case 37:
                {
                    Image tree1_ = GraphicsUtil.loadImage("/obj/tree1");
                    mapObjects.addElement(new Prop(tree1_, 144, 16, 24, 16, false, true));
                    mapObjects.addElement(new Prop(tree1_, 144, 128, 24, 16, false, true));
                    break;
                }
            case 36:
                {
                    Image tree1_ = GraphicsUtil.loadImage("/obj/tree1");
                    mapObjects.addElement(new Prop(tree1_, 192, 240, 24, 16, false, true));
                    mapObjects.addElement(new Prop(tree1_, 128, 192, 24, 16, false, true));
                    mapObjects.addElement(new Prop(tree1_, 160, 32, 24, 16, false, true));
                    break;
                }
            case 35:
                {
                    Image tree1_ = GraphicsUtil.loadImage("/obj/tree1");
                    mapObjects.addElement(new Prop(tree1_, 176, 240, 24, 16, false, true));
                    mapObjects.addElement(new Prop(tree1_, 144, 128, 24, 16, false, true));
                    break;
                }
            case 34:
                {
                    Image tree1_ = GraphicsUtil.loadImage("/obj/tree1");
                    mapObjects.addElement(new Prop(tree1_, 176, 32, 24, 16, false, true));
                    break;
                }
            case 38:
                {
                    Image tree1_ = GraphicsUtil.loadImage("/obj/tree1");
                    mapObjects.addElement(new Prop(tree1_, 64, 240, 24, 16, false, true));
                    mapObjects.addElement(new Prop(tree1_, 144, 128, 24, 16, false, true));
                    break;
                }
            case 39:
                {
                    Image tree1_ = GraphicsUtil.loadImage("/obj/tree1");
                    mapObjects.addElement(new Prop(tree1_, 0, 0, 24, 16, false, true));
                    mapObjects.addElement(new Prop(tree1_, 32, 32, 24, 16, false, true));
                    mapObjects.addElement(new Prop(tree1_, 144, 288, 24, 16, false, true));
                    break;
                }
            case 40:
                {
                    Image tree1_ = GraphicsUtil.loadImage("/obj/tree1");
                    mapObjects.addElement(new Prop(tree1_, 112, 224, 24, 16, false, true));
                    mapObjects.addElement(new Prop(tree1_, 208, 224, 24, 16, false, true));
                    mapObjects.addElement(new Prop(tree1_, 0, 64, 16, 24, false, true));
                    break;
                }
            case 41:
                {
                    Image tree1_ = GraphicsUtil.loadImage("/obj/tree1");
                    mapObjects.addElement(new Prop(tree1_, 0, 0, 24, 16, false, true));
                    mapObjects.addElement(new Prop(tree1_, 0, 256, 24, 16, false, true));
                    mapObjects.addElement(new Prop(tree1_, 256, 240, 16, 24, false, true));
                    mapObjects.addElement(new Prop(tree1_, 64, 96, 24, 16, false, true));
                    mapObjects.addElement(new Prop(tree1_, 256, 32, 16, 24, false, true));
                    break;
                }
            case 28:
                {
                    Image door0_ = GraphicsUtil.loadImage("/obj/door0");
                    mapObjects.addElement(new Prop(door0_, 90, 0, 8, 8, true, false));
                    break;
                }
            case 47:
                {
                    Image door0_ = GraphicsUtil.loadImage("/obj/door0");
                    mapObjects.addElement(new Prop(door0_, 259, 0, 8, 8, true, false));
                    Image door1_ = GraphicsUtil.loadImage("/obj/door1");
                    mapObjects.addElement(new Prop(door1_, 8, 148, 8, 8, true, false));
                    mapObjects.addElement(new Prop(door1_, 232, 148, 8, 8, true, false));
                    break;
                }
            case 48:
                {
                    Image door1_ = GraphicsUtil.loadImage("/obj/door1");
                    mapObjects.addElement(new Prop(door1_, 296, 148, 8, 8, true, false));
                    break;
                }
            default:
            break;
        }
        // Tiles are built after the props but before the actors; the grids read above must already
        // be in place.
        loadTiles(id);
        // The actor lists are emptied before the switch refills them, so an id with no case gets
        // no actors. boxes is not cleared here.
        sprites.removeAllElements();
        effects.removeAllElements();
        taotieSprites.removeAllElements();

        // mode holds the final constructor argument shared within one case. Each case that reads
        // it assigns it first, so no value carries between cases.
        int mode;
        switch (id) {

            // Many spawns below depend on GameCanvas.questStage or on the storyMode and bossFight
            // flags, so loading the same map again after progress can give a different set. Map 1
            // spawns its eight actors only while questStage[0] is below 67.
            case 1: {
                if (GameCanvas.questStage[0] < 67) {
                    Image bingjin_1 = GraphicsUtil.loadImage("/spx/bingjin");
                    // Every copy uses the same image and sprite file; only the numeric arguments
                    // differ.
                    sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_1, 4, 5, 16, 24, 1, false, 1));
                    sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_1, 6, 5, 16, 24, 2, false, 1));
                    sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_1, 8, 5, 16, 24, 3, false, 1));
                    sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_1, 10, 5, 16, 24, 4, false, 1));
                    sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_1, 7, 4, 16, 24, 0, false, 1));
                    sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_1, -8, 5, 16, 24, 5, false, 1));
                    sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_1, -10, 5, 16, 24, 6, false, 1));
                    sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_1, -7, 4, 16, 24, 7, false, 1));
                    break;
                } else break;
            }
            // Map 2 has no quest condition: its five Hero2 and two Gunner are spawned on every
            // load.
            case 2: {
                Image bingjin_2 = GraphicsUtil.loadImage("/spx/bingjin");
                sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_2, 13, 24, 16, 24, 1, true, 2));
                sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_2, 6, 20, 16, 24, 1, true, 2));
                sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_2, 5, 23, 16, 24, 1, true, 2));
                sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_2, 24, 12, 16, 24, 1, true, 2));
                sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_2, 17, 13, 16, 24, 1, true, 2));
                Image bingyuan_2 = GraphicsUtil.loadImage("/spx/bingyuan");
                Image Image_arrow_2 = GraphicsUtil.loadImage("/spx/arrow");
                // Each Gunner gets a second image loaded next to it, so all Gunners on a map share
                // one arrow image.
                sprites.addElement(new Gunner("/spx/bingyuan.sprite", bingyuan_2, Image_arrow_2, 19, 22, 16, 24, 1, true, 2));
                sprites.addElement(new Gunner("/spx/bingyuan.sprite", bingyuan_2, Image_arrow_2, 20, 25, 16, 24, 1, true, 2));
                break;
            }
            case 5: {
                Image bingjin_5 = GraphicsUtil.loadImage("/spx/bingjin");
                sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_5, 13, 19, 16, 24, 1, true, 2));
                sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_5, 13, 8, 16, 24, 1, true, 2));
                sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_5, 1, 13, 16, 24, 1, true, 2));
                Image bingyuan_5 = GraphicsUtil.loadImage("/spx/bingyuan");
                Image Image_arrow_5 = GraphicsUtil.loadImage("/spx/arrow");
                sprites.addElement(new Gunner("/spx/bingyuan.sprite", bingyuan_5, Image_arrow_5, 5, 17, 16, 24, 1, true, 2));
                sprites.addElement(new Gunner("/spx/bingyuan.sprite", bingyuan_5, Image_arrow_5, 1, 23, 16, 24, 1, true, 2));
                sprites.addElement(new Gunner("/spx/bingyuan.sprite", bingyuan_5, Image_arrow_5, 2, 27, 16, 24, 1, true, 2));
                sprites.addElement(new Gunner("/spx/bingyuan.sprite", bingyuan_5, Image_arrow_5, 15, 2, 16, 24, 1, true, 2));
                break;
            }
            // Map 6 gives its Hero2 a final argument of 4 and its Gunner 5, while maps 2 and 5 use
            // 2 for both.
            case 6: {
                Image bingjin_6 = GraphicsUtil.loadImage("/spx/bingjin");
                sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_6, 1, 23, 16, 24, 1, true, 4));
                sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_6, 16, 22, 16, 24, 1, true, 4));
                sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_6, 2, 9, 16, 24, 1, true, 4));
                sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_6, 15, 17, 16, 24, 1, true, 4));
                Image bingyuan_6 = GraphicsUtil.loadImage("/spx/bingyuan");
                Image Image_arrow_6 = GraphicsUtil.loadImage("/spx/arrow");
                sprites.addElement(new Gunner("/spx/bingyuan.sprite", bingyuan_6, Image_arrow_6, 17, 16, 16, 24, 1, true, 5));
                sprites.addElement(new Gunner("/spx/bingyuan.sprite", bingyuan_6, Image_arrow_6, 4, 16, 16, 24, 1, true, 5));
                sprites.addElement(new Gunner("/spx/bingyuan.sprite", bingyuan_6, Image_arrow_6, 2, 4, 16, 24, 1, true, 5));
                break;
            }
            case 7: {
                // Map 7 spawns one Guard at quest stage 69 or during a boss fight, and four Hero2
                // otherwise. The two sets never appear together.
                if (GameCanvas.questStage[0] == 69 || GameCanvas.bossFight) {
                    Image zeng_7 = GraphicsUtil.loadImage("/spx/zeng");
                    sprites.addElement(new Guard("/spx/zeng.sprite", zeng_7, 5, 7, 24, 44, 1, true, 10));
                    break;
                } else {
                    Image bingjin_7_2 = GraphicsUtil.loadImage("/spx/bingjin");
                    sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_7_2, 4, 9, 16, 24, 0, true, 7));
                    sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_7_2, 10, 9, 16, 24, 1, true, 7));
                    sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_7_2, 4, 12, 16, 24, 2, true, 7));
                    sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_7_2, 10, 12, 16, 24, 3, true, 7));
                    break;
                }
            }
            case 8: {

                // Map 8 gets its four Hero2 only at exactly stage 84.
                if (GameCanvas.questStage[0] == 84) {
                    Image bingjin_7 = GraphicsUtil.loadImage("/spx/bingjin");
                    sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_7, 4, 8, 16, 24, 0, true, 9));
                    sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_7, 10, 8, 16, 24, 2, true, 9));
                    sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_7, 4, 11, 16, 24, 1, true, 9));
                    sprites.addElement(new Hero2("/spx/bingjin.sprite", bingjin_7, 10, 11, 16, 24, 3, true, 9));
                    break;
                } else break;
            }
            case 14: {
                // The Hero2 on map 14 appears only while questStage[2] is 14 or a boss fight is
                // on.
                if (!(GameCanvas.questStage[2] == 14 || GameCanvas.bossFight)) break;
                Image baiwu_14 = GraphicsUtil.loadImage("/spx/baiwu");
                sprites.addElement(new Hero2("/spx/baiwu.sprite", baiwu_14, 2, 10, 16, 32, 11, true, 30));
                break;
            }
            case 15: {
                // Map 15 spawns nothing here while storyMode is set, including its Wanderers.
                if (GameCanvas.storyMode) break;
                Image shanzei_15 = GraphicsUtil.loadImage("/spx/shanzei");
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_15, 2, 10, 16, 24, 32, true, 13));
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_15, 6, 10, 16, 24, 32, true, 13));
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_15, 3, 15, 16, 24, 32, true, 13));
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_15, 17, 15, 16, 24, 32, true, 13));
                // Wanderers go into taotieSprites rather than sprites, so render updates them in
                // their own loop.
                Image taotie = GraphicsUtil.loadImage("/spx/taotie");
                taotieSprites.addElement(new Wanderer("/spx/taotie.sprite", taotie, 4, 25, 16, 28, 0, 0, 10));
                taotieSprites.addElement(new Wanderer("/spx/taotie.sprite", taotie, 6, 17, 16, 28, 2, 0, 10));
                taotieSprites.addElement(new Wanderer("/spx/taotie.sprite", taotie, 13, 15, 16, 28, 1, 0, 10));
                break;
            }
            // Map 17 mixes Hero2 with Spitter; each Spitter takes a body image and a second image
            // loaded beside it.
            case 17: {
                Image shanzei_17 = GraphicsUtil.loadImage("/spx/shanzei");
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_17, 6, 16, 16, 24, 32, true, 17));
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_17, 5, 2, 16, 24, 32, true, 17));
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_17, 10, 7, 16, 24, 32, true, 17));
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_17, 19, 13, 16, 24, 32, true, 17));
                Image flower_17 = GraphicsUtil.loadImage("/spx/flower");
                Image zi_17 = GraphicsUtil.loadImage("/spx/zi");
                sprites.addElement(new Spitter("/spx/flower.sprite", flower_17, zi_17, 22, 10, 0, 19));
                sprites.addElement(new Spitter("/spx/flower.sprite", flower_17, zi_17, 7, 10, 0, 19));
                sprites.addElement(new Spitter("/spx/flower.sprite", flower_17, zi_17, 12, 16, 0, 19));
                break;
            }
            // Maps 16 and 18 share one spawn list.
            case 16:
            case 18: {
                Image shanzei_18 = GraphicsUtil.loadImage("/spx/shanzei");
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_18, 8, 5, 16, 24, 32, true, 15));
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_18, 12, 6, 16, 24, 32, true, 15));
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_18, 11, 15, 16, 24, 32, true, 15));
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_18, 16, 18, 16, 24, 32, true, 15));
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_18, 5, 13, 16, 24, 32, true, 15));
                break;
            }
            case 19: {
                Image shanzei_19 = GraphicsUtil.loadImage("/spx/shanzei");
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_19, 5, 16, 16, 24, 32, true, 21));
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_19, 9, 7, 16, 24, 32, true, 21));
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_19, 4, 2, 16, 24, 32, true, 21));
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_19, 18, 2, 16, 24, 32, true, 21));
                break;
            }
            case 20: {
                Image shanzei_20 = GraphicsUtil.loadImage("/spx/shanzei");
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_20, 1, 6, 16, 24, 32, true, 23));
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_20, 5, 7, 16, 24, 32, true, 23));
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_20, 13, 3, 16, 24, 32, true, 23));
                break;
            }
            // Map 26 mixes Bat and Hero2. These Hero2 get -1 as the seventh argument, where the
            // shanzei ones use 32 and the xiabing ones 34.
            case 26: {
                Image huo_26 = GraphicsUtil.loadImage("/spx/huo");
                Image huoku_26 = GraphicsUtil.loadImage("/spx/huoku");
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_26, huo_26, 1, 4, 0, 30));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_26, huo_26, 11, 10, 0, 30));
                Image kulou_26 = GraphicsUtil.loadImage("/spx/kulou");
                sprites.addElement(new Hero2("/spx/kulou.sprite", kulou_26, 15, 8, 16, 28, -1, true, 30));
                sprites.addElement(new Hero2("/spx/kulou.sprite", kulou_26, 14, 1, 16, 28, -1, true, 30));
                break;
            }
            case 27: {
                Image huo_27 = GraphicsUtil.loadImage("/spx/huo");
                Image huoku_27 = GraphicsUtil.loadImage("/spx/huoku");
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_27, huo_27, 2, 4, 0, 32));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_27, huo_27, 7, 8, 0, 32));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_27, huo_27, 14, 1, 0, 32));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_27, huo_27, 9, 15, 0, 32));
                Image kulou_27 = GraphicsUtil.loadImage("/spx/kulou");
                sprites.addElement(new Hero2("/spx/kulou.sprite", kulou_27, 17, 16, 16, 28, -1, true, 32));
                sprites.addElement(new Hero2("/spx/kulou.sprite", kulou_27, 12, 9, 16, 28, -1, true, 32));
                sprites.addElement(new Hero2("/spx/kulou.sprite", kulou_27, 8, 1, 16, 28, -1, true, 32));
                break;
            }
            case 28: {
                Image taotie_28 = GraphicsUtil.loadImage("/spx/taotie");
                // Two tinted copies are built from one load by passing opaque black and then
                // opaque red or blue ARGB values to replaceColor. In every case the second-to-last
                // Wanderer argument is 1 for the red copy and 2 for the blue one, and 0 for the
                // untinted Wanderers on map 15.
                Image tImage_red_28 = GraphicsUtil.replaceColor(taotie_28, 0xFF000000, 0xFFFF0000);
                Image tImage_blue_28 = GraphicsUtil.replaceColor(taotie_28, 0xFF000000, 0xFF0000FF);
                taotieSprites.addElement(new Wanderer("/spx/taotie.sprite", tImage_red_28, 4, 8, 16, 28, 0, 1, 34));
                taotieSprites.addElement(new Wanderer("/spx/taotie.sprite", tImage_red_28, 6, 10, 16, 28, 2, 1, 34));
                taotieSprites.addElement(new Wanderer("/spx/taotie.sprite", tImage_blue_28, 3, 13, 16, 28, 1, 2, 34));
                taotieSprites.addElement(new Wanderer("/spx/taotie.sprite", tImage_blue_28, 8, 14, 16, 28, 3, 2, 34));
                break;
            }
            case 29: {
                Image huo_29 = GraphicsUtil.loadImage("/spx/huo");
                Image huoku_29 = GraphicsUtil.loadImage("/spx/huoku");
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_29, huo_29, 0, 7, 0, 35));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_29, huo_29, 0, 14, 0, 35));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_29, huo_29, 8, 1, 0, 35));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_29, huo_29, 13, 14, 0, 35));
                Image taotie_29 = GraphicsUtil.loadImage("/spx/taotie");
                Image tImage_red_29 = GraphicsUtil.replaceColor(taotie_29, 0xFF000000, 0xFFFF0000);
                Image tImage_blue_29 = GraphicsUtil.replaceColor(taotie_29, 0xFF000000, 0xFF0000FF);
                taotieSprites.addElement(new Wanderer("/spx/taotie.sprite", tImage_red_29, 4, 2, 16, 28, 0, 1, 35));
                taotieSprites.addElement(new Wanderer("/spx/taotie.sprite", tImage_red_29, 6, 4, 16, 28, 2, 1, 35));
                taotieSprites.addElement(new Wanderer("/spx/taotie.sprite", tImage_blue_29, 3, 7, 16, 28, 1, 2, 35));
                taotieSprites.addElement(new Wanderer("/spx/taotie.sprite", tImage_blue_29, 8, 12, 16, 28, 3, 2, 35));
                break;
            }
            // Maps 33 to 37 use /spx/xiabing; their last Hero2 argument rises per map: 50, 52, 55,
            // 56, 58.
            case 33: {
                Image xiabing_33 = GraphicsUtil.loadImage("/spx/xiabing");
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_33, 14, 6, 16, 24, 34, true, 50));
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_33, 17, 8, 16, 24, 34, true, 50));
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_33, 6, 3, 16, 24, 34, true, 50));
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_33, 5, 8, 16, 24, 34, true, 50));
                break;
            }
            case 34: {
                // Map 34 uses mode = 52 only for its Wanderers; the Hero2 above them pass the
                // literal 52.
                mode = 52;
                Image xiabing_34 = GraphicsUtil.loadImage("/spx/xiabing");
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_34, 9, 3, 16, 24, 34, true, 52));
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_34, 15, 3, 16, 24, 34, true, 52));
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_34, 10, 7, 16, 24, 34, true, 52));
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_34, 16, 11, 16, 24, 34, true, 52));
                // Only a blue copy is made here, so every Wanderer on map 34 gets the blue image
                // and the value 2.
                Image tImage_34 = GraphicsUtil.replaceColor(GraphicsUtil.loadImage("/spx/taotie"), 0xFF000000, 0xFF0000FF);
                taotieSprites.addElement(new Wanderer("/spx/taotie.sprite", tImage_34, 10, 10, 16, 28, 1, 2, mode));
                taotieSprites.addElement(new Wanderer("/spx/taotie.sprite", tImage_34, 13, 13, 16, 28, 3, 2, mode));
                break;
            }
            case 35: {
                Image xiabing_35 = GraphicsUtil.loadImage("/spx/xiabing");
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_35, 1, 4, 16, 24, 34, true, 55));
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_35, 10, 4, 16, 24, 34, true, 55));
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_35, 10, 13, 16, 24, 34, true, 55));
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_35, 6, 3, 16, 24, 34, true, 55));
                break;
            }
            case 36: {
                Image xiabing_36 = GraphicsUtil.loadImage("/spx/xiabing");
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_36, 6, 3, 16, 24, 34, true, 56));
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_36, 6, 6, 16, 24, 34, true, 56));
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_36, 14, 11, 16, 24, 34, true, 56));
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_36, 9, 7, 16, 24, 34, true, 56));
                break;
            }
            case 37: {
                Image xiabing_37 = GraphicsUtil.loadImage("/spx/xiabing");
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_37, 10, 12, 16, 24, 34, true, 58));
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_37, 6, 2, 16, 24, 34, true, 58));
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_37, 6, 5, 16, 24, 34, true, 58));
                Image flower_37 = GraphicsUtil.loadImage("/spx/flower");
                Image zi_37 = GraphicsUtil.loadImage("/spx/zi");
                sprites.addElement(new Spitter("/spx/flower.sprite", flower_37, zi_37, 2, 12, 1, 58));
                break;
            }
            case 38: {
                Image flower_38 = GraphicsUtil.loadImage("/spx/flower");
                Image zi_38 = GraphicsUtil.loadImage("/spx/zi");
                sprites.addElement(new Spitter("/spx/flower.sprite", flower_38, zi_38, 12, 12, 0, 60));
                sprites.addElement(new Spitter("/spx/flower.sprite", flower_38, zi_38, 3, 4, 1, 60));
                Image xiabing_38 = GraphicsUtil.loadImage("/spx/xiabing");
                sprites.addElement(new Hero2("/spx/xiabing.sprite", xiabing_38, 6, 9, 16, 24, 34, true, 60));
                break;
            }
            case 39: {
                Image flower_39 = GraphicsUtil.loadImage("/spx/flower");
                Image zi_39 = GraphicsUtil.loadImage("/spx/zi");
                sprites.addElement(new Spitter("/spx/flower.sprite", flower_39, zi_39, 12, 2, 1, 62));
                sprites.addElement(new Spitter("/spx/flower.sprite", flower_39, zi_39, 0, 6, 2, 62));
                Image shanzei_39 = GraphicsUtil.loadImage("/spx/shanzei");
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_39, 8, 6, 16, 24, 34, true, 62));
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_39, 11, 15, 16, 24, 34, true, 62));
                break;
            }
            case 40: {
                Image flower_40 = GraphicsUtil.loadImage("/spx/flower");
                Image zi_40 = GraphicsUtil.loadImage("/spx/zi");
                sprites.addElement(new Spitter("/spx/flower.sprite", flower_40, zi_40, 6, 9, 2, 64));
                Image shanzei_40 = GraphicsUtil.loadImage("/spx/shanzei");
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_40, 2, 3, 16, 24, 34, true, 64));
                sprites.addElement(new Hero2("/spx/shanzei.sprite", shanzei_40, 4, 6, 16, 24, 34, true, 64));
                break;
            }
            // Maps 42 to 49 reuse the /spx/huo and /spx/huoku pair for each Bat; the
            // third-from-last Bat argument is 0, 1 or 2.
            case 42: {
                mode = 70;
                Image huo_42 = GraphicsUtil.loadImage("/spx/huo");
                Image huoku_42 = GraphicsUtil.loadImage("/spx/huoku");
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_42, huo_42, 7, 10, 1, mode));
                break;
            }
            case 43: {
                mode = 72;
                Image huo_43 = GraphicsUtil.loadImage("/spx/huo");
                Image huoku_43 = GraphicsUtil.loadImage("/spx/huoku");
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_43, huo_43, 7, 9, 1, mode));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_43, huo_43, 23, 18, 0, mode));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_43, huo_43, 13, 20, 2, mode));
                Image beer_43 = GraphicsUtil.loadImage("/spx/beer");
                sprites.addElement(new Hero2("/spx/beer.sprite", beer_43, 9, 4, 16, 28, 36, true, 72));
                sprites.addElement(new Hero2("/spx/beer.sprite", beer_43, 14, 5, 16, 28, 36, true, 72));
                sprites.addElement(new Hero2("/spx/beer.sprite", beer_43, 1, 18, 16, 28, 36, true, 72));
                sprites.addElement(new Hero2("/spx/beer.sprite", beer_43, 17, 26, 16, 28, 36, true, 72));
                break;
            }
            case 44: {
                mode = 74;
                Image huo_44 = GraphicsUtil.loadImage("/spx/huo");
                Image huoku_44 = GraphicsUtil.loadImage("/spx/huoku");
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_44, huo_44, 2, 9, 1, mode));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_44, huo_44, 10, 4, 2, mode));
                Image kulou_44 = GraphicsUtil.loadImage("/spx/kulou");
                sprites.addElement(new Hero2("/spx/kulou.sprite", kulou_44, 11, 13, 16, 28, -1, true, 74));
                sprites.addElement(new Hero2("/spx/kulou.sprite", kulou_44, 5, 11, 16, 28, -1, true, 74));
                break;
            }
            case 45: {
                Image huo_45 = GraphicsUtil.loadImage("/spx/huo");
                Image huoku_45 = GraphicsUtil.loadImage("/spx/huoku");
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_45, huo_45, 1, 5, 1, 76));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_45, huo_45, 11, 11, 0, 76));
                break;
            }
            // On map 46, mode = 78 goes to the Bats only; the Hero2 below pass 80.
            case 46: {
                mode = 78;
                Image huo_46 = GraphicsUtil.loadImage("/spx/huo");
                Image huoku_46 = GraphicsUtil.loadImage("/spx/huoku");
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_46, huo_46, 15, 1, 1, mode));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_46, huo_46, 3, 7, 0, mode));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_46, huo_46, 16, 14, 2, mode));
                Image kulou_46 = GraphicsUtil.loadImage("/spx/kulou");
                sprites.addElement(new Hero2("/spx/kulou.sprite", kulou_46, 8, 21, 16, 28, -1, true, 80));
                sprites.addElement(new Hero2("/spx/kulou.sprite", kulou_46, 1, 18, 16, 28, -1, true, 80));
                sprites.addElement(new Hero2("/spx/kulou.sprite", kulou_46, 11, 8, 16, 28, -1, true, 80));
                break;
            }
            case 47: {
                Image kulou_47 = GraphicsUtil.loadImage("/spx/kulou");
                sprites.addElement(new Hero2("/spx/kulou.sprite", kulou_47, 21, 7, 16, 28, -1, true, 82));
                sprites.addElement(new Hero2("/spx/kulou.sprite", kulou_47, 5, 6, 16, 28, -1, true, 82));
                sprites.addElement(new Hero2("/spx/kulou.sprite", kulou_47, 1, 6, 16, 28, -1, true, 82));
                Image huo_47 = GraphicsUtil.loadImage("/spx/huo");
                Image huoku_47 = GraphicsUtil.loadImage("/spx/huoku");
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_47, huo_47, 2, 17, 1, 82));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_47, huo_47, 11, 17, 0, 82));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_47, huo_47, 20, 21, 2, 82));
                break;
            }
            case 48: {
                mode = 84;
                Image huo_48 = GraphicsUtil.loadImage("/spx/huo");
                Image huoku_48 = GraphicsUtil.loadImage("/spx/huoku");
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_48, huo_48, 11, 17, 0, mode));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_48, huo_48, 20, 17, 2, mode));
                Image beer_48 = GraphicsUtil.loadImage("/spx/beer");
                sprites.addElement(new Hero2("/spx/beer.sprite", beer_48, 9, 4, 16, 28, 36, true, mode));
                sprites.addElement(new Hero2("/spx/beer.sprite", beer_48, 14, 5, 16, 28, 36, true, mode));
                break;
            }
            case 49: {
                mode = 86;
                Image huo_49 = GraphicsUtil.loadImage("/spx/huo");
                Image huoku_49 = GraphicsUtil.loadImage("/spx/huoku");
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_49, huo_49, 7, 6, 1, mode));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_49, huo_49, 1, 9, 2, mode));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_49, huo_49, 12, 9, 2, mode));
                break;
            }
            // Map 50 spawns a single KuloMonster, with the constant 7 as its last argument.
            case 50: {

                int questStages =  7;
                Image lvniang_50 = GraphicsUtil.loadImage("/spx/lvniang");
                sprites.addElement(new KuloMonster("/spx/lvniang.sprite", lvniang_50, 9, 8, questStages));
                break;
            }
            // Map 30 sets mode = 37 and passes it to both its Bats and its Hero2.
            case 30: {
                mode = 37;
                Image huo_30 = GraphicsUtil.loadImage("/spx/huo");
                Image huoku_30 = GraphicsUtil.loadImage("/spx/huoku");
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_30, huo_30, 1, 22, 0, mode));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_30, huo_30, 16, 14, 0, mode));
                Image kulou_30 = GraphicsUtil.loadImage("/spx/kulou");
                sprites.addElement(new Hero2("/spx/kulou.sprite", kulou_30, 6, 5, 16, 28, -1, true, mode));
                sprites.addElement(new Hero2("/spx/kulou.sprite", kulou_30, 14, 19, 16, 28, -1, true, mode));
                sprites.addElement(new Hero2("/spx/kulou.sprite", kulou_30, 16, 6, 16, 28, -1, true, mode));
                break;
            }
            // On map 31, mode = 39 goes to the Bats, while the Wanderers pass 41.
            case 31: {
                mode = 39;
                Image huo_31 = GraphicsUtil.loadImage("/spx/huo");
                Image huoku_31 = GraphicsUtil.loadImage("/spx/huoku");
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_31, huo_31, 6, 18, 0, mode));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_31, huo_31, 22, 18, 0, mode));
                sprites.addElement(new Bat("/spx/huoku.sprite", huoku_31, huo_31, 14, 19, 0, mode));
                Image taotie_31 = GraphicsUtil.loadImage("/spx/taotie");
                Image tImage_red_31 = GraphicsUtil.replaceColor(taotie_31, 0xFF000000, 0xFFFF0000);
                Image tImage_blue_31 = GraphicsUtil.replaceColor(taotie_31, 0xFF000000, 0xFF0000FF);
                taotieSprites.addElement(new Wanderer("/spx/taotie.sprite", tImage_red_31, 14, 2, 16, 28, 0, 1, 41));
                taotieSprites.addElement(new Wanderer("/spx/taotie.sprite", tImage_blue_31, 3, 7, 16, 28, 1, 2, 41));
                taotieSprites.addElement(new Wanderer("/spx/taotie.sprite", tImage_blue_31, 8, 12, 16, 28, 3, 2, 41));
                taotieSprites.addElement(new Wanderer("/spx/taotie.sprite", tImage_blue_31, 8, 16, 16, 28, 3, 2, 41));
                break;
            }
            case 32: {
                mode = 48;
                Image beer_32 = GraphicsUtil.loadImage("/spx/beer");
                sprites.addElement(new Hero2("/spx/beer.sprite", beer_32, 6, 4, 16, 28, 10, true, mode));
                sprites.addElement(new Hero2("/spx/beer.sprite", beer_32, 8, 4, 16, 28, 10, true, mode));
                break;
            }
        }
        // NPCs and boxes come last. loadNpcs also frees and reloads the scripted-scene images that
        // render checks.
        loadNpcs(id);
        refreshBoxes(id);
        // This runs after refreshBoxes, so the first visit to map 2 spawns the box and later
        // visits do not.
        if (id == 2) boxTaken = true;

    }

    /**
     * Drops dead boxes, then adds the map 2 box only while boxTaken is false. Boxes made for other
     * maps stay in the list, because render filters them by map id.
     */
    private void refreshBoxes(int mapId) {

        // The scan uses the live size, so the loop bound follows removals.
        for(int i=0; i<boxes.size(); ++i) {
            Projectile2 box = (Projectile2)boxes.elementAt(i);
            if(box.isDead()) boxes.removeElement(box);
        }
        // The box image is loaded once and kept for all later calls.
        if (boxImage == null) boxImage = GraphicsUtil.loadImage("/obj/box");
        switch (mapId) {
        case 2:
            // mapId is passed as the last argument, and render later compares it with getType()
            // before drawing.
            if (!boxTaken) boxes.addElement(new Projectile2(boxImage, 21, 20, 8, mapId));
            break;
        }
    }

    /**
     * Clears both NPC lists and the three scene image sets, then loads only what this map and
     * quest stage call for. render draws guanyinImages and ruLaiImage only when they are non-null.
     * It uses tImages only on map 8, the one map where they are loaded.
     */
    private void loadNpcs(int id){

        staticNpcs.removeAllElements();
        dynamicNpcs.removeAllElements();
        // The three image sets are reset here so a set loaded for one map does not leak into
        // another.
        tImages = null;
        guanyinImages = null;
        ruLaiImage = null;
        System.gc();

        // As with the actors, several NPCs appear only in storyMode or at particular quest stages.
        switch(id) {
            case 0:
                if (GameCanvas.storyMode) {
                    Image lvniang_id = GraphicsUtil.loadImage("/spx/lvniang");
                    dynamicNpcs.addElement(new Enemy("/spx/lvniang.sprite", lvniang_id, 6, 8, 16, 24, 2));
                    Image taishang_id = GraphicsUtil.loadImage("/dynamic_npc/taishang");
                    dynamicNpcs.addElement(new Enemy("/dynamic_npc/taishang.sprite", taishang_id, 8, 9, 16, 24, 1));
                }
                break;
            // On map 1, the Enemy depends on storyMode but the Pickup after it is always added.
            case 1:
                if (GameCanvas.storyMode) {
                    Image taishang_id = GraphicsUtil.loadImage("/dynamic_npc/taishang");
                    dynamicNpcs.addElement(new Enemy("/dynamic_npc/taishang.sprite", taishang_id, 7, 1, 16, 24, 1));
                }
                Image ImageNpc1_1 = GraphicsUtil.loadImage("/static_npc/1");
                staticNpcs.addElement(new Pickup(ImageNpc1_1, 4, 3, 20, 28, 0, false));
                break;
            // On map 7, the extra Enemy appears only at quest stage 69, the same stage that spawns
            // the map 7 Guard.
            case 7:
                if (GameCanvas.questStage[0] == 69) {
                    Image taishang_id = GraphicsUtil.loadImage("/dynamic_npc/taishang");
                    dynamicNpcs.addElement(new Enemy("/dynamic_npc/taishang.sprite", taishang_id, 8, 8, 16, 24, 1));
                }
                Image road_id = GraphicsUtil.loadImage("/obj/road");
                staticNpcs.addElement(new Pickup(road_id, 6, 2, 16, 16, 20, false));
                break;
            // Map 8 loads the four tImages on every visit. The two overlay frames and ruLaiImage
            // load only once questStage[0] is past 86, and the second Enemy only up to 86, so the
            // two never coexist.
            case 8:
            {
                Image ImageNpc1 = GraphicsUtil.loadImage("/static_npc/1");
                staticNpcs.addElement(new Pickup(ImageNpc1, 4, 1, 20, 28, -1, false));
                staticNpcs.addElement(new Pickup(ImageNpc1, 10, 1, 20, 28, -1, false));
                Image yudi = GraphicsUtil.loadImage("/static_npc/yudi");
                staticNpcs.addElement(new Pickup(yudi, 7, 0, 20, 28, 2, false));
                Image taishang_id_2 = GraphicsUtil.loadImage("/dynamic_npc/taishang");
                dynamicNpcs.addElement(new Enemy("/dynamic_npc/taishang.sprite", taishang_id_2, 4, 5, 16, 24, 1));
                if (GameCanvas.questStage[0] <= 86) {
                    Image taibai = GraphicsUtil.loadImage("/dynamic_npc/taibai");
                    dynamicNpcs.addElement(new Enemy("/dynamic_npc/taibai.sprite", taibai, 10, 5, 16, 24, 6));
                }
                tImages = new Image[4];
                for(int i = 0; i<tImages.length; ++i) {
                    // The paths are /static_npc/t0 through /static_npc/t3.
                    tImages[i] = GraphicsUtil.loadImage(new StringBuffer("/static_npc/t").append(i).toString());
                }
                if (GameCanvas.questStage[0] > 86) {
                    guanyinImages = new Image[2];
                    for(int i = 0; i<guanyinImages.length; ++i) {
                        guanyinImages[i] = GraphicsUtil.loadImage(new StringBuffer("/static_npc/guanyin").append(i).toString());
                    }
                    ruLaiImage = GraphicsUtil.loadImage("/static_npc/rulai");
                }
                break;
            }
            // Map 12 always loads guanyinImages but never ruLaiImage, so only the two-frame figure
            // can be drawn there. The rulai image here feeds a Pickup.
            case 12: {
                Image rulai_id = GraphicsUtil.loadImage("/static_npc/rulai");
                staticNpcs.addElement(new Pickup(rulai_id, 7, 1, 20, 28, -1, false));
                Image luohan = GraphicsUtil.loadImage("/static_npc/luohan");
                staticNpcs.addElement(new Pickup(luohan, 4, 7, 20, 28, -1, false));
                staticNpcs.addElement(new Pickup(luohan, 4, 10, 20, 28, -1, false));
                staticNpcs.addElement(new Pickup(luohan, 10, 7, 20, 28, -1, true));
                staticNpcs.addElement(new Pickup(luohan, 10, 10, 20, 28, -1, true));
                guanyinImages = new Image[2];
                for(int i = 0; i<guanyinImages.length; ++i) {
                    guanyinImages[i] = GraphicsUtil.loadImage(new StringBuffer("/static_npc/guanyin").append(i).toString());
                }
                break;
            }
            // On map 32, this Enemy appears only at questStage[1] 1, the same stage at which
            // entering from map 31 starts a boss scene.
            case 32:
                if (GameCanvas.questStage[1] == 1) {
                    Image lvniang_id_2 = GraphicsUtil.loadImage("/spx/lvniang");
                    dynamicNpcs.addElement(new Enemy("/spx/lvniang.sprite", lvniang_id_2, 10, 4, 16, 24, 2));
                }
                break;
            case 14: {
                if (GameCanvas.storyMode) {
                    Image tangseng = GraphicsUtil.loadImage("/dynamic_npc/tangseng");
                    dynamicNpcs.addElement(new Enemy("/dynamic_npc/tangseng.sprite", tangseng, -1, 2, 16, 24, 10));
                }
                break;
            }
            case 17: {
                Image road_id_3 = GraphicsUtil.loadImage("/obj/road");
                staticNpcs.addElement(new Pickup(road_id_3, 14, 8, 16, 16, 3, false));
                break;
            }
            // On map 15, the two Enemies need storyMode, while the road Pickup is always added.
            case 15: {
                if (GameCanvas.storyMode) {
                    Image tangseng = GraphicsUtil.loadImage("/dynamic_npc/tangseng");
                    dynamicNpcs.addElement(new Enemy("/dynamic_npc/tangseng.sprite", tangseng, 6, 2, 16, 24, 10));
                    Image child_id = GraphicsUtil.loadImage("/dynamic_npc/child");
                    dynamicNpcs.addElement(new Enemy("/dynamic_npc/child.sprite", child_id, 12, 10, 16, 20, 11));
                }
                Image road_id_2 = GraphicsUtil.loadImage("/obj/road");
                staticNpcs.addElement(new Pickup(road_id_2, 15, 9, 16, 16, 2, false));
                break;
            }
            case 22: {
                Image road_id_4 = GraphicsUtil.loadImage("/obj/road");
                staticNpcs.addElement(new Pickup(road_id_4, 7, 12, 16, 16, 21, false));
                break;
            }
            case 33: {
                Image road_id_5 = GraphicsUtil.loadImage("/obj/road");
                staticNpcs.addElement(new Pickup(road_id_5, 2, 15, 16, 16, 6, false));
                staticNpcs.addElement(new Pickup(road_id_5, 7, 13, 16, 16, 7, false));
                break;
            }
            // On map 24, the Enemy stays only while questStage[1] is below 23.
            case 24: {
                Image cunzhang = GraphicsUtil.loadImage("/static_npc/cunzhang");
                staticNpcs.addElement(new Pickup(cunzhang, 8, 10, 16, 24, 4, false));
                Image xiaobao = GraphicsUtil.loadImage("/static_npc/xiaobao");
                staticNpcs.addElement(new Pickup(xiaobao, 10, 11, 16, 16, 5, false));
                if (GameCanvas.questStage[1] < 23) {
                    Image tangseng = GraphicsUtil.loadImage("/dynamic_npc/tangseng");
                    dynamicNpcs.addElement(new Enemy("/dynamic_npc/tangseng.sprite", tangseng, 9, 14, 16, 24, 10));
                }
                break;
            }
            // On map 23, the stage 231 pair and the horse exclude each other. The extra Enemy at
            // questStage[2] 15 is checked separately and can join either set.
            case 23: {
                Image chicken = GraphicsUtil.loadImage("/dynamic_npc/chicken");
                dynamicNpcs.addElement(new Enemy("/dynamic_npc/chicken.sprite", chicken, 4, 17, 8, 8, -5));
                dynamicNpcs.addElement(new Enemy("/dynamic_npc/chicken.sprite", chicken, 26, 15, 8, 8, -5));
                Image dog = GraphicsUtil.loadImage("/dynamic_npc/dog");
                dynamicNpcs.addElement(new Enemy("/dynamic_npc/dog.sprite", dog, 5, 13, 12, 12, -6));
                dynamicNpcs.addElement(new Enemy("/dynamic_npc/dog.sprite", dog, 24, 4, 12, 12, -6));
                Image laoyu = GraphicsUtil.loadImage("/dynamic_npc/laoyu");
                dynamicNpcs.addElement(new Enemy("/dynamic_npc/laoyu.sprite", laoyu, 20, 3, 16, 28, 9));
                Image ImageNpc3_1 = GraphicsUtil.loadImage("/static_npc/3");
                staticNpcs.addElement(new Pickup(ImageNpc3_1, 10, 18, 20, 28, 1, false));
                if (GameCanvas.questStage[0] == 231) {
                    Image tangseng = GraphicsUtil.loadImage("/dynamic_npc/tangseng");
                    dynamicNpcs.addElement(new Enemy("/dynamic_npc/tangseng.sprite", tangseng, 14, 20, 16, 24, 10));
                    Image child_id = GraphicsUtil.loadImage("/dynamic_npc/child");
                    dynamicNpcs.addElement(new Enemy("/dynamic_npc/child.sprite", child_id, 18, 20, 16, 20, 11));
                } else if (GameCanvas.questStage[2] > 0 && GameCanvas.questStage[2] < 28) {
                    Image horse = GraphicsUtil.loadImage("/dynamic_npc/horse");
                    dynamicNpcs.addElement(new Enemy("/dynamic_npc/horse.sprite", horse, 23, 17, 16, 24, 15));
                }
                if (GameCanvas.questStage[2] == 15) {
                    Image tangseng = GraphicsUtil.loadImage("/dynamic_npc/tangseng");
                    dynamicNpcs.addElement(new Enemy("/dynamic_npc/tangseng.sprite", tangseng, 22, 16, 16, 24, 10));
                }
                Image ImageNpcX = GraphicsUtil.loadImage("/static_npc/tu");
                staticNpcs.addElement(new Pickup(ImageNpcX, 19, 14, 24, 28, 32, false));
                break;
            }
            case 38: {
                Image road_id_8 = GraphicsUtil.loadImage("/obj/road");
                staticNpcs.addElement(new Pickup(road_id_8, 3, 11, 16, 16, 8, false));
                staticNpcs.addElement(new Pickup(road_id_8, 9, 11, 16, 16, 9, false));
                break;
            }
            case 40: {
                Image road_id_7 = GraphicsUtil.loadImage("/obj/road");
                staticNpcs.addElement(new Pickup(road_id_7, 9, 12, 16, 16, 10, false));
                break;
            }
            // Map 41 reuses one image for several Pickups, each with its own final number from 11
            // to 19.
            case 41: {
                Image npc5 = GraphicsUtil.loadImage("/static_npc/5");
                staticNpcs.addElement(new Pickup(npc5, 3, 16, 16, 20, 11, false));
                Image npc6 = GraphicsUtil.loadImage("/static_npc/6");
                staticNpcs.addElement(new Pickup(npc6, 3, 14, 16, 20, 12, false));
                Image npc7 = GraphicsUtil.loadImage("/static_npc/7");
                staticNpcs.addElement(new Pickup(npc7, 4, 15, 16, 20, 13, false));
                Image npc8 = GraphicsUtil.loadImage("/static_npc/8");
                staticNpcs.addElement(new Pickup(npc8, 2, 15, 16, 20, 14, false));
                Image npc9 = GraphicsUtil.loadImage("/static_npc/9");
                staticNpcs.addElement(new Pickup(npc9, 10, 4, 16, 20, 15, false));
                staticNpcs.addElement(new Pickup(npc6, 15, 26, 16, 20, 16, false));
                staticNpcs.addElement(new Pickup(npc6, 15, 16, 16, 20, 17, false));
                staticNpcs.addElement(new Pickup(npc6, 8, 14, 16, 20, 18, false));
                staticNpcs.addElement(new Pickup(npc6, 11, 14, 16, 20, 19, false));
                Image ImageNpcX_2 = GraphicsUtil.loadImage("/static_npc/tu");
                staticNpcs.addElement(new Pickup(ImageNpcX_2, 5, 25, 24, 28, 32, false));
                // On map 41, the overlay frames load only at questStage[3] 34. render pins them to
                // the camera once that stage is above 33.
                if (GameCanvas.questStage[3] == 34) {
                    guanyinImages = new Image[2];
                    for(int i = 0; i<guanyinImages.length; ++i) {
                        guanyinImages[i] = GraphicsUtil.loadImage(new StringBuffer("/static_npc/guanyin").append(i).toString());
                    }
                }
                break;
            }
        }
        // A final collection request runs after all NPC images are loaded.
        System.gc();
    }

    /**
     * Picks the tileset strip and rain image by map group, slices the strip, and builds both
     * layers from the current grids. Map 24 gets a tileset but no rain, so render skips rain
     * there.
     */
    private void loadTiles(int id){

        // The previous tileset, layers and rain are dropped first, so the old and new sets are not
        // held at the same time.
        tileImage = null;
        frontLayer = null;
        backLayer = null;
        rainImage = null;
        System.gc();
        // Each map id belongs to exactly one group. Within a group, the maps share a tileset and a
        // rain image.
        switch(id){
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
            case 10:
            case 11:
            case 13: {
                tileImage = GraphicsUtil.loadImage("/maptile/7");
                rainImage = GraphicsUtil.loadImage("/rain/hb1");
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8:
            case 12: {
                tileImage = GraphicsUtil.loadImage("/maptile/6");
                rainImage = GraphicsUtil.loadImage("/rain/hb0");
                break;
            }
            case 24: {
                tileImage = GraphicsUtil.loadImage("/maptile/1");
                break;
            }
            case 14:
            case 15:
            case 20:
            case 21:
            case 22:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41: {
                tileImage = GraphicsUtil.loadImage("/maptile/5");
                rainImage = GraphicsUtil.loadImage("/rain/hb2");
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19:
            case 23: {
                tileImage = GraphicsUtil.loadImage("/maptile/4");
                rainImage = GraphicsUtil.loadImage("/rain/hb0");
                break;
            }
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50: {
                tileImage = GraphicsUtil.loadImage("/maptile/3");
                rainImage = GraphicsUtil.loadImage("/rain/hb2");
                break;
            }
        }
        // The strip is one row of 16 px tiles, so width>>4 is the tile count. A 400 px strip gives
        // 25 slices at x offsets 0, 16, ..., 384. Slots above that count keep slices from an
        // earlier tileset.
        int len = tileImage.getWidth()>>4;
        for(int i = 0; i< len; i++){
            tileImages[i] = null;
            tileImages[i] = GraphicsUtil.createOffsetImage(tileImage, 16, 16, i<<4);
        }
        // Width is the column count and height the row count because the grids are [row][column].
        mapWidth = (byte)groundGrid[0].length;
        mapHeight = (byte)groundGrid.length;
        // Both layers share the same tile slices.
        frontLayer = new TileMap(tileImages, groundGrid, mapWidth, mapHeight);
        backLayer = new TileMap(tileImages, overlayGrid, mapWidth, mapHeight);
        // The strip reference is dropped once sliced, followed by a collection request.
        tileImage = null;
        System.gc();
    }

    /**
     * Places the hero on a tile and centres the camera on it. On a 30 by 30 tile map (480 px),
     * tile (8,16) becomes pixel (128,256); subtracting half the view gives (8,96), no clamp
     * applies, and the camera sits there. On a 15 by 20 tile map, the upper clamp pulls both
     * values to 0.
     */
    public final void focusOn(Hero hero, int sX, int sY) {

        int pixelWidth = mapWidth << 4;
        int pixelHeight = mapHeight << 4;
        // The player is positioned at the tile's pixel corner before the value is reused for the
        // camera.
        sX <<= 4;
        sY <<= 4;
        hero.setPosition(sX, sY);
        sX -= 120;
        sY -= 160;
        // The lower clamp runs before the upper one. On a map smaller than the view, the camera
        // therefore ends up negative.
        if(sX < 0) sX = 0;
        if(sY < 0) sY = 0;
        if(sX + 240 > pixelWidth)
            sX = pixelWidth - 240;
        if(sY + 320 > pixelHeight)
            sY = pixelHeight - 320;
        // The offsets and the restore point are set together, so a following restoreCamera keeps
        // this view.
        cameraX = sX; cameraY = sY;
        frontLayer.setOffset(-cameraX, -cameraY);
        backLayer.setOffset(-cameraX, -cameraY);
        lastCameraX = cameraX; lastCameraY = cameraY;
        // The HUD layout is refreshed after every camera placement.
        game.updateHudLayout();
    }

    /**
     * Same centring and clamping as focusOn, but takes pixel coordinates and moves nobody.
     * stepCamera calls it on every pan step.
     */
    public final void setCameraPos(int sX,int sY){

        int pixelWidth = mapWidth<<4;
        int pixelHeight = mapHeight<<4;
        sX -= 120; sY -= 160;
        if(sX<0) sX = 0;
        if(sY<0) sY = 0;
        if(sX + 240 > pixelWidth)
            sX = pixelWidth - 240;
        if(sY + 320 > pixelHeight)
            sY = pixelHeight - 320;
        cameraX = sX; cameraY = sY;
        frontLayer.setOffset(-cameraX, -cameraY);
        backLayer.setOffset(-cameraX, -cameraY);
        lastCameraX = cameraX; lastCameraY = cameraY;
        game.updateHudLayout();
    }

    /**
     * Starts a tile-to-tile pan that moves 4 px per step on each axis. The new-game pan from (8,4)
     * to (8,14) covers 160 px in 40 steps. The first step happens right here, and updateCamera
     * takes the rest.
     */
    public final void setCameraTarget(int curXTile, int curYTile, int destXTile, int destYTile) {
        moving = true;
        curX = curXTile << 4;
        curY = curYTile << 4;
        destX = destXTile << 4;
        destY = destYTile << 4;
        stepCamera();
    }

    /**
     * Draws one frame in painter's order: layers, exit arrows, popups, boxes, NPCs, sprites, props
     * and player by depth, the map 8 and overlay scenes, projectiles, health bars, Wanderers,
     * rain, and the banner. It also runs game logic: NPC updates, sprite and Wanderer updates when
     * GameCanvas.state is 2, kill rewards and removal, and scene stages that may reload the map
     * mid-call.
     */
    public final void render(Graphics g, Image[] overlays)  {

        // Ground goes first and overlay second, so overlay tiles cover ground tiles.
        frontLayer.render(g);
        backLayer.render(g);
        int sX, sY;
        // Visible tile range: 240/16 = 15 columns and 320/16 = 20 rows, plus one for a partly
        // shown tile, clamped to the map. With the camera at x 40 this covers columns 2 to 17.
        int startTileX = cameraX>>4;
        int startTileY = cameraY>>4;
        int endTileX = startTileX + 15 + 1;
        int endTileY = startTileY + 20 + 1;
        if(endTileX > mapWidth) endTileX = mapWidth;
        if(endTileY > mapHeight) endTileY = mapHeight;

        g.setColor(0xFF0000);

        for ( sX = startTileX ; sX < endTileX ; sX++)
            for ( sY = startTileY ; sY < endTileY ; sY++)
            {
                // The arrow sheet holds four 11 px cells. Value 1, 5 or 7 uses cell 0, 2 uses cell
                // 1, 3 uses cell 2 and 4 uses cell 3, each drawn 2 px inside the tile corner.
                // blinkPhase nudges 1, 5 and 7 down, 2 up, 3 right and 4 left. Other nonzero
                // values draw nothing.
                byte currentCollisionTile = collisionGrid[sY][sX];
                int tileScreenX = (sX << 4)-cameraX+2;
                int tileScreenY = (sY << 4)-cameraY+2;
                if(currentCollisionTile!=0)
                {
                    switch (currentCollisionTile) {
                        case 1:
                        case 5:
                        case 7:
                            GraphicsUtil.drawImageClipped(g, GraphicsUtil.arrowImage, tileScreenX, tileScreenY + GameCanvas.blinkPhase, 0, 0, 11, 11);
                            break;
                        case 2:
                            GraphicsUtil.drawImageClipped(g, GraphicsUtil.arrowImage, tileScreenX, tileScreenY - GameCanvas.blinkPhase, 11, 0, 11, 11);
                            break;
                        case 3:
                            GraphicsUtil.drawImageClipped(g, GraphicsUtil.arrowImage, tileScreenX + GameCanvas.blinkPhase, tileScreenY, 22, 0, 11, 11);
                            break;
                        case 4:
                            GraphicsUtil.drawImageClipped(g, GraphicsUtil.arrowImage, tileScreenX - GameCanvas.blinkPhase, tileScreenY, 33, 0, 11, 11);
                            break;
                    }
                }
            }
        // Popups draw before the actors, so actors drawn later cover them.
        if(popups.size()>0) {
            int size = popups.size();
            ImageEffect popObj = null;
            for(int i=0; i<size; ++i) {
                popObj = (ImageEffect)popups.elementAt(i);
                popObj.draw(g, this);
            }
        }
        // Only boxes whose type equals the current map id are drawn; boxes from other maps stay in
        // the list untouched.
        int size = boxes.size();
        Projectile2 projectile2 = null;
        if(size > 0){
            for(int i=0; i<size; ++i) {
                projectile2 = (Projectile2)boxes.elementAt(i);

                if(projectile2.getType() == mapId){
                    projectile2.draw(g, this);
                }
            }
        }
        size = staticNpcs.size();
        Pickup staticNpc = null;
        if(size>0) {
            for(int i=0; i<size; ++i) {
                staticNpc = (Pickup)staticNpcs.elementAt(i);
                // Hit marks for static NPCs use faceImage and are drawn right after each NPC.
                staticNpc.paint(g, this);
                staticNpc.drawHits(this, g, faceImage);
            }
        }
        size = dynamicNpcs.size();
        Enemy enemy = null;
        if(size>0) {
            for(int i=0; i<size; ++i) {
                enemy = (Enemy)dynamicNpcs.elementAt(i);
                // Each Enemy is updated with the player, the props and the overlay layer before it
                // is drawn.
                enemy.update(this, player, mapObjects, backLayer);
                enemy.draw(g, this);
                enemy.drawCooldownIcons(this, g, faceImage);
            }
        }
        Sprite sprite = null;
        // size is read once, so a sprite appended during this loop is first drawn on the next
        // frame.
        size = sprites.size();
        if(size>0) {
            for(int i=0; i<size; ++i) {
                sprite = (Sprite)sprites.elementAt(i);
                // Sprite updates happen only in game state 2, but sprites are drawn in every
                // state.
                if(GameCanvas.state == 2) sprite.update(this, player, boxes, mapObjects, sprites, backLayer, effects);
                sprite.draw(g, this);
                sprite.drawTimers(this, g, player, overlays);
            }
            // A second pass removes invisible sprites after all of them have been drawn. Outside
            // storyMode, each removal first queues a reward popup at the sprite position plus
            // (4,8). With chance 40+mapId it also queues a coin popup whose value comes from
            // getCoinReward.
            for(int i=0; i<sprites.size(); ++i) {
                sprite = (Sprite)sprites.elementAt(i);
                if(!sprite.isVisible()){
                    if(!GameCanvas.storyMode){
                        int effectID = GraphicsUtil.randomInt((mapId<<1) +10, true) + mapId;
                        popups.addElement(new ImageEffect(starImage, sprite.getX() + 4, sprite.getY() + 8, effectID, 0));
                        if(GraphicsUtil.chance(40 + mapId))
                            popups.addElement(new ImageEffect(starImage, sprite.getX() + 4, sprite.getY() + 8, GraphicsUtil.getCoinReward(mapId), GraphicsUtil.randomInt(3, true) + 1));
                    }
                    sprites.removeElementAt(i);
                    // A removed sprite counts toward player.questKills only if its type id equals
                    // 32 plus the number of quests done, for example type 34 after two quests, and
                    // only while questKills is not negative.
                    int ni = sprite.getTypeId();

                    if(ni == 32 + player.getQuestsDone())
                        if(player.questKills >= 0)
                            player.questKills++;
                    sprite = null;
                }
            }
        }
        // Props whose bottom is above the player's render y are drawn before the player and the
        // rest after, so the player appears in front of or behind them. A prop with bottom 200
        // against render y 210 is drawn first.
        size = mapObjects.size();
        Prop mapObj = null;
        for(int i=0; i<size; ++i) {
            mapObj = (Prop)mapObjects.elementAt(i);
            if(mapObj.getBottom()<player.getRenderY())
                mapObj.render(g, this);
        }
        player.draw(g, this);
        for(int i=0; i<size; ++i) {
            mapObj = (Prop)mapObjects.elementAt(i);
            if(mapObj.getBottom()>=player.getRenderY())
                mapObj.render(g, this);
        }
        // Player icons are drawn after the second prop pass, so props do not hide them.
        player.drawCooldownIcons(this, g, faceImage);

        // Map 8 scripted scene: the four tImages are laid out by stage. ((3+2i)<<4) places them at
        // x 48, 80, 112, 144, and ((i+5)<<4)-8 at x 72, 88, 104, 120, before the camera shift.
        if(mapId == 8) {
            switch(GameCanvas.questStage[0]) {
            case 110:
            case 102:
            case 103:
            case 104: {
                // Stage 110 counts animCounter up and advances once it passes 10. Stages 102 to
                // 104 only blink here; something else must advance them.
                if(GameCanvas.questStage[0] == 110) {
                    animCounter++;
                    if(animCounter > 10) GameCanvas.questStage[0]++;
                }
                // Drawing only on odd blinkPhase makes the images flash.
                if(GameCanvas.blinkPhase%2 != 0){
                    for(int i=0; i<4; ++i)
                        g.drawImage(tImages[i], ((3 + (i<<1))<<4) - cameraX, 224 - cameraY, 0);
                }
                break;
            }
            case 105:
            case 106:
            case 107:
            case 108:
            case 109: {
                // Stages 105 to 109 hold the images still and never advance here.
                for(int i=0; i<4; ++i)
                    g.drawImage(tImages[i], ((3 + (i<<1))<<4) - cameraX, 224 - cameraY, 0);
                break;
            }
            // Stages 116 to 118 move the images up to y 144 in the tighter row and hold them
            // there.
            case 116:
            case 117:
            case 118: {
                for(int i=0; i<4; ++i)
                    g.drawImage(tImages[i], ((i+5)<<4) - cameraX - 8, 144 - cameraY, 0);
                break;
            }
            // Stages 140 to 142 keep the spread layout but at y 176.
            case 140:
            case 141:
            case 142: {
                for(int i=0; i<4; ++i)
                    g.drawImage(tImages[i], ((3+(i<<1))<<4) - cameraX, 176 - cameraY, 0);
                break;
            }
            // Stage 119 jitters each image by randomInt(15,false) and counts animCounter down.
            // When the counter goes negative, the player is deactivated, map 12 is loaded, the
            // camera is centred on pixel (128,96) and the stage advances. The rest of this call
            // then runs against map 12.
            case 119: {
                for(int i=0; i<4; ++i)
                    g.drawImage(tImages[i], ((i+5)<<4) - cameraX - 8 + GraphicsUtil.randomInt(15, false), 144 - cameraY, 0);
                if(animCounter >= 0) animCounter--;
                if(animCounter<0) {
                    player.setActive(false);
                    loadMap(12);
                    setCameraPos(128, 96);
                    GameCanvas.questStage[0]++;
                }
                break;
            }
            // Stages 135 to 139 repeat the jitter without any counter or exit.
            case 135:
            case 136:
            case 137:
            case 138:
            case 139: {
                for(int i=0; i<4; ++i)
                    g.drawImage(tImages[i], ((i+5)<<4) - cameraX - 8 + GraphicsUtil.randomInt(15, false), 144 - cameraY, 0);
                break;
            }
            // Stage 111 counts down, drawing a 17 by 18 px face region above each of the first
            // three images, and advances once the counter goes negative. Entered straight from
            // 110, the counter starts at 11, so this lasts 12 frames.
            case 111: {
                for(int i=0; i<3; ++i)
                    g.drawImage(tImages[i], ((i+5)<<4) - cameraX - 8, 144 - cameraY, 0);
                g.drawImage(tImages[3], 144 - cameraX, 224 - cameraY, 0);
                if(animCounter >= 0) {
                    animCounter--;
                    for(int i=0; i<3; ++i)
                        GraphicsUtil.drawImageClipped(g, faceImage, ((i+5)<<4) - cameraX + 16 - 8, 144 - cameraY - 15, 0, 0, 17, 18);
                    if(animCounter<0)
                        GameCanvas.questStage[0]++;
                }
                break;
            }
            // Stages 112 to 114 hold three images in the row and the fourth at (144,224).
            case 112:
            case 113:
            case 114: {
                for(int i=0; i<3; ++i)
                    g.drawImage(tImages[i], ((i+5)<<4) - cameraX - 8, 144 - cameraY, 0);
                g.drawImage(tImages[3], 144 - cameraX, 224 - cameraY, 0);
                break;
            }
            // Stage 115 counts up and advances once the counter passes 10, blinking the fourth
            // image meanwhile. Starting from the -1 left by stage 111, that takes 12 frames.
            case 115: {
                animCounter++;
                if(animCounter > 10) GameCanvas.questStage[0]++;
                for(int i=0; i<3; ++i)
                    g.drawImage(tImages[i], ((i+5)<<4) - cameraX - 8, 144 - cameraY, 0);
                if(GameCanvas.blinkPhase%2 != 0) {
                    g.drawImage(tImages[3], 144 - cameraX, 224 - cameraY, 0);
                }
                break;
            }
            }
        }
        // Overlay scene on map 12, map 41, or map 8 after stage 154. The label gives stage 134 a
        // way to leave the whole block at once, which a plain break inside the switch could not
        // do.
        guanyinScene:
        if(mapId == 12 || (mapId == 8 && GameCanvas.questStage[0] > 154) || mapId == 41) {	// guanyin and rulai overlay
            // Once questStage[3] is past 33, the figure is pinned to the view's top-left corner
            // with frame 1, and no stage script runs.
            if(GameCanvas.questStage[3] > 33) {
                targetX = cameraX;
                targetY = cameraY;
                frameIndex = 1;
            } else {
                switch(GameCanvas.questStage[0]) {
                // Stage 120 raises the figure 6 px per frame until y reaches 128, then advances.
                // From the initial 320 that is 32 frames of motion.
                case 120: {
                    if(targetY > 128) targetY -= 6;
                    else GameCanvas.questStage[0]++;
                    break;
                }
                case 134: {
                    // Stage 134 lowers the figure 6 px per frame until y reaches the map's pixel
                    // height. It then advances, reloads map 8, reactivates the player and centres
                    // the camera on pixel (112,0).
                    frameIndex = 1;
                    if(targetY < mapHeight<<4) targetY += 6;
                    else {
                        GameCanvas.questStage[0]++;
                        loadMap(8);
                        player.setActive(true);
                        setCameraPos(112, 0);
                        // map 8 was just loaded, nothing more is drawn here this frame
                        break guanyinScene;
                    }
                    break;
                }
                // Stage 156 shows both images on odd blink phases and hides them at x -100 on even
                // ones, counting the shown frames. Once the counter passes 5 the stage advances;
                // the counter starts from whatever an earlier stage left.
                case 156: {
                    if(GameCanvas.blinkPhase%2 != 0){
                        targetX = 80; targetY = 48; frameIndex = 1;
                        bubbleX = 112; bubbleY = 80;
                        animCounter++;
                        if(animCounter > 5) GameCanvas.questStage[0]++;
                    } else {
                        targetX = -100; bubbleX = -100;
                    }
                    break;
                }
                // Stage 164 moves the second image between y 96 and 80 on odd blink phases. Each
                // drop to 96 pushes the player 2 px down, and each return to 80 counts down; the
                // stage advances once the counter goes negative.
                case 164: {
                    if(GameCanvas.blinkPhase%2 != 0){
                        if(bubbleY < 96) {
                            bubbleY = 96; player.setY(player.getY() + 2);
                        } else {
                            bubbleY = 80; animCounter--;
                            if(animCounter<0) GameCanvas.questStage[0]++;
                        }
                    }
                    break;
                }
                // Stage 172 slides the second image down 8 px per frame. From 80 it passes 104 on
                // the fourth frame (88, 96, 104, 112); then the player gets cooldown 4, the stage
                // advances and y resets to 80.
                case 172: {
                    bubbleY += 8;
                    if(bubbleY > 104) {
                        player.triggerCooldown(4); GameCanvas.questStage[0]++; bubbleY = 80;
                    }
                    break;
                }
                }
            }
            // Both overlays bob by blinkPhase>>1 pixels, and each is drawn only if loadNpcs loaded
            // it for this map.
            if(ruLaiImage != null) g.drawImage(ruLaiImage, bubbleX - cameraX, bubbleY - cameraY + (GameCanvas.blinkPhase >> 1), 0);
            if(guanyinImages != null) g.drawImage(guanyinImages[frameIndex], targetX - cameraX, targetY - cameraY + (GameCanvas.blinkPhase >> 1), 0);
        }
        // Projectiles update against the player and both actor lists before drawing, so their hits
        // land in the same frame. Dead ones are removed in a second pass.
        size = effects.size();
        Projectile projectile = null;
        if(size>0){
            for(int i=0; i<size; ++i) {
                projectile = (Projectile)effects.elementAt(i);
                projectile.update(player, sprites, taotieSprites);
                projectile.draw(g, this);
            }
            for(int i=0; i<effects.size(); ++i) {
                projectile = (Projectile)effects.elementAt(i);
                if(!projectile.isAlive()){
                    effects.removeElementAt(i);
                    projectile = null;
                }
            }
        }
        // Health bars and damage effects are drawn after the projectiles, so they sit above them;
        // each sprite's own last damage is passed back in.
        size = sprites.size();
        sprite = null;
        if(size > 0) {
            for(int i=0; i<size; ++i) {
                sprite = (Sprite)sprites.elementAt(i);
                sprite.drawHealthBar(g, this);
                sprite.drawAttackEffect(g, this, sprite.getLastDamage());
            }
        }
        // Wanderers follow the sprite pattern with three differences: their reward popup has no
        // mapId added, the coin popup chance is a fixed 25, and no quest kills are counted.
        size = taotieSprites.size();
        Wanderer wanderer = null;
        if(size>0){
            for(int i=0; i<size; ++i){
                wanderer = (Wanderer)taotieSprites.elementAt(i);
                // As with sprites, a Wanderer moves only in game state 2 but is drawn in every
                // state.
                if(GameCanvas.state == 2) wanderer.update(this, player);
                wanderer.draw(g, this);
                wanderer.drawTimers(this, g, player, overlays);
            }
            for(int i=0; i<taotieSprites.size(); ++i){
                wanderer = (Wanderer)taotieSprites.elementAt(i);
                if(!wanderer.isVisible()){
                    if(!GameCanvas.storyMode){
                        int effectID = (mapId<<1) + 10;
                        effectID = GraphicsUtil.randomInt(effectID, true);
                        popups.addElement(new ImageEffect(starImage, wanderer.getX() + 4, wanderer.getY() + 8, effectID, 0));
                        boolean coinChance = GraphicsUtil.chance(25);
                        if(coinChance)
                            popups.addElement(new ImageEffect(starImage, wanderer.getX() + 4, wanderer.getY() + 8, GraphicsUtil.getCoinReward(mapId), GraphicsUtil.randomInt(3, true)+1));
                    }
                    taotieSprites.removeElementAt(i);
                    wanderer = null;
                }
            }
        }
        // Rain runs only for tilesets that set rainImage in loadTiles. Each drop advances and
        // draws once per call.
        if(rainImage != null) {
            for(int i=0; i<rainDrops.length; ++i) {
                rainDrops[i].update();
                rainDrops[i].draw(g, rainImage);
            }
        }
        // Banner width is the character count times cjkCharWidth plus 6 px padding, and the banner
        // is right-aligned. A 4-character name with width 12 gives a 54 px frame at x 186, with
        // the text at x 189, y 3.
        if(messageTimer >0){
            messageTimer--;
            int w = GameData.mapNames[mapId].length()* GameData.cjkCharWidth + 6;
            GraphicsUtil.drawFrame(g, 240 - w, 0, w,  GameData.fontHeight + 6);
            GraphicsUtil.drawOutlinedString(g, GameData.mapNames[mapId], 240 - w + 3, 3, 0xffdf2f, 0xc40707,0);
        }
        // The talk icon marks world pixel (160,32) on map 14 until questStage[0] reaches 196.
        if(mapId == 14 && GameCanvas.questStage[0] < 196)
            game.drawTalkIcon(g, 160 - cameraX, 32 - cameraY);
    }

    /**
     * Returns the collision value under a world pixel. The row is clamped to the last row, so
     * probing below the map still reads a tile: y 330 on a 20-row map gives row 20, clamped to 19.
     * The column is not clamped, so callers must keep x inside the map.
     */
    private int tileAt(int tX,int tY){
        tY = tY>>4 > mapHeight-1 ? mapHeight-1 : tY>>4;
        return collisionGrid[tY][tX>>4];
    }

    /**
     * Moves the camera back to the restore point and reapplies the layer offsets; unlike
     * setCameraPos, it leaves the HUD layout as it is.
     */
    public final void restoreCamera(){
        cameraX = lastCameraX; cameraY = lastCameraY;
        frontLayer.setOffset( -cameraX, -cameraY );
        backLayer.setOffset( -cameraX, -cameraY );
    }

    /**
     * Per-frame player and camera step. During a pan, only the pan and the player update run.
     * Otherwise the restore point is saved, the player updates and collects pickups, the offsets
     * are reapplied, and outside story and boss modes the exit tile under the player can switch
     * maps. Shake runs last so it overrides those offsets.
     */
    public final void updateCamera() {

        if(moving){
            // During a pan the camera step runs before the player update, so the player sees this
            // frame's camera.
            stepCamera();
            player.update(this, sprites, taotieSprites, effects, backLayer, mapObjects, boxes, staticNpcs, dynamicNpcs);
        } else {
            // Saved before player.update, so restoreCamera can undo a camera change made during
            // that update.
            lastCameraX = cameraX; lastCameraY = cameraY;
            player.update(this, sprites, taotieSprites, effects, backLayer, mapObjects, boxes, staticNpcs, dynamicNpcs);
            player.pickUpItems(popups);
            // The offsets are reapplied after the update, so camera changes made during it reach
            // the layers in this frame.
            frontLayer.setOffset(-cameraX, -cameraY);
            backLayer.setOffset(-cameraX, -cameraY);

            // Exits are ignored during story scenes and boss fights, so a map change cannot cut
            // into a script.
            if(!GameCanvas.storyMode && !GameCanvas.bossFight) {
                int collisionTileAhead = 0;
                int firstTile = 0;
                int thirdTile = 0;
                int secondTile = 0;
                int width = player.getWidth();
                int height = player.getHeight();

                // Three probe points per variant. Variant 0 samples y+8 at left+4, right-4 and
                // centre; 1 does the same at y+height; 2 samples the left edge at y+8 and
                // y+height-4; 3 samples x+width-4 at those same heights.
                switch(player.getVariant()) {
                    case 0: {
                        firstTile = tileAt(player.getX() + 4, player.getY() + 8);
                        secondTile = tileAt(player.getX() + width - 4, player.getY() + 8);
                        thirdTile = tileAt(player.getX() + (width >> 1), player.getY() + 8);
                        break;
                    }
                    case 1: {
                        firstTile = tileAt(player.getX() + 4, player.getY() + height);
                        secondTile = tileAt(player.getX() + width - 4, player.getY() + height);
                        thirdTile = tileAt(player.getX() + (width >> 1), player.getY() + height);
                        break;
                    }
                    case 2: {
                        firstTile = tileAt(player.getX(), player.getY() + 8);
                        secondTile = tileAt(player.getX(), player.getY() + 8);
                        thirdTile = tileAt(player.getX(), player.getY() + height - 4);
                        break;
                    }
                    case 3: {
                        firstTile = tileAt(player.getX() + width - 4, player.getY() + 8);
                        secondTile = tileAt(player.getX() + width - 4, player.getY() + 8);
                        thirdTile = tileAt(player.getX() + width - 4, player.getY() + height - 4);
                        break;
                    }
                }
                // The largest of the three values wins: probes of 0, 3 and 1 give exit code 3.
                collisionTileAhead = firstTile > secondTile ? (firstTile > thirdTile ? firstTile : thirdTile) : (secondTile > thirdTile ? secondTile : thirdTile);
                // For each map, an exit code leads to a target map and an arrival tile, and
                // focusOn places the player there. A code with no case does nothing, so a tile
                // value only acts on maps that list it.
                if(collisionTileAhead != 0) {
                    switch(mapId){
                        case 0:
                            switch(collisionTileAhead){
                            case 1:
                                loadMap(1);
                                focusOn(player, 8, 16);
                                player.setAnimState(7);
                                break;}
                            break;
                        case 1:
                            switch(collisionTileAhead){
                            case 1:
                                loadMap(5);
                                focusOn(player, 8, 26);
                                break;
                            case 2:
                                loadMap(0);
                                focusOn(player, 7, 1);
                                break;
                            case 3:
                                loadMap(2);
                                focusOn(player, 27, 23);
                                break;}
                            break;
                        case 2:
                            switch(collisionTileAhead){
                            case 4:
                                loadMap(1);
                                focusOn(player, 1, 6);
                                break;}
                            break;
                        case 5:
                            switch(collisionTileAhead){
                            case 1:
                                loadMap(6);
                                focusOn(player, 9, 27);
                                break;
                            case 2:
                                loadMap(1);
                                focusOn(player, 7, 1);
                                break;}
                            break;
                        case 6:
                            switch(collisionTileAhead){
                            case 1:
                                // Under level 3, a message is shown and no map is loaded. At stage
                                // 69, entering map 7 starts the boss fight at tile (7,12) and
                                // advances the quest; otherwise the player arrives at (7,17).
                                if(player.level<3){
                                    GameCanvas.showMessage("满三级者方可入内");
                                    break;
                                }
                                loadMap(7);
                                if(GameCanvas.questStage[0] == 69){
                                    GameCanvas.setBossFight(true);
                                    focusOn(player, 7, 12);
                                    GameCanvas.storyMode = true;
                                    GameCanvas.questStage[0]++;
                                } else {
                                    focusOn(player, 7, 17);
                                }
                                break;
                            case 2:
                                loadMap(5);
                                focusOn(player, 9, 1);
                                break;}
                            break;
                        case 7:
                            switch(collisionTileAhead){
                            case 1:
                                // The map 8 entrance needs level 7. It places the player by pixel
                                // (112,272) rather than by tile and turns on storyMode, leaving
                                // the camera where it was.
                                if(player.level<7){
                                    GameCanvas.showMessage("　　　　危险　　　　　满七级者方可入内");
                                    break;
                                }
                                loadMap(8);
                                player.setPosition(112, 272);
                                GameCanvas.storyMode = true;
                                break;
                            case 2:
                                loadMap(6);
                                focusOn(player, 9, 1);
                                break;}
                            break;
                        case 44:
                            switch(collisionTileAhead){
                            case 2:
                                loadMap(45);
                                focusOn(player, 1, 1);
                                break;
                            case 3:
                                loadMap(43);
                                focusOn(player, 28, 18);
                                break;}
                            break;
                        case 31:
                            switch(collisionTileAhead){
                            case 1:
                                loadMap(32);
                                // At questStage[1] 1, entering map 32 starts a boss scene: the
                                // player goes to pixel (128,272) and the camera pans from tile
                                // (8,17) up to (8,5). Otherwise it is a normal arrival at tile
                                // (8,17). The pan sets moving, which pauses exit checks until it
                                // ends.
                                if(GameCanvas.questStage[1] == 1){
                                    GameCanvas.setBossFight(true);
                                    GameCanvas.storyMode = true;
                                    GameCanvas.questStage[1]++;
                                    player.setPosition(128, 272);
                                    setCameraPos(128, 272);
                                    setCameraTarget(8, 17, 8, 5);
                                } else {
                                    focusOn(player, 8, 17);
                                }
                                break;
                            case 2:
                                loadMap(30);
                                focusOn(player, 23, 15);
                                break;}
                            break;
                        case 32:
                            if(collisionTileAhead==2){
                                loadMap(31);
                                focusOn(player, 14, 1);
                            } break;
                        case 15:
                            switch(collisionTileAhead){
                            case 1:
                                loadMap(14);
                                focusOn(player, 7, 17);
                                break;
                            case 4:
                                loadMap(16);
                                focusOn(player, 1, 15);
                                break;}
                            break;
                        case 16:
                            switch(collisionTileAhead){
                            case 3:
                                loadMap(15);
                                focusOn(player, 18, 8);
                                break;
                            case 4:
                                loadMap(17);
                                focusOn(player, 1, 11);
                                break;}
                            break;
                        case 17:
                            switch(collisionTileAhead) {
                            case 1:
                                loadMap(19);
                                focusOn(player, 3, 19);
                                break;
                            case 2:
                                loadMap(20);
                                focusOn(player, 7, 1);
                                break;
                            case 3:
                                loadMap(16);
                                focusOn(player, 20, 3);
                                break;
                            case 4:
                                loadMap(18);
                                focusOn(player, 1, 16);
                                break;}
                            break;
                        case 18:
                            switch(collisionTileAhead){
                            case 3:
                                loadMap(17);
                                focusOn(player, 28, 20);
                                break;
                            case 4:
                                loadMap(22);
                                focusOn(player, 1, 13);
                                break;}
                            break;
                        case 14:
                            if(collisionTileAhead==2){
                                loadMap(15);
                                focusOn(player, 5, 1);
                            } break;
                        case 20:
                            switch(collisionTileAhead){
                            case 1:
                                loadMap(17);
                                focusOn(player, 5, 22);
                                break;
                            case 2:
                                loadMap(21);
                                focusOn(player, 4, 1);
                                break;}
                            break;
                        case 21:
                            if(collisionTileAhead==1){
                                loadMap(20);
                                focusOn(player, 5, 22);
                            } break;
                        case 22:
                            if(collisionTileAhead==3){
                                loadMap(18);
                                focusOn(player, 20, 4);
                            } else if(collisionTileAhead==7){
                                if(GameCanvas.questStage[1]>0){
                                    loadMap(25);
                                    focusOn(player, 7, 17);
                                } else {
                                    GameCanvas.showMessage("先去五指村吧");
                                }
                            }
                            break;
                        case 23:
                            switch(collisionTileAhead){
                            case 5:
                                // storyMode is set before the load when questStage[1] is 23, and
                                // on arrival the player's state is reset to 0.
                                if(GameCanvas.questStage[1]==23) GameCanvas.storyMode = true;
                                loadMap(24);
                                focusOn(player, 7, 15);
                                player.setState((byte) 0);
                                break;
                            case 1:
                                // Codes 1 and 2 are gated by questStage[3] in opposite directions.
                                // Code 1 leads to map 33 only once the value is above 0, and code
                                // 2 to map 19 only while it is 0 or below; each shows a message
                                // otherwise.
                                if(GameCanvas.questStage[3] > 0) {
                                    loadMap(33);
                                    focusOn(player, 4, 17);
                                } else GameCanvas.showMessage("悟空你真调皮啊！");
                                break;
                            case 2:
                                if(GameCanvas.questStage[3] > 0) GameCanvas.showMessage("悟空你真调皮啊！");
                                else{
                                    loadMap(19);
                                    focusOn(player, 13, 1);
                                }
                                break;}
                            break;
                        case 19:
                            switch(collisionTileAhead){
                            case 1:
                                // At questStage[0] 231, the stage is advanced only after loadMap,
                                // so loadNpcs still sees 231 and spawns the stage 231 pair. The
                                // player then arrives at (16,20) with storyMode on.
                                if(GameCanvas.questStage[0] == 231){
                                    GameCanvas.storyMode = true;
                                    loadMap(23);
                                    GameCanvas.questStage[0]++;
                                    focusOn(player, 16, 20);
                                } else {
                                    loadMap(23);
                                    focusOn(player, 14, 22);
                                }
                                break;
                            case 2:
                                loadMap(17);
                                focusOn(player, 15, 1);
                                break;}
                            break;
                        case 24:
                            if(collisionTileAhead==2){
                                loadMap(23);
                                focusOn(player, 21, 14);
                            }
                            break;
                        case 25:
                            switch(collisionTileAhead){
                            case 2:
                                loadMap(22);
                                focusOn(player, 10, 10);
                                break;
                            case 1:
                                loadMap(26);
                                focusOn(player, 9, 17);
                                break;}
                            break;
                        case 26:
                            switch(collisionTileAhead){
                            case 2:
                                loadMap(25);
                                focusOn(player, 7, 1);
                                break;
                            case 4:
                                loadMap(27);
                                focusOn(player, 1, 17);
                                break; }
                            break;
                        case 27:
                            switch(collisionTileAhead){
                            case 1:
                                loadMap(28);
                                focusOn(player, 7, 17);
                                break;
                            case 3:
                                loadMap(26);
                                focusOn(player, 18, 1);
                                break; }
                            break;
                        case 28:
                            switch(collisionTileAhead){
                            case 1:
                                loadMap(29);
                                focusOn(player, 7, 17);
                                break;
                            case 2:
                                loadMap(27);
                                focusOn(player, 15, 1);
                                break; }
                            break;
                        case 29:
                            switch(collisionTileAhead){
                            case 2:
                                loadMap(28);
                                focusOn(player, 7, 5);
                                break;
                            case 4:
                                loadMap(30);
                                focusOn(player, 1, 16);
                                break;}
                            break;
                        case 30:
                            switch(collisionTileAhead){
                            case 3:
                                loadMap(29);
                                focusOn(player, 13, 7);
                                break;
                            case 4:
                                loadMap(31);
                                focusOn(player, 14, 27);
                                break;}
                            break;
                        case 33:
                            switch(collisionTileAhead){
                            case 2:
                                loadMap(23);
                                focusOn(player, 2, 1);
                                break;
                            case 1:
                                loadMap(34);
                                focusOn(player, 17, 17);
                                break;}
                            break;
                        case 34:
                            switch(collisionTileAhead){
                            case 2:
                                loadMap(33);
                                focusOn(player, 9, 1);
                                break;
                            case 1:
                                loadMap(35);
                                focusOn(player, 7, 17);
                                break;}
                            break;
                        case 35:
                            switch(collisionTileAhead){
                            case 2:
                                loadMap(34);
                                focusOn(player, 10, 1);
                                break;
                            case 1:
                                loadMap(36);
                                focusOn(player, 8, 17);
                                break;}
                            break;
                        case 36:
                            switch(collisionTileAhead){
                            case 2:
                                loadMap(35);
                                focusOn(player, 12, 1);
                                break;
                            case 4:
                                loadMap(37);
                                focusOn(player, 1, 4);
                                break;}
                            break;
                        case 37:
                            switch(collisionTileAhead){
                            case 3:
                                loadMap(36);
                                focusOn(player, 18, 5);
                                break;
                            case 4:
                                loadMap(38);
                                focusOn(player, 1, 13);
                                break;}
                            break;
                        case 38:
                            switch(collisionTileAhead){
                            case 2:
                                // Map 39 stays closed until questStage[3] is above 1. Map 41
                                // always opens, and entering it at stage 1 starts a story scene.
                                if(GameCanvas.questStage[3]>1){
                                    loadMap(39);
                                    focusOn(player, 7, 1);
                                } else
                                    GameCanvas.showMessage("去花果山往上走");
                                break;
                            case 1:
                                loadMap(41);
                                focusOn(player, 9, 26);
                                if(GameCanvas.questStage[3]==1) {
                                    GameCanvas.storyMode = true; GameCanvas.questStage[3]++;
                                }
                                break;
                            case 3:
                                loadMap(37);
                                focusOn(player, 13, 13);
                                break;}
                            break;
                        case 39:
                            switch(collisionTileAhead){
                            case 1:
                                loadMap(38);
                                focusOn(player, 12, 17);
                                break;
                            case 4:
                                loadMap(40);
                                focusOn(player, 1, 13);
                                break;}
                            break;
                        case 40:
                            switch(collisionTileAhead){
                            case 7:
                                loadMap(42);
                                focusOn(player, 7, 17);
                                break;
                            case 3:
                                loadMap(39);
                                focusOn(player, 13, 21);
                                break;}
                            break;
                        case 41:
                            if(collisionTileAhead==2){
                                loadMap(38);
                                focusOn(player, 12, 1);
                            } break;
                        case 42:
                            switch(collisionTileAhead){
                            case 2:
                                loadMap(40);
                                focusOn(player, 10, 9);
                                break;
                            case 1:
                                loadMap(43);
                                focusOn(player, 1, 27);
                                break;}
                            break;
                        case 43:
                            switch(collisionTileAhead){
                            case 2:
                                loadMap(42);
                                focusOn(player, 7, 1);
                                break;
                            case 4:
                                loadMap(44);
                                focusOn(player, 1, 16);
                                break;}
                            break;
                        case 45:
                            switch(collisionTileAhead){
                            case 1:
                                loadMap(44);
                                focusOn(player, 12, 17);
                                break;
                            case 2:
                                loadMap(46);
                                focusOn(player, 2, 1);
                                break;}
                            break;
                        case 46:
                            switch(collisionTileAhead){
                            case 1:
                                loadMap(45);
                                focusOn(player, 13, 17);
                                break;
                            case 2:
                                loadMap(47);
                                focusOn(player, 18, 5);
                                break;}
                            break;
                        case 47:
                            switch(collisionTileAhead){
                            case 1:
                                loadMap(46);
                                focusOn(player, 22, 22);
                                break;
                            case 4:
                                loadMap(48);
                                focusOn(player, 1, 16);
                                break;}
                            break;
                        case 48:
                            switch(collisionTileAhead){
                            case 2:
                                loadMap(49);
                                focusOn(player, 7, 1);
                                break;
                            case 3:
                                loadMap(47);
                                focusOn(player, 23, 16);
                                break;}
                            break;
                        case 49:
                            switch(collisionTileAhead){
                            case 1:
                                loadMap(48);
                                focusOn(player, 12, 22);
                                break;
                            // Final exit: storyMode and the boss fight are set before map 50
                            // loads. Then the player is placed by pixel (144,80), the camera is
                            // centred on pixel (144,112), and questStage[3] advances.
                            case 2:
                                GameCanvas.storyMode = true;
                                GameCanvas.setBossFight(true);
                                loadMap(50);
                                player.setPosition(144, 80);
                                setCameraPos(144, 112);
                                GameCanvas.questStage[3]++;
                                break;}
                            break;
                        case 50:
                            if (collisionTileAhead == 1) {
                                loadMap(49);
                                focusOn(player, 7, 17);
                            }
                            break;
                    }
                }
            }
        }
        // Shake jitters only the layer offsets, adding x+1, none, x-1, y-1, none or y+1 for
        // blinkPhase 0 to 5. cameraX and cameraY are untouched, so images that render positions
        // from them do not jitter. Other blinkPhase values leave the offsets as set earlier.
        if(shakeTimer > 0) {
            shakeTimer--;
            switch(GameCanvas.blinkPhase) {
            case 0: {
                frontLayer.setOffset(-cameraX + 1, -cameraY);
                backLayer.setOffset(-cameraX + 1, -cameraY);
                break;
            }
            case 1: {
                frontLayer.setOffset(-cameraX, -cameraY);
                backLayer.setOffset(-cameraX, -cameraY);
                break;
            }
            case 2: {
                frontLayer.setOffset(-cameraX - 1, -cameraY);
                backLayer.setOffset(-cameraX - 1, -cameraY);
                break;
            }
            case 3: {
                frontLayer.setOffset(-cameraX, -cameraY - 1);
                backLayer.setOffset(-cameraX, -cameraY - 1);
                break;
            }
            case 4: {
                frontLayer.setOffset(-cameraX, -cameraY);
                backLayer.setOffset(-cameraX, -cameraY);
                break;
            }
            case 5: {
                frontLayer.setOffset(-cameraX, -cameraY + 1);
                backLayer.setOffset(-cameraX, -cameraY + 1);
                break;
            }}
            // A shake that ends while questStage[0] is 26 advances it to 27.
            if(shakeTimer == 0 && GameCanvas.questStage[0] == 26)
                GameCanvas.questStage[0] = 27;
        }
    }

    public final int getCameraX(){
        return cameraX;
    }

    public final int getCameraY(){
        return cameraY;
    }

    /**
     * Sets the camera without touching the layer offsets or the restore point. The idle branch of
     * updateCamera applies it to the layers afterwards.
     */
    public final void setCameraX(int cameraX){
        this.cameraX = cameraX;
    }

    public final void setCameraY(int cameraY){
        this.cameraY = cameraY;
    }

    /**
     * One pan step: move 4 px toward the goal on each axis, then centre the camera on the new
     * point. Arrival is detected on the call after the last step. That call clears moving,
     * advances questStage[0] at stages 0, 46, 49 or 103, and still recentres on the goal.
     */
    private void stepCamera(){
        if(curX == destX && curY == destY){
            moving = false;
            switch(GameCanvas.questStage[0]) {
            case 0:
            case 46:
            case 49:
            case 103:
                GameCanvas.questStage[0]++;
                break;
            }
        }
        else
        {
            moving = true;
            // Both axes move in the same call, so a diagonal pan advances 4 px per axis per step
            // and finishes the shorter axis first.
            if(curX<destX) curX += 4;
            else
            if(curX>destX) curX -= 4;

            if(curY>destY) curY -= 4;
            else
            if(curY<destY) curY+= 4;
        }
        // setCameraPos also clamps the view and refreshes the HUD on every step, so the centred
        // point can differ from curX and curY near the map edges.
        setCameraPos(curX, curY);
    }

    /**
     * Restarts the ten-frame shake; a call during a shake resets the count rather than adding to
     * it.
     */
    public final void shake(int whoShake) {

        shakeTimer = 10;
    }

    /**
     * Map size in pixels: tiles times 16.
     */
    public final int pixelHeight(){
        return mapHeight<<4;
    }
    public final int pixelWidth(){
        return mapWidth<<4;
    }

    /**
     * The lists are created before any load because loadMap clears them, and player and game are
     * set first because loadMap repaints through game. With a readable save, the saved map is
     * loaded and the saved camera kept, since loadMap does not move the camera. Otherwise map 0
     * opens with a pan from tile (8,4) to (8,14).
     */
    public GameMap(Hero hero, GameCanvas game){
        player = hero; this.game= game;
        mapObjects = new Vector(10, 2);
        staticNpcs = new Vector(10, 2);
        boxes = new Vector(4, 1);
        effects = new Vector(10, 5);
        sprites = new Vector(10, 2);
        taotieSprites = new Vector(5, 1);
        dynamicNpcs = new Vector(10, 5);
        popups = new Vector(5, 2);
        tileImages = new Image[77];
        // The rain pool must exist before the first render, which reads rainDrops whenever the
        // first map has rain.
        initRainDrops();
        faceImage = GraphicsUtil.loadImage("/ui/face");
        starImage = GraphicsUtil.loadImage("/obj/star");
        rainImage = GraphicsUtil.loadImage("/rain/hb1");
        if (loadState(GameCanvas.hasSave)) {
            loadMap(mapId);
        } else {
            loadMap(0); setCameraTarget(8, 4, 8, 14);
        }
        System.out.println("map single");
    }

    /**
     * Writes 10 bytes to the "bx" store: camera x and y as ints, the map id as a byte, and the box
     * flag as a boolean. Player data is not part of this record.
     */
    public final void saveState() {

        RecordStore rs= null;
        try
        {
            rs = RecordStore.openRecordStore("bx", true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(out);
            writer.writeInt(cameraX);
            writer.writeInt(cameraY);
            writer.writeByte(mapId);
            writer.writeBoolean(boxTaken && (boxes.isEmpty() || ((Projectile2)boxes.elementAt(0)).isDead())); // an unopened box comes back after loading
            byte[] data = out.toByteArray();
            // RMS record ids count up from 1. While the store holds fewer than two records the
            // data is appended, and with one existing record the append becomes record 2. After
            // that, record 2 is overwritten in place.
            if (rs.getNumRecords() < 2)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(2, data, 0, data.length);
            out.close();
            writer.close();
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println("save map rms error");
            // On failure the store is still closed, so it is not left open.
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception ignored) { }
        }
    }

    /**
     * Reads the record saveState writes, in the same field order, and reports success. A false
     * return makes the constructor start a new game on map 0.
     */
    private boolean loadState(boolean hasSave){

        if(!hasSave) return false;
        RecordStore rs;
        rs = null;
        try
        {
            rs = RecordStore.openRecordStore("bx", true);
            // An empty store counts as no save, and the store is closed before returning.
            if(rs.getNumRecords() == 0)
            {
                rs.closeRecordStore();
                return false;
            }
            byte data[];
            ByteArrayInputStream in;
            DataInputStream reader;
            data = rs.getRecord(2);
            in = new ByteArrayInputStream(data);
            reader = new DataInputStream(in);
            // The restore point is set along with the camera, so a restoreCamera right after
            // loading keeps the saved view.
            lastCameraX = cameraX = reader.readInt();
            lastCameraY = cameraY = reader.readInt();
            mapId = reader.readByte();
            boxTaken = reader.readBoolean();
            in.close();
            reader.close();
            rs.closeRecordStore();
            return true;
        }
        catch (Exception e2)
        {
            // Any error, including a missing record 2, counts as no save.
            System.out.println("load map rms error");
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception ignored) { }
        }
        return false;
    }
}
