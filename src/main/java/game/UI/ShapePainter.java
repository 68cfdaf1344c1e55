package game.UI;

import game.DeviceInfo;
import game.GuiResources;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import math.Geodesy;

/**
 * Drawing helper over one Graphics; every polygon table below repeats its first vertex at the end
 * because fillPolygon and its outline join only consecutive vertices and never close the shape
 * themselves.
 */
public final class ShapePainter {

	// Pointer layout: angle offsets of the arrow vertices.
	private static final int[] POINTER_POS_X = {
		0, 14000,
		-14000,
		0,
	};

	// Pointer layout: radius of the arrow vertices, in percent.
	private static final int[] POINTER_POS_Y = {
		85,
		80,
		80,
		85,
	};

	// Bevel layout parameters.
	private static final int BEVEL_POS_X[] = {
		0, 9000,
		-9000,
		0,
	};
	/**
	 * Radii in percent; first and last vertex match so the shape closes.
	 */
	private static final int BEVEL_POS_Y[] = {
		100,
		33,
		33,
		100,
	};

	// Arrow outline, in percent of the target width and height.
	private static final int[] ARROW_POLY_X = {
		20,
		40, 40,
		80, 80,
		40, 40,
		20, 20,
	};
	/**
	 * Pairs with ARROW_POLY_X by index; the last point equals the first to close the outline.
	 */
	private static final int[] ARROW_POLY_Y = {
		20,
		20, 40,
		0, 100,
		60, 80,
		80, 20,
	};

	int width;
	private static int patternAlpha;
	/**
	 * Shared by all instances: one cached tile, rebuilt by fillPatternRect when color or alpha
	 * changes.
	 */
	private static Image patternImage = null;
	private static int patternColor;

	private Graphics graphics;
	private Image image;
	
	int innerHeight;
	int innerWidth;
	int left;
	int top;
	
	int arcWidth;
	int arcHeight;

	int height;

	int outerWidth;
	int outerHeight;

	/**
	 * Sets the layout, growing the inner size by the paddings to get the outer size.
	 */
	private void setBounds(int x, int y, int leftValue, int topValue, int arcWidth, int arcHeight, int innerWidth, int innerHeight) {
		// Outer size includes the paddings, so computeInnerSize gives back exactly the innerWidth
		// and innerHeight passed here.
		setLayout(x, y, leftValue, topValue, arcWidth, arcHeight, 
			innerWidth + paddingLeft + paddingRight, innerHeight + paddingTop + paddingBottom);
	}

	int paddingBottom;

	int paddingLeft;
	int paddingRight;
	int paddingTop;
	
	int mode;

	/**
	 * Leaves graphics null; init must run before any drawing call.
	 */
	public ShapePainter() {
		super();

	}

	public ShapePainter(Image img) {

		// Only this constructor keeps an image for getImage.
		this.image = img;
		init(img.getGraphics(), img.getWidth(), img.getHeight());
	}

	public ShapePainter(Graphics g, int w, int h) {
		super();

		init(g, w, h);
	}

	private void computeInnerSize() {
		innerWidth = outerWidth - (paddingLeft + paddingRight);
		innerHeight = outerHeight - (paddingTop + paddingBottom);

	}

	private static int getBorderSize(boolean outside) {
		// The outside ring is twice the inside one.
		return GuiResources.mmToPixels(outside
				? 40
				: 20);
	}

	private static boolean usesTranslucency() {
		return (DeviceInfo.alphaLevelsSupported && !DeviceInfo.slowAlpha);
	}

	public static Image createPatternImage(int color, int alpha, int w, int h) {
		// Devices flagged with limited image size get at most a 32 x 32 tile.
		if (DeviceInfo.limitedImageSize) {
			if (w > 32) {
				w = 32;
			}

			if (h > 32) {
				h = 32;
			}

		}

		int len = 0;
		final int n = (len = (w * h));
		int[] pixels = new int[n];
		if (DeviceInfo.alphaLevelsSupported) {
			// Alpha must be 0..255 and color plain RGB, or the bits overlap.
			int alphad = alpha << 24;
			final int segSize = n - 1;

			int i = segSize;
			while (i >= 0) {
				pixels[i] = (alphad | color);
				--i;
			}
			
		} else {
			final int segSize = n - 1;

			// without alpha support, every other pixel is opaque (checkerboard)
			int i = segSize;
			while (i >= 0) {
				pixels[i] = ((((i + (i / w)) % 2) == 0 ? 0xFF000000 : 0) | color);
				--i;
			}
			
		}

		return Image.createRGBImage(pixels, w, h, true);
	}

