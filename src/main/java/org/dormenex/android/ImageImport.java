/*
 * Turns a picked image into a 512×512 picture file. It copies the content to a temporary file,
 * decodes a downsampled bitmap, applies the EXIF orientation and scales the result onto a square
 * canvas. It then writes a fixed 44-byte header followed by the raw pixels as little-endian ints.
 * The return value is the random base name of the written file, without its ".ddt" extension, and
 * every exit path deletes the temporary copy.
 */
package org.dormenex.android;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

final class ImageImport {
    /**
     * Blocks on file and decode work. portrait selects cover scaling; otherwise the whole image
     * fits inside the square.
     */
    static String decode(ContentResolver resolver, Uri uri, File directory, boolean portrait) throws IOException {
        File temporary = File.createTempFile("photo-", ".image", directory.getParentFile());
        try {
            try (InputStream input = resolver.openInputStream(uri);
                 OutputStream output = new FileOutputStream(temporary)) {
                if (input == null) throw new IOException("Cannot open image");
                byte[] buffer = new byte[65536];
                long total = 0;
                for (int read; (read = input.read(buffer)) != -1;) {
                    total += read;
                    // The limit is checked before writing, so an oversized chunk is never
                    // appended, and the finally block removes the partial copy.
                    if (total > 50L * 1024 * 1024) throw new IOException("Choose an image smaller than 50 MB");
                    output.write(buffer, 0, read);
                }
            }

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This bounds-only pass reads the dimensions without allocating pixels; a non-positive
            // size means the format was not recognised.
            BitmapFactory.decodeFile(temporary.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Choose a PNG or JPEG image");
            bounds.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 1024) bounds.inSampleSize *= 2;
            bounds.inJustDecodeBounds = false;
            Bitmap source = BitmapFactory.decodeFile(temporary.getPath(), bounds);
            if (source == null) throw new IOException("Cannot decode image");

            Matrix rotation = new Matrix();
            try {
                // Transpose and transverse are a quarter turn followed by a horizontal mirror; any
                // other tag value leaves the identity matrix.
                switch (new ExifInterface(temporary.getPath()).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90 -> rotation.setRotate(90);
                    case ExifInterface.ORIENTATION_ROTATE_180 -> rotation.setRotate(180);
                    case ExifInterface.ORIENTATION_ROTATE_270 -> rotation.setRotate(270);
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> rotation.setScale(-1, 1);
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL -> rotation.setScale(1, -1);
                    case ExifInterface.ORIENTATION_TRANSPOSE -> {rotation.setRotate(90); rotation.postScale(-1, 1);}
                    case ExifInterface.ORIENTATION_TRANSVERSE -> {rotation.setRotate(270); rotation.postScale(-1, 1);}
                }
            } catch (IOException ignored) {
                // Without readable EXIF data the image keeps its stored orientation.
            }
            Bitmap oriented = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), rotation, true);
            // With an identity matrix createBitmap can hand back the source itself, so the source
            // is recycled only when a new bitmap was made.
            if (oriented != source) source.recycle();

            Bitmap square = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            // max covers the square and crops the overflow, while min fits the whole image and
            // leaves transparent margins. For 1000×750, portrait gives 0.683 and a 683×512 image
            // drawn from x −85 to 597; fit gives 0.512 and a 512×384 image drawn from y 64 to 448.
            float scale = portrait ? Math.max(512f / oriented.getWidth(), 512f / oriented.getHeight())
                    : Math.min(512f / oriented.getWidth(), 512f / oriented.getHeight());
            float width = oriented.getWidth() * scale, height = oriented.getHeight() * scale;
            new Canvas(square).drawBitmap(oriented, null,
                    new RectF((512 - width) / 2, (512 - height) / 2,
                            (512 + width) / 2, (512 + height) / 2),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            oriented.recycle();

            int[] pixels = new int[512 * 512];
            square.getPixels(pixels, 0, 512, 0, 0, 512, 512);
            square.recycle();
            ByteBuffer pictureFile = ByteBuffer.allocate(44 + 512 * 512 * 4).order(ByteOrder.LITTLE_ENDIAN);
            // These eleven ints fill the 44-byte header the buffer was sized for.
            for (int tag : new int[] {0x15, 512, 512, 1, 2, 2, 0, 3, 3, 0, 1}) pictureFile.putInt(tag);
            for (int pixel : pixels) pictureFile.putInt(pixel); // Stored straight BGRA.

            directory.mkdirs();
            String name = "mod_image_" + UUID.randomUUID().toString().replace("-", "");
            try (OutputStream output = new FileOutputStream(new File(directory, name + ".ddt"))) {
                output.write(pictureFile.array());
            }
            return name;
        } finally {
            temporary.delete();
        }
    }

}
