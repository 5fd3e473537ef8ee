package email40.app.util;

/**
 * Device texts service: the AM and PM markers of the current language (registered under this
 * interface's class) and the JSR-75 system properties that name the phone's media folders.
 */
public interface b {
    String[] PROPERTY_KEYS = {
        "fileconn.dir.photos", "fileconn.dir.videos", "fileconn.dir.graphics", "fileconn.dir.tones",
        "fileconn.dir.music", "fileconn.dir.recordings", "fileconn.dir.memorycard"
    };

    String getAmText();

    String getPmText();
}
