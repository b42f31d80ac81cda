package biz.gallelor.game;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The lines that the engine stand-in appends to the file that GAME_LOG names. */
public class EngineLog {
    /**
     * GAME_LOG must be set: new File(null) throws NullPointerException when the class loads.
     */
    static final File file = new File(System.getenv("GAME_LOG"));

    public static void clear() {
        file.delete();
    }

    public static List<String> lines() throws IOException {
        // A missing file means the engine logged nothing, so the list is empty.
        return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
    }
}
