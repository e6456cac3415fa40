// Stands in for GSYVideoPlayer (com.shuyu.gsyvideoplayer): a player is a renderer here; no frames are decoded, the clock and callbacks are kept.
package com.shuyu.gsyvideoplayer.player;

/** Names the ijkplayer engine for PlayerFactory; the stand-in has one engine only. */
public class IjkPlayerManager {
}
