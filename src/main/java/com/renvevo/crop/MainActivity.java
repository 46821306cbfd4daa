/*
 * Hosts the two screens as fragments in the window's content area. A fresh start shows
 * CropFragment, which gets this activity as its SaveCallback, and a save reported through onSaved
 * swaps in PreviewFragment on the main thread.
 */
package com.renvevo.crop;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.renvevo.crop.fragment.CropFragment;
import com.renvevo.crop.fragment.PreviewFragment;

/**
 * The app's start: shows CropFragment, and PreviewFragment once the cropped files are saved.
 */
public class MainActivity extends FragmentActivity implements CropFragment.SaveCallback
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager brings back the fragment that was shown, so adding
        // one here would stack a second on top.
        if (savedInstanceState == null)
            showFragment(new CropFragment());
    }

    // Also reached for a CropFragment that the fragment manager restores, so it always has the
    // callback.
    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        if (fragment instanceof CropFragment)
            ((CropFragment)fragment).setCallback(this);
    }

    // Called on CropFragment's worker thread.
    @Override
    public void onSaved(String path, Uri imageUri)
    {
        // Fragment transactions belong on the main thread, so the swap is posted there.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                showFragment(new PreviewFragment());
            }
        });
    }

    public void exitApp()
    {
        finish();
    }

    private void showFragment(Fragment fragment)
    {
        // replace removes whichever fragment holds the content area, so only one screen shows at a
        // time.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
