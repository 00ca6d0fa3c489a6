/*
 * Maps a fixed set of content URIs to files and serves them read-only. file decides which file, if
 * any, a URI names, and existing also requires that file to be a regular file. openFile and query
 * build on existing, while getType judges only the last path segment. Insert, update and delete
 * always throw.
 */
package org.dralara.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves, read-only and through URI grants, the files the app shares under
 * content://org.dralara.app.qr/: saved-pdf/&lt;id&gt;.pdf (the PDF history archive),
 * blank-a5/Example-A5-Blank-Template.pdf, public-install.zip, required-update.apk and the QR
 * images invite-….png of the cache directory.
 */
public final class QrFileProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Nothing to set up; every lookup uses getContext() at call time.
        return true;
    }

    /** The file a URI names, or null for any other URI. */
    static File file(Context context, Uri uri) throws FileNotFoundException {
        // The artwork guide check runs before the query and fragment rule, so
        // PdfFlyerArtworkGuide.matches alone decides those URIs.
        if (PdfFlyerArtworkGuide.matches(uri)) return PdfFlyerArtworkGuide.readyFile(context);
        // A query or fragment makes any other URI unknown.
        if (uri.getQuery() != null || uri.getFragment() != null) return null;
        List<String> path = uri.getPathSegments();
        // Only 36 hex digits or dashes before .pdf pass, so no other characters reach
        // archivedFile. For example, saved-pdf/<36-char id>.pdf maps to archivedFile(id).
        if (path.size() == 2 && "saved-pdf".equals(path.get(0))
                && path.get(1).matches("[a-f0-9-]{36}\\.pdf"))
            return new PdfDownloadHistory(context).archivedFile(path.get(1).replace(".pdf", ""));
        if (path.size() != 1) return null;
        String name = path.get(0);
        if ("public-install.zip".equals(name)) return PublicInstaller.readyFile(context);
        if ("required-update.apk".equals(name)) return RequiredUpdateGate.file(context);
        // Cache PNGs must be named invite- followed by letters, digits or dashes. No other cache
        // file is reachable.
        if (name.matches("invite-[A-Za-z0-9-]+\\.png")) return new File(context.getCacheDir(), name);
        return null;
    }

    private File existing(Uri uri) throws FileNotFoundException {
        File file = file(getContext(), uri);
        // An unknown URI and a missing or non-regular file both raise FileNotFoundException, so
        // callers cannot tell them apart.
        if (file == null || !file.isFile()) throw new FileNotFoundException(uri.toString());
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly r, including rw or w, is refused.
        if (!"r".equals(mode)) throw new SecurityException("Read-only: " + uri);
        return ParcelFileDescriptor.open(existing(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The MIME type comes from the name alone and does not check that file() accepts the URI.
        String name = uri.getLastPathSegment();
        if (name == null) return null;
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".zip")) return "application/zip";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (name.endsWith(".png")) return "image/png";
        return null;
    }

    /** The name and size that receiving apps ask for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        File file;
        try {
            // An unknown URI or missing file gives a null cursor instead of an exception.
            file = existing(uri);
        } catch (FileNotFoundException missing) {
            return null;
        }
        // Requested columns other than display name and size stay null in the single row.
        String[] columns = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int index = 0; index < columns.length; index++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) row[index] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[index])) row[index] = file.length();
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only provider");
    }
}
