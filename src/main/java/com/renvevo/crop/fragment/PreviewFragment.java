/*
 * Shows the GIF and JPEG that the crop screen writes under DCIM/baskoro and lets the user share
 * the one on screen or hand it to another app. currentUri and showingJpg track which file is
 * displayed. The view opens on the GIF, and the stretch button toggles between the two files. Both
 * intent buttons act on whichever file is current.
 */
package com.renvevo.crop.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.renvevo.crop.picture.R;

import java.io.File;

public class PreviewFragment extends Fragment
{
    /**
     * Must resolve to the same folder CropFragment writes to, since both files are looked up by
     * fixed names beneath it.
     */
    String dcimPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
    ImageView previewImage;
    Button shareButton, setButton, stretchButton;
    Uri gifUri, jpgUri, currentUri;
    boolean showingJpg = false;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.activity_preview, null);

        setupViews();

        return rootView;
    }

    private void setupViews()
    {
        // Plain file URIs are built once from the fixed names; the GIF is displayed first, so
        // currentUri starts on it.
        gifUri = Uri.fromFile(new File(dcimPath + "/baskoro/mbs.gif"));
        jpgUri = Uri.fromFile(new File(dcimPath + "/baskoro/mbs.jpg"));

        previewImage = (ImageView)rootView.findViewById(R.id.pre);
        previewImage.setAdjustViewBounds(true);
        previewImage.setImageURI(gifUri);
        currentUri = gifUri;

        setButton = (Button) rootView.findViewById(R.id.Button_set);
        shareButton = (Button) rootView.findViewById(R.id.Button_share);
        stretchButton = (Button) rootView.findViewById(R.id.Button_stretc);
        setButton.setOnClickListener(new View.OnClickListener()
        {

            @Override

            public void onClick(View v)

            {
                if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    Intent shareIntent = new Intent();

                    // ACTION_ATTACH_DATA lets the user pick an app that takes the image for its
                    // own use, such as a wallpaper or contact photo.
                    shareIntent.setAction(Intent.ACTION_ATTACH_DATA);
                    shareIntent.setDataAndType(currentUri, "image/*");
                    shareIntent.putExtra("mimeType", "image/*");
                    startActivity(shareIntent);
                }
                else{
                    Toast.makeText(getActivity(), "MicroSD not exist!", Toast.LENGTH_LONG).show();
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    Intent shareIntent = new Intent();

                    shareIntent.setAction(Intent.ACTION_SEND);
                    // The stream extra is what receiving apps read for the image, and the uri
                    // extra adds the same URI as a string.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, currentUri);
                    shareIntent.setType("image/*");
                    shareIntent.putExtra("uri", currentUri.toString());

                    startActivity(shareIntent);
                }
                else{
                    Toast.makeText(getActivity(), "MicroSD not exist!", Toast.LENGTH_LONG).show();
                }
            }

        });

        stretchButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v)
            {
                // Each press swaps the displayed file and currentUri together, so the share and
                // attach buttons always act on the picture on screen.
                if (showingJpg){
                    previewImage.setImageURI(gifUri);
                    currentUri = gifUri;
                    showingJpg = false;
                }
                else{
                    previewImage.setImageURI(jpgUri);
                    currentUri = jpgUri;
                    showingJpg = true;
                }
            }
        });
    }
}