	/**
	 * Returns a new image of a region scaled to fit the given maximum size,
	 * with the option of keying out the background.
	 * @param replaceClearBackground If true, pixels equal to the top-left pixel
	 * or brighter than 160 in each channel become transparent, or
	 * backgroundColor when the result has no alpha.
	 */
	public static Image scaleImage(Image img, int srcX, int srcY, int srcWidth, int srcHeight,
			int dstMaxW, int dstMaxH, int backgroundColor, boolean replaceClearBackground) {
		Image scaled = null;
		boolean withAlpha = true;
		if (img == null) {
			return null;
		}

		int imageWidth = img.getWidth();
		int imageHeight = img.getHeight();

		// fix dimensions that are out of bounds
		if (srcX < 0) {
			srcWidth += srcX;
			srcX = 0;
		}

		if (srcY < 0) {
			srcHeight += srcY;
			srcY = 0;
		}

		// After shifting a negative origin, the width is also cut at the image edge; a region
		// fully outside ends with a size of 0 or less and null is returned.
		if ((srcX + srcWidth) > imageWidth) {
			srcWidth = imageWidth - srcX;
		}

		if ((srcY + srcHeight) > imageHeight) {
			srcHeight = imageHeight - srcY;
		}

		if ((srcWidth > 0) && (srcHeight > 0)) {
			// update dimensions to actual values
			imageWidth = srcWidth;
			imageHeight = srcHeight;

			// keep the aspect ratio within the maximum size
			int newWidth = dstMaxW;
			// Fit width first, then height if needed. Source 100x50, max 40x40: 40x20. Max 40x10:
			// height 10, width 10*100/50 = 20.
			int newHeight = Math.max(1, newWidth * imageHeight / imageWidth);

			if (newHeight > dstMaxH) {
				newHeight = dstMaxH;
				newWidth = Math.max(1, dstMaxH * imageWidth / imageHeight);
			}

			final int[] pixels = new int[srcWidth * srcHeight];
			img.getRGB(pixels, 0, srcWidth, srcX, srcY, srcWidth, srcHeight);
			// Key color is the source region's top-left pixel, read before scaling.
			final int topLeft = pixels[0];

			// More than 1024 pixels (32 x 32) on a limited device drops alpha, so keyed pixels
			// take backgroundColor instead of becoming transparent.
			if (DeviceInfo.limitedImageSize && ((newWidth * newHeight) > 1024)) {
				withAlpha = false;
			}

			final int[] destPixels = new int[newWidth * newHeight];

			int dstOffset = 0;

			for (int y = 0; y < newHeight; ++y) {
				for (int x = 0; x < newWidth; ++x) {
					// Nearest-neighbour sampling: each target pixel maps back to the source pixel
					// at the same relative position.
					int argb = pixels[(x * imageWidth / newWidth) + ((y * imageHeight / newHeight) * imageWidth)];
					if (replaceClearBackground) {
						int r = (argb >> 16) & 255;
						int g = (argb >> 8) & 255;
						int b = argb & 255;

						if (withAlpha) {
							if (argb == topLeft) {
								argb = 0;
							}
							if (r > 160 && g > 160 && b > 160) {
								argb = 0;
							}
						} else {
							if (argb == topLeft) {
								argb = backgroundColor;
							}
							if (r > 160 && g > 160 && b > 160) {
								argb = backgroundColor;
							}
						}
					}

					destPixels[dstOffset++] = argb;
				}
			}

			scaled = Image.createRGBImage(destPixels, newWidth, newHeight, withAlpha);

		}

		return scaled;
	}

