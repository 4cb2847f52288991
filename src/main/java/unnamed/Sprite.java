package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Abstract base for game entities.
 *  Parses and renders binary sprite sheet data (frames, parts, animations),
 *  manages position, state machine, combat values, and cooldown overlays. */
public abstract class Sprite{

    // ---- Sprite sheet data (parsed from binary resource) ----
    private int animations[][];
    private int animationCount;
    private int frames[][];
    private int frameCount;
    private int parts[][];      // each: [srcX, srcY, width, height]
    private int partCount;
    private int animation;
    protected int animState;
    protected int variant;
    private Image sheet;

    // ---- Position (non-private for sub-class direct access) ----
    protected int posX;
    protected int posY;
    protected int savedX;
    protected int savedY;
    protected int width;
    protected int height;
    private boolean active = true;
    protected int level;
    boolean aggressive = false;
    protected byte state;
    protected byte prevState;
    private int hurtTimer;
    private int stunTimer;
    public int hp;
    public int maxHp;
    protected int lastDamage;
    protected int attack;
    protected boolean visible = true;
    public int turnTimer;

    // ---- Skill cooldown icons ----
    private byte[] cooldowns;               // 5 slots

    // ---- Identity ----
    protected int typeId;
    byte horizFacing;
    byte vertFacing;

    // ---- Cached hitbox ----
    private Box box;

    // ---- Hit effect ----
    byte attackAnim;
    byte dyingAnim;

    // ---- Sight range ----
    int sightRange;

    // ---- Facing ----
    public final void setFacing(int dir){ if (dir==0){ horizFacing=8; vertFacing=0; } else { vertFacing=8; horizFacing=0; } }
    public final int getTypeId(){ return typeId; }
    public final int getVariant(){ return variant; }

    // ========== Binary Sprite Sheet Parser ==========

    /** Parses a binary sprite sheet resource:
     *  int, byte, byte (skipped), partCount:int,
     *  [parts: srcX,srcY,w,h],
     *  frameCount:int,
     *  [frames: partCount:int, hRepeats:int, vRepeats:int,
     *           four header ints,
     *           [partIndex:int, offsetX:int, offsetY:int, int]...,
     *           ...],
     *  animCount:int,
     *  [animations: frameCount:int, mode:byte, int, entries...]
     */
    public Sprite(String resource, Image spriteSheet){
        try{
            InputStream stream = getClass().getResourceAsStream(resource);
            DataInputStream in = new DataInputStream(stream);
            // Header values are read only to skip them.
            in.readInt(); in.readByte(); in.readByte();
            partCount = in.readInt();
            parts = new int[partCount][4];
            for (int i=0;i<partCount;i++){ parts[i][0]=in.readInt(); parts[i][1]=in.readInt(); parts[i][2]=in.readInt(); parts[i][3]=in.readInt(); }
            frameCount = in.readInt();
            frames = new int[frameCount][];
            for (int f=0;f<frameCount;f++){
                int pc = in.readInt();
                int hr = in.readInt();
                int vr = in.readInt();
                // Frame array size is 8 header slots + 4 per part + 4 per hRepeat + 2 per vRepeat.
                // Example: pc=3, hr=1, vr=2 gives 8+12+4+4=28.
                int total = 8 + (pc<<2) + (hr<<2) + (vr<<1);
                frames[f]=new int[total];
                frames[f][0]=total; frames[f][1]=pc; frames[f][2]=hr; frames[f][3]=vr;
                frames[f][4]=in.readInt(); frames[f][5]=in.readInt();
                frames[f][6]=in.readInt(); frames[f][7]=in.readInt();
                int ptr=8;
                for (int i=0;i<pc;i++,ptr+=4){ frames[f][ptr]=in.readInt(); frames[f][ptr+1]=in.readInt(); frames[f][ptr+2]=in.readInt(); frames[f][ptr+3]=in.readInt(); }
                for (int i=0;i<hr;i++,ptr+=4){ frames[f][ptr]=in.readInt(); frames[f][ptr+1]=in.readInt(); frames[f][ptr+2]=in.readInt(); frames[f][ptr+3]=in.readInt(); }
                for (int i=0;i<vr;i++,ptr+=2){ frames[f][ptr]=in.readInt(); frames[f][ptr+1]=in.readInt(); }
            }
            animationCount = in.readInt();
            animations = new int[animationCount][];
            for (int a=0;a<animationCount;a++){
                int fc = in.readInt();
                byte mode = in.readByte();
                // Mode 1 stores two ints per frame entry, other modes one. Example: fc=5 gives 14
                // in mode 1, 9 otherwise.
                int tot = (mode==1)? 4+(fc<<1) : 4+fc;
                animations[a]=new int[tot];
                animations[a][0]=tot; animations[a][1]=fc; animations[a][2]=mode; animations[a][3]=in.readInt();
                int p=4;
                if (mode==1){ for (int s=0;s<fc;s++,p+=2){ animations[a][p]=in.readInt(); animations[a][p+1]=in.readInt(); } }
                else { for (int s=0;s<fc;s++,p++){ animations[a][p]=in.readInt(); } }
            }
            sheet=spriteSheet; active=true;
            stream.close(); System.gc();
        } catch (Exception err){ err.printStackTrace(); }
        // Allocated outside the try, so cooldown slots exist even when parsing fails.
        cooldowns=new byte[5];
    }

