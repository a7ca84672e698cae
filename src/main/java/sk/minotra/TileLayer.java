/*
 * Draws a grid of tiles cut from one image. Cells start empty (-1), setCell assigns them, and
 * paint blits each non-empty cell from its place in the image. Columns that lie wholly off screen
 * are skipped.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// a grid of tiles cut from one image, tile n being the n-th tile of the image row by row
public final class TileLayer {

	private int[][] cells;
	private Image image;
	private int tileWidth, tileHeight;

	public TileLayer(int cols, int rows, Image image, int tileWidth, int tileHeight) {
		cells = new int[rows][cols];
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				// -1 means empty, so an unset cell draws nothing.
				cells[row][col] = -1;
			}
		}
		this.image = image;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}

	// -1 leaves the cell empty
	public final void setCell(int row, int col, int tile) {
		cells[row][col] = tile;
	}

	public final void paint(Graphics g, int x, int y) {
		// The number of tiles across the image. A 64-pixel image with 16-pixel tiles gives 4, so
		// tile 6 comes from column 2, row 1, at (32, 16).
		int perRow = image.getWidth() / tileWidth;
		for (int row = 0; row < cells.length; row++) {
			for (int col = 0; col < cells[row].length; col++) {
				int tile = cells[row][col];
				int left = x + col * tileWidth;
				// Culls horizontally only; every row of a visible column is drawn.
				if (tile >= 0 && left + tileWidth > 0 && left < GameCanvas.width) {
					g.drawRegion(image, (tile % perRow) * tileWidth, (tile / perRow) * tileHeight, tileWidth,
							tileHeight, 0, left, y + row * tileHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public final void dispose() {
		image = null;
		cells = null;
	}
}