	/**
	 * Fills a rectangle with a translucent tiled pattern when supported,
	 * otherwise with the plain color; draws an outline if strokeColor is not negative.
	 */
	public final void fillPatternRect(int x, int y, int width, int height, int color, int strokeColor, int alpha) {
		if (usesTranslucency()) {
			// A cached tile with other color or alpha is dropped so one is built again below.
			if (patternImage != null && (patternColor != color || patternAlpha != alpha)) {
				patternImage = null;
			}
			if (patternImage == null) {
				// 64 x 64, cut to 32 x 32 on limited devices; tileImage repeats it across the
				// block.
				patternImage = createPatternImage(color, alpha, 64, 64);
				patternColor = color;
				patternAlpha = alpha;
			}
			tileImage(x, y, width, height, patternImage);
		} else {
			setColor(color);
			fillRect(x, y, width, height);
		}
		if (strokeColor >= 0) {
			setColor(strokeColor);
			drawRect(x, y, width, height);
		}
	}

	public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {

		graphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	public final void drawFilledRect(int fillColor, int strokeColor, int drawX, int drawY, int drawWidth, int drawHeight) {
		setColor(fillColor);

		fillRect(drawX, drawY, drawWidth, drawHeight);

		if (strokeColor >= 0) {
			setColor(strokeColor);

			drawRect(drawX, drawY, drawWidth, drawHeight);
		}
	}

	public final void drawButton(int fillColor, int strokeColor, int x, int y, int width, int height, int roundSize) {
		// fill the background

		setColor(fillColor);
		int w, h;

		// Some devices fill round rectangles one pixel smaller than they outline; the extra pixel
		// makes the fill meet the border.
		if (DeviceInfo.inclusiveRoundRectFill) {
			w = width;
			h = height;

		} else {
			w = width + 1; // fills area between border edges
			h = height + 1;
		}

		fillRoundRect(x,
				y,
				w,
				h,
				roundSize, roundSize);

		// draw round outline
		setColor(strokeColor);
		drawRoundRect(x, y, width, height, roundSize, roundSize);
	}

	/**
	 * Draws a box with optional fill (patterned if secondFillAlpha is positive),
	 * outline and a shadow in secondFillColor; negative colors are skipped.
	 */
	public final void drawLayeredBox(int fillColor, final int strokeColor, final int secondFillColor, final int secondFillAlpha,
			int x, int y, int cropWidth, int cropHeight) {

		final int SHADOW_OFFSET = 1;


		if (fillColor >= 0) {
			setColor(fillColor);
			if (secondFillAlpha > 0) {
				fillPatternRect(x, y, cropWidth, cropHeight, fillColor, -1, secondFillAlpha);
			} else {
				fillRect(x, y, cropWidth, cropHeight);
			}
		}

		if (strokeColor >= 0) {
			setColor(strokeColor);

			drawRect(x, y, cropWidth, cropHeight);
		}

		if (secondFillColor >= 0) {
			// draw shadow
			setColor(secondFillColor);

			// Shadow is only the right and bottom edge, shifted one pixel out.
			drawLine(
					x + cropWidth + SHADOW_OFFSET, y + SHADOW_OFFSET,
					x + cropWidth + SHADOW_OFFSET, y + cropHeight + SHADOW_OFFSET);


			drawLine(
					x + cropWidth + SHADOW_OFFSET, y + cropHeight + SHADOW_OFFSET,
					x + SHADOW_OFFSET, y + cropHeight + SHADOW_OFFSET);

		}

	}

	public final void drawChar(char c, int xCoord, int yCoord, int anchor) {
		graphics.drawChar(c, xCoord, yCoord, anchor);
	}

	public final void drawChars(char[] data, int offset, int length, int xCoord, int yCoord, int nowShow) {
		graphics.drawChars(data, offset, length, xCoord, yCoord, nowShow);
	}

	/**
	 * Draws a circle around the given point and an arrow pointing at the given angle.
	 */
	public final void drawPointer(int offsetX, int offsetY, int angle, int color, boolean outside) {
		int[] polyX = new int[POINTER_POS_X.length];
		int[] polyY = new int[POINTER_POS_Y.length];

		int inset = getBorderSize(outside);

		setColor(color);

		// Diameter 2 * inset + 2 puts the circle one pixel outside the inset radius.
		drawArc( // ellipse as unfilled circle
				offsetX - inset - 1,
				offsetY - inset - 1,

				(inset * 2) + 2,
				(inset * 2) + 2,
				0, 360);


		// now draw the arrow
		inset = (outside ? inset / 3 : inset);

		computePolygonPoints(
				POINTER_POS_X,
				POINTER_POS_Y,
				polyX, polyY, offsetX, offsetY,

				inset,
				angle);

		setColor(color);

		drawPolylineAll(polyX, polyY,
				polyX.length, true);
	}

	/**
	 * Draws an image clipped to a block aligned by the anchor.
	 * @param img image to draw
	 * @param xCornerOffset offset of the image inside the block
	 * @param anchor how the block anchors to the given position: see the
	 * Graphics anchor constants.
	 */
	public final void drawImageAligned(Image img, int xCanvasRect, int yCanvasRect, int wCanvasRect, int hCanvasRect,
			int xCornerOffset, int yCornerOffset, int anchor) {

		int x = xCanvasRect;
		int y = yCanvasRect;
		int w = wCanvasRect;
		int h = hCanvasRect;

		// save the current clip
		int outerX = getClipX();
		final int outerY = getClipY();
		final int outerW = getClipWidth();

		final int outerH = getClipHeight();

		// Anchor flags move the block's top-left corner; the image then draws from that corner
		// minus the corner offset.
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		}

		if ((anchor & Graphics.HCENTER) != 0) {
			x -= (w / 2);
		}

		if ((anchor & Graphics.VCENTER) != 0) {
			y -= (h / 2);
		}

		setClip(x, y, w, h);

		drawImage(img, x - xCornerOffset, y - yCornerOffset,
				Graphics.LEFT | Graphics.TOP);

		// The saved clip is put back so later drawing is not limited to this block.
		setClip(outerX, outerY, outerW, outerH);


	}

