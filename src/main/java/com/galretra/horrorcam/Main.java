/*
 * Runs the single photo-editing screen, where a square photo is cropped in, an effect recipe is
 * blended onto it, a frame is laid over it and stickers are placed on top, and the composite is
 * then saved and shared. Three horizontal lists of effects, frames and stickers are built from
 * numbered drawable names. Their click callbacks mark one item and start a ControladorFiltro task,
 * which decodes and blends off the UI thread, then stores its result in fotoConFiltro or fotoMarco
 * and shows it, or saves and shares the composite. Effects are rendered from foto, while sharing
 * stacks fotoConFiltro, fotoMarco and a snapshot of the sticker canvas.
 */
package com.galretra.horrorcam;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galretra.horrorcam.interfaces.OnEffectClickListener;
import com.galretra.horrorcam.interfaces.OnFrameClickListener;
import com.galretra.horrorcam.interfaces.OnSingleStickerClickListener;
import com.galretra.horrorcam.interfaces.OnStickerClickListener;
import com.galretra.horrorcam.lists.EffectList;
import com.galretra.horrorcam.lists.FrameList;
import com.galretra.horrorcam.lists.StickerList;
import com.galretra.horrorcam.modelo.Effect;
import com.galretra.horrorcam.modelo.Frame;
import com.galretra.horrorcam.modelo.Sticker;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Passes itself as the click listener to the three list adapters and to each sticker view, so
 * every selection comes back to the callbacks below.
 */
public class Main extends Activity implements OnEffectClickListener, OnFrameClickListener, OnStickerClickListener, OnSingleStickerClickListener {
    /**
     * These request codes go in as the second ControladorFiltro parameter, and doInBackground tags
     * its result with the same code for onPostExecute.
     */
    private static final int FILTERID = 0;
    private static final int FRAMEID = 1;
    private static final int SHAREID = 3;
    private RecyclerView mRecyclerView_frame, mRecyclerView_effect, mRecyclerView_sticker;
    private RecyclerView.Adapter mAdapter_sticker, mAdapter_frame, mAdapter_effect;
    private RecyclerView.LayoutManager mLayoutManager_sticker, mLayoutManager_frame, mLayoutManager_effect;
    private ArrayList<Frame> frames;
    private ArrayList<Effect> effects;
    private ArrayList<Sticker> stickers;
    private ArrayList<StickerImageView> stickerImageViews;
    private ImageView iv_frame,iv_photo;
    private FrameLayout canvas;
    /**
     * Target photo size in pixels. Every loaded photo is scaled to it, and 1280 by 1280 matches
     * the 1:1 crop ratio.
     */
    private int tamImageX, tamImageY;
    private Bitmap foto;
    /**
     * Starts as the same object as foto and is replaced by each effect result. Sharing reads this
     * one, so an applied effect shows up in the saved image.
     */
    private Bitmap fotoConFiltro;
    /**
     * Frame bitmap drawn at 0,0 over the photo when sharing. The initial value is decoded at the
     * resource's own size, while chosen frames are scaled to foto's size.
     */
    private Bitmap fotoMarco;
    /**
     * dialogCargando covers the share work, and dialogCargandoTransparent, built around the
     * layout's progress bar, covers effect rendering.
     */
    private DialogCargando dialogCargando,dialogCargandoTransparent;
    /**
     * The toolbar button currently shown as selected, and the normal icon to restore when another
     * one is pressed; see btn.
     */
    private View btn_backup;
    private int btn_icon_backup;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // The permission request is sent before the UI is built; onCreate does not wait for the
        // answer.
        pedirPermisos();

        frames = new ArrayList<Frame>();
        effects = new ArrayList<Effect>();
        stickers = new ArrayList<Sticker>();
        iv_frame = findViewById(R.id.iv_frame);
        iv_photo = findViewById(R.id.iv_photo);
        stickerImageViews = new ArrayList<StickerImageView>();

