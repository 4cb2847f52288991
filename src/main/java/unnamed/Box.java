package unnamed;

/** Axis-aligned bounding box used for collision detection.
 *  Centered collision: convert top-left to centered coords, check overlap. */
public final class Box{
    private int x;
    private int y;
    private int width;
    private int height;
    private int tag;

    /** Full constructor with position. */
    public Box(int x,int y,int w,int h,int type){
        this.x=x; this.y=y; width=w; height=h; tag=type;
    }

    /** Size-only constructor (no position, set later via setX/setY). */
    public Box(int w,int h,int type){
        width=w; height=h; tag=type;
    }

    /** Centered collision test with another box. */
    public final boolean intersects(Box other){
        // Overlap is strict, so boxes whose edges only touch do not collide. Halves use integer
        // division, so odd sizes lose half a pixel.
        return other!=null
            && Math.abs(x+width/2-other.x-other.width/2)  < width/2+other.width/2
            && Math.abs(y+height/2-other.y-other.height/2) < height/2+other.height/2;
    }

    /** Tests all four corners against tile map.
     *  Returns true if any corner is on a non-empty tile. */
    public final boolean overlapsTiles(TileMap map){
        // Tiles are 16 px (>>4); right and bottom use the last pixel inside the box. Example:
        // x=20, width=13 gives columns 1 and 2.
        int left=x>>4, top=y>>4, right=(x+width-1)>>4, bottom=(y+height-1)>>4;
        if (map.tileAt(left,top)!=0) return true;
        if (map.tileAt(left,bottom)!=0) return true;
        if (map.tileAt(right,top)!=0) return true;
        if (map.tileAt(right,bottom)!=0) return true;
        return false;
    }

    public final void setX(int val){ x=val; }
    public final void setY(int val){ y=val; }
    public final int getTag(){ return tag; }
    public final void setTag(int val){ tag=val; }
    public final void setHeight(int val){ height=val; }
    public final void setWidth(int val){ width=val; }
}
