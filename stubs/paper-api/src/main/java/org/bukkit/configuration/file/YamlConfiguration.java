/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * YAML files through SnakeYAML. Values come from a plain load; comments come from the composed
 * node tree when parseComments is on, and are written back as comment lines on save. A blank line
 * above a key is kept as a null comment line.
 */
public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfigurationOptions options() {
        return options;
    }

    /**
     * A missing file gives an empty configuration; one that cannot be read is logged.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        if (!file.exists()) {
            return configuration;
        }
        try {
            configuration.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + exception.getMessage());
        }
        return configuration;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringWriter contents = new StringWriter();
        // The reader is left open here, while Bukkit's load closes the reader it was given once it
        // has read it.
        reader.transferTo(contents);
        loadFromString(contents.toString());
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        LoaderOptions commentOptions = new LoaderOptions();
        commentOptions.setProcessComments(true);
        DumperOptions dumperOptions = new DumperOptions();
        Object data;
        Node root;
        try {
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
            root = new Yaml(new SafeConstructor(commentOptions), new Representer(dumperOptions), dumperOptions, commentOptions)
                    .compose(new StringReader(contents));
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException(exception.getMessage());
        }
        clear();
        if (data == null) {
            return;
        }
        if (!(data instanceof Map<?, ?> map) || !(root instanceof MappingNode node)) {
            throw new InvalidConfigurationException("Top level is not a map");
        }
        read(this, map, node);
    }

    private void read(ConfigurationSection section, Map<?, ?> map, MappingNode node) {
        Map<String, NodeTuple> tuples = new HashMap<>();
        for (NodeTuple tuple : node.getValue()) {
            if (tuple.getKeyNode() instanceof ScalarNode key) {
                tuples.put(key.getValue(), tuple);
            }
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            NodeTuple tuple = tuples.get(key);
            if (entry.getValue() instanceof Map<?, ?> child && tuple != null && tuple.getValueNode() instanceof MappingNode childNode) {
                read(section.createSection(key), child, childNode);
            } else {
                section.set(key, entry.getValue());
            }
            // Comments are read only when parseComments has been set to true, because these
            // options start with it off, while Bukkit's YamlConfigurationOptions start with it on.
            if (tuple != null && options.parseComments()) {
                section.setComments(key, lines(tuple.getKeyNode().getBlockComments()));
                List<String> inline = new ArrayList<>(lines(tuple.getKeyNode().getInLineComments()));
                inline.addAll(lines(tuple.getValueNode().getInLineComments()));
                section.setInlineComments(key, inline);
            }
        }
    }

    private static List<String> lines(List<CommentLine> comments) {
        List<String> lines = new ArrayList<>();
        if (comments != null) {
            for (CommentLine comment : comments) {
                String value = comment.getValue();
                lines.add(comment.getCommentType() == CommentType.BLANK_LINE ? null
                        : value.startsWith(" ") ? value.substring(1) : value);
            }
        }
        return lines;
    }

    public String saveToString() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setProcessComments(true);
        Representer representer = new Representer(dumperOptions);
        StringWriter writer = new StringWriter();
        new Yaml(new SafeConstructor(new LoaderOptions()), representer, dumperOptions).serialize(toNode(this, representer), writer);
        return writer.toString();
    }

    public void save(File file) throws IOException {
        // A missing parent folder makes this throw an IOException, while Bukkit's save creates the
        // parent folders before writing.
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    private static MappingNode toNode(ConfigurationSection section, Representer representer) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key, null);
            Node keyNode = representer.represent(key);
            Node valueNode = value instanceof ConfigurationSection child ? toNode(child, representer) : representer.represent(value);
            keyNode.setBlockComments(commentLines(section.getComments(key), CommentType.BLOCK));
            (valueNode instanceof MappingNode ? keyNode : valueNode)
                    .setInLineComments(commentLines(section.getInlineComments(key), CommentType.IN_LINE));
            tuples.add(new NodeTuple(keyNode, valueNode));
        }
        return new MappingNode(Tag.MAP, tuples, tuples.isEmpty() ? DumperOptions.FlowStyle.FLOW : DumperOptions.FlowStyle.BLOCK);
    }

    private static List<CommentLine> commentLines(List<String> lines, CommentType type) {
        List<CommentLine> comments = new ArrayList<>();
        for (String line : lines) {
            comments.add(line == null
                    ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, " " + line, type));
        }
        return comments;
    }
}