	public final void drawImage(Image img, int x, int y, int anchor) {
		graphics.drawImage(img, x, y, anchor);
	}

	private void setLayout(int x, int y, int leftValue, int topValue, int arcWidth, int arcHeight, int width, int height) {
		left = leftValue;
		top = topValue;
		this.arcWidth = arcWidth;
		this.arcHeight = arcHeight;
		outerWidth = width;
		outerHeight = height;

		computeInnerSize();
	}

	/**
	 * Draws a line of the given thickness as parallel one-pixel lines.
	 */
	public final void drawThickLine(int thickness, int x, int y, int x3, int y3) {

		int dx = x3 - x;
		int dy = y3 - y;
		// Offsets start at -thickness / 2, truncated toward zero: thickness 4 gives -2,-1,0,1 and
		// thickness 3 gives -1,0,1. Thickness 0 or less draws nothing.
		int adjustment = -thickness / 2;

		int i;
		if (dy == 0) {
			for (i = 0; i < thickness; ++i) {
				this.drawLine(x, y + adjustment, x3, y3 + adjustment);
				++adjustment;
			}
			return;
		}
		if (dx == 0) {
			for (i = 0; i < thickness; ++i) {
				this.drawLine(x + adjustment, y, x3 + adjustment, y3);
				++adjustment;
			}
			return;
		}
		// Mostly horizontal lines are thickened vertically, mostly vertical ones horizontally, so
		// the stroke keeps its width.
		if (Math.abs(dx) > Math.abs(dy)) {
			adjustment = -thickness / 2;
			for (i = 0; i < thickness; ++i) {
				this.drawLine(x, y + adjustment, x3, y3 + adjustment);
				++adjustment;
			}
			return;
		}
		adjustment = -thickness / 2;
		for (i = 0; i < thickness; ++i) {
			this.drawLine(x + adjustment, y, x3 + adjustment, y3);
			++adjustment;
		}
	}

	public final void drawLine(int x, int y, int x2, int y2) {


		graphics.drawLine(x, y, x2, y2);
	}

