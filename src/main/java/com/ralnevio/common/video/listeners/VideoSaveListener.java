package com.ralnevio.common.video.listeners;

/**
 * Told when a recording has ended with a video file.
 */
public interface VideoSaveListener
{
    /**
     * @param frames  the number of encoded frames written to the file
     * @param fileUri the path of the MP4 file
     */
    void onVideoSaved(int frames, String fileUri);
}
