/*
 * Base activity that passes itself to a helper before normal creation, then sets a 32-bit window
 * pixel format.
 */
package com.galberio.sappasportlog.views.components;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;

import com.galberio.sappasportlog.views.c.k;

/**
 * {@link android.app.Activity} personnalisée
 */
public class CustomActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        k.a(this);
        super.onCreate(savedInstanceState);
        // RGBA_8888 gives the window surface eight bits for each color channel and for alpha.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }
}
