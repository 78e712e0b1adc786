/*
 * Where the app keeps its files. The data root (config.json, pages, keys.txt, ovdash.db) and the
 * backup folder live on shared storage so that a user can reach them; the USB root is the first
 * mounted removable volume. scanDirs() lists the shelves that the settings page looks for pages on.
 */
package ov.dash;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

final class Paths {
    private Paths() {}

    /** 数据根目录 /sdcard/ovdash，不存在则创建；建不了时退回应用外部私有目录 */
    static File root(Context ctx) {
        File d = new File(Environment.getExternalStorageDirectory(), "ovdash");
        if (!d.exists() && !d.mkdirs()) return ctx.getExternalFilesDir(null);
        return d;
    }

    /** 固定备份目录 /sdcard/ovdash-backup */
    static File backupDir() {
        return new File(Environment.getExternalStorageDirectory(), "ovdash-backup");
    }

    /** 默认页面所在 Download/ov.dash */
    static File downloadDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ov.dash");
    }

    /** 首个已挂载的可移除卷（U盘）根目录，没有则 null */
    static File usbRoot(Context ctx) {
        try {
            StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
            for (StorageVolume v : sm.getStorageVolumes()) {
                if (!v.isRemovable() || !Environment.MEDIA_MOUNTED.equals(v.getState())) continue;
                File dir = Build.VERSION.SDK_INT >= 30 ? v.getDirectory()
                        : new File((String) StorageVolume.class.getMethod("getPath").invoke(v));
                if (dir != null) return dir;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** 页面货架：数据根目录、Download/ov.dash、U盘（已挂载时） */
    static List<File> scanDirs(Context ctx) {
        List<File> l = new ArrayList<File>();
        l.add(root(ctx));
        l.add(downloadDir());
        File usb = usbRoot(ctx);
        if (usb != null) l.add(usb);
        return l;
    }

    /** 货架短名，列在每个页面旁 */
    static String label(Context ctx, File shelf) {
        if (shelf.equals(root(ctx))) return "数据目录";
        if (shelf.equals(downloadDir())) return "下载";
        if (shelf.equals(usbRoot(ctx))) return "U盘";
        return shelf.getName();
    }

    static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** 递归复制目录，返回复制的文件数 */
    static int copyDir(File src, File dst) throws IOException {
        int n = 0;
        File[] kids = src.listFiles();
        if (kids == null) return 0;
        if (!dst.exists()) dst.mkdirs();
        for (File f : kids) {
            if (f.isDirectory()) n += copyDir(f, new File(dst, f.getName()));
            else { copyFile(f, new File(dst, f.getName())); n++; }
        }
        return n;
    }
}
