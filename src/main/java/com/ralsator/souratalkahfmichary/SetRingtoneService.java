/*
 * Each intent is handled on the IntentService worker thread, one at a time. onHandleIntent reads
 * the track, folder and sound kind from the extras and opens the bytes through openTrack. It
 * builds the media-store row, then uses copy to write into a row the store creates (Android Q and
 * later) or into a file it then registers (earlier). Any IOException or RuntimeException leaves
 * the answer at ERROR, and one local broadcast goes out per intent.
 */
package com.ralsator.souratalkahfmichary;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound (RINGTONE_TYPE): copies the
 * track (an asset in AUDIO_FOLDER, or the file that the download cache holds) into the external
 * ringtones folder as a MediaStore entry flagged as that kind of sound, and makes it the default.
 * Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra key and of both answer actions; senders and listeners must use the
     * full names, such as PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.ralsator.souratalkahfmichary.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no extra, the kind is the ringtone; any value other than notification or alarm is
        // also flagged as a ringtone below, while the default is still set under the value given.
        int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the error answer so that every early exit reports ERROR, including a null
        // item, whose NullPointerException is caught as a RuntimeException.
        String answer = PREFIX + "ERROR";
        // The try-with-resources closes the track stream however the block ends; copy closes only
        // its output.
        try (InputStream track = openTrack(item, folder)) {
            // The name is the URI's last path segment, e.g. "dir/track1.wav" gives "track1.wav";
            // the MIME type is guessed from its extension, with audio/mpeg when the guess is null.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                    : ringtoneType == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                    : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the ringtones folder; the track is written into it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null row skips the copy; the check after the branch turns it into an error.
                if (uri != null) {
                    copy(track, getContentResolver().openOutputStream(uri));
                }
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
                directory.mkdirs();
                File file = new File(directory, name);
                // Before Q the file is written first, so that the DATA column can point the new
                // row at it.
                copy(track, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri == null) {
                throw new IOException("Not added to the media store: " + name);
            }
            // Reached only with a non-null row; a failure here is caught like the others and the
            // answer stays ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            answer = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent after the catch, so the listener gets one answer per intent, on the app-local
        // broadcast manager.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(answer));
    }

    /** The asset in the playlist's folder, or the file that the download cache holds. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder opens item.uri at the assets root; otherwise folder
            // "Audio220490" and uri "track1.wav" open "Audio220490/track1.wav".
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap("audio_cache.dat");
        // A missing cache map or an entry that is not yet available throws FileNotFoundException,
        // so the answer is ERROR.
        if (cacheMap == null || !cacheMap.isAvailable(item.uri)) {
            throw new FileNotFoundException("Not downloaded: " + item.uri);
        }
        return new FileInputStream(cacheMap.getFilePath(item.uri));
    }

    /**
     * Copies in 8 KiB chunks until read returns -1; out is closed even on failure, and in is left
     * to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                target.write(buffer, 0, count);
            }
        }
    }
}
