/*
 * Static helpers for copying content-provider data into app files, naming a Uri, loading a file
 * into memory and deleting files. copyUriToFile streams a Uri's bytes into a local file.
 * getFileName reads the provider's _display_name column when the resolver reports a MIME type;
 * otherwise it resolves a file path and keeps its last segment. readFileBytes loads a whole file.
 * clearDirectory and deleteTempFiles remove the files the activities write. The methods share no
 * state and can be called in any order.
 */
package app.lef.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import app.core.data.uri.UriPathResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FileUtils {
    /**
     * If the resolver gives no stream, the output is never opened, so tmpFile is not created. An
     * IOException is only printed, so the caller cannot tell a partial copy from a full one.
     */
    public static void copyUriToFile(Context context, Uri uri, File tmpFile) {
        ContentResolver contentResolver = context.getContentResolver();
        // Both streams are closed also when a read or write fails.
        try (InputStream inputStream = contentResolver.openInputStream(uri);
             OutputStream outputStream = inputStream == null ? null : new FileOutputStream(tmpFile)) {
            if (inputStream == null) {
                return;
            }
            byte[] data = new byte[1024];

            // Copies in chunks of up to 1024 bytes and writes only the c bytes each read returned.
            // For example, a 2500-byte source is written as 1024, 1024 and 452 bytes, and then
            // read returns -1.
            while (true) {
                int c;
                if ((c = inputStream.read(data, 0, data.length)) == -1) {
                    break;
                }
                outputStream.write(data, 0, c);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the resolver has a MIME type but returns no cursor. Otherwise the result
     * comes from the display-name column or from one of the path branches below.
     */
    public static String getFileName(Context context, Uri uri) {
        String fileName = null;
        String path;
        String type = context.getContentResolver().getType(uri);
        if (type == null) {
            // No MIME type: resolve a file path and take its last segment
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String id;
                String docId;
                String[] split;
                String type2;
                // A document id such as "primary:Download/a.pdf" splits into "primary" and
                // "Download/a.pdf", giving the external storage directory plus "/Download/a.pdf".
                // Ids on other volumes give a null path and fall through to the Uri-string
                // fallback.
                if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                    docId = DocumentsContract.getDocumentId(uri);
                    split = docId.split(":");
                    type2 = split[0];
                    if ("primary".equalsIgnoreCase(type2)) {
                        path = Environment.getExternalStorageDirectory() + "/" + split[1];
                    } else {
                        path = null;
                    }
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    // The downloads document id is parsed as a long. A non-numeric id throws
                    // NumberFormatException out of this method.
                    path = UriPathResolver.queryPath(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(DocumentsContract.getDocumentId(uri))), null, null);
                } else if (!"com.android.providers.media.documents".equals(uri.getAuthority())) {
                    path = null;
                } else {
                    docId = DocumentsContract.getDocumentId(uri);
                    split = docId.split(":");
                    type2 = split[0];
                    id = split[1];

                    // contentUri stays null for media types other than image, video and audio.
                    Uri contentUri = null;
                    if ("image".equals(type2)) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(type2)) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(type2)) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }

                    path = UriPathResolver.queryPath(context, contentUri, "_id=?", new String[]{id});
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // For this one authority the last path segment is used as the path, with no query.
                if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
                    path = uri.getLastPathSegment();
                } else {
                    path = UriPathResolver.queryPath(context, uri, null, null);
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                path = uri.getPath();
            } else {
                path = null;
            }
            if (path == null) {
                String uris = uri.toString();
                if (uris != null) {
                    int index = uris.lastIndexOf('/');
                    fileName = uris.substring(index + 1);
                }
            } else {
                fileName = new File(path).getName();
            }
        } else {
            // The name is read from the first row only, and the cursor is closed before returning.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex("_display_name");
                cursor.moveToFirst();
                fileName = cursor.getString(nameIndex);
                cursor.close();
            }
        }
        return fileName;
    }

    /**
     * Reads the whole file into one array. readFully throws if the file ends before the length
     * measured at open.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        byte[] result;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long fileSize = raf.length();
            // A length of 2^31 bytes or more changes value when cast to int, so it is rejected
            // before the array is allocated. For example, 3,000,000,000 casts to a negative int.
            if (fileSize != (int)fileSize) {
                throw new IOException("File size >= 2 GB");
            }

            result = new byte[(int)fileSize];
            raf.readFully(result);

        }
        return result;
    }
    /**
     * Deletes only the direct children of the directory. File.delete does not remove a non-empty
     * subdirectory.
     */
    public static void clearDirectory(File file) {
        if(file.exists()){
            for(File f:file.listFiles()){
                f.delete();
            }
        }
    }
    /**
     * Walks the whole tree under dir. It deletes only the files whose names match the temporary
     * patterns the activities use: "tmp__" or ".tmplef" anywhere, a ".lef" suffix or a "sendFile_"
     * prefix. Directories themselves are kept. For example, "tmp__LefFile.tmplef" and
     * "sendFile_7.lef" are both removed.
     */
    public static void deleteTempFiles(File dir){
        final File[] files = dir.listFiles();
        for (File file : files) {
            if(!file.isDirectory()){
                if(file.getName().contains("tmp__") || file.getName().endsWith(".lef") || file.getName().contains(".tmplef") || file.getName().startsWith("sendFile_") ) {
                    file.delete();
                }
            }else{
                // Recurses with a path built from the parent and the child name, which names the
                // same directory as file.
                deleteTempFiles(new File(dir+"/"+file.getName()));
            }
        }
    }
}
