/*
 * A grid of 16-pixel tiles drawn from an image array, where each cell byte is an image index plus
 * one and 0 means empty. setOffset stores the scroll position that render uses both to choose the
 * visible cells and to place each image. tileAt reads one cell, with coordinates clamped to the
 * grid edges.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private int width; // 地图宽度（以格为单位）
    private int height; // 地图高度（以格为单位）
    private Image[] tileImages; // 格子图片数组
    private byte[][] tiles; // 二维格子数据数组，值为图片索引+1，0为空
    private int offsetX; // 格子绘制时的x偏移
    private int offsetY; // 格子绘制时的y偏移
    
    /**
     * 构造TileMap对象
     * @param images 格子图片数组
     * @param map 格子数据二维数组
     * @param w 地图宽度（格子数）
     * @param h 地图高度（格子数）
     */
    public TileMap(Image[] images, byte[][] map, int w, int h) {
        this.tileImages = images;
        tiles = map;
        width = w;
        height = h;
    }
    
    /**
     * 获取指定格子的值
     * @param col 列索引
     * @param row 行索引
     * @return 格子值（0表示空，1～N表示图片索引+1）
     */
    public final byte tileAt(int col, int row) {
        // Out-of-range coordinates are clamped rather than rejected, so column -3 reads column 0
        // and any row past the bottom reads the last row.
        if (row > height - 1) {
            row = height - 1;
        } else if (row < 0) {
            row = 0;
        }
        if (col > width - 1) {
            col = width - 1;
        } else if (col < 0) {
            col = 0;
        }
        return tiles[row][col];
    }
    
    /**
     * 渲染地图，只绘制当前屏幕可见的格子
     * @param g 图形上下文
     */
    public final void render(Graphics g) {
        // 计算屏幕可见的起始行列（考虑偏移）
        int startCol = (-offsetX) >> 4;
        // Offsets are negative when the map is scrolled, so an offset of -50 gives first row 50 >>
        // 4 = 3.
        int startRow = (-offsetY) >> 4;
        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        // Covers 16 columns (256 px) and 22 rows (352 px) from the start, enough for the 240x320
        // view with partial tiles at the edges, then clamps to the map size.
        int endCol = startCol + 15 + 1;
        int endRow = startRow + 20 + 2;
        if (endCol > width) {
            endCol = width;
        }
        if (endRow > height) {
            endRow = height;
        }
        for (int col = startCol; col < endCol; col++) {
            for (int row = startRow; row < endRow; row++) {
                // tiles is indexed [row][col], so its outer dimension is the row count.
                byte value = tiles[row][col];
                if (value != 0) {
                    // value - 1 maps the stored byte back to its image; empty cells were skipped
                    // just above.
                    g.drawImage(tileImages[value - 1],
                            offsetX + (col << 4),
                            offsetY + (row << 4),
                            0);
                }
            }
        }
    }
    
    /**
     * 设置地图绘制时的偏移
     * @param x x方向偏移
     * @param y y方向偏移
     */
    public final void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }
}