    /**
     * slot must be 0 to 4. The icon shows for 20 draw calls.
     */
    public final void triggerCooldown(int slot){ cooldowns[slot]=20; }
    public final int getCooldown(int slot){ return cooldowns[slot]; }

    /** Draws skill cooldown icons above the sprite's head.
     *  17px wide strips from the icon sheet, one per active slot. */
    public final void drawCooldownIcons(GameMap map, Graphics g, Image iconSheet){
        if (!active) return;
        int cx = map.getCameraX(), cy = map.getCameraY();
        for (int s=0;s<5;s++){
            // Cooldowns count down only while drawn and active, so a hidden or inactive sprite
            // keeps its cooldowns.
            if (cooldowns[s]>0){ cooldowns[s]--;
                GraphicsUtil.drawImageClipped(g, iconSheet, posX-cx, posY-cy-20, s*17, 0, 17, 18);
            }
        }
    }

    // ---- Bounding box (lazy-initialized, reused each call) ----
    public Box getBox(){
        // The size is fixed at the first call, so later width or height changes are not reflected.
        // The box is inset 2 px on every side.
        if (box==null) box=new Box(posX, posY, width-4, height-4, -1);
        // The same Box object is returned each time. Callers must not keep it across moves.
        box.setX(posX+2); box.setY(posY+2);
        return box;
    }

    // ---- Position save/restore ----
    public final void savePosition(){ savedX=posX; savedY=posY; }
    public final void restorePosition(){ posX=savedX; posY=savedY; }
    public final void setPosition(int x,int y){ posX=x; posY=y; }
    public final int getX(){ return posX; }
    public final int getY(){ return posY; }
    public final int getWidth(){ return width; }
    public final int getHeight(){ return height; }
    public final void setActive(boolean a){ active=a; }

    // ---- Overlap resolution with another sprite group ----
    protected final boolean resolveOverlap(Vector others){
        int count=others.size();
        // The group is expected to contain this sprite, so one member means nothing else to test.
        if (count>1){
            for (int i=0;i<count;i++){
                Sprite other=(Sprite)others.elementAt(i);
                if (this != other && getBox().intersects(other.getBox())){
                    // Both sprites revert to their positions saved before the move. Only the first
                    // overlap found is handled.
                    restorePosition(); other.restorePosition();
                    return true;
                }
            }
        }
        return false;
    }

    // ---- Collision with tile map ----
    final boolean blockedByTerrain(TileMap terrain){
        if (getBox().overlapsTiles(terrain)){ restorePosition(); return true; }
        return false;
    }

    // ---- Attack opponent hero ----
    void tryAttack(Hero target){
        // State 4 is the dead state set by takeDamage.
        if (state==4) return;
        if (getBox().intersects(target.getBodyBox())){
            restorePosition();
            if (aggressive && GraphicsUtil.chance(10)){
                setState((byte)1);
                byte lvl=target.skills[1].getLevel();
                // Damage is the hero's attack plus a random bonus drawn from attack>>2.
                int dmg=target.attack + GraphicsUtil.randomInt(target.attack>>2, false);
                // The chance argument grows with skill level: level 3 passes 6.
                if (lvl>0 && GraphicsUtil.chance(lvl<<1)){ setState((byte)3); startAttack(); takeDamage(target, dmg); }
            }
        }
    }

    // ---- Collision with projectiles ----
    final boolean collidesWithBodies(Vector shots){
        int count=shots.size();
        if (count>0){
            for (int i=0;i<count;i++){
                Projectile2 shot=(Projectile2)shots.elementAt(i);
                if (getBox().intersects(shot.getHitBox())){ restorePosition(); return true; }
            }
        }
        return false;
    }

    // ---- Collision with block props ----
    final boolean collidesWithSolids(Vector objects){
        int count=objects.size();
        if (count>0){
            for (int i=0;i<count;i++){
                Prop prop=(Prop)objects.elementAt(i);
                if (getBox().intersects(prop.getLabel())){ restorePosition(); return true; }
            }
        }
        return false;
    }

