// Stand-in for the IntelliJ Platform (host IDE): a service whose state Project keeps in its @Storage file.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);
}
