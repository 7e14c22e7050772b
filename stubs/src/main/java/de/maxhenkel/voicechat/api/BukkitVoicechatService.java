package de.maxhenkel.voicechat.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.events.EventRegistration;

/**
 * Stand-in for the voice chat plug-in's Bukkit service: registers hooking plug-ins (initialize,
 * then registerEvents) and passes them the events that the stand-in voice chat fires.
 */
public class BukkitVoicechatService implements EventRegistration {
    private record Registration(Class<?> eventClass, Consumer<Object> onEvent) {
    }

    private final VoicechatServerApi api;
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    public BukkitVoicechatService(VoicechatServerApi api) {
        this.api = api;
    }

    public void registerPlugin(VoicechatPlugin plugin) {
        plugin.initialize(api);
        plugin.registerEvents(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        registrations.add(new Registration(eventClass, (Consumer<Object>) onEvent));
    }

    public void fire(Object event) {
        registrations.stream().filter(r -> r.eventClass().isInstance(event)).forEach(r -> r.onEvent().accept(event));
    }
}
