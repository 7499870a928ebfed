/*
 * Handles image requests that carry a nonzero e_3 or a URI with the "android.resource" scheme,
 * decoding a bitmap from the Resources returned by ab.a and returning it tagged q.d.DISK.
 */
package com.squareup.picasso;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;

class w extends v {
    private final Context a;

    w(Context context) {
        this.a = context;
    }

    @Override
    public boolean a(t request) {
        if (request.e_3 != 0) {
            return true;
        }
        if ("android.resource".equals(request.d.getScheme())) {
            return true;
        }
        return false;
    }

    @Override
    public v.a_2 b(t request) throws FileNotFoundException {
        Resources resources = ab.a(this.a, request);
        return new v.a_2(a(resources, ab.a(resources, request), request), q.d.DISK);
    }

    private static Bitmap a(Resources resources, int i, t request) {
        BitmapFactory.Options options = d(request);
        // When a(options) is true, the resource is decoded once with these options and
        // a(request.h, request.i, options, request) runs before the final decode with the same
        // options.
        if (a(options)) {
            BitmapFactory.decodeResource(resources, i, options);
            a(request.h, request.i, options, request);
        }
        return BitmapFactory.decodeResource(resources, i, options);
    }
}
