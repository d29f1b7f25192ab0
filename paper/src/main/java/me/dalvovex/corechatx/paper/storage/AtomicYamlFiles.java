package me.dalvovex.corechatx.paper.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Saves YAML so that a crash mid-write never leaves a half-written file: the content goes to a
 * temporary file beside the target, which is then moved over it in one step.
 */
public final class AtomicYamlFiles {

    private AtomicYamlFiles() {
    }

    /**
     * The .tmp file sits in the target's own directory, so the move stays on one file system as an
     * atomic move requires. On IOException the old file is left as it was.
     */
    public static void save(YamlConfiguration configuration, File file) throws IOException {
        File temporary = new File(file.getAbsoluteFile().getParentFile(), file.getName() + ".tmp");
        configuration.save(temporary);
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