        // Thirteen effects, ids 0 to 12. Each one gathers up to five layer drawables named
        // effect_<id>_<n>. getIdentifier returns 0 for a missing name, so gaps are skipped and the
        // list keeps only existing layers, in order. The id passed to Effect is the value
        // filterType switches on.
        for (int px = 0; px <= 12; px++) {
            ArrayList<Integer> ar = new ArrayList<Integer>();
            for (int fx = 0; fx < 5; fx++) {
                if (getResources().getIdentifier("effect_" + px + "_" + fx, "drawable", "com.galretra.horrorcam") != 0)
                    ar.add(getResources().getIdentifier("effect_" + px + "_" + fx, "drawable", "com.galretra.horrorcam"));
            }
            int icon_effect = getResources().getIdentifier("icon_effect_" + px, "drawable", "com.galretra.horrorcam");
            effects.add(new Effect("effect" + px, ar, icon_effect, px));
        }

        // Twenty-four frames, 0 to 23. Unlike effect layers, the ids are stored here even when the
        // lookup returns 0.
        for (int px = 0; px <= 23; px++) {
            int frame = getResources().getIdentifier("frame_" + px, "drawable", "com.galretra.horrorcam");
            int icon_frame = getResources().getIdentifier("icon_frame_" + px, "drawable", "com.galretra.horrorcam");
            frames.add(new Frame("frame" + px, frame, icon_frame));
        }

        // Twenty-four stickers built the same way; onStickerClickPosition reads them back by list
        // position.
        for (int px = 0; px <= 23; px++) {
            int sticker = getResources().getIdentifier("sticker_" + px, "drawable", "com.galretra.horrorcam");
            int icon_sticker = getResources().getIdentifier("icon_sticker_" + px, "drawable", "com.galretra.horrorcam");
            stickers.add(new Sticker("sticker" + px, sticker, icon_sticker));
        }

        mRecyclerView_frame = findViewById(R.id.my_recycler_view_frame);
        mRecyclerView_frame.setHasFixedSize(true);
        mLayoutManager_frame = new LinearLayoutManager(this, LinearLayout.HORIZONTAL, false);
        mRecyclerView_frame.setLayoutManager(mLayoutManager_frame);
        mAdapter_frame = new FrameList(frames, this);
        mRecyclerView_frame.setAdapter(mAdapter_frame);

        mRecyclerView_effect = findViewById(R.id.my_recycler_view_effect);
        mRecyclerView_effect.setHasFixedSize(true);
        mLayoutManager_effect = new LinearLayoutManager(this, LinearLayout.HORIZONTAL, false);
        mRecyclerView_effect.setLayoutManager(mLayoutManager_effect);
        mAdapter_effect = new EffectList(effects, this);
        mRecyclerView_effect.setAdapter(mAdapter_effect);

        mRecyclerView_sticker = findViewById(R.id.my_recycler_view_sticker);
        mRecyclerView_sticker.setHasFixedSize(true);
        mLayoutManager_sticker = new LinearLayoutManager(this, LinearLayout.HORIZONTAL, false);
        mRecyclerView_sticker.setLayoutManager(mLayoutManager_sticker);
        mAdapter_sticker = new StickerList(stickers, this);
        mRecyclerView_sticker.setAdapter(mAdapter_sticker);

