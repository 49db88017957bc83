/*
 * Saves a JSON backup chosen by the web layer to a user-picked document through the Android
 * document picker. saveBackupFile validates the file name and contents, claims the saving flag and
 * launches ACTION_CREATE_DOCUMENT; Capacitor then routes the picker result to backupFileCreated,
 * which resolves a cancel, rejects a missing document, or writes the UTF-8 bytes on the plugin
 * executor. The saving flag is shared by both methods, so only one picker-and-write cycle can be
 * in flight, and the callback releases it on each of its exits.
 */
package com.pelvivio.timetable.dev;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "TimetableBackup")
public class TimetableBackupPlugin extends Plugin {
    /**
     * 5 MiB, or 5,242,880, applied both to the UTF-16 length and to the encoded UTF-8 byte count
     * of the contents.
     */
    private static final int MAX_BYTES = 5 * 1024 * 1024;
    /**
     * True from a successful claim in saveBackupFile until the callback or the launch-failure path
     * resets it.
     */
    private final AtomicBoolean saving = new AtomicBoolean(false);

    @PluginMethod
    public void saveBackupFile(PluginCall call) {
        String fileName = call.getString("fileName");
        String contents = call.getString("contents");
        // The name must be at most 128 chars, end in .json and contain no slash, backslash or
        // control char; (?s) lets .* cross line breaks so a name holding several control chars
        // still matches. The cheap length check runs first because the UTF-8 size is never smaller
        // than the char count.
        if (
            fileName == null
            || fileName.length() > 128
            || !fileName.endsWith(".json")
            || fileName.matches("(?s).*[\\\\/\\x00-\\x1f\\x7f].*")
            || contents == null
            || contents.isEmpty()
            || contents.length() > MAX_BYTES
            || contents.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES
        ) {
            call.reject("Invalid backup file", "INVALID_BACKUP_FILE");
            return;
        }
        // Atomically claims the flag; a second call while a picker or write is pending fails fast
        // instead of opening another picker.
        if (!saving.compareAndSet(false, true)) {
            call.reject("Another file operation is pending", "BACKUP_FILE_BUSY");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        try {
            // The string must match the @ActivityCallback method name exactly, so renaming one
            // requires renaming the other.
            startActivityForResult(call, intent, "backupFileCreated");
        } catch (RuntimeException error) {
            // The picker never opened, so no callback will release the flag; it is reset here
            // instead.
            saving.set(false);
            call.reject("Cannot open the document picker", "BACKUP_PICKER_UNAVAILABLE");
        }
    }

    @ActivityCallback
    private void backupFileCreated(PluginCall call, ActivityResult result) {
        // Without a call nothing can be answered, but the flag must still be released or every
        // later save would report busy.
        if (call == null) { saving.set(false); return; }
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            saving.set(false);
            JSObject response = new JSObject();
            response.put("status", "cancelled");
            call.resolve(response);
            return;
        }
        Intent data = result.getData();
        Uri uri = data == null ? null : data.getData();
        // Any result other than OK, or OK without a document Uri, is reported as unconfirmed
        // rather than cancelled.
        if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
            saving.set(false);
            call.reject("No document selected", "BACKUP_FILE_UNCONFIRMED");
            return;
        }
        // The write runs off the main thread; contents are read back from the saved call and
        // re-checked against MAX_BYTES.
        execute(() -> {
            try {
                String contents = call.getString("contents");
                if (contents == null) throw new IllegalStateException();
                byte[] bytes = contents.getBytes(StandardCharsets.UTF_8);
                if (bytes.length > MAX_BYTES) throw new IllegalStateException();
                // Mode "wt" opens for writing and truncates, so an existing document picked by the
                // user is replaced rather than appended to.
                try (OutputStream output = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                    if (output == null) throw new IllegalStateException();
                    output.write(bytes);
                    output.flush();
                }
                JSObject response = new JSObject();
                response.put("status", "saved");
                call.resolve(response);
            } catch (Exception ignored) {
                call.reject("Backup file write was not confirmed", "BACKUP_FILE_UNCONFIRMED");
            } finally {
                saving.set(false);
            }
        });
    }
}
