/*
 * Represents a sprite sheet: one image split into equally sized frame cells laid out row by row,
 * with optional per-frame anchor offsets. A sprite is built from packed bytes or copied from
 * another sprite through ShapePainter.replaceColor. draw applies the frame offset and alignment
 * flags, then paints a single cell. getFrame cuts out one cell and scales it into a new image.
 * Both map a frame index to column frame % cols and row frame / cols, where cols is the image
 * width divided by the frame width.
 */
package game.UI;

import game.TextUtil;

import javax.microedition.lcdui.Image;

public final class Sprite {

    public int width;
    public int height;
    public Image image;
    public int[] offsetX;
    public int[] offsetY;

    public Sprite(Sprite source, int targetWidth, int targetHeight) {
        // Copies only the size. offsetX and offsetY stay null, so draw applies no per-frame offset
        // to the copy.
        this.width = source.width;
        this.height = source.height;
        try {
            // On any failure the image stays null, so draw returns false and getFrame returns
            // null.
            this.image = ShapePainter.replaceColor(source.image, targetWidth, targetHeight, false, null);
        } catch (Throwable ignored) {
        }
    }

    // Layout: width, height, frame count, per-frame (x, y) offsets, then the image bytes
    public Sprite(byte[] data, int dataLen) {
        // Three bytes or fewer leave width and height 0 and the image null.
        if (dataLen > 3) {
            int pos = 0;
            // Masking with 0xFF reads each byte as 0-255 rather than a signed value.
            this.width = data[pos++] & 0xFF;
            this.height = data[pos++] & 0xFF;
            int frameCount = data[pos++] & 0xFF;
            if (frameCount > 0) {
                this.offsetX = new int[frameCount];
                this.offsetY = new int[frameCount];
                for (int i = 0; i < frameCount; i++) {
                    // Offsets are unsigned, so subtracting them can only move the sprite left or
                    // up.
                    this.offsetX[i] = data[pos++] & 0xFF;
                    this.offsetY[i] = data[pos++] & 0xFF;
                }
            }
            // The image begins right after the header. With 2 frames the header is 3 + 4 = 7
            // bytes, so the image is read from position 7 with length dataLen - 7.
            this.image = TextUtil.loadImage(data, pos, dataLen - pos);
        }
    }

    public final boolean draw(ShapePainter g, int x, int y, int frame, boolean drawBounds, int flags) {
        int realFrame;
        if (this.image == null) {
            return false;
        }
        int drawX = x;
        int drawY = y;
        // A frame outside the offset table is drawn with no offset rather than failing.
        if (this.offsetX != null && frame >= 0 && frame < this.offsetX.length) {
            drawX -= this.offsetX[frame];
            drawY -= this.offsetY[frame];
        }
        // Alignment flags add up: 0x8 and 0x20 anchor at the right and bottom edges, and 0x1 and
        // 0x2 centre. With width 16, x 100 and flags 0x1, drawX is 92.
        if ((flags & 0x8) != 0) {
            drawX -= this.width;
        }
        if ((flags & 0x20) != 0) {
            drawY -= this.height;
        }
        if ((flags & 0x1) != 0) {
            drawX -= this.width / 2;
        }
        if ((flags & 0x2) != 0) {
            drawY -= this.height / 2;
        }
        if (drawBounds) {
            g.setColor(WidgetScreen.colorOutline);
            // The outline sits one pixel outside the cell on every side.
            g.drawRect(drawX - 1, drawY - 1, this.width + 1, this.height + 1);
        }
        // A negative frame draws nothing, yet the method still returns true and the outline is
        // still drawn.
        if (frame >= 0) {
            int cols = this.image.getWidth() / this.width;
            if (cols > 0) {
                // An image 64 wide with width 16 gives cols 4. Frame 6 then maps to column 2, row
                // 1, so the source cell starts at (32, 16).
                int col = frame % cols;
                realFrame = frame / cols;
                g.drawImageAligned(this.image, drawX, drawY, this.width, this.height, col * this.width, realFrame * this.height, 0);
            }
        }
        return true;
    }

    public final Image getFrame(int targetWidth, int targetHeight, int frame, int cropWidth, boolean verticalFlip) {
        int realFrame;
        if (this.image == null) {
            return null;
        }
        // Uses the same column and row mapping as draw. An image narrower than one frame yields
        // null.
        int cols = this.image.getWidth() / this.width;
        if (cols <= 0) {
            return null;
        }
        int col = frame % cols;
        realFrame = frame / cols;
        try {
            return ShapePainter.scaleImage(
                    this.image,
                    col * this.width,
                    realFrame * this.height,
                    this.width,
                    this.height,
                    targetWidth,
                    targetHeight,
                    cropWidth,
                    verticalFlip
            );
        } catch (Throwable ex) {
            // Any failure while scaling is reported the same way as a missing image.
            return null;
        }
    }
}
