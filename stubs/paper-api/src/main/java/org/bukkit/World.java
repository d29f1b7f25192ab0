/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;

/**
 * A world that keeps the entities spawned in it until they are removed.
 */
public final class World {
    private final String name;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Creates the entity, lets the function set it up, then adds it to the world.
     */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        try {
            T entity = type.getDeclaredConstructor(Location.class).newInstance(location.clone());
            function.accept(entity);
            entities.add(entity);
            return entity;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), exception);
        }
    }

    public List<Entity> getEntities() {
        entities.removeIf(Entity::isDead);
        return List.copyOf(entities);
    }
}
