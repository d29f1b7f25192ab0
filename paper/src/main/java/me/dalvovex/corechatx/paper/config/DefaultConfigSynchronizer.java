/*
 * Loads a plugin YAML file from the data folder and fills in keys that the bundled default copy
 * has but the file lacks, keeping the values the user set. The plugin-level load opens the bundled
 * resource and hands it to the stream-based load. That method writes the defaults verbatim if the
 * file is absent, parses both copies, merges missing entries through addMissingDefaults and saves
 * only when something was added. The bundled copy is also attached as defaults, so lookups of
 * still-missing keys fall back to it. A file that fails to parse is returned as loaded and never
 * written back.
 */
package me.dalvovex.corechatx.paper.config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

import me.dalvovex.corechatx.paper.CoreChatX;
import me.dalvovex.corechatx.paper.storage.AtomicYamlFiles;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class DefaultConfigSynchronizer {

    private DefaultConfigSynchronizer() {
    }

    public static FileConfiguration load(CoreChatX plugin, String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);
        // getResource yields null when there is no bundled copy. Try-with-resources accepts a null
        // resource, and the stream-based load then skips merging.
        try (InputStream defaults = plugin.getResource(fileName)) {
            return load(file, defaults, plugin.getLogger(), fileName);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not load bundled defaults for " + fileName + ": " + exception.getMessage());
            return loadExisting(file, plugin.getLogger(), fileName).configuration();
        }
    }

    static FileConfiguration load(File file, InputStream defaults, Logger logger, String displayName) throws IOException {
        // The bytes are read up front because they are used twice: as the first file copy and as
        // the parsed defaults.
        byte[] defaultBytes = defaults == null ? null : defaults.readAllBytes();
        ensureParentFolder(file, logger, displayName);
        if (!file.exists() && defaultBytes != null) {
            // A fresh install gets the bundled file byte for byte, comments included, so the merge
            // below finds nothing to add.
            Files.write(file.toPath(), defaultBytes);
        }

        LoadResult current = loadExisting(file, logger, displayName);
        // A file that failed to parse is never overwritten. With no bundled copy there is nothing
        // to merge.
        if (!current.valid() || defaultBytes == null) {
            if (defaultBytes == null) {
                logger.warning("No bundled defaults found for " + displayName + ". Missing keys cannot be restored automatically.");
            }
            return current.configuration();
        }

        LoadResult bundledDefaults = loadDefaults(defaultBytes, logger, displayName);
        if (!bundledDefaults.valid()) {
            return current.configuration();
        }

        YamlConfiguration configuration = current.configuration();
        // The defaults are attached before the merge so that lookups on the returned object fall
        // back to bundled values.
        configuration.setDefaults(bundledDefaults.configuration());
        int added = addMissingDefaults(configuration, bundledDefaults.configuration(), "");
        // When nothing is missing there is no write, so an unchanged file keeps its exact
        // formatting.
        if (added == 0) {
            return configuration;
        }

        try {
            AtomicYamlFiles.save(configuration, file);
            logger.info("Added " + added + " missing default config " + (added == 1 ? "entry" : "entries") + " to " + displayName + ".");
            // The saved file is read back and the defaults are attached again, because a freshly
            // loaded configuration carries none.
            LoadResult reloaded = loadExisting(file, logger, displayName);
            reloaded.configuration().setDefaults(bundledDefaults.configuration());
            return reloaded.configuration();
        } catch (IOException exception) {
            logger.warning("Could not write missing default config entries to " + displayName + ": " + exception.getMessage());
            // If the save fails, the merged in-memory copy is still returned, so the added keys
            // apply only until the next load.
            return configuration;
        }
    }

    /**
     * Walks the bundled tree depth first, joining keys with dots, and returns how many entries it
     * created; a new section counts as one plus its children. Example: the user has limits: 5 and
     * the defaults have limits holding max and min, so limits becomes a section with both defaults
     * and the count is 3. Apart from that scalar-to-section case, an existing user value is never
     * replaced.
     */
    private static int addMissingDefaults(YamlConfiguration target, ConfigurationSection defaults, String prefix) {
        int added = 0;
        for (String key : defaults.getKeys(false)) {
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            Object defaultValue = defaults.get(key);
            if (defaultValue instanceof ConfigurationSection defaultSection) {
                // A plain value where the defaults expect a section is replaced by the default section.
                if (target.isSet(path) && !target.isConfigurationSection(path)) {
                    // An empty default section is stored as an empty map and has no children to
                    // fill.
                    if (defaultSection.getKeys(false).isEmpty()) {
                        target.set(path, new LinkedHashMap<String, Object>());
                        copyComments(defaults, target, key, path);
                        added++;
                    } else {
                        // The scalar is cleared first so that createSection starts from nothing.
                        target.set(path, null);
                        target.createSection(path);
                        copyComments(defaults, target, key, path);
                        added++;
                        added += addMissingDefaults(target, defaultSection, path);
                    }
                    continue;
                }
                if (defaultSection.getKeys(false).isEmpty()) {
                    if (!target.isSet(path)) {
                        target.set(path, new LinkedHashMap<String, Object>());
                        copyComments(defaults, target, key, path);
                        added++;
                    }
                    continue;
                }
                if (!target.isSet(path)) {
                    target.createSection(path);
                    copyComments(defaults, target, key, path);
                    added++;
                }
                // The recursion also runs for sections that already exist, so keys missing deeper
                // down are still added.
                added += addMissingDefaults(target, defaultSection, path);
                continue;
            }
            // Leaf keys the user has already set are left alone, even when they hold a different
            // type than the default.
            if (target.isSet(path)) {
                continue;
            }
            target.set(path, defaultValue);
            copyComments(defaults, target, key, path);
            added++;
        }
        return added;
    }

    /**
     * Copies the block and inline comments of the default key onto the new path. Empty comment
     * lists are skipped.
     */
    private static void copyComments(ConfigurationSection defaults, YamlConfiguration target, String key, String path) {
        List<String> comments = defaults.getComments(key);
        if (!comments.isEmpty()) {
            target.setComments(path, comments);
        }
        List<String> inlineComments = defaults.getInlineComments(key);
        if (!inlineComments.isEmpty()) {
            target.setInlineComments(path, inlineComments);
        }
    }

    private static void ensureParentFolder(File file, Logger logger, String displayName) {
        File parent = file.getParentFile();
        // A failure to create the folder only logs a warning. A later write into that folder then
        // throws IOException, which the plugin-level load catches.
        if (parent == null || parent.exists() || parent.mkdirs()) {
            return;
        }
        logger.warning("Could not create config folder for " + displayName + " at " + parent.getAbsolutePath() + ".");
    }

    private static LoadResult loadExisting(File file, Logger logger, String displayName) {
        YamlConfiguration configuration = new YamlConfiguration();
        // Comment parsing keeps the user's comments when the merged file is saved back.
        configuration.options().parseComments(true);
        if (!file.exists()) {
            // A missing file counts as valid and empty. This happens only when there was no
            // bundled copy to write first.
            return new LoadResult(configuration, true);
        }
        try {
            configuration.load(file);
            return new LoadResult(configuration, true);
        } catch (IOException | InvalidConfigurationException exception) {
            logger.warning("Could not parse " + displayName + ". Missing defaults were not written: " + exception.getMessage());
            // The fallback comes from YamlConfiguration.loadConfiguration. The false flag makes
            // load return it without merging or saving.
            return new LoadResult(YamlConfiguration.loadConfiguration(file), false);
        }
    }

    private static LoadResult loadDefaults(byte[] defaultBytes, Logger logger, String displayName) {
        YamlConfiguration configuration = new YamlConfiguration();
        configuration.options().parseComments(true);
        // The bundled bytes are decoded as UTF-8.
        try (InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(defaultBytes), StandardCharsets.UTF_8)) {
            configuration.load(reader);
            return new LoadResult(configuration, true);
        } catch (IOException | InvalidConfigurationException exception) {
            logger.warning("Could not parse bundled defaults for " + displayName + ": " + exception.getMessage());
            return new LoadResult(configuration, false);
        }
    }

    /**
     * valid is false only when parsing failed.
     */
    private record LoadResult(YamlConfiguration configuration, boolean valid) {
    }
}
