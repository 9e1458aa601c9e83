/*
 * Stands in for PlayerFactory (com.shuyu.gsyvideoplayer.player, GSYVideoPlayer), which the registry
 * does not serve: names the engine class that each new playback is built on.
 */
package com.shuyu.gsyvideoplayer.player;

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager;

public class PlayerFactory {

    private static Class<? extends IPlayerManager> playManager;

    public static void setPlayManager(Class<? extends IPlayerManager> manager) {
        playManager = manager;
    }

    /** A new engine of the class set last (Exo2PlayerManager, the only engine here, when none was set). */
    public static IPlayerManager getPlayManager() {
        try {
            // With no engine set the library builds IjkPlayerManager; this stub builds
            // Exo2PlayerManager.
            return (playManager == null ? Exo2PlayerManager.class : playManager).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