    // ---- Boundary clamp ----
    final void revertIfOffscreen(GameMap map){
        int mapW=map.pixelWidth(), mapH=map.pixelHeight();
        // Margin is 2 px on the left and top, 6 px on the right and bottom.
        if (posX-2<0 || posY-2<0 || posX+width>mapW-6 || posY+height>mapH-6)
            restorePosition();
    }

    // ---- Health / HP bar ----

    /** Draws HP bar above sprite: 30px fill over a background strip. */
    public final void drawHealthBar(Graphics g, GameMap map){
        if (!isOnScreen(map) || state==4) return;
        int cx=map.getCameraX(), cy=map.getCameraY();
        // maxHp must be nonzero. Example: hp=5, maxHp=200 gives fill 0.
        int fill=30*hp/maxHp;
        g.setColor(0xffdf2f); g.fillRect(posX-cx, posY-cy-7, 30, 2);
        // A living sprite whose fill rounds to 0 still shows 1 px.
        g.setColor(0xff00c0); g.fillRect(posX-cx, posY-cy-7, fill==0&&hp>0?1:fill, 2);
        g.setColor(0xffffff); g.drawRect(posX-cx-1, posY-cy-8, 31, 3);
    }

    public final int getLastDamage(){ return lastDamage; }

    // ---- Attack effect (damage numbers) ----
    public final void startAttack(){ attackAnim=8; }

    /** Draws the floating damage number, moving it with each tick of the effect timer. */
    public final void drawAttackEffect(Graphics g, GameMap map, int value){
        int sx=posX-map.getCameraX(), sy=posY-map.getCameraY();
        if (attackAnim>0){
            // attackAnim runs from 8 down to 1. The number starts low on the right, rises to its
            // peak at 5 and 6, then drops left.
            switch (attackAnim){
                case 1: case 2: GraphicsUtil.drawSmallNumber(g, value, sx-8, sy-13); break;
                case 3: case 4: GraphicsUtil.drawSmallNumber(g, value, sx-4, sy-22); break;
                case 5: case 6: GraphicsUtil.drawSmallNumber(g, value, sx, sy-30); break;
                case 7:       GraphicsUtil.drawSmallNumber(g, value, sx+4, sy-20); break;
                case 8:       GraphicsUtil.drawSmallNumber(g, value, sx+10, sy-8); break;
            }
            attackAnim--;
            // Three ticks after a hit, a living sprite turns aggressive.
            if (attackAnim<6 && state!=4) aggressive=true;
        }
    }

    /** Damage formula with random variance. On death, awards experience to the attacker. */
    public final void takeDamage(Hero attacker, int baseDmg){
        // Example: attacker level 14 against level 10 gives 2+14-10=6. Values below 1 count as 1.
        int levelDiff = attacker.level/7 + attacker.level - level;
        // Example: baseDmg=200, levelDiff=6 gives 50+2*6=62 plus a random part from
        // (200+bonusAttack)/50.
        int dmg = (baseDmg>>2) + (baseDmg/80)*(levelDiff<1?1:levelDiff)
                + GraphicsUtil.randomInt((baseDmg+attacker.bonusAttack)/50, false);
        // The recorded damage is capped at the remaining hp, so the shown number never exceeds it.
        if (dmg>=hp) lastDamage=hp; else lastDamage=dmg;
        hp-=lastDamage; if (hp<=0) hp=0;
        if (hp<=0){
            dyingAnim=8; stunTimer=0; hurtTimer=0;
            setState((byte)4);
            // Example: level 5 gives (20+25)*expMultiplier.
            int reward = (20 + level*level) * GameCanvas.expMultiplier;
            // Award EXP
            if (GameCanvas.storyMode) return;
            // Experience is capped at nextLevelExp. levelUp runs after every kill outside story
            // mode.
            if (attacker.expGained+reward >= attacker.nextLevelExp) attacker.expGained=attacker.nextLevelExp;
            else attacker.expGained+=reward;
            attacker.levelUp();
        }
    }

    /** Returns true if the hero is beyond the sight range. */
    final boolean isTooFar(Hero hero){
        int dx=Math.abs(posX-hero.posX), dy=Math.abs(posY-hero.posY);
        return GraphicsUtil.sqrtRound(dx*dx+dy*dy) > sightRange;
    }

    // ---- Active flag ----
    public final boolean isActive(){ return active; }

    // ---- Animation control ----
    public final void setY(int newY){ posY=newY; }
    /**
     * Indices outside 0..animationCount-1 throw.
     */
    public final void setAnimation(int idx){ if (idx>=0&&idx<animationCount) animation=idx; else throw new IndexOutOfBoundsException(); }
    public final void setAnimState(int st){ animState=st; }

