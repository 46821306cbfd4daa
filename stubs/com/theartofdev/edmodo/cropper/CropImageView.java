// Stand-in for the cropper library that the app's layout and CropFragment name, which no registry
// here serves. It hands everything on to com.edmodo:cropper's CropImageView, which has every
// member CropFragment calls (setImageResource, setImageBitmap, getCroppedImage, rotateImage).
// That library keeps the crop window on the first picture's bounds when a new or turned picture
// is set, so a crop can fall outside it; this stand-in refreshes those bounds.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

public class CropImageView extends com.edmodo.cropper.CropImageView
{
    public CropImageView(Context context)
    {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    // setImageResource and rotateImage set their pictures through here too.
    @Override
    public void setImageBitmap(Bitmap bitmap)
    {
        super.setImageBitmap(bitmap);
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }
}