        tamImageX = 1280;
        tamImageY = 1280;
        // The default picture is scaled to 1280 by 1280 so it has the same size as cropped photos,
        // because effect layers and frames are scaled to foto's size.
        foto = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_pic), tamImageX, tamImageY, true);
        fotoConFiltro = foto;
        fotoMarco = BitmapFactory.decodeResource(getResources(), R.drawable.tam_icon_menu);
        dialogCargando = new DialogCargando(this);
        dialogCargandoTransparent = new DialogCargando(this,findViewById(R.id.progressBar));
        canvas = findViewById(R.id.canvasView);
    }

    /**
     * Renders the view through its drawing cache and scales the capture to foto's size, so that in
     * joinFramePhoto it lines up pixel for pixel with the photo and frame. It must run on the UI
     * thread, which is why btn_share calls it before starting the task.
     */
    public Bitmap createBitmapFromView(View v) {
        v.setDrawingCacheEnabled(true);
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY));
        v.buildDrawingCache(true);
        Bitmap bitmap = Bitmap.createScaledBitmap(v.getDrawingCache(), foto.getWidth(), foto.getHeight(), true);
        v.setDrawingCacheEnabled(false);
        return bitmap;
    }


    /**
     * Writes the composite as a quality-100 JPEG under Pictures/HorrorCam and registers it in
     * MediaStore. Failures are printed and the caller still shares the cached copy; the result
     * tells whether the JPEG was written.
     */
    public boolean savebitmap(Bitmap source) {
        boolean saved = false;


        try {
            // Makes sure DCIM/Camera exists under the external storage root when that root is
            // available.
            File file = Environment.getExternalStorageDirectory();

            if (file != null) {
                File file2 = new File(file, "DCIM/Camera");
                if (!file2.exists()) {
                    file2.mkdirs();
                }
            }


            try {
                // The result of mkdirs is not checked. If the folder can't be made, opening the
                // stream below throws FileNotFoundException and saved stays false.
                File imageStorageDir = new File(Environment.getExternalStorageDirectory() + "/Pictures/HorrorCam/");
                if (imageStorageDir.isDirectory()) {
                    Log.d("MENSAJE", "/Pictures/HorrorCam/" + " estaba creado");
                } else {
                    imageStorageDir.mkdirs();
                    Log.d("MENSAJE", "/Pictures/HorrorCam/" + " ha sido creado!");
                }

                Calendar date = Calendar.getInstance();
                // Fields are zero-padded to two digits (the year has four), and Calendar.MONTH is
                // zero-based. Two saves in the same second get the same name and the later one
                // replaces the earlier.
                String data = String.format(Locale.US, "%02d%02d%04d%02d%02d%02d", date.get(Calendar.MONTH), date.get(Calendar.DATE), date.get(Calendar.YEAR), date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND));


                // One path for the file and for the MediaStore row that points at it.
                String path = new File(imageStorageDir, "horrorcam" + data + ".jpg").getPath();
                FileOutputStream fos = new FileOutputStream(path);
                source.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                // Set only after the JPEG is fully written and closed. An exception from the
                // MediaStore insert after this point is caught by the outer handler and leaves the
                // result true.
                saved = true;
                addToTouchActiveAlbum(this, "CandyCam", path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saved;
    }

    /**
     * Inserts a MediaStore row whose DATA column points at the file already written, so galleries
     * can list it. The bucket id is the hash of the full file path, so it differs per file, while
     * the title and bucket name are fixed strings.
     */
    public static void addToTouchActiveAlbum(Context context, String title,
                                             String filePath) {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.TITLE, title);
        image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        image.put(MediaStore.Images.ImageColumns.BUCKET_ID, filePath.hashCode());
        image.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "CandyCam");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        image.put(MediaStore.Images.Media.DESCRIPTION, "Created by CandyCam");
        image.put(MediaStore.Images.ImageColumns.DATA, filePath);
        ContentResolver cr = context.getContentResolver();
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
    }


    /**
     * Opens the crop screen locked to a square. Its result comes back to onActivityResult under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startCropImageActivity() {
        CropImage.activity()
                .setAspectRatio(1, 1)
                .start(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only crop results are handled. A new photo replaces foto and resets fotoConFiltro, so
        // any applied effect is dropped and its card unmarked, while the frame and stickers stay.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {

                try {
                    Uri resultUri = result.getUri();
                    InputStream imageStream = getContentResolver().openInputStream(resultUri);
                    // Whatever size the crop returns, the photo is rescaled to 1280 by 1280, so
                    // frames and effect layers scaled to foto's size still match it.
                    foto = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(imageStream), tamImageX, tamImageY, true);
                    imageStream.close();
                    fotoConFiltro = foto;
                    iv_photo.setImageBitmap(foto);
                    for (Effect effect : effects)
                        effect.setState(false);
                    // Redraws the effect list so that no card stays marked after the reset.
                    mAdapter_effect.notifyDataSetChanged();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }

    }


    /**
     * Builds one effect and is called from the background task. Every layer drawable of the effect
     * is decoded and scaled to the photo's size into bi, in the order found. The case for the
     * effect id then blends the photo and layers step by step, and each step makes a new bitmap
     * from the previous one. Cases index bi directly, so an effect needs at least as many layers
     * as its case reads. An id with no case leaves im null.
     */
    public Bitmap filterType(int id, Effect effect, Bitmap foto) {
        Bitmap bi[] = new Bitmap[effect.getEffect().size()];
        for (int px = 0; px < bi.length; px++)
            bi[px] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), effect.getEffect().get(px)), foto.getWidth(), foto.getHeight(), true);
        Bitmap im = null;
        switch (id) {
            case 0:
                // Saturation 1 is the identity matrix, so effect 0 returns an unchanged copy of
                // the photo.
                im = saturation(foto, 1);
                break;
            case 1:
                // Scales red, green and blue by these factors before the image is turned gray.
                im = colorImage(foto, 0.2125f, 0.7154f, 0.0721f, 1);
                im = saturation(im, 0);
                im = multiply(im, bi[0]);
                im = overlay(im, bi[1]);
                break;
            case 2:
                im = saturation(foto, 0);
                im = overlay(im, bi[0]);
                break;
            case 3:
                im = saturation(foto, 0);
                im = multiply(im, bi[3]);
                im = mixImages(im, bi[2], 0, 0, 0, 0);
                im = overlay(im, bi[1]);
                im = screen(im, bi[0]);
                break;
            case 4:
                im = saturation(foto, 0);
                im = overlay(im, bi[0]);
                im = multiply(im, bi[1]);
                im = screen(im, bi[2]);
                im = mixImages(im, bi[3], 0, 0, 0, 0);
                break;
            case 5:
                im = saturation(foto, 0.5f);
                // Blends the half-desaturated photo with its own gray version, then overlays the
                // first layer at 80 percent alpha.
                im = overlay(im, saturation(foto, 0));
                im = overlay(im, colorImage(bi[0], 1f, 1f, 1f, 0.8f));
                im = multiply(im, bi[1]);
                break;
            case 6:
                im = saturation(foto, 0.5f);
                im = overlay(im, saturation(foto, 0));
                im = overlay(im, colorImage(bi[0], 1f, 1f, 1f, 0.8f));
                im = overlay(im, bi[1]);
                break;
            case 7:
                im = saturation(foto, 0.5f);
                im = overlay(im, saturation(foto, 0));
                im = overlay(im, colorImage(bi[0], 1f, 1f, 1f, 0.65f));
                im = multiply(im, bi[1]);
                // Stacks the image over itself with a vertical shift; the offsets are given for a
                // 640-pixel height and rescaled by map. For a 1280-pixel image, the first copy is
                // drawn at y = -131 * 1280 / 640 = -262 and the second at y = 416, so from row 416
                // down the image starts again from its top.
                im = mixImages(im, im, 0, map(-131, 640, im.getHeight()), 0, map(208, 640, im.getHeight()));
                im = multiply(im, bi[2]);
                break;
            case 8:
                im = colorImage(foto, 0.2125f, 0.7154f, 0.0721f, 1);
                im = saturation(im, 0);
                im = overlay(im, bi[0]);
                im = screen(im, bi[1]);
                break;
            case 9:
                im = saturation(foto, 0.5f);
                im = overlay(im, bi[0]);
                im = overlay(im, bi[1]);
                im = screen(im, bi[2]);
                break;
            case 10:
                im = overlay(foto, bi[0]);
                im = overlay(im, bi[1]);
                break;
            case 11:
                im = saturation(foto, 0);
                im = mixImages(im, bi[0], 0, 0, 0, 0);
                im = screen(im, bi[1]);
                im = multiply(im, bi[2]);
                break;
            case 12:
                im = multiply(foto, bi[0]);
                im = mixImages(im, bi[1], 0, 0, 0, 0);
                break;
        }
        // This runs off the UI thread, so the indicator started in onEffectClickPosition is
        // dismissed through runOnUiThread, even when im is null.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogCargandoTransparent.finalizar();
            }
        });
        return im;
    }

    public Bitmap mixImages(Bitmap i1, Bitmap i2, float i1x, float i1y, float i2x, float i2y) {
        // Draws i1 and then i2 on a new bitmap of i1's size and config at the given offsets.
        // Anything outside the canvas is clipped, and uncovered pixels stay transparent.
        Bitmap bmOverlay = Bitmap.createBitmap(i1.getWidth(), i1.getHeight(), i1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(i1, i1x, i1y, null);
        canvas.drawBitmap(i2, i2x, i2y, null);
        return bmOverlay;
    }

    /**
     * Stacks three layers at 0,0 in the order photo, frame, stickers. The output takes i1's size,
     * so a larger later layer is cropped and a smaller one covers only the top-left.
     */
    public Bitmap joinFramePhoto(Bitmap i1, Bitmap i2, Bitmap i3) {
        Bitmap bmOverlay = Bitmap.createBitmap(i1.getWidth(), i1.getHeight(), i1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(i1, 0, 0, null);
        canvas.drawBitmap(i2, 0, 0, null);
        canvas.drawBitmap(i3, 0, 0, null);
        return bmOverlay;
    }

    /**
     * Writes a lossless PNG to the app's external cache as toshare.png, replacing the previous one
     * on each share. Returns null if writing fails.
     */
    public File saveImageInCache(Bitmap bitmap) {
        File cachePath = new File(getApplicationContext().getExternalCacheDir(), "toshare.png");
        try {
            FileOutputStream stream = new FileOutputStream(cachePath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();
        } catch (IOException e) {
            return null;
        }
        return cachePath;
    }

    /**
     * Sends the file as a stream extra through the system chooser. Any exception while building or
     * starting the intent is only printed.
     */
    public void shareimage(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file));
            // Launch sharing dialog for image
            startActivity(Intent.createChooser(intent, "Share photo"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //filtros

    public Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        // Draws bmp1 normally and then bmp2 with OVERLAY blending. The result has bmp1's size but
        // bmp2's config, and any part of bmp2 beyond bmp1's size is cut off.
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp2.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        Paint paint = new Paint();
        canvas.drawBitmap(bmp1, 0, 0, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
        canvas.drawBitmap(bmp2, 0, 0, paint);
        return bmOverlay;
    }

    /**
     * Blends bmp2 onto bmp1 with MULTIPLY, which can only darken, using the same size and config
     * rules as overlay.
     */
    public Bitmap multiply(Bitmap bmp1, Bitmap bmp2) {

        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp2.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        Paint paint = new Paint();
        canvas.drawBitmap(bmp1, 0, 0, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        Bitmap bmOverlay2 = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp2.getConfig());
        Canvas cv = new Canvas(bmOverlay2);
        // White goes under the layer first. Porter-Duff MULTIPLY also multiplies alpha, so
        // transparent source pixels would clear the photo there; over white they multiply as 1 and
        // leave it unchanged.
        cv.drawColor(Color.WHITE);
        cv.drawBitmap(bmp2, 0, 0, null);

        canvas.drawBitmap(bmOverlay2, 0, 0, paint);
        return bmOverlay;
    }

    /**
     * SCREEN blend of bmp2 over bmp1, with the same size and config rules as overlay; it can only
     * lighten.
     */
    public Bitmap screen(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp2.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        Paint paint = new Paint();
        canvas.drawBitmap(bmp1, 0, 0, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        canvas.drawBitmap(bmp2, 0, 0, paint);
        return bmOverlay;
    }


    /**
     * Blurs a copy of bmp with RenderScript's intrinsic blur, creating a new RenderScript context
     * on each call. The radius must lie in the intrinsic's accepted range, above 0 and up to 25.
     * The U8_4 element means four 8-bit channels, which fits ARGB_8888 bitmaps.
     */
    public Bitmap blur(Bitmap bmp, int blur) {
        Bitmap blurredBitmap = Bitmap.createBitmap(bmp);

        RenderScript rs = RenderScript.create(this);


        final Allocation input = Allocation.createFromBitmap(rs, bmp);
        final Allocation output = Allocation.createFromBitmap(rs, blurredBitmap);

        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(blur);
        script.setInput(input);
        script.forEach(output);

        output.copyTo(blurredBitmap);

        return blurredBitmap;
    }

    public Bitmap saturation(Bitmap bmp, float saturation) {
        ColorMatrix cm = new ColorMatrix();
        // 0 gives gray, 1 keeps the colors, and values between them mix the two; for example, 0.5
        // is halfway.
        cm.setSaturation(saturation);

        Bitmap bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(bmp, 0, 0, paint);
        return bitmap;
    }

    public Bitmap sepia(Bitmap bmp) {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrix cm2 = new ColorMatrix();
        // map turns 0-255 channel values into factors: 255 gives 1, 229 about 0.898 and 197 about
        // 0.773.
        cm2.setScale(map(255, 255, 1), map(229, 255, 1), map(197, 255, 1), 1);
        // setConcat(cm2, cm) applies cm first, so the image is turned gray and then tinted.
        cm.setConcat(cm2, cm);
        Bitmap bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(bmp, 0, 0, paint);
        return bitmap;
    }

    public Bitmap colorImage(Bitmap bmp, float r, float g, float b, float alpha) {
        ColorMatrix cm = new ColorMatrix();
        // Multiplies each channel of every pixel by its factor. An alpha below 1 makes the layer
        // partly transparent, as filterType does with 0.8 and 0.65.
        cm.setScale(r, g, b, alpha);

        Bitmap bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(bmp, 0, 0, paint);
        return bitmap;
    }


    /**
     * Rescales a value from one range to another by proportion; for example, map(208, 640, 1280) =
     * 416. range must not be 0.
     */
    public float map(float value, float range, float newRange) {
        return (value * newRange) / range;
    }


    //botones

    public void btn(View view, int img, int isel) {
        // On the first press the button becomes the remembered one and shows its selected icon.
        // The next check then sees the same view and does nothing.
        if (btn_backup == null) {
            btn_backup = view;
            btn_icon_backup = img;
            ((ImageButton) view).setImageResource(isel);
        }
        // A different button restores the old one's normal icon before taking over. Pressing the
        // remembered button again changes nothing.
        if (btn_backup != view) {
            ((ImageButton) btn_backup).setImageResource(btn_icon_backup);
            btn_backup = view;
            btn_icon_backup = img;
            ((ImageButton) view).setImageResource(isel);
        }
    }

    public void btn_effects(View view) {
        btn(view, R.drawable.icon_effects, R.drawable.icon_effects_selected);
        // Only one list is visible at a time. The others are INVISIBLE, so they keep their layout
        // space.
        mRecyclerView_effect.setVisibility(View.VISIBLE);
        mRecyclerView_frame.setVisibility(View.INVISIBLE);
        mRecyclerView_sticker.setVisibility(View.INVISIBLE);
        // Sticker handles are hidden whenever another tool is picked.
        for (StickerImageView stickerImageView : stickerImageViews)
            stickerImageView.setControlItemsHidden(true);
    }

    public void btn_frame(View view) {
        btn(view, R.drawable.icon_frames, R.drawable.icon_frames_selected);
        mRecyclerView_frame.setVisibility(View.VISIBLE);
        mRecyclerView_effect.setVisibility(View.INVISIBLE);
        mRecyclerView_sticker.setVisibility(View.INVISIBLE);
        for (StickerImageView stickerImageView : stickerImageViews)
            stickerImageView.setControlItemsHidden(true);
    }

    public void btn_take_picture(View view) {
        // The selected and normal icons are the same here, so the button looks unchanged.
        btn(view, R.drawable.icon_take, R.drawable.icon_take);
        for (StickerImageView stickerImageView : stickerImageViews)
            stickerImageView.setControlItemsHidden(true);
        startCropImageActivity();
    }

    public void btn_stickers(View view) {
        btn(view, R.drawable.icon_sticker, R.drawable.icon_sticker_selected);
        // Shows the sticker list and leaves the sticker handles as they are.
        mRecyclerView_sticker.setVisibility(View.VISIBLE);
        mRecyclerView_frame.setVisibility(View.INVISIBLE);
        mRecyclerView_effect.setVisibility(View.INVISIBLE);
    }

    public void btn_share(View view) {
        btn(view, R.drawable.icon_share, R.drawable.icon_share_selected);
        // Handles are hidden before the snapshot so that they don't appear in the shared image.
        for (StickerImageView stickerImageView : stickerImageViews)
            stickerImageView.setControlItemsHidden(true);
        // The canvas view is drawn here, on the UI thread, and its snapshot is the first
        // parameter. doInBackground's instanceof checks give 0 for it.
        new ControladorFiltro().execute(createBitmapFromView(canvas), SHAREID);
    }

    //OnCLICKS

    public void rl_container_pic(View view) {
        // Tapping the photo area deselects every sticker.
        for (StickerImageView stickerImageView : stickerImageViews)
            stickerImageView.setControlItemsHidden(true);
    }


    //listeners
    @Override
    public void onFrameClickPosition(int position) {
        // Choosing the frame that is already selected does nothing. Otherwise the old mark is
        // cleared, the new frame is marked, and its drawable is decoded and scaled in the
        // background. Unlike effects, no loading indicator is shown.
        if (!frames.get(position).isState()) {
            for (Frame frame : frames)
                if (frame.isState()) {
                    frame.setState(false);
                }
            frames.get(position).setState(true);
            mAdapter_frame.notifyDataSetChanged();
            new ControladorFiltro().execute(frames.get(position), FRAMEID);
        }
    }

    @Override
    public void onEffectClickPosition(int position) {
        if (!effects.get(position).isState()) {
            // Shown here and dismissed by filterType when rendering ends.
            dialogCargandoTransparent.iniciar();
            for (Effect effect : effects)
                if (effect.isState()) {
                    effect.setState(false);
                }
            effects.get(position).setState(true);
            mAdapter_effect.notifyDataSetChanged();
            // The effect is rendered from foto, not fotoConFiltro, so effects replace each other
            // instead of stacking.
            new ControladorFiltro().execute(effects.get(position), FILTERID);
        }
    }

    @Override
    public void onStickerClickPosition(int position) {
        for (StickerImageView stickerImageView : stickerImageViews)
            stickerImageView.setControlItemsHidden(true);
        // Each sticker adds a new view on top of the canvas, and the earlier stickers lose their
        // handles first.
        stickerImageViews.add(new StickerImageView(this));
        // The id is the view's index in stickerImageViews, and onSingleStickerClickListener relies
        // on that. Views are only appended here, so ids stay equal to indices.
        stickerImageViews.get(stickerImageViews.size() - 1).setId(stickerImageViews.size() - 1);
        stickerImageViews.get(stickerImageViews.size() - 1).setOnSingleStickerClickListener(this);
        stickerImageViews.get(stickerImageViews.size() - 1).setImageResource(stickers.get(position).getSticker());
        canvas.addView(stickerImageViews.get(stickerImageViews.size() - 1));
    }

    @Override
    public void onSingleStickerClickListener(int id) {
        // Shows handles only on the sticker whose id was reported and hides them on all the
        // others.
        for (int px = 0; px < stickerImageViews.size(); px++)
            if (px != id)
                stickerImageViews.get(px).setControlItemsHidden(true);
            else
                stickerImageViews.get(px).setControlItemsHidden(false);
    }

    /**
     * On API 23 and up, asks for storage write access with request code 0 when it is not granted
     * and no rationale is due. Below 23, the manifest grant applies.
     */
    public void pedirPermisos() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    return;
                }
            }
        }
    }

    /**
     * Request code 0 is the one pedirPermisos uses. Without the grant, the JPEG write in
     * savebitmap fails and the share toast reports that.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
            }
            break;
        }
    }


    //AsynTask

    private class ControladorFiltro extends AsyncTask<Object, Integer, Object> {

        /**
         * Runs off the UI thread and returns an Object[]: element 0 is the result bitmap or file
         * and element 1 the request code, and share results add the saved flag as element 2.
         */
        @Override
        protected Object[] doInBackground(Object... params) {
            // params[0] is an Effect, a Frame or the canvas snapshot. params[1] is the boxed request
            // code, and it is unboxed by the int casts below.
            int filter = (params[0] instanceof Effect) ? ((Effect) params[0]).getId() : 0;
            // For frames this is the drawable id to decode; for the other parameter types it stays
            // 0.
            int frame = (params[0] instanceof Frame) ? ((Frame) params[0]).getFrame() : 0;

            // Each branch tags its result with the request code it served. The frame drawable is
            // scaled to foto's size so that it covers the photo exactly.
            if ((int) params[1] == FILTERID)
                return new Object[]{filterType(filter, (Effect) params[0], foto), FILTERID};
            else if ((int) params[1] == FRAMEID)
                return new Object[]{Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), frame), foto.getWidth(), foto.getHeight(), true), FRAMEID};
            else if ((int) params[1] == SHAREID) {
                // Publishes progress so that onProgressUpdate can show the blocking dialog on the
                // UI thread before the slow compositing and file writes.
                publishProgress(0);
                // The snapshot of the canvas view, taken in btn_share, carries the stickers. The
                // photo and frame come from the stored bitmaps.
                Bitmap canvasSnap = (Bitmap) params[0];
                Bitmap result = joinFramePhoto(fotoConFiltro, fotoMarco, canvasSnap);
                // The gallery JPEG is written first. The file that is shared is the PNG cache
                // copy, which is written even when the JPEG failed.
                boolean saved = savebitmap(result);
                return new Object[]{saveImageInCache(result), SHAREID, saved};
            } else return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Only the share path publishes progress, so this dialog opens only for sharing;
            // onPostExecute closes it.
            dialogCargando.iniciar();
        }

        /**
         * Runs on the UI thread, so it can update the stored bitmaps and image views directly.
         */
        @Override
        protected void onPostExecute(Object result) {
            // Element 1 is the request code that doInBackground handled. A null result only comes
            // from an unknown request code.
            if ((int) ((Object[]) result)[1] == FILTERID) {
                // Stored so that a later share includes the effect.
                fotoConFiltro = (Bitmap) ((Object[]) result)[0];
                iv_photo.setImageBitmap((Bitmap) ((Object[]) result)[0]);
            }

            if ((int) ((Object[]) result)[1] == FRAMEID) {
                // Replaces the frame that is used when sharing.
                fotoMarco = (Bitmap) ((Object[]) result)[0];
                iv_frame.setImageBitmap((Bitmap) ((Object[]) result)[0]);
            }

            if ((int) ((Object[]) result)[1] == SHAREID) {
                shareimage((File) ((Object[]) result)[0]);
                dialogCargando.finalizar();
                // Element 2 is the JPEG result from savebitmap; the chooser opens either way.
                Toast.makeText(Main.this, (boolean) ((Object[]) result)[2] ? "Your image has been saved" : "Your image could not be saved", Toast.LENGTH_SHORT).show();
            }


        }


    }

}
