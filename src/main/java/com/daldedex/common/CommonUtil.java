package com.daldedex.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Helpers shared by the app's screens and tasks.
 */
public final class CommonUtil {

    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "webp");

    private CommonUtil() {
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Deletes everything inside the cache dir; the dir itself stays.
     */
    public static void clearCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                deleteTree(file);
            }
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /**
     * @return the file's size as text, e.g. "12.3 KB"
     */
    public static String getFileSizeText(File file) {
        return formatSize(file.length());
    }

    /**
     * @return the size as text in parentheses, e.g. "(12.3 KB)"
     */
    public static String formatSizeWithParens(long bytes) {
        return "(" + formatSize(bytes) + ")";
    }

    /**
     * Bytes below 1024 are shown whole ("512 B"); larger sizes in KB, MB or GB with one decimal.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * Shows or hides the launcher entry, the manifest's activity-alias ".Launcher".
     */
    public static void setLauncherIconEnabled(Context context, boolean enabled) {
        String pkg = context.getPackageName();
        ComponentName launcher = new ComponentName(pkg, pkg + ".Launcher");
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        context.getPackageManager().setComponentEnabledSetting(launcher, state, PackageManager.DONT_KILL_APP);
    }

    public static boolean isPackageInstalled(String pkg, PackageManager pm) {
        try {
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shows text in the view with the first linkWord in it clickable through span.
     */
    public static void linkText(TextView view, String text, String linkWord, ClickableSpan span) {
        SpannableString spannable = new SpannableString(text);
        int start = text.indexOf(linkWord);
        if (start >= 0) {
            spannable.setSpan(span, start, start + linkWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(spannable);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * @return true if some app views files of the MIME type that fileName's extension names
     */
    public static boolean hasViewerFor(Context context, String fileName) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileExtension(fileName));
        if (mimeType == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(mimeType);
        return canHandleIntent(context, intent);
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * @return the MIME type of the url's extension, or null when unknown
     */
    public static String getMimeTypeFromUrl(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * @return the lower case extension of the path's last name, without the dot; "" if none
     */
    public static String getFileExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * @return the path with its extension in lower case, e.g. "/a/B.JPG" gives "/a/B.jpg", when a
     * file of that name exists; otherwise the path as it is, so that it still names the file
     */
    public static String normalizeExtension(String path) {
        String extension = getFileExtension(path);
        String normalized = path.substring(0, path.length() - extension.length()) + extension;
        return new File(normalized).exists() ? normalized : path;
    }

    public static boolean isImageFile(String path) {
        return IMAGE_EXTENSIONS.contains(getFileExtension(path));
    }

    /**
     * @return true if the view shows a drawable holding a bitmap
     */
    public static boolean hasImage(ImageView view) {
        Drawable drawable = view.getDrawable();
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
    }

    public static Bitmap decodeBytes(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static byte[] bitmapToPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Scales the bitmap down so its longest side is maxSide, keeping its proportions. A bitmap
     * that already fits is returned as it is.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSide) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longest = Math.max(width, height);
        if (longest <= maxSide) {
            return bitmap;
        }
        float scale = (float) maxSide / longest;
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * Shows an entry's content as a list icon: a Bitmap itself, a String (an attachment's file
     * name) as the file icon, null (text only) as the note icon.
     */
    public static void setPreview(ImageView view, Object content) {
        if (content instanceof Bitmap) {
            view.setImageBitmap((Bitmap) content);
        } else if (content instanceof String) {
            view.setImageResource(R.drawable.ic_file);
        } else {
            view.setImageResource(R.drawable.ic_note);
        }
    }

    /**
     * Writes the files into zipFile, each under its own name.
     */
    public static void zipFiles(File[] files, File zipFile) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, out);
                }
                out.closeEntry();
            }
        }
    }

    /**
     * Unpacks the zip's first file into a temporary file (in the temp dir, the app's cache dir
     * on a device); the caller deletes it when done.
     *
     * @return path of the unpacked file
     */
    public static String unzipFile(String zipPath) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath))) {
            ZipEntry entry = in.getNextEntry();
            while (entry != null && entry.isDirectory()) {
                entry = in.getNextEntry();
            }
            if (entry == null) {
                throw new IOException("No file in " + zipPath);
            }
            File outFile = File.createTempFile("unzip", "_" + new File(entry.getName()).getName());
            try (OutputStream out = new FileOutputStream(outFile)) {
                copy(in, out);
            }
            return outFile.getPath();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
