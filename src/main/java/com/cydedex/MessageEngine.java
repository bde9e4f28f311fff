package com.cydedex;

import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.data.LoginInfo;
import com.cydedex.engine.ServerEngine;

import java.util.HashSet;

/**
 * The message channel of a signed-in account: it exists between loadInstance and unloadInstance
 * and hands every server event it receives to its observers. The events come over the server
 * engine's connection (ServerEngine), which loadInstance connects with the given login.
 */
public class MessageEngine {

    public interface OnMessageObserver {
        void onEvent(ZEventCode code, String content);
    }

    private static MessageEngine instance;

    private final HashSet<OnMessageObserver> observers = new HashSet<OnMessageObserver>();
    private ServerEngine serverEngine;
    private final GlobalObserver.OnServerObserver serverObserver = new GlobalObserver.OnServerObserver() {
        @Override
        public void onEvent(ZEventCode code, String content) {
            for (OnMessageObserver observer : new HashSet<OnMessageObserver>(observers)) {
                observer.onEvent(code, content);
            }
        }
    };

    public static synchronized MessageEngine getInstance() {
        return instance;
    }

    public static synchronized MessageEngine loadInstance(LoginInfo loginInfo) {
        if (instance == null) {
            instance = new MessageEngine();
            instance.serverEngine = ServerEngine.initialize(loginInfo);
            instance.serverEngine.addObserver(instance.serverObserver);
        }
        return instance;
    }

    public static synchronized void unloadInstance() {
        if (instance != null) {
            instance.serverEngine.removeObserver(instance.serverObserver);
            instance.observers.clear();
            instance = null;
        }
    }

    public void addObserver(OnMessageObserver observer) {
        if (observer != null) {
            observers.add(observer);
        }
    }

    public void removeObserver(OnMessageObserver observer) {
        observers.remove(observer);
    }
}
