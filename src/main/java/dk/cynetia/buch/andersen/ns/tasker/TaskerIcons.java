/*
 * Reads a task macro's XML to find the image file named by its first Img element, and decodes that
 * file into a bitmap.
 */
package dk.cynetia.buch.andersen.ns.tasker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Icons of shortcuts to Tasker tasks, which carry the task as XML in their "mcro" extra.
 */
public class TaskerIcons {

    public static boolean isTaskerPackage(String packageName) {
        // A prefix match, so a package whose name only starts with this text also counts.
        return packageName.startsWith("net.dinglisch.android.tasker");
    }

    /**
     * Returns the image file that the task's Img element names (a path or a file: URI), or null
     * when it names none or the file can't be decoded.
     */
    public static Bitmap createIconFromMacro(String macro) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(macro));
            // Stays -1 until the first Img tag, then holds that tag's depth, so text in nested
            // children such as an nme element still counts.
            int imgDepth = -1;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                 event = parser.next()) {
                if (event == XmlPullParser.START_TAG && imgDepth < 0 && "Img".equals(parser.getName())) {
                    imgDepth = parser.getDepth();
                }
                else if (event == XmlPullParser.END_TAG && parser.getDepth() == imgDepth) {
                    // Leaving the Img element ends the scan, so text after it is never read.
                    break;
                }
                else if (event == XmlPullParser.TEXT && imgDepth >= 0) {
                    String text = parser.getText().trim();
                    String path = text.startsWith("file:") ? Uri.parse(text).getPath() : text;
                    // Only absolute paths are decoded; other text, such as a bare name, is skipped
                    // and the scan goes on.
                    if (path != null && path.startsWith("/")) {
                        return BitmapFactory.decodeFile(path);
                    }
                }
            }
        } catch (Exception e) {
            // Malformed XML ends up here and the method gives null.
            Log.w("NS", "Unreadable Tasker macro", e);
        }
        return null;
    }
}
