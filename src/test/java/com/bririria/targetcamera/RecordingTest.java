/*
 * Records the live view into MP4 files in the public Movies folder and checks them with jcodec's
 * MP4Demuxer: 320x240 video whose frame count matches the pictures CameraStandIn sent. The maximum
 * length is stored as maxDuration in seconds. The tests cover two takes in a row, a tiny picture,
 * the duration timer ending a take, and a camera that is gone when recording starts, which ends in
 * an error toast.
 */
package com.bririria.targetcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.jcodec.common.NIOUtils;
import org.jcodec.containers.mp4.boxes.VideoSampleEntry;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import camera.CameraStandIn;

public class RecordingTest extends CameraTestBase {

    File movies() {
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // Creating the folder keeps listFiles from returning null before anything is saved.
        movies.mkdirs();
        return movies;
    }

    void setMaxDuration(int seconds) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("maxDuration", seconds).commit();
    }

    /** Waits for the encoding's closing toast. */
    void saved(String toast) throws Exception {
        until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting ensures the next wait sees a new toast rather than this one.
        ShadowToast.reset();
    }

    @Test
    public void recordButtonRecordsAnMp4OfTheCameraPicture() throws Exception {
        setMaxDuration(300);
        connect();
        for (int take = 1; take <= 2; take++) {
            // camera.pictures counts pictures sent, so the difference is what this take received.
            int before = camera.pictures;
            click(R.id.recordButton);
            assertTrue(view(R.id.recordButton).isEnabled());
            Start.run(1500);
            // Back during a recording must not finish the activity.
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
            click(R.id.recordButton);
            saved("Recording Saved.");
            // No stream.dat is left in the files folder once the recording is saved.
            assertFalse(activity.getFileStreamPath("stream.dat").exists());

            File[] mp4 = movies().listFiles();
            // Each take deletes its file at the end, so the second take also finds exactly one.
            assertEquals(1, mp4.length);
            MP4Demuxer demuxer = new MP4Demuxer(NIOUtils.readableFileChannel(mp4[0]));
            AbstractMP4DemuxerTrack video = demuxer.getVideoTrack();
            VideoSampleEntry entry = (VideoSampleEntry) video.getSampleEntries()[0];
            assertEquals(320, entry.getWidth());
            assertEquals(240, entry.getHeight());
            // The record thread stops at onClosed; the camera may send one more picture before it sees the close.
            long sent = camera.pictures - before, frames = video.getFrameCount();
            assertTrue(sent + " sent, " + frames + " muxed", frames >= 2 && (frames == sent || frames == sent - 1));
            assertTrue(mp4[0].delete());
        }
    }

    @Test
    public void sliceThatFitsOnePacketIsRecorded() throws Exception {
        File small = new File("target/small.png");
        // Writes a 32x32 black PNG for the camera to send.
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", small);
        camera.close();
        // Replaces the field, so the closing step after the test shuts this camera.
        camera = new CameraStandIn(0, small);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("cameraAddress", "127.0.0.1:" + camera.getPort()).commit();
        connect();
        click(R.id.recordButton);
        Start.run(1000);
        click(R.id.recordButton);
        saved("Recording Saved.");
        File mp4 = movies().listFiles()[0];
        assertTrue(new MP4Demuxer(NIOUtils.readableFileChannel(mp4)).getVideoTrack().getFrameCount() >= 2);
    }

    @Test
    public void maxDurationTimerStopsTheRecording() throws Exception {
        setMaxDuration(2);
        connect();
        click(R.id.recordButton);
        Start.run(1000);
        // idleFor moves the looper clock 3 seconds, past the 2-second limit, so the timer fires
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        saved("Recording Saved.");
        assertEquals(1, movies().listFiles().length);
    }

    @Test
    public void recordingWithoutTheCameraGivesAnError() throws Exception {
        connect();
        // Start.camera writes this second camera's address into the preferences; closing it leaves
        // that address with nothing listening.
        CameraStandIn missing = Start.camera();
        missing.close();
        click(R.id.recordButton);
        Start.run(1000);
        click(R.id.recordButton);
        // The recording ends with an error toast instead of "Recording Saved.".
        saved("Error Encountered. ERR=5");
    }
}