	public final void drawBevelFrame(int x, int y, int w, int h) {
		int poly1x[] = new int[BEVEL_POS_X.length],
			poly1y[] = new int[BEVEL_POS_Y.length],
			poly2x[] = new int[BEVEL_POS_X.length],
			poly2y[] = new int[BEVEL_POS_Y.length];

		computePolygonPoints(BEVEL_POS_X, BEVEL_POS_Y, 
				poly1x, poly1y, x, y, w, h);
		
		// same shape turned by a half turn
		computePolygonPoints(BEVEL_POS_X, BEVEL_POS_Y, 
				poly2x, poly2y, x, y, w, h + 18000);

		// share the middle vertices
		poly1x[1] = poly2x[1];
		poly1y[1] = poly2y[1];
		poly1x[2] = poly2x[2];
		poly1y[2] = poly2y[2];

		// fill the first half, red
		setColor(0xFF0000);

		drawPolylineAll(poly1x, poly1y, poly1x.length, true);

		// fill the second half, white
		setColor(0xFFFFFF);

		drawPolylineAll(poly2x, poly2y, poly2x.length, true);

		setColor(0x000000);// outline the whole frame
		
		drawPolyline(
					0,
					poly1x, poly1y, poly1x.length);

		drawPolyline(
			0,
			poly2x, poly2y, poly2x.length);
	}

	public final void drawPolyline(int thickness, int[] x,
			int[] y,
			int count) {
		drawPolylineSegments(thickness, x, y, 0, count);
	}

	/**
	 * Draws count - 1 connected segments starting at the given offset.
	 */
	public final void drawPolylineSegments(int thickness,
			int[] x, int[] y,
			int offset, int count) {

		// Thickness 1 or less draws plain one-pixel lines; count below 2 draws nothing.
		if (1 < thickness) {
			for (int k = offset; k < offset + count - 1; ++k) {
				drawThickLine(thickness, x[k], y[k],

						x[k + 1], y[k + 1]);
			}

		} else {
			for (int k = offset; k < offset + count - 1; ++k) {

				drawLine(x[k], y[k], x[k + 1], y[k + 1]);
			}
		}
	}

	public final void drawPolylineFrom(int thickness, int[] x,
			int[] y,
			int count) {
		drawPolylineRange(thickness, x, y, 0, count);
	}

	public final void drawPolylineRange(int thickness, int[] px,
			int[] py, int offset, int count) {
		drawPolylineSegments(thickness, px, py, offset, count);
	}

	/**
	 * Draws a grid of horizontal and vertical lines spaced dRet / 100 pixels apart.
	 */
	public final void drawGrid(int dRet, int x, int y, int width, int height, int color) {

		setColor(color);
		int gridSize;

		if (width > height) {
			gridSize = width;

		} else {
			gridSize = height;
		}


		// dRet is in hundredths of a pixel and must be positive or the loop never ends.
		for (int k = 0; k < gridSize * 100; k += dRet) {

			// Rounds up: dRet 250 gives lines at 0, 3, 5, 8.
			final int gridAxis = (k + 99) / 100;

			drawLine(x + gridAxis, y,

					x + gridAxis, y + height);
			drawLine(x, y + gridAxis,

					x + width, y + gridAxis);

		}
	}

	/**
	 * Draws a rectangular frame with lines of the given thickness.
	 */
	public final void drawFrame(int thick, int x, int y, int width, int height) {
		// Half the thickness inward keeps each thick side inside the frame edge.
		int dims = thick / 2;

		// top bar
		drawThickLine(thick, x, y + dims,
			x + width - 1, y + dims);

		drawThickLine(thick,
							x + width - dims, y,
							x + width - dims, y + height - 1);

		drawThickLine(thick, x,
			y + height - dims, x + width - 1, y + height - dims);

		drawThickLine(thick, x + dims, y,
			x + dims, y + height - 1);
	}

	public final void drawRect(int x, int y, int width, int height) {

		graphics.drawRect(x, y, width, height);
	}

	public final void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {

		graphics.drawRoundRect(x, y, width, height,
					arcWidth, arcHeight
		);
	}

