// Plain stand-in for the ypy EventBus fork, for the project's callers: a thin wrapper that hands
// everything on to greenrobot's EventBus (same onEvent/onEventMainThread convention).
package com.ypy.eventbus;

public class EventBus {

	private static final EventBus DEFAULT = new EventBus(de.greenrobot.event.EventBus.getDefault());

	private final de.greenrobot.event.EventBus bus;

	private EventBus(de.greenrobot.event.EventBus bus) {
		this.bus = bus;
	}

	public static EventBus getDefault() {
		return DEFAULT;
	}

	public void register(Object subscriber) {
		bus.register(subscriber);
	}

	public void unregister(Object subscriber) {
		bus.unregister(subscriber);
	}

	public void post(Object event) {
		bus.post(event);
	}
}
