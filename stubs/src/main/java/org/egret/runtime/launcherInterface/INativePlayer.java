// Stand-in for the game engine runtime's player interface (not rebuilt here): only what the launcher uses.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
