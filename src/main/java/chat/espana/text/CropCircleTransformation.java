/*
 * Turns a bitmap into a circle cut from its centered square, as a Picasso transformation.
 * transform draws the circle, anti-aliased, on a new transparent square bitmap and recycles the
 * source, and key gives the result a fixed cache key.
 */
package chat.espana.text;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CropCircleTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());

        // A 200x100 source gives size 100, x 50 and y 0, and the shader shift below then moves
        // that centered square under the circle.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas(squaredBitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(source,  Shader.TileMode.CLAMP,  Shader.TileMode.CLAMP);

        if (x != 0 || y != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-x, -y);
            shader.setLocalMatrix(matrix);
        }

        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        source.recycle();

        return squaredBitmap;
    }

    @Override
    public String key() {
        return "CropCircleTransformation()";
    }
}
