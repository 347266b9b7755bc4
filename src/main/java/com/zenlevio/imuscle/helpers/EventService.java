/*
 * A process-wide publish/subscribe hub. Commands register under an event name, and post hands one
 * data object to every command registered under that name when it posts, in the order they
 * registered. The subscription map is guarded by the instance's lock, and that lock is never held
 * while a command runs.
 */
package com.zenlevio.imuscle.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventService {
    private static EventService mInstance = new EventService();

    private final Map<String, ArrayList<Command>> mSubscriptions = new HashMap<String, ArrayList<Command>>();

    public interface Command {
        void onCommand(Object data);
    }

    public static EventService getInstance() {
        return mInstance;
    }

    /**
     * Registering one command twice for the same event stores it twice, so post then calls it
     * twice.
     */
    public synchronized void addSubscription(String event, Command command) {
        ArrayList<Command> commands = this.mSubscriptions.get(event);
        if (commands == null) {
            commands = new ArrayList<Command>();
            this.mSubscriptions.put(event, commands);
        }
        commands.add(command);
    }

    public synchronized void removeSubscription(String event, Command command) {
        ArrayList<Command> commands = this.mSubscriptions.get(event);
        if (commands != null) {
            commands.remove(command);
        }
    }

    public void post(String event, Object data) {
        ArrayList<Command> commands;
        synchronized (this) {
            // A copy: a subscriber may remove itself while it is being called
            ArrayList<Command> registered = this.mSubscriptions.get(event);
            if (registered == null) {
                return;
            }
            commands = new ArrayList<Command>(registered);
        }
        // Commands run on the posting thread after the lock is released, so a command can
        // subscribe, unsubscribe or post again without deadlock.
        for (Command command : commands) {
            command.onCommand(data);
        }
    }
}
