/*
 * Robolectric tests that drive MainActivity through its views and check what the user would see or
 * get. They cover the launcher start, gallery picks by file and by content Uri, a picture shared
 * in, rotate, exit, the crop that writes mbs.jpg and mbs.gif into dir, and the preview that
 * toggles between those files and shares or sets the one shown. picture writes single-colour PNGs
 * to the cache folder, and MediaProvider answers content Uris from static fields set before each
 * pick. Saving runs on a worker thread, so pressCrop drains the main looper until a condition
 * holds before the test asserts.
 */
package com.renvevo.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.renvevo.crop.fragment.PreviewFragment;
import com.renvevo.crop.picture.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The crop writes mbs.jpg and mbs.gif into this folder, and the tests read or prepare files
     * there.
     */
    private final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "baskoro");

    @Test
    public void startFromLauncherShowsCropScreen() throws Exception
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving the launcher entry through the package manager checks which activity the
        // manifest starts, instead of naming MainActivity directly.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // setup runs create, start and resume, so the first fragment is in place when it returns.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

        Bitmap placeholder = BitmapFactory.decodeResource(activity.getResources(), R.drawable.menarakudus);
        // The crop view starts on the bundled drawable, so its top-left pixel is compared with the
        // decoded resource.
        assertEquals(placeholder.getPixel(0, 0), cropView(activity).getCroppedImage().getPixel(0, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.checkBox1).getVisibility());
        // On the crop screen Button_share is Exit and Button_set is Crop; the preview screen
        // reuses both ids for Share and Set.
        assertEquals("Exit", text(activity, R.id.Button_share));
        // Write access is the second permission in the request.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
    }

    @Test
    public void loadFromGalleryByFileAndContentUri() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 4000 x 2200 keeps inSampleSize 2; 300 x 200 is decoded again at full size. The crop
        // window starts at 80% of each side.
        File big = picture("big.png", 4000, 2200, Color.RED);
        File small = picture("small.png", 300, 200, Color.BLUE);

        activity.findViewById(R.id.Button_load).performClick();
        // getNextStartedActivityForResult removes the intent it returns, so later picks see only
        // their own.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        Bitmap cropped = cropView(activity).getCroppedImage();
        assertEquals(Color.RED, cropped.getPixel(10, 10));
        // 0.8 * 4000 / 2 is 1600 pixels, with 20 allowed for rounding of the crop window.
        assertEquals(0.8 * 4000 / 2, cropped.getWidth(), 20);

        Uri content = Uri.parse("content://media/external/images/media/7");
        MediaProvider.path = small.getPath();
        // Registers MediaProvider under the authority media, so the app's query for this content
        // Uri reaches it.
        Robolectric.setupContentProvider(MediaProvider.class, content.getAuthority());
        pick(activity, content);
        cropped = cropView(activity).getCroppedImage();
        assertEquals(Color.BLUE, cropped.getPixel(10, 10));
        // The crop is 240 by 160 pixels, 80% of the full-size 300 by 200 picture, within 3.
        assertEquals(0.8 * 300, cropped.getWidth(), 3);
        assertEquals(0.8 * 200, cropped.getHeight(), 3);

        // A file that can't be decoded, a row without the DATA column and no row at all each
        // leave the picture as it was.
        pick(activity, Uri.fromFile(new File(small.getParent(), "missing.png")));
        MediaProvider.column = MediaStore.Images.ImageColumns.DISPLAY_NAME;
        pick(activity, content);
        MediaProvider.column = MediaStore.Images.ImageColumns.DATA;
        MediaProvider.path = null;
        pick(activity, content);
        // The picture is still blue: none of the three failed picks replaced it.
        assertEquals(Color.BLUE, cropView(activity).getCroppedImage().getPixel(10, 10));
    }

    @Test
    public void sharedPictureIsLoaded() throws Exception
    {
        // The picture arrives as EXTRA_STREAM of the ACTION_SEND intent that starts the activity.
        MainActivity activity = shared(picture("shared.png", 300, 200, Color.GREEN));

        assertEquals(Color.GREEN, cropView(activity).getCroppedImage().getPixel(10, 10));
        assertEquals("Image yaaaa....", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotateTurnsThePicture()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bitmap before = cropView(activity).getCroppedImage();

        activity.findViewById(R.id.Button_rotate).performClick();

        Bitmap after = cropView(activity).getCroppedImage();
        // A quarter turn swaps width and height, with 2 pixels allowed for rounding of the crop
        // window.
        assertEquals(before.getWidth(), after.getHeight(), 2);
        assertEquals(before.getHeight(), after.getWidth(), 2);
    }

    @Test
    public void exitEndsTheApp()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.Button_share).performClick();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void cropSavesJpegAndGifThenShowsPreview() throws Exception
    {
        // The crop saves only while external storage reports mounted, as
        // cropWithoutStorageOnlyWarns shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = shared(picture("crop.png", 600, 400, Color.rgb(200, 40, 90)));
        Bitmap cropped = cropView(activity).getCroppedImage();

        crop(activity);

        assertEquals("Please, wait...", ShadowToast.getTextOfLatestToast());
        BufferedImage jpg = ImageIO.read(new File(dir, "mbs.jpg"));
        // The JPEG comes out 800 x 800 even though the crop of the 600 x 400 picture is smaller,
        // while the GIF keeps the crop's own size.
        assertEquals(800, jpg.getWidth());
        assertEquals(800, jpg.getHeight());
        BufferedImage gif = ImageIO.read(new File(dir, "mbs.gif"));
        assertEquals(cropped.getWidth(), gif.getWidth());
        assertEquals(cropped.getHeight(), gif.getHeight());
        // The centre pixel must survive palette mapping within 6 per channel.
        assertClose(Color.rgb(200, 40, 90), gif.getRGB(gif.getWidth() / 2, gif.getHeight() / 2));
        // Both saved files are handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(dir, "mbs.jpg").getPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(dir, "mbs.gif").getPath()));
    }

    @Test
    public void cropWithoutStorageOnlyWarns() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // pressCrop waits until the warning toast has shown, for up to about 60 seconds.
        pressCrop(activity, () -> "MicroSD not exist!".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("MicroSD not exist!", ShadowToast.getTextOfLatestToast());
        // No file is written when storage is missing.
        assertFalse(new File(dir, "mbs.jpg").exists());
        assertFalse(new File(dir, "mbs.gif").exists());
    }

    @Test
    public void noisyGifShrinksToAtMost135KB() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Cropped to 536 x 536, under the GIF's 300,000 pixels, so only the shrinking loop makes
        // it smaller.
        Bitmap noise = Bitmap.createBitmap(670, 670, Bitmap.Config.ARGB_8888);
        // The seeded random 24-bit colours leave almost no two neighbours alike, so LZW barely
        // compresses and the first GIF comes out above the limit.
        Random random = new Random(1);
        for (int y = 0; y < 670; y++)
            for (int x = 0; x < 670; x++)
                noise.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "noise.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            noise.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity activity = shared(file);
        Bitmap cropped = cropView(activity).getCroppedImage();

        crop(activity);

        File gif = new File(dir, "mbs.gif");
        // 136 * 1024 is 139,264 bytes, and the file must be strictly under it.
        assertTrue(gif.length() < 136 * 1024);
        // A GIF narrower than the crop shows that the shrinking loop scaled the picture down.
        assertTrue(ImageIO.read(gif).getWidth() < cropped.getWidth());
    }

    @Test
    public void previewTogglesAndSendsTheShownPicture() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As Android does for an app that targets 24 or higher: a file Uri sent out throws.
        StrictMode.enableDeathOnFileUriExposure();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No crop runs in this test, so the folder and both files are made here.
        dir.mkdir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "mbs.gif"))) {
            GifEncoder encoder = new GifEncoder();
            encoder.start(out);
            // A 40-pixel-wide GIF and an 80-pixel-wide JPEG let shownWidth tell which file the
            // preview shows.
            encoder.addFrame(Bitmap.createBitmap(new int[40 * 30], 40, 30, Bitmap.Config.ARGB_8888));
            encoder.finish();
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "mbs.jpg"))) {
            Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri gif = Uri.fromFile(new File(dir, "mbs.gif"));
        Uri jpg = Uri.fromFile(new File(dir, "mbs.jpg"));

        // onSaved is called directly, and idle then runs the fragment swap it queued.
        activity.onSaved(gif.toString(), gif);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof PreviewFragment);
        assertEquals(40, shownWidth(activity));
        assertSends(activity, gif);

        // Button_stretc switches the preview between the GIF and the JPEG, and Share and Set
        // follow whichever picture is shown.
        activity.findViewById(R.id.Button_stretc).performClick();
        assertEquals(80, shownWidth(activity));
        assertSends(activity, jpg);

        activity.findViewById(R.id.Button_stretc).performClick();
        assertEquals(40, shownWidth(activity));
        assertSends(activity, gif);

        // With storage removed, Set and Share each show the warning and start nothing, giving two
        // toasts and no intent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ShadowToast.reset();
        // Clearing the intents of earlier presses makes the null check see only these two.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.Button_set).performClick();
        activity.findViewById(R.id.Button_share).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("MicroSD not exist!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // The gallery's provider: one row whose column names path, or no row when path is null.
    public static class MediaProvider extends ContentProvider
    {
        /**
         * The test changes these between picks; a column other than DATA leaves the app without
         * the path it reads.
         */
        static String column = MediaStore.Images.ImageColumns.DATA, path;

        @Override
        public boolean onCreate()
        {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // The projection is not used: the cursor always has exactly one column, named by
            // column.
            MatrixCursor cursor = new MatrixCursor(new String[]{column});
            if (path != null)
                cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri)
        {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args)
        {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            return 0;
        }
    }

    // Share is pressed first, so it can't lean on Set's StrictMode policy.
    private void assertSends(Activity activity, Uri shown)
    {
        activity.findViewById(R.id.Button_share).performClick();
        // getNextStartedActivity removes the intent it returns, so the read after Set gets Set's
        // own intent.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        // Both the shared stream and the attached data must be the Uri of the picture on show.
        assertEquals(shown, share.getParcelableExtra(Intent.EXTRA_STREAM));

        activity.findViewById(R.id.Button_set).performClick();
        Intent set = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_ATTACH_DATA, set.getAction());
        assertEquals(shown, set.getData());
    }

    private static int shownWidth(Activity activity)
    {
        // The intrinsic width of the preview's drawable is 40 for the test GIF and 80 for the
        // JPEG.
        return ((android.widget.ImageView)activity.findViewById(R.id.pre)).getDrawable().getIntrinsicWidth();
    }

    private static void pick(Activity activity, Uri uri)
    {
        activity.findViewById(R.id.Button_load).performClick();
        // Answers the gallery request with RESULT_OK and the given Uri, as the first pick in
        // loadFromGalleryByFileAndContentUri does.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static void crop(MainActivity activity) throws InterruptedException
    {
        pressCrop(activity, () -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof PreviewFragment);
        // pressCrop returns without failing after its timeout, so the outcome is asserted here.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof PreviewFragment);
    }

    // Presses Crop, then runs the main looper until what the worker thread posts has made done true.
    private static void pressCrop(MainActivity activity, BooleanSupplier done) throws InterruptedException
    {
        activity.findViewById(R.id.Button_set).performClick();
        // Runs at most 1200 rounds of 50 ms, about 60 seconds, and stops as soon as done holds.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs whatever is queued on the main looper, which is where the save's results
            // arrive.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static MainActivity shared(File picture)
    {
        // The file Uri goes in EXTRA_STREAM with a PNG type, the way a share from another app
        // would send it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
        return Robolectric.buildActivity(MainActivity.class, send).setup().get();
    }

    private static File picture(String name, int width, int height, int color) throws IOException
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One flat colour means any pixel of any crop can be checked against it.
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colour decodes back exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static CropImageView cropView(Activity activity)
    {
        return (CropImageView)activity.findViewById(R.id.CropImageView);
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    static void assertClose(int expected, int actual)
    {
        // Each channel may differ by up to 6 to allow for palette rounding, and alpha is not
        // compared; GifEncoderTest uses this check too.
        assertEquals(Color.red(expected), Color.red(actual), 6);
        assertEquals(Color.green(expected), Color.green(actual), 6);
        assertEquals(Color.blue(expected), Color.blue(actual), 6);
    }
}