	public final void drawString(String text, int x, int y, int anchor) {
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Fills the arrow shape scaled to the given block, optionally crossed by a red line.
	 */
	public final void drawBarChart(
												int x, int y,
												int width, int height,
												int color, boolean showRedLine) {
		final int[]
				polyX = new int[ARROW_POLY_X.length],
				polyY = new int[ARROW_POLY_X.length];

		computeScaledValues(
				ARROW_POLY_X.length,
				ARROW_POLY_X, polyX,
				x,

				width, false);
		computeScaledValues(
				ARROW_POLY_Y.length,
				ARROW_POLY_Y, polyY,
				y,

				height, false);
		setColor(color);

		drawPolylineAll(polyX, polyY,
							ARROW_POLY_X.length, true);

		if (showRedLine) {
			setColor(0xFF0000);
			// Diagonal from bottom-left to top-right, kept 2 pixels inside the block.
			drawThickLine(4, x, y + height - 2,
						x + width, y + 2
						);
		}
	}

	private void tileImage_region(Image img, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int dstX, int dstY, int anchor) {
		graphics.drawRegion(img,
				srcX, srcY, srcWidth, srcHeight,
				transform, dstX, dstY, anchor);
	}

	/**
	 * Draws an image repeatedly across the given block.
	 */
	public final void tileImage(int dx, int dy,
			final int innerWidth,
			final int height, Image tile) {
		int actualWidth = tile.getWidth();
		final int actualHeight = tile.getHeight();

		// A zero-sized tile would loop forever.
		for (int x = 0; x < innerWidth; x += actualWidth) {
			for (int y = 0; y < height; y += actualHeight) {
				int drawWidth = innerWidth - x;
				if (drawWidth > actualWidth) {
					drawWidth = actualWidth;
				}

				int drawHeight = height - y;
				if (drawHeight > actualHeight) {
					drawHeight = actualHeight;
				}

				if ((drawWidth == actualWidth)
						&& (drawHeight == actualHeight)) {
					drawImage(tile, dx + x, dy + y, Graphics.LEFT | Graphics.TOP);

				} else {
					// Tiles at the right and bottom edges are cut to the space left; transform 0
					// draws the region unchanged.
					tileImage_region(tile, 0, 0, drawWidth, drawHeight,
							0, dx + x, dy + y,
							Graphics.LEFT | Graphics.TOP);

				}
			}
		}
	}


	/**
	 * @return the value corresponding to the given percentage, relative to the
	 * start and length; when flipped, mirrored within the range.
	 */
	public static int percentToPosition(int percentage,
			int left_, int full, boolean flip) {
		// Left 10, full 200, 25 percent gives 60; flipped, 20 + 200 - 60 = 160.
		int r = left_ + (full * percentage / 100);
		if (flip) {
			r = (2 * left_) + full - r;
		}

		return (r);
	}

	/**
	 * Fills the vertices (dstX, dstY) from polar offsets around a center.
	 *
	 * @param ang angle offsets added to the base angle
	 * @param src radii in percent of to_add
	 * @param to_add radius scaled by the src values
	 * @param magnitude base angle added to each ang value
	 * @return number of vertices (ang.length)
	 */
	public static int computePolygonPoints(int[] ang, int[] src, int[] dstX, int[] dstY, int launchX, int launchY, int to_add, int magnitude) {
		for (int index = 0; index < ang.length; ++index) {
			final int origRad = magnitude + ang[index];

			// to_add 40 with 85 percent gives (3400 + 50) / 100 = 34.
			final int mag = (to_add * src[index] + 50) / 100; // rounded
			// dstX, dstY and src must be at least as long as ang.
			final int rGeoX = Geodesy.scaledCosine(origRad, mag, false);
			final int dGeoY = Geodesy.scaledSine(origRad, mag, false);
			dstX[index] = launchX + rGeoX;
			dstY[index] = launchY - dGeoY; // screen y grows downwards
		}

		return ang.length;
	}

	/**
	 * Scales percentages to positions starting at src_from, optionally mirrored.
	 */
	public static void computeScaledValues(
														final int size,
														int[] src,
														int[] dst,
														int src_from,
														int angle_magnitude,
														boolean mirror) {

		for (int k = 0; k < size; ++k) {
			// src_from 10, magnitude 50, value 40 gives 10 + 20 = 30; mirrored, 20 + 50 - 30 = 40.
			dst[k] = src_from + ((angle_magnitude * src[k] + 50) / 100);
		}

		if (mirror) {
			for (int k = 0; k < size; ++k) {
				dst[k] = 2 * src_from + angle_magnitude - dst[k];
			}

		}
	}

	/**
	 * Fills a polygon and optionally outlines it.
	 */
	public final void drawPolylineAll(int[] x, int[] y, int vcount, boolean lineSwap) {
		// lineSwap set also outlines the filled shape.
		fillPolygon(x, y, 0, vcount, lineSwap);

	}

	/**
	 * Fills a polygon by horizontal scanlines; draws its outline if complete is set.
	 */
	public final void fillPolygon(int[] x, int[] y,
			int x1,
			int npoints, boolean complete) {

		// x1 is the index of the first vertex, not a coordinate.
		if (npoints < 2) {
			return;
		}
		int[] bars = new int[npoints << 1];
		int barsSize;
		int miny, maxy;
		miny = maxy = y[0 + x1];
		for (int j = 1 + x1; j < npoints + x1; ++j) {
			if (miny > y[j]) {
				miny = y[j];
			}
			if (maxy < y[j]) {
				maxy = y[j];
			}
		}

		// Rows are limited to the drawing height; row maxy itself is not filled.
		if (miny < 0) {
			miny = 0;
		}
		if (maxy > height) {
			maxy = height;
		}

		int ay = miny;

		while (ay < maxy) {
			barsSize = 0;
			for (int k = 1 + x1; k < npoints + x1; ++k) {

				int pt_a_x = x[k - 1], pt_a_y = y[k - 1];

				// skip edges that don't cross the pixel row
				int minyb, maxyb;

				// Horizontal edges and zero-length edges add no crossing.
				minyb = Math.min((maxyb = y[k]), pt_a_y);
				maxyb = Math.max(maxyb, pt_a_y);
				if ((minyb <= ay) && (maxyb >= ay)) {
					if ((!(pt_a_x == x[k]
							&& pt_a_y == y[k]))
							&& !(pt_a_y == y[k])) {
						// An edge counts at its upper end but not its lower one, so a vertex
						// shared by two edges adds one crossing and the pairs stay even.
						if (maxyb == ay) {
							continue;
						}
						if (x[k] == pt_a_x) { // vertical edge
							bars[barsSize++] = x[k];
						} else {
							// long keeps the products below from overflowing int.
							long dx = x[k] - pt_a_x;
							long dy = y[k] - pt_a_y;

							// intersection x computed in fixed point (x1000)
							int x_point = (int) ((1000 * ay - (1000 * y[k] - (int) (1000L * x[k] * dy / dx))) * dx / (dy * 1000L));

							bars[barsSize++] = x_point;
						}
					}
				}
			}

			// sort intersections ascending
			for (int j = 0; j < barsSize; ++j) {
				for (int op = j + 1; op < barsSize; ++op) {
					if (bars[j] > bars[op]) {
						int temp = bars[op];
						bars[op] = bars[j];
						bars[j] = temp;
					}
				}

			}

			// fill between pairs of intersections
			int x_ind;

			// Even-odd rule: pixels between the first and second crossing, third and fourth, and
			// so on are inside.
			for (x_ind = 1; x_ind < barsSize; x_ind += 2) {
				drawLine(bars[x_ind - 1], ay,

						bars[x_ind], ay);

			}

			++ay;
		}

		if (complete) {
			// Joins consecutive vertices only; the closing edge comes from the repeated first
			// vertex.
			for (int i = x1; i < x1 + npoints - 1; ++i) {
				drawLine(x[i], y[i],

						x[i + 1], y[i + 1]);
			}
		}
	}

	public final void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {

		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	public final void fillRect(int x, int y, int width, int height) {

		graphics.fillRect(x, y, width, height);
	}

	public final void fillRoundRect(int x,
			int y, int width, int height,
			int arcWidth, int arcHeight) {

		graphics.fillRoundRect(x, y, width, height,
								arcWidth, arcHeight
			);
	}

	/**
	 * Fills a triangle with its tip at (x, y), opening horizontally over width
	 * when but_up is set, otherwise vertically over depth.
	 */
	public final void drawTicks(int x, int y, int width, int depth,
							boolean but_up) {
		int sign = 1;
		if (but_up) {
			if (width < 0) {
				sign = -1;
			}

			// sign lets width be negative to open the triangle leftwards; width must not be 0.
			// Width 4, depth 2 gives half-heights 0, 0, 1, 1, 2.
			for (int k = 0; (k * sign) <= (width * sign); k += sign) {
				final int warpY = k * depth / width;

				drawLine(x + k, y - warpY,
					x + k, y + warpY);
			}

		} else {

			if (depth < 0) {
				sign = -1;
			}

			for (int k = 0; (k * sign) <= (depth * sign); k += sign) {

				final int warpX = k * width / depth;
				drawLine(x + warpX, y + k,

					x - warpX, y + k);
			}

		}
	}

	public final void fillTriangle(int x1, int y1, int x2, int y2,
			int x3, int y3) {


		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public final int getClipHeight() {
		return graphics.getClipHeight();
	}

	public final int getClipWidth() {
		return graphics.getClipWidth();
	}

	public final int getClipX() {
		return graphics.getClipX();
	}

	private int getClipY() {
		return graphics.getClipY();
	}

	public final int getColor() {
		return graphics.getColor();
	}

	public final Image getImage() {
		return image;
	}

	static public int[] getPixels(Image source) {
		if (source == null) {
			return null;
		}

		final int width = source.getWidth();
		final int height = source.getHeight();
		final int[] pixels = new int[width * height];

		// Row-major, scanlength equal to width.
		source.getRGB(pixels, 0, width, 0, 0, width, height);
		return pixels;
	}

	private void resetClip() {
		// Clip covers the whole width x height surface, so a clip left on the Graphics does not
		// limit drawing.
		setBounds(0, 0, width, height, 0, 0, width, height);
		setClip(0, 0, width, height);
	}

	public final boolean isDefault() {
		return (mode == 0);
	}

	/**
	 * Returns a copy of the image with one color replaced by another.
	 * @param any_alpha if true, whole ARGB values are compared; otherwise only
	 * the RGB part, keeping the pixel's alpha.
	 * @param reusePixels optional buffer for the pixels; null if too small.
	 */
	public static Image replaceColor(Image source,
			int from, int to, boolean any_alpha, int[] reusePixels) {
		if (source == null) {
			return null;
		}
		final int width = source.getWidth();
		final int height = source.getHeight();
		final int[] pixels;

		if (reusePixels != null) {
			// A buffer shorter than width * height returns null; a longer one may be passed.
			if (reusePixels.length < (width * height)) {
				return null; // failed precondition
			}

			pixels = reusePixels;

		} else {
			pixels = new int[width * height];
		}

		source.getRGB(pixels, 0, width, 0, 0, width, height);
		if (any_alpha) {
			for (int i = (pixels.length - 1); i >= 0; --i) {
				if (pixels[i] == from) {
					pixels[i] = to;
				}
			}
		} else {

			for (int i = (pixels.length - 1); i >= 0; --i) {
				// preserve alpha
				if ((pixels[i] & 0x00FFFFFF) == from) {
					pixels[i] = to | (pixels[i] & 0xFF000000);
				}
			}
		}

		// Alpha is kept unless the image is over 1024 pixels on a limited device.
		boolean isTranslucent = (!DeviceInfo.limitedImageSize
						|| (width * height) <= 1024);
		return Image.createRGBImage(pixels, width, height, isTranslucent);
	}

	public final void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public final void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	public final void setColorFrom(TextRenderer snapshot) {
		// Only the font is taken from the snapshot.
		setFont(snapshot.getFont());
	}

	public final void init(Graphics g, int width,
		int height) {
		graphics = g;

		this.width = width;
		this.height = height;

		resetClip();
	}

	public final void setFont(Font font_) {
		graphics.setFont(font_);
	}


}
