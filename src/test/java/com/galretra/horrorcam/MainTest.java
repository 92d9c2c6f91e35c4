/*
 * Robolectric tests drive the Main activity through its views: panel buttons, cards in the three
 * RecyclerViews, touches on stickers, the take-picture and share buttons, and direct calls to
 * Main's image operations. setUp routes every AsyncTask into the tasks queue, so a test can check
 * the screen while work is pending and then run it with runTasks. runTasks runs each task on its
 * own thread and then idles the main looper, so results posted back reach the views. The helpers
 * find views and cards, read shown bitmaps and drawn colours, and play both the crop screen and
 * the system picker.
 */
package com.galretra.horrorcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * FIFO queue of work handed to the AsyncTask executor; runTasks drains it, and an empty queue
     * after a tap shows no work was started.
     */
    private final List<Runnable> tasks = new ArrayList<>();
    private Main main;

    @Before
    public void setUp() {
        // ControladorFiltro's work waits here until the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // The executor is replaced before the activity is built, so any task started during
        // create, start or resume is queued as well.
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    @Test
    public void startShowsTheDefaultPhotoTheListsAndAsksForStorage() {
        assertSameDrawable(R.drawable.default_pic, this.<ImageView>view(R.id.iv_photo).getDrawable());
        // The expected counts are 13 effects, 24 frames and 24 stickers.
        assertEquals(13, this.<RecyclerView>view(R.id.my_recycler_view_effect).getAdapter().getItemCount());
        assertEquals(24, this.<RecyclerView>view(R.id.my_recycler_view_frame).getAdapter().getItemCount());
        assertEquals(24, this.<RecyclerView>view(R.id.my_recycler_view_sticker).getAdapter().getItemCount());
        assertTrue(List.of(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void eachPanelButtonShowsItsListAndSwapsTheIcons() {
        // Each row is a button id, its list id, its normal icon and its selected icon; the row
        // order matters because each step also checks the row before it.
        int[][] panels = {
                {R.id.btn_frame, R.id.my_recycler_view_frame, R.drawable.icon_frames, R.drawable.icon_frames_selected},
                {R.id.btn_stickers, R.id.my_recycler_view_sticker, R.drawable.icon_sticker, R.drawable.icon_sticker_selected},
                {R.id.btn_effects, R.id.my_recycler_view_effect, R.drawable.icon_effects, R.drawable.icon_effects_selected}};
        for (int p = 0; p < panels.length; p++) {
            view(panels[p][0]).performClick();
            // other == panels[p] compares the row arrays by reference, which picks out the clicked
            // row.
            for (int[] other : panels)
                assertEquals(other == panels[p] ? View.VISIBLE : View.INVISIBLE, view(other[1]).getVisibility());
            assertSameDrawable(panels[p][3], this.<ImageButton>view(panels[p][0]).getDrawable());
            // The previous button was selected one step earlier, so clicking the next one must
            // give its normal icon back; the first row has no such step.
            if (p > 0)
                assertSameDrawable(panels[p - 1][2], this.<ImageButton>view(panels[p - 1][0]).getDrawable());
        }
    }

    @Test
    public void everyEffectMarksItsCardAndShowsItsResult() {
        Bitmap photo = defaultPhoto();
        View progressBar = view(R.id.progressBar);
        // Ids 0 to 12 cover all 13 effect cards, and the bar stays visible between the tap and
        // runTasks because the work is only queued.
        for (int id = 0; id <= 12; id++) {
            tapCard(R.id.my_recycler_view_effect, id);
            assertEquals(View.VISIBLE, progressBar.getVisibility());
            runTasks();
            assertEquals(View.GONE, progressBar.getVisibility());
            // Results are compared against defaultPhoto, which is scaled to the same 1280 by 1280.
            Bitmap result = shownBitmap(R.id.iv_photo);
            assertEquals(1280, result.getWidth());
            assertEquals(1280, result.getHeight());
            // Every effect's first layer lies round (384, 384).
            if (id == 0)
                assertEquals(photo.getPixel(384, 384), result.getPixel(384, 384));
            else
                assertNotEquals("effect " + id, photo.getPixel(384, 384), result.getPixel(384, 384));
            assertEquals(View.VISIBLE, card(R.id.my_recycler_view_effect, id).findViewById(R.id.iv_selected).getVisibility());
        }
        // Tapping the card that is already selected must queue no work and leave the bar hidden.
        tapCard(R.id.my_recycler_view_effect, 12);
        assertTrue(tasks.isEmpty());
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void aFrameIsShownAtThePhotosSize() {
        view(R.id.btn_frame).performClick();
        tapCard(R.id.my_recycler_view_frame, 5);
        runTasks();
        Bitmap frame = shownBitmap(R.id.iv_frame);
        assertEquals(1280, frame.getWidth());
        assertEquals(1280, frame.getHeight());
        // The frame is scaled, so its corner pixel is compared to frame_5's pixel at (5, 5) with a
        // tolerance of 2, while the middle stays transparent.
        assertColor(colorOf(R.drawable.frame_5, 5, 5), frame.getPixel(20, 20), 2);
        assertEquals(Color.TRANSPARENT, frame.getPixel(640, 640));
        assertEquals(View.VISIBLE, card(R.id.my_recycler_view_frame, 5).findViewById(R.id.iv_selected).getVisibility());
    }

    @Test
    public void stickersAreAddedDraggedResizedAndShowTheirControlsOneAtATime() {
        view(R.id.btn_stickers).performClick();
        tapCard(R.id.my_recycler_view_sticker, 0);
        tapCard(R.id.my_recycler_view_sticker, 1);
        FrameLayout canvas = view(R.id.canvasView);
        assertEquals(2, canvas.getChildCount());
        StickerImageView first = (StickerImageView) canvas.getChildAt(0);
        StickerImageView second = (StickerImageView) canvas.getChildAt(1);
        assertSameDrawable(R.drawable.sticker_0, first.getDrawable());
        assertSameDrawable(R.drawable.sticker_1, second.getDrawable());
        // Only the newest sticker shows its border and handle.
        assertTrue(!controlsShown(first) && controlsShown(second));

        // A move of (1, 2) is shorter than the touch slop, so it counts as a tap: the sticker
        // reports its id, gains its controls, and the other sticker loses them, while the
        // translation stays 0.
        touch(first, 50, 50, 51, 52);
        assertTrue(controlsShown(first) && !controlsShown(second));
        assertEquals(0f, first.getTranslationX(), 0);

        // A move of (40, 30) from (50, 50) is past the slop and starts outside the handle corner,
        // so it translates the sticker by exactly dx and dy.
        touch(first, 50, 50, 90, 80);
        assertEquals(40f, first.getTranslationX(), 0);
        assertEquals(30f, first.getTranslationY(), 0);
        assertTrue(controlsShown(first));

        int width = first.getLayoutParams().width;
        // At density 1 the sticker is 100 wide with a handle radius of 12, so a press at (95, 95)
        // lies in the corner (95 >= 76) and resizes; dx 30 gives width 130 and shifts X by 15,
        // from 40 to 55.
        touch(first, width - 5, width - 5, width + 25, width - 5);
        assertEquals(width + 30, first.getLayoutParams().width);
        assertEquals(width, first.getLayoutParams().height);
        assertEquals(55f, first.getTranslationX(), 0);

        ((View) canvas.getParent()).performClick();
        assertTrue(!controlsShown(first) && !controlsShown(second));
        // With the controls hidden, the handle's corner drags the sticker.
        touch(second, 95, 95, 115, 95);
        // The same corner press with controls hidden does not resize, so dx 20 moves the sticker
        // and the width stays 100.
        assertEquals(100, second.getLayoutParams().width);
        assertEquals(20f, second.getTranslationX(), 0);
    }

    @Test
    public void takePictureCropsThePickedImageIntoThePhoto() throws Exception {
        tapCard(R.id.my_recycler_view_effect, 2);
        runTasks();
        // A 300 by 200 red image with a green band from x 50 to 250; its largest centred square is
        // 200 by 200 from x 50, exactly the green band.
        Bitmap wide = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        Canvas middle = new Canvas(wide);
        middle.clipRect(50, 0, 250, 200);
        middle.drawColor(Color.GREEN);

        assertEquals(Activity.RESULT_OK, crop(wide));
        Bitmap photo = shownBitmap(R.id.iv_photo);
        assertEquals(1280, photo.getWidth());
        assertEquals(1280, photo.getHeight());
        // After scaling the crop to 1280, pixels near the left and right edges are still pure
        // green, showing no red from outside the square got in.
        assertEquals(Color.GREEN, photo.getPixel(2, 2));
        assertEquals(Color.GREEN, photo.getPixel(1277, 640));

        // Bytes that are not an image fail to decode, so the crop screen returns the error code,
        // and the shown photo must be the same bitmap object as before.
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, crop(null));
        assertSame(photo, shownBitmap(R.id.iv_photo));
    }

    @Test
    public void shareSavesTheCompositeAndOpensTheChooser() {
        tapCard(R.id.my_recycler_view_effect, 2);
        runTasks();
        view(R.id.btn_frame).performClick();
        tapCard(R.id.my_recycler_view_frame, 3);
        runTasks();
        view(R.id.btn_stickers).performClick();
        List<Thread> drawnOn = new ArrayList<>();
        // A 10 by 10 probe view records the thread of every onDraw call on the canvas view.
        this.<FrameLayout>view(R.id.canvasView).addView(new View(main) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawnOn.add(Thread.currentThread());
            }
        }, 10, 10);
        tapCard(R.id.my_recycler_view_sticker, 4);
        view(R.id.btn_share).performClick();
        runTasks();
        // The canvas view is drawn for the snapshot on the UI thread only.
        assertTrue(!drawnOn.isEmpty());
        for (Thread thread : drawnOn)
            assertSame(Looper.getMainLooper().getThread(), thread);

        // The share must leave exactly one file in Pictures/HorrorCam, holding the frame's colour
        // at a corner and sticker_4's pixel at (64, 64) in the centre, where the sticker starts.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/HorrorCam").listFiles();
        assertEquals(1, saved.length);
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(1280, picture.getWidth());
        assertEquals(1280, picture.getHeight());
        assertColor(colorOf(R.drawable.frame_3, 5, 5), picture.getPixel(20, 20), 12);
        assertColor(colorOf(R.drawable.sticker_4, 64, 64), picture.getPixel(640, 640), 12);
        // Robolectric's own MediaStore refuses a _data column, which a device allows an app that
        // targets 23, so the row is read from what was handed to the content resolver.
        ShadowContentResolver.InsertStatement row = shadowOf(main.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
        assertEquals(saved[0].getPath(), row.getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));

        // The chooser wraps an ACTION_SEND intent whose stream is a file Uri of the cached
        // toshare.png.
        File cached = new File(main.getExternalCacheDir(), "toshare.png");
        assertTrue(cached.isFile());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse("file://" + cached), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Your image has been saved", ShadowToast.getTextOfLatestToast());
        // The latest dialog is a ProgressDialog, as DialogCargando opens without a view, and it
        // must already be dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void imageOperationsBlendAsTheirNamesSay() {
        Bitmap base = filled(Color.rgb(200, 50, 50)), gray = filled(Color.rgb(128, 128, 128));
        Bitmap white = filled(Color.WHITE), clear = filled(Color.TRANSPARENT);
        // Multiply by gray 128: 200 × 128 / 255 ≈ 100 and 50 × 128 / 255 ≈ 25; a transparent top
        // leaves the base unchanged.
        assertColor(Color.rgb(100, 25, 25), main.multiply(base, gray).getPixel(1, 1), 1);
        assertColor(Color.rgb(200, 50, 50), main.multiply(base, clear).getPixel(1, 1), 1);
        // Screen: 255 − 55 × 127 / 255 ≈ 228 for red and 255 − 205 × 127 / 255 ≈ 153 for green and
        // blue.
        assertColor(Color.rgb(228, 153, 153), main.screen(base, gray).getPixel(1, 1), 2);
        // Overlay with white: channels below 128 double (50 becomes 100), and channels at or above
        // 128 go to 255.
        assertColor(Color.rgb(255, 100, 100), main.overlay(base, white).getPixel(1, 1), 2);
        int gray0 = main.saturation(base, 0).getPixel(1, 1);
        assertTrue(Color.red(gray0) == Color.green(gray0) && Color.green(gray0) == Color.blue(gray0));
        int sepia = main.sepia(base).getPixel(1, 1);
        assertTrue(Color.red(sepia) > Color.green(sepia) && Color.green(sepia) > Color.blue(sepia));
        assertEquals(128, Color.alpha(main.colorImage(base, 1, 1, 1, 0.5f).getPixel(1, 1)), 1);
        // With these arguments column 1 keeps the base colour and column 2 is white.
        Bitmap mixed = main.mixImages(base, white, 0, 0, 2, 0);
        assertEquals(base.getPixel(1, 1), mixed.getPixel(1, 1));
        assertEquals(Color.WHITE, mixed.getPixel(2, 1));
        assertEquals(Color.WHITE, main.joinFramePhoto(base, gray, white).getPixel(1, 1));
        // 208 × 1280 / 640 = 416.
        assertEquals(416f, main.map(208, 640, 1280), 0);
    }

    @Test
    public void blurSoftensAnEdgeAndKeepsFlatAreas() {
        Bitmap edge = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        edge.eraseColor(Color.BLACK);
        Canvas canvas = new Canvas(edge);
        canvas.clipRect(50, 0, 100, 100);
        canvas.drawColor(Color.WHITE);
        // With radius 5, pixels 48 to 51 lie within 5 of the edge at x 50 and must be between
        // black and white, while x 10 and x 90 lie farther away and stay pure.
        Bitmap blurred = main.blur(edge, 5);
        for (int x = 48; x <= 51; x++) {
            int red = Color.red(blurred.getPixel(x, 50));
            assertTrue("x " + x + ": " + red, red > 0 && red < 255);
        }
        assertEquals(Color.BLACK, blurred.getPixel(10, 50));
        assertEquals(Color.WHITE, blurred.getPixel(90, 50));
    }

    // --- helpers ---

    private int crop(Bitmap picked) throws Exception {
        // The click must start the crop screen with the crop request code; that screen then asks
        // for an image with ACTION_GET_CONTENT.
        view(R.id.btn_take_picture).performClick();
        ShadowActivity.IntentForResult start = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, start.requestCode);
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, start.intent).setup().get();
        Intent pick = shadowOf(cropScreen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picked file is written as a lossless PNG, or as text that cannot decode, to test the
        // error path.
        File file = new File(main.getCacheDir(), "picked");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (picked != null)
                picked.compress(Bitmap.CompressFormat.PNG, 100, out);
            else
                out.write("not an image".getBytes());
        }
        // The pick result is handed to the crop screen, which must finish, and its result code and
        // intent are passed back to main as the answer to the original request.
        shadowOf(cropScreen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(cropScreen.isFinishing());
        int resultCode = shadowOf(cropScreen).getResultCode();
        shadowOf(main).receiveResult(start.intent, resultCode, shadowOf(cropScreen).getResultIntent());
        return resultCode;
    }

    private void runTasks() {
        // Each task runs on a worker thread, as AsyncTask runs it.
        while (!tasks.isEmpty()) {
            // remove(0) keeps submission order, and join runs the tasks one after another, so no
            // two overlap.
            Thread worker = new Thread(tasks.remove(0));
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Idling runs the posts each task queued on the main looper, such as results shown on the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View card(int list, int position) {
        RecyclerView recyclerView = view(list);
        // Scrolling and then idling lays the list out, so a holder exists for positions that began
        // off screen.
        recyclerView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapCard(int list, int position) {
        card(list, position).findViewById(R.id.imageView).performClick();
        // Idling delivers whatever the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        // Coordinates serve as both local and raw positions, so translation changes equal
        // coordinate differences, and the single MOVE makes the whole drag one step.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** The handle is drawn in the bottom right corner, where the image leaves the view clear. */
    private static boolean controlsShown(StickerImageView sticker) {
        Bitmap drawn = Bitmap.createBitmap(sticker.getWidth(), sticker.getHeight(), Bitmap.Config.ARGB_8888);
        sticker.draw(new Canvas(drawn));
        // At density 1 this spot is the centre of the handle circle, which has radius 12.
        return drawn.getPixel(sticker.getWidth() - 12, sticker.getHeight() - 12) != Color.TRANSPARENT;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The cast is unchecked, so the wrong view type fails with ClassCastException where the
        // result is used.
        return (T) main.findViewById(id);
    }

    private Bitmap shownBitmap(int imageView) {
        // Assumes the view holds a BitmapDrawable.
        return ((BitmapDrawable) this.<ImageView>view(imageView).getDrawable()).getBitmap();
    }

    private static Bitmap filled(int color) {
        // A 4 by 4 bitmap of one colour, so any pixel shows the result of a blend.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private Bitmap defaultPhoto() {
        return Bitmap.createScaledBitmap(BitmapFactory.decodeResource(main.getResources(), R.drawable.default_pic), 1280, 1280, true);
    }

    private int colorOf(int drawable, int x, int y) {
        return BitmapFactory.decodeResource(main.getResources(), drawable).getPixel(x, y);
    }

    private void assertSameDrawable(int expected, Drawable actual) {
        // Drawables loaded from the same resource share one ConstantState, so identity here means
        // the same resource.
        assertSame(main.getDrawable(expected).getConstantState(), actual.getConstantState());
    }

    private static void assertColor(int expected, int actual, int tolerance) {
        // Only red, green and blue are compared, each within the tolerance; alpha is ignored.
        assertTrue(String.format("expected #%08X, was #%08X", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                        && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance);
    }
}
