package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Animated 17x17 image effect.
 *  Moves along a short path during its first ticks, then keeps drawing its animation frame. */
public final class ImageEffect{
    private int posX;
    private int posY;
    private int kind;
    private Image sheet;
    private Box box;
    private int amount;
    /**
     * Counts down from 6; draw decrements before moving, so the hop steps see 5 to 0.
     */
    private byte timer=6;        // Movement ticks remaining

    /**
     * @param sprites   sprite sheet
     * @param x         initial X
     * @param y         initial Y
     * @param amount    money amount
     * @param kind      0 = money, 1-3 = soul kind; also the movement mode and the box tag
     */
    public ImageEffect(Image sprites,int x,int y,int amount,int kind){
        posX=x; posY=y; this.kind=kind; sheet=sprites;
        this.amount=amount;
        // The box keeps the spawn position; draw moves only posX/posY.
        box=new Box(x,y,17,17,kind);   // 17x17 cell
    }

    public final int getAmount(){ return amount; }
    public final Box getBox(){ return box; }

    public final void draw(Graphics g,GameMap map){
        if (timer>0){
            timer--;
            // Animate position relative to timer ticks
            if (kind>0)
                switch (timer){                          // Moving right while hopping
                    case 5:  posY-=6; posX++; break;
                    case 4:  posY-=4; posX++; break;
                    case 2:  posY-=2; posX++; break;
                    case 1:  posY++;  posX++; break;
                }
            else
                switch (timer){                          // Vertical hop only
                    case 5:  posY-=8; break;
                    case 4:  posY-=4; break;
                    case 2:  posY+=4; break;
                    case 1:  posY+=8; break;
                }
        }
        int cx=map.getCameraX(),cy=map.getCameraY();
        // The screen is 240x320; an effect within 17 px of an edge still counts as on screen.
        boolean onScreen = posX+17>=cx && posY+17>=cy && posX<=cx+240 && posY<=cy+320;
        if (onScreen)
            GraphicsUtil.drawImageClipped(g,sheet,posX-map.getCameraX(),posY-map.getCameraY(),(GameCanvas.blinkPhase>>1)*17,0,17,17);
    }

    public final int getKind(){ return kind; }
}
