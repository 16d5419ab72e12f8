/*
 * Drives MainActivity under Robolectric only through what is on screen: views are found by their
 * visible text and clicked, and any activity the app starts (camera, picture picker, save
 * location, share chooser) is answered by handing a result back through the shadow activity. Each
 * test then checks what the app leaves behind: page files under filesDir/pages, thumbnail widths,
 * toasts, dialog titles, and the PDF written to the cache dir, read back with PDFBox. The
 * controller c is kept so a test can recreate the activity mid-flow, after which a must be
 * reassigned to the new instance.
 */
package dev.pages.scandoc.twa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScanDocTest {
    /**
     * Prefix of the content URIs the app's FileProvider hands out; shoot checks the camera target
     * against it and the share test expects the PDF under its cache/ path.
     */
    private static final String PROVIDER = "content://dev.pages.scandoc.twa.fileprovider/";
    private ActivityController<MainActivity> c;
    private MainActivity a;

    @Before
    public void setUp() {
        // FileProvider caches its roots statically, while each test gets a new data dir.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached before any test looks for them.
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
    }

    @Test
    public void startShowsHeaderEmptyStateAndAd() {
        find("Paper in, tidy PDF out");
        find("Scan a page");
        find("No pages yet");
        find("Ad banner");
    }

    @Test
    public void scanAddsCameraPhotoWithThumbnail() throws Exception {
        File shot = shoot(true);
        assertEquals("Page added", ShadowToast.getTextOfLatestToast());
        assertEquals(1, stored().length);
        // A 40-pixel-wide photo shows a thumbnail 10 wide, and the camera's own file in the cache
        // dir is gone once the page is stored.
        assertEquals(10, thumbWidths().get(0).intValue());
        assertFalse(shot.exists());
    }

    @Test
    public void recreatedScreenKeepsPagesLookShotAndPdf() throws Exception {
        addPages(40, 40);
        click("Page look");
        click("Scan a page");
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // Recreated while the camera is still open, so the new instance must still know which file
        // the photo was written to.
        a = c.recreate().get();
        jpeg(new File(a.getCacheDir(), ((Uri) r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment()), 80, 40, 0xFF336699);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        // [10, 20] shows the earlier 40-wide page kept and the 80-wide photo appended after it;
        // finding Colour photo shows the look setting survived too.
        assertEquals(List.of(10, 20), thumbWidths());
        find("Colour photo");
        File pdf = makePdf("Kept");
        press(DialogInterface.BUTTON_NEGATIVE);
        r = shadowOf(a).getNextStartedActivityForResult();
        // Recreated again between pressing Save and choosing where, yet the copy delivered to the
        // new instance matches the PDF made before.
        a = c.recreate().get();
        File target = new File(a.getFilesDir(), "kept.pdf");
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void scanWithEmptyFileAddsNothing() throws Exception {
        shoot(false);
        find("No pages yet");
        // stored() is null when the pages folder does not exist, so the empty camera file was
        // refused before anything was written.
        assertNull(stored());
    }

    @Test
    public void scanWithoutCameraAppSaysSo() {
        // With this set, Robolectric throws ActivityNotFoundException for intents no activity
        // resolves, and nothing here handles image capture.
        shadowOf(a.getApplication()).checkActivities(true);
        click("Scan a page");
        assertEquals("No camera app is available on this phone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void galleryCopiesPictureIntoPages() throws Exception {
        File pic = jpeg(new File(a.getCacheDir(), "pic.jpg"), 40, 40, 0xFF336699);
        IntentForResult r = pick(pic);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.intent.getAction());
        assertEquals("image/*", r.intent.getType());
        assertEquals("Page added", ShadowToast.getTextOfLatestToast());
        // Same bytes as the picked file, so the picture is copied rather than decoded and
        // re-encoded.
        assertArrayEquals(Files.readAllBytes(pic.toPath()), Files.readAllBytes(stored()[0].toPath()));
    }

    @Test
    public void galleryUnreadablePictureIsRefused() {
        pick(new File(a.getCacheDir(), "missing.jpg"));
        assertEquals("That picture could not be added", ShadowToast.getTextOfLatestToast());
        find("No pages yet");
    }

    @Test
    public void upAndDownMovePages() throws Exception {
        // Thumbnails 10 and 20 wide tell the 40- and 80-wide pages apart.
        addPages(40, 40, 80, 40);
        views("Down").get(0).performClick();
        assertEquals(List.of(20, 10), thumbWidths());
        // Up on the top row changes nothing, so the order stays [20, 10].
        views("Up").get(0).performClick();
        assertEquals(List.of(20, 10), thumbWidths());
        views("Up").get(1).performClick();
        assertEquals(List.of(10, 20), thumbWidths());
    }

    @Test
    public void removeDeletesStoredFile() throws Exception {
        addPages(40, 40);
        click("Remove");
        // The pages folder remains but is empty, so this is 0 rather than a null listing.
        assertEquals(0, stored().length);
        find("No pages yet");
    }

    @Test
    public void startAgainKeepsOrClearsAll() throws Exception {
        addPages(40, 40, 80, 40);
        click("Start again");
        assertEquals("Clear all pages?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The negative button keeps both stored files; only the positive one clears them.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, stored().length);
        click("Start again");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, stored().length);
        find("No pages yet");
    }

    @Test
    public void pdfHasEveryPageScaledInOrder() throws Exception {
        addPages(4000, 3000, 1200, 900);
        File pdf = makePdf("Two pages");
        assertTrue(ShadowToast.getTextOfLatestToast().matches("PDF made: \\d+ KB"));
        assertEquals("Your PDF is ready", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            assertEquals(2, doc.getNumberOfPages());
            // 4000x3000 comes out 1600x1200, keeping its 4:3 shape, while 1200x900 stays at its
            // own size; the media box equals the PageInfo size the app asked for.
            assertEquals(1600, doc.getPage(0).getMediaBox().getWidth(), 0);
            assertEquals(1200, doc.getPage(0).getMediaBox().getHeight(), 0);
            assertEquals(1200, doc.getPage(1).getMediaBox().getWidth(), 0);
            assertEquals(900, doc.getPage(1).getMediaBox().getHeight(), 0);
        }
    }

    @Test
    public void pageLookTurnsPdfGreyOrKeepsColour() throws Exception {
        addPages(40, 40);
        int grey = firstPixel(makePdf("Look"));
        assertTrue((grey >> 16 & 0xFF) == (grey & 0xFF) && (grey >> 8 & 0xFF) == (grey & 0xFF));
        click("Page look");
        find("Colour photo");
        int colour = firstPixel(makePdf("Look"));
        // The page colour 0xFF2040E0 has blue 0xE0 and red 0x20, a gap of 192; the 100 threshold
        // leaves room for JPEG drift while proving colour was kept.
        assertTrue((colour & 0xFF) - (colour >> 16 & 0xFF) > 100);
        assertEquals(10, thumbWidths().get(0).intValue());
    }

    @Test
    public void pdfFileNameComesFromCleanedName() throws Exception {
        addPages(40, 40);
        // An empty name falls back to ScanDoc document, and from Tax: Q1/Q2 the colon and slash
        // are dropped while the space stays.
        assertEquals("ScanDoc document.pdf", makePdf("").getName());
        assertEquals("Tax Q1Q2.pdf", makePdf("Tax: Q1/Q2").getName());
    }

    @Test
    public void saveWritesPdfWhereChosen() throws Exception {
        addPages(40, 40);
        File pdf = makePdf("Saved");
        // The negative button of the ready dialog is Save: it asks for a location, offering a
        // title named after the PDF.
        press(DialogInterface.BUTTON_NEGATIVE);
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, r.intent.getAction());
        assertEquals("Saved.pdf", r.intent.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(a.getFilesDir(), "copy.pdf");
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals("PDF saved", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(target.toPath()));
        // A file URI in a folder that does not exist makes the write fail, which the app reports
        // with a toast while the test carries on.
        Uri nowhere = Uri.fromFile(new File(a.getFilesDir(), "no/such/dir.pdf"));
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(nowhere));
        assertEquals("The PDF could not be saved there", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersPdfThroughProvider() throws Exception {
        addPages(40, 40);
        makePdf("Shared");
        // The positive button shares: a chooser wraps an ACTION_SEND whose stream points at the
        // cached PDF with read access granted.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(PROVIDER + "cache/Shared.pdf", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    // ---------- helpers ----------

    /** Presses "Scan a page", plays the camera app on the file behind its URI, returns that file. */
    private File shoot(boolean withPhoto) throws Exception {
        click("Scan a page");
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        Uri u = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(u.toString().startsWith(PROVIDER));
        // Uses the URI's last segment as a name directly in the cache dir, which assumes the
        // provider's cache path has no subfolder.
        File shot = new File(a.getCacheDir(), u.getLastPathSegment());
        if (withPhoto) jpeg(shot, 40, 40, 0xFF336699); else assertTrue(shot.createNewFile());
        // The data intent is null because the camera writes to the EXTRA_OUTPUT URI instead of
        // returning the picture.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        return shot;
    }

    /**
     * Answers the picker with a file URI for f whether or not f exists, and returns the request so
     * tests can check its action and type.
     */
    private IntentForResult pick(File f) {
        click("Add from gallery");
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        return r;
    }

    /** Adds one gallery page for each width and height pair, in order, in a red that leans blue. */
    private void addPages(int... sizes) throws Exception {
        // sizes is read in pairs, so an odd count throws ArrayIndexOutOfBoundsException on the
        // last width.
        for (int i = 0; i < sizes.length; i += 2) {
            pick(jpeg(new File(a.getCacheDir(), "in" + i + ".jpg"), sizes[i], sizes[i + 1], 0xFF2040E0));
            Thread.sleep(2); // stored pages are named by the millisecond
        }
    }

    private static File jpeg(File f, int w, int h, int colour) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.JPEG, 95, out); }
        return f;
    }

    /** Makes the PDF under the given name and returns the one PDF then in the cache dir. */
    private File makePdf(String name) {
        // Earlier PDFs are deleted first so exactly one is left to return, however often a test
        // calls this.
        for (File f : a.getCacheDir().listFiles((d, n) -> n.endsWith(".pdf"))) assertTrue(f.delete());
        ((EditText) views(null).stream().filter(v -> v instanceof EditText).findFirst().get()).setText(name);
        click("Make my PDF");
        File[] made = a.getCacheDir().listFiles((d, n) -> n.endsWith(".pdf"));
        assertEquals(1, made.length);
        return made[0];
    }

    private static int firstPixel(File pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDPage p = doc.getPage(0);
            // Takes the first XObject on page 0, the page's only image here; (20, 20) is the
            // middle of the 40x40 pages the tests use.
            PDImageXObject img = (PDImageXObject) p.getResources().getXObject(p.getResources().getXObjectNames().iterator().next());
            return img.getImage().getRGB(20, 20);
        }
    }

    private File[] stored() {
        // listFiles gives null when the pages folder is missing and an empty array when it is
        // empty; tests rely on both.
        return new File(a.getFilesDir(), "pages").listFiles();
    }

    private List<Integer> thumbWidths() {
        List<Integer> w = new ArrayList<>();
        for (View v : views(null)) {
            // Assumes every ImageView on screen is a page thumbnail holding a BitmapDrawable, so
            // the list follows page order.
            if (v instanceof ImageView) w.add(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth());
        }
        return w;
    }

    private void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(String text) {
        find(text).performClick();
        // Idling runs whatever the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View find(String text) {
        List<View> found = views(text);
        assertTrue("no view shows " + text, !found.isEmpty());
        return found.get(0);
    }

    /** Views whose text contains the given text, or every view for null, in screen order. */
    private List<View> views(String text) {
        List<View> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), text, out);
        return out;
    }

    private static void collect(View v, String text, List<View> out) {
        // && binds tighter than ||, so null adds every view, while a text adds only TextViews
        // (buttons and edit fields included) containing it; parents come before children.
        if (text == null || v instanceof TextView && ((TextView) v).getText().toString().contains(text)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, out);
        }
    }
}
