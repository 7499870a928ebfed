// Stand-in for the device's media provider (authority "media"): answers MediaStore.scanFile with a content URI made from the file's path, and opens that file for the URI.
package standin;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {
    private static final Uri FILES = Uri.parse("content://media/external/file");

    public static void install(Application app) {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** "scan_file" with the file's absolute path: the file's content URI under EXTRA_STREAM. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method) || arg == null || !new File(arg).isAbsolute()) {
            return null;
        }
        Bundle answer = new Bundle();
        answer.putParcelable(Intent.EXTRA_STREAM, FILES.buildUpon().appendEncodedPath(Uri.encode(arg.substring(1), "/")).build());
        return answer;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String prefix = FILES.getPath() + "/";
        if (!uri.getPath().startsWith(prefix)) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(uri.getPath().substring(prefix.length() - 1)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
