/*
 * An immutable width and height pair, used for preview and still sizes.
 */
package jp.co.velbemex.usb;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
