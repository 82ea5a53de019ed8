// Stand-in for ExoPlayer 2.9's obfuscated DefaultLoadControl f_2 and its builder a_2: takes the buffer
// durations the players set; nothing is buffered.
package com.google.android.exoplayer2;

public class f_2 {

    public static class a_2 {

        /**
         * The durations are ignored here, while DefaultLoadControl.Builder builds its load control
         * with them.
         */
        public a_2 a(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
            return this;
        }

        public f_2 a() {
            return new f_2();
        }
    }
}
