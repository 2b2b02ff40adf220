package com.lanvodor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.lanvodor.App;
import com.lanvodor.doc.Report;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files for the report: the cache, the storage folders, and the template, font and images that
 * PdfFiller reads from the app's external files folder.
 */
public class AssetUtils {
    private static final int MAX_SIDE = 1024;

    public static void deleteCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }

    /** The storage volume's root above a folder: the parent of its nearest ancestor "Android". */
    public static File getTopFile(File dir) {
        for (File f = dir; f != null; f = f.getParentFile()) {
            if (f.getName().equals("Android") && f.getParentFile() != null) {
                return f.getParentFile();
            }
        }
        return dir;
    }

    /** The first folder named name below root, depth first, or null. */
    public static File findDirectory(File root, String name) {
        File[] files = root.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (file.getName().equals(name)) {
                    return file;
                }
                File found = findDirectory(file, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Copies the template and the font out of the assets, and fills Compressed/ with the input
     * folder's images, each downscaled and saved as JPEG under its own name and time.
     */
    public static void prepareFiles(Handler handler) throws IOException {
        Context context = App.getContext();
        File dir = context.getExternalFilesDir(null);
        copyAsset(context, "INsE.pdf", new File(dir, "INsE.pdf"));
        copyAsset(context, "Roboto-Regular.ttf", new File(dir, "Roboto-Regular.ttf"));

        File input = new File(Report.getInstance().inputDirectory);
        File[] images = input.listFiles();
        if (images == null) {
            throw new FileNotFoundException("Input folder not found: " + input);
        }
        File compressed = new File(dir, "Compressed");
        deleteContents(compressed);
        compressed.mkdirs();
        for (File image : images) {
            String name = image.getName();
            if (!image.isFile() || !(name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                continue;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
            if (bitmap == null) {
                throw new IOException("Not an image: " + image);
            }
            float scale = (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (scale < 1) {
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                        Math.round(bitmap.getHeight() * scale), true);
            }
            File out = new File(compressed, name);
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
            }
            out.setLastModified(image.lastModified());
        }
    }

    private static void copyAsset(Context context, String name, File to) throws IOException {
        try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
