// Stand-in for ExoPlayer 2.9's obfuscated DefaultBandwidthMeter l.n: handed around by the players;
// nothing is streamed, so it measures nothing.
package com.google.android.exoplayer2.l;

public class n {
}
