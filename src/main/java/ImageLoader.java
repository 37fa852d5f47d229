/*
 * Loads an image resource at the pack prefix joined with the name, turning a failed read into an
 * unchecked exception that carries that path.
 */
import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class ImageLoader {
    public static Image loadImage(String name, String pack, int a, int b) {
        try {
            return Image.createImage(pack + name);
        } catch (IOException e) {
            throw new RuntimeException(pack + name);
        }
    }
}