    /** Draws individual frame parts from the sprite sheet onto the graphics buffer. */
    protected final void drawFrames(Graphics g, int x, int y){
        if(!active) return;
        // Get the frame index from the current animation at the current state
        int frameIdx=animations[animation][4+animState];
        int partCnt = frames[frameIdx][1];
        // Frame data: [total, partCount, hRepeats, vRepeats, four header values, parts...]
        // Parts starts at index 8
        int ptr = 8;
        for (int i=0; i<partCnt; i++, ptr+=4){
            int partIdx=frames[frameIdx][ptr];    // which part from the parts array
            int destX=frames[frameIdx][ptr+1]+x;  // offset + screen X
            int destY=frames[frameIdx][ptr+2]+y;  // offset + screen Y
            // parts[partIdx]: [srcX, srcY, srcW, srcH]
            int srcX=parts[partIdx][0];
            int srcY=parts[partIdx][1];
            int srcW=parts[partIdx][2];
            int srcH=parts[partIdx][3];
            GraphicsUtil.drawImageClipped(g, sheet, destX, destY, srcX, srcY, srcW, srcH);
        }
    }

    // ---- Drawing ----
    public abstract void draw(Graphics g, GameMap map);

    // ---- Update (override in subclass) ----
    public void update(GameMap map, Hero player, Vector enemies, Vector objects, Vector projectiles, TileMap terrain, Vector effects){}

    // ---- Direction selection (biased toward hero) ----
    public byte chooseDirection(Hero hero){
        int hx=hero.posX, hy=hero.posY;
        // Returns 0 or 1 to move toward a smaller or larger y, and 2 or 3 for x. An exact diagonal
        // with the hero below goes vertical.
        if (hy>posY && hy-posY>=Math.abs(posX-hx)){
            // Sometimes steps on the other axis instead, but only when it is off by more than 2
            // px.
            if (GraphicsUtil.chance(15))
                if (posX-hx>2) return 2; else if (posX-hx<-2) return 3;
            return 1;
        }
        else if (posY>hy && posY-hy>Math.abs(posX-hx)){
            if (GraphicsUtil.chance(15))
                if (posX-hx>2) return 2; else if (hx-posX>2) return 3;
            return 0;
        }
        else if (posX>hx && posX-hx>Math.abs(posY-hy)){
            if (GraphicsUtil.chance(15))
                if (posY-hy>2) return 0; else if (hy-posY>2) return 1;
            return 2;
        }
        if (GraphicsUtil.chance(15))
            if (posY-hy>2) return 0; else if (hy-posY>2) return 1;
        return 3;
    }

    public final boolean isVisible(){ return visible; }
    public final byte getState(){ return state; }

    public void setState(byte code){
        prevState=state; state=code;
        // Entering state 3 may reset the facing at random.
        if (code==3 && GraphicsUtil.chance(40))
            setFacing(GraphicsUtil.randomInt(2, true));
    }

    public final boolean isOnScreen(GameMap map){
        int cx=map.getCameraX(), cy=map.getCameraY();
        return posX+width>=cx && posY+height>=cy && posX<=cx+240 && posY<=cy+320;
    }

    // ---- Hurt timer (damage over time) ----
    public final void setHurtTimer(int value){ if (hp>0) hurtTimer=value; }
    public final int getStunTimer(){ return stunTimer; }

    // ---- Stun ----
    public final void setStunTimer(int value){ if (hp>0) stunTimer=value; }

    /** Draws stun and hurt overlays above the sprite.
     *  images[4] = stun
     *  images[5] = hurt (every 10th tick deals damage based on the hero's attack>>3) */
    public final void drawTimers(GameMap map, Graphics g, Hero hero, Image[] overlay){
        int cx=map.getCameraX(), cy=map.getCameraY();
        // Stun
        if (stunTimer>0){
            stunTimer--;
            // Drawn steadily above 10 ticks, then blinking with blinkPhase. Anchor 36 is
            // LEFT|BOTTOM.
            if (stunTimer>10 || GameCanvas.blinkPhase%2!=0)
                g.drawImage(overlay[4], posX-cx, posY-cy-10, 36);
        }
        // Hurt / DOT
        if (hurtTimer>0){
            // Checked before decrement. A value of 30 hits at 30, 20 and 10, for three hits, and
            // can kill.
            if (hurtTimer%10==0) takeDamage(hero, hero.attack>>3);
            hurtTimer--;
            if (hurtTimer>10 || GameCanvas.blinkPhase%2!=0)
                g.drawImage(overlay[5], posX-cx, posY-cy-10, 36);
        }
    }
}
