/*
 * Lets the user crop a picture and saves the result into a baskoro folder under the public DCIM
 * directory. A picture arrives in one of two ways: from the gallery picker, handled in
 * onActivityResult, or from an ACTION_SEND image intent checked when the view is created. In both
 * cases loadBitmap decodes it into the crop view. The Crop button runs the crop and saveImage on a
 * worker thread. saveImage writes an 800 × 800 JPEG and a GIF, re-encoding the GIF until it is at
 * most 135 KB, asks the media scanner to index both, and then the SaveCallback is notified.
 * setCallback must be called before Crop is pressed, and Exit requires the host activity to be a
 * MainActivity.
 */
package com.renvevo.crop.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.renvevo.crop.GifEncoder;
import com.renvevo.crop.MainActivity;
import com.renvevo.crop.picture.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class CropFragment extends Fragment
{
    /**
     * Output root; saveImage writes both files into its baskoro subfolder and the Crop handler
     * builds its URI from it.
     */
    String galleryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Request code onActivityResult matches to recognise the gallery pick.
     */
    private static int REQUEST_PICK = 292;
    /**
     * Size in kilobytes of the most recently written GIF, updated after each encode.
     */
    long gifSize = 0;
    private CropImageView cropView;
    Bitmap croppedBitmap;
    Button loadButton, cropButton, shareButton, rotateButton;
    View rootView;
    private SaveCallback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.activity_utama, null);

        // Storage permissions are granted at runtime only from API 23, so earlier versions skip
        // the request.
        if (isMarshmallowOrAbove())
            requestStoragePermission(getActivity());

        initViews();
        checkSharedImage();

        return rootView;
    }

    public void setCallback(SaveCallback callback)
    {
        this.callback = callback;
    }

    private void initViews()
    {
        // The layout's checkbox is hidden and its share button is relabelled and reused as an Exit
        // button, wired below.
        rootView.findViewById(R.id.checkBox1).setVisibility(View.GONE);
        shareButton = (Button)rootView.findViewById(R.id.Button_share);
        shareButton.setText("Exit");
        cropView = (CropImageView)rootView.findViewById(R.id.CropImageView);
        loadButton = (Button)rootView.findViewById(R.id.Button_load);
        loadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_PICK);
            }
        });

        // A bundled picture stays in the crop view until another is loaded.
        cropView.setImageResource(R.drawable.menarakudus);
        cropButton = (Button)rootView.findViewById(R.id.Button_set);
        cropButton.setText("Crop");
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "Please, wait...", Toast.LENGTH_LONG).show();
                // Cropping, scaling and repeated GIF encoding run off the UI thread; the toast
                // above is shown first because the work can take a while.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){

                            // croppedBitmap is written on this worker thread, and onSaved is
                            // called here too, so the callback has to move any view work to the UI
                            // thread itself.
                            croppedBitmap = cropView.getCroppedImage();
                            Uri gifUri = Uri.fromFile(new File(galleryPath + "/baskoro/mbs."));
                            saveImage(croppedBitmap);
                            callback.onSaved(gifUri.toString(), gifUri);
                        }
                        else
                            // Toasts must be shown from the UI thread
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "MicroSD not exist!", Toast.LENGTH_LONG).show();
                                }
                            });
                    }
                }).start();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).exitApp();
            }
        });

        rotateButton = (Button)rootView.findViewById(R.id.Button_rotate);
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropView.rotateImage(90);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that returns data loads a new picture; a cancelled pick leaves
        // the view as it was.
        if (requestCode == REQUEST_PICK)
        {
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                loadBitmap(data.getData());
            }
        }
    }

    private void loadBitmap(Uri uri)
    {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The first decode halves width and height, which keeps a very large photo small in memory
        // before its size is known.
        opt.inSampleSize = 2;
        Log.i("path", "mbs "+getRealPath(uri));
        Bitmap bitmap = BitmapFactory.decodeFile(getRealPath(uri), opt);
        // A path that can't be read or decoded leaves the current picture in place.
        if (bitmap == null)
            return;

        int h = bitmap.getHeight();
        int w = bitmap.getWidth();
        // If the half-size decode has under 2,000,000 pixels, the file is decoded again at full
        // size. Example: a 4000 × 3000 photo halves to 3,000,000 pixels and stays halved, while a
        // 2000 × 1500 photo halves to 750,000 and is reloaded at 2000 × 1500.
        if (w*h < 2000000) {
            bitmap.recycle();
            opt.inSampleSize = 1;
            bitmap = BitmapFactory.decodeFile(getRealPath(uri), opt);

            h = bitmap.getHeight();
            w = bitmap.getWidth();
            Log.i("Luas", "sampel: 1, mbs h "+h+" w "+w+" Luas "+h*w);
        }
        else {
            Log.i("Luas", "sampel: 2, mbs h "+h+" w "+w+" Luas "+h*w);
        }

        cropView.setImageBitmap(bitmap);
    }

    private String getRealPath(Uri uri)
    {
        String path;
        // A content URI is resolved through the DATA column of its first row. When the query
        // returns null, no row or no DATA column, the URI's own path is used.
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            path = uri.getPath();
        }
        else {
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            path = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : uri.getPath();
            cursor.close();
        }

        return path;
    }

    private void saveImage(Bitmap image) {

        Bitmap scaledBitmap=null;
        int h = image.getHeight();
        int w = image.getWidth();

        // Width and height are halved together until the area is at most 1,000,000 pixels, keeping
        // the aspect ratio; 2000 × 1500 becomes 1000 × 750.
        while (w*h > 1000000){
            w/=2;
            h/=2;
        }

        scaledBitmap = Bitmap.createScaledBitmap(image, w, h, true);

        // The JPEG is always 800 × 800, so a crop that isn't square is stretched to fit.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(scaledBitmap, 800, 800, true);
        Bitmap smallerBitmap=null;

        try {
            String path = galleryPath + "/baskoro";
            File dir = new File(path);
            dir.mkdir();
            File file = new File(dir, "mbs.jpg");
            FileOutputStream fOut = new FileOutputStream(file);
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fOut);

            fOut.flush();
            fOut.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The GIF starts smaller: halving continues from the current size until the area is at
        // most 300,000 pixels, so 1000 × 750 becomes 500 × 375.
        while (w*h > 300000) {
            w/=2;
            h/=2;
        }
        resizedBitmap = Bitmap.createScaledBitmap(scaledBitmap, w, h, true);

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(); //create a new byte array output stream
            GifEncoder gifEncoder = new GifEncoder(); //create a new gifencoder
            gifEncoder.setQuality(1);
            gifEncoder.start(bos); //make byte array ready to be written to
            //similar to fileoutputstream

            gifEncoder.addFrame(resizedBitmap); //add the frame to be encoded
            gifEncoder.finish(); //finish encoding
            byte[] byteArray = bos.toByteArray(); //get the byte array of the gif to be saved to external storage

            String path = galleryPath + "/baskoro";
            File dir = new File(path);
            dir.mkdir();
            File file = new File(dir, "mbs.gif");
            FileOutputStream fOut = new FileOutputStream(file.getPath());
            fOut.write(byteArray); //write the gif file
            fOut.close();

            gifSize = file.length() / 1024;

            Log.i("GIF", "mbs Ukuran GIF: " + gifSize + "KB");

            // Shrink the gif until it is at most 135 KB
            while (file.length() / 1024L > 135) {
                // Each pass shrinks both sides to 8/9, rescaling from scaledBitmap rather than the
                // previous frame, with encoder setting 25 instead of 1; 500 × 375 becomes 444 ×
                // 333. The size check uses whole kilobytes, so a 135.9 KB file already ends the
                // loop.
                w = w * 8 / 9;
                h = h * 8 / 9;

                smallerBitmap = Bitmap.createScaledBitmap(scaledBitmap, w, h, true);
                bos = new ByteArrayOutputStream(); //create a new byte array output stream
                gifEncoder = new GifEncoder(); //create a new gifencoder
                gifEncoder.setQuality(25);
                gifEncoder.start(bos); //make byte array ready to be written to
                //similar to fileoutputstream
                gifEncoder.addFrame(smallerBitmap); //add the frame to be encoded
                gifEncoder.finish(); //finish encoding
                byteArray = bos.toByteArray(); //get the byte array of the gif to be saved to external storage

                file = new File(dir, "mbs.gif");
                fOut = new FileOutputStream(file.getPath());
                fOut.write(byteArray); //write the gif file
                fOut.close();

                gifSize = file.length() / 1024;
                Log.i("GIF", "mbs Ukuran GIF: " + gifSize + "KB");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both paths are scanned even if encoding or writing threw above, since those exceptions
        // are only printed; the scan makes the files visible to gallery apps.
        MediaScannerConnection.scanFile(getActivity(), new String[]{galleryPath + "/baskoro/mbs.jpg", galleryPath + "/baskoro/mbs.gif"}, null, new MediaScannerConnection.OnScanCompletedListener()

        {

            @Override
            public void onScanCompleted(String path, Uri uri)

            {

                Log.i("TAGAR", "Scanned " + path);

            }

        });
    }

    private void checkSharedImage()
    {
        Intent intent = getActivity().getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only an ACTION_SEND whose MIME type starts with image/ is loaded; other launches keep
        // the bundled picture.
        if (Intent.ACTION_SEND.equals(action) && type != null)
        {
            if (type.startsWith("image/"))
                handleSharedIntent(intent);
        }
    }

    void handleSharedIntent(Intent intent)
    {
        // The extras come from the activity's current intent rather than the parameter.
        Bundle extras = getActivity().getIntent().getExtras();
        Uri uri = (Uri)extras.get(Intent.EXTRA_STREAM);
        if (uri != null)
            loadBitmap(uri);

        // The toast shows whether or not a stream URI was found.
        Toast.makeText(getActivity(), "Image yaaaa....", Toast.LENGTH_LONG).show();
    }

    public static void requestStoragePermission(Activity activity){

        // Ask for the permission if it is not granted yet
        if ((ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(activity, storagePermissions, 1);
        }
    }
    private boolean isMarshmallowOrAbove(){
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    /**
     * Receives the saved picture's path string and URI; it is invoked on the crop worker thread.
     */
    public interface SaveCallback {
        void onSaved(String path, Uri imageUri);
    }
}
