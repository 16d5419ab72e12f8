/*
 * Builds a single-screen scanner that collects page images, orders them, and turns them into a PDF
 * the user can share or save. Pages come from the system camera (into a cache file, then copied)
 * or from a picked document (streamed). Each becomes a JPEG-named file in the private "pages"
 * folder, and the pages list holds their order. home() rebuilds the whole view after every change.
 * makePdf() optionally passes each page through enhance(), writes the PDF to the cache, and hands
 * it on. onActivityResult() finishes every external step, matched by its request code.
 */
package dev.pages.scandoc.twa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {

    /**
     * Request codes that let onActivityResult tell the camera, the picker and the save-location
     * chooser apart.
     */
    private static final int REQ_CAMERA = 51;
    private static final int REQ_GALLERY = 52;
    private static final int REQ_SAVE = 53;

    private static final int CREAM = 0xFFFFF8EC;
    private static final int NAVY = 0xFF12204A;
    private static final int BLUE = 0xFF0D47A1;
    private static final int GOLD = 0xFFC9A227;
    private static final int GREY = 0xFF6B6B7A;
    private static final int INK = 0xFF1A1A2E;

    /**
     * Page files in PDF order; an entry's index is its page number minus one.
     */
    private final List<File> pages = new ArrayList<>();
    /**
     * Cache file the camera app writes into; it is kept in saved state because the activity can be
     * recreated while the camera is open.
     */
    private File pendingShot;
    /**
     * Last PDF made, read again when the save-location result arrives.
     */
    private File pendingPdf;
    /** true = flatten to black-and-white document look; false = keep original colours. */
    private boolean bwMode = true;
    private LinearLayout body;

    /**
     * Creates the private pages folder on first use, so callers can always write into the returned
     * directory.
     */
    private File dir() {
        File d = new File(getFilesDir(), "pages");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Ads.init(this);

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(CREAM);

        LinearLayout head = Ui.column(this);
        head.setBackgroundColor(NAVY);
        head.setPadding((int) Ui.dp(this, 16), (int) Ui.dp(this, 14), (int) Ui.dp(this, 16), (int) Ui.dp(this, 10));
        head.addView(Ui.tv(this, "ScanDoc", 21, Color.WHITE, true));
        head.addView(Ui.tv(this, "Paper in, tidy PDF out. All on your phone.", 13, GOLD, false));
        root.addView(head);

        ScrollView sv = new ScrollView(this);
        body = Ui.column(this);
        body.setPadding((int) Ui.dp(this, 14), (int) Ui.dp(this, 12), (int) Ui.dp(this, 14), (int) Ui.dp(this, 12));
        sv.addView(body);
        root.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout foot = Ui.column(this);
        root.addView(foot);
        Ads.banner(this, foot);

        setContentView(root);
        // Restores what onSaveInstanceState stored under the same keys, so pages and pending files
        // survive recreation.
        if (s != null) {
            for (String p : s.getStringArrayList("pages")) pages.add(new File(p));
            if (s.getString("shot") != null) pendingShot = new File(s.getString("shot"));
            if (s.getString("pdf") != null) pendingPdf = new File(s.getString("pdf"));
            bwMode = s.getBoolean("bw");
        }
        home();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        ArrayList<String> paths = new ArrayList<>();
        for (File f : pages) paths.add(f.getAbsolutePath());
        out.putStringArrayList("pages", paths);
        if (pendingShot != null) out.putString("shot", pendingShot.getAbsolutePath());
        if (pendingPdf != null) out.putString("pdf", pendingPdf.getAbsolutePath());
        out.putBoolean("bw", bwMode);
    }

    /**
     * Clears and redraws the body from the current state, so every action that changes pages or
     * the look ends by calling this.
     */
    private void home() {
        body.removeAllViews();

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        Button scanBtn = Ui.btn(this, "\uD83D\uDCF7 Scan a page", BLUE, Color.WHITE);
        scanBtn.setOnClickListener(v -> takePhoto());
        Button galBtn = Ui.btn(this, "\uD83D\uDDBC Add from gallery", NAVY, Color.WHITE);
        galBtn.setOnClickListener(v -> pickImage());
        top.addView(scanBtn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        top.addView(galBtn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        body.addView(top, Ui.wrapM(this, 4));

        Button bwBtn = Ui.btn(this, bwMode ? "Page look: Document (black & white)" : "Page look: Colour photo", NAVY, Color.WHITE);
        // Toggling only flips the flag and redraws; the flag is read again when the PDF is built.
        bwBtn.setOnClickListener(v -> { bwMode = !bwMode; home(); });
        body.addView(bwBtn, Ui.wrapM(this, 4));

        if (pages.isEmpty()) {
            body.addView(Ui.tv(this, "No pages yet. Scan the first page of your document above. Fill the frame, keep the paper flat, and use good light.", 14, INK, false), Ui.wrapM(this, 6));
            return;
        }
        body.addView(Ui.tv(this, pages.size() + (pages.size() == 1 ? " page" : " pages"), 16, NAVY, true), Ui.wrapM(this, 4));
        for (int i = 0; i < pages.size(); i++) {
            LinearLayout card = Ui.column(this);
            card.setBackgroundColor(Color.WHITE);
            card.setPadding((int) Ui.dp(this, 10), (int) Ui.dp(this, 8), (int) Ui.dp(this, 10), (int) Ui.dp(this, 8));
            // Copy of the loop index for the click handlers, because each handler needs the
            // position of its own card.
            final int idx = i;
            card.addView(Ui.tv(this, "Page " + (i + 1), 14, NAVY, true));
            ImageView iv = new ImageView(this);
            Bitmap th = thumbOf(pages.get(i));
            if (th != null) iv.setImageBitmap(th);
            iv.setAdjustViewBounds(true);
            iv.setMaxHeight((int) Ui.dp(this, 220));
            card.addView(iv);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            Button up = Ui.btn(this, "\u2191 Up", NAVY, Color.WHITE);
            // Moves the page up by removing it and inserting it one slot earlier; the top card
            // ignores the click. For example, with three pages, pressing Up on page 3 makes it
            // page 2.
            up.setOnClickListener(v -> { if (idx > 0) { File f = pages.remove(idx); pages.add(idx - 1, f); home(); } });
            Button dn = Ui.btn(this, "\u2193 Down", NAVY, Color.WHITE);
            dn.setOnClickListener(v -> { if (idx < pages.size() - 1) { File f = pages.remove(idx); pages.add(idx + 1, f); home(); } });
            Button del = Ui.btn(this, "Remove", NAVY, Color.WHITE);
            // Deletes the stored image as well as the list entry, so removed pages do not stay on
            // disk.
            del.setOnClickListener(v -> { pages.get(idx).delete(); pages.remove(idx); home(); });
            row.addView(up); row.addView(dn); row.addView(del);
            card.addView(row);
            body.addView(card, Ui.wrapM(this, 4));
        }

        // The default name is a timestamp; makePdf later strips characters that are not allowed in
        // a file name.
        EditText name = new EditText(this);
        name.setHint("Document name");
        name.setText("Scan " + new SimpleDateFormat("yyyy-MM-dd HHmm", Locale.UK).format(new Date()));
        body.addView(name, Ui.wrapM(this, 6));

        Button pdfBtn = Ui.btn(this, "Make my PDF", BLUE, Color.WHITE);
        pdfBtn.setOnClickListener(v -> makePdf(name.getText().toString().trim()));
        body.addView(pdfBtn, Ui.wrapM(this, 4));

        Button clear = Ui.btn(this, "Start again (clear pages)", NAVY, Color.WHITE);
        clear.setOnClickListener(v -> new AlertDialog.Builder(this)
            .setTitle("Clear all pages?")
            .setNegativeButton("Keep", null)
            .setPositiveButton("Clear", (d, w) -> {
                // Deletes each page file before clearing the list, because the files live on in
                // the pages folder otherwise.
                for (File f : pages) f.delete();
                pages.clear(); home();
            }).show());
        body.addView(clear, Ui.wrapM(this, 4));
    }

    /**
     * Decodes at a quarter of the width and height for previews; a 4000×3000 photo gives a
     * 1000×750 bitmap. It yields null if decoding fails, and the caller then leaves the view
     * blank.
     */
    private Bitmap thumbOf(File f) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = 4;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        } catch (Exception e) { return null; }
    }

    // ---------- Camera (system camera app) ----------
    private void takePhoto() {
        try {
            // A unique file name per shot, so an old capture is never reused.
            pendingShot = new File(getCacheDir(), "shot" + System.currentTimeMillis() + ".jpg");
            // The camera app writes into this content URI, so the extra and the grant flags give
            // it write access to the cache file.
            Uri u = FileProvider.getUriForFile(this, "dev.pages.scandoc.twa.fileprovider", pendingShot);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, u);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(i, REQ_CAMERA);
        } catch (Exception e) {
            Toast.makeText(this, "No camera app is available on this phone", Toast.LENGTH_LONG).show();
        }
    }

    private void pickImage() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.setType("image/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(i, REQ_GALLERY); }
        catch (Exception e) { Toast.makeText(this, "No gallery or files app is available", Toast.LENGTH_LONG).show(); }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (res != RESULT_OK) return;
        // Accepts a shot only if the camera actually wrote bytes, because some camera apps return
        // OK with an empty file. The shot is copied into the pages folder and the cache copy is
        // deleted, even if the copy failed.
        if (req == REQ_CAMERA && pendingShot != null && pendingShot.exists() && pendingShot.length() > 0) {
            File out = new File(dir(), "page" + System.currentTimeMillis() + ".jpg");
            if (copyFile(pendingShot, out)) { pages.add(out); Toast.makeText(this, "Page added", Toast.LENGTH_SHORT).show(); }
            pendingShot.delete();
            home();
        } else if (req == REQ_GALLERY && data != null && data.getData() != null) {
            File out = new File(dir(), "page" + System.currentTimeMillis() + ".jpg");
            // Streams the picked image through the content resolver, since the result is a URI
            // rather than a file path.
            try (InputStream in = getContentResolver().openInputStream(data.getData()); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                pages.add(out);
                Toast.makeText(this, "Page added", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "That picture could not be added", Toast.LENGTH_SHORT).show();
            }
            home();
        } else if (req == REQ_SAVE && data != null && data.getData() != null && pendingPdf != null) {
            // Copies the cached PDF to the location the user chose in the create-document screen.
            try (InputStream in = new FileInputStream(pendingPdf); OutputStream os = getContentResolver().openOutputStream(data.getData())) {
                byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                Toast.makeText(this, "PDF saved", Toast.LENGTH_LONG).show();
                Ads.showInterstitial(this);
            } catch (Exception e) {
                Toast.makeText(this, "The PDF could not be saved there", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies in 8 KB chunks and reports success; any exception is turned into false.
     */
    private boolean copyFile(File a, File b) {
        try (InputStream in = new FileInputStream(a); OutputStream os = new FileOutputStream(b)) {
            byte[] buf = new byte[8192]; int n; while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            return true;
        } catch (Exception e) { return false; }
    }

    // ---------- Document look (greyscale + contrast boost) ----------
    private Bitmap enhance(Bitmap src) {
        if (!bwMode) return src;
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 turns each pixel grey before the contrast step.
        cm.setSaturation(0f);
        // Each channel becomes 1.35·v − 28, clamped to 0–255. For example, 200 becomes 242, 128
        // becomes about 145, and 20 becomes 0, which pushes paper toward white and text toward
        // black.
        float s = 1.35f, off = -28f;
        ColorMatrix contrast = new ColorMatrix(new float[]{
            s,0,0,0,off,
            0,s,0,0,off,
            0,0,s,0,off,
            0,0,0,1,0 });
        // postConcat applies the contrast after the desaturation.
        cm.postConcat(contrast);
        Paint p = new Paint();
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(src, 0, 0, p);
        return out;
    }

    // ---------- PDF ----------
    private void makePdf(String docName) {
        // With no pages there is nothing to build.
        if (pages.isEmpty()) return;
        if (docName.isEmpty()) docName = "ScanDoc document";
        try {
            PdfDocument pdf = new PdfDocument();
            for (File f : pages) {
                Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
                // Files that cannot be decoded are skipped, so the PDF may hold fewer pages than
                // the list.
                if (b == null) continue;
                // Caps the longer side at 1600 px and never enlarges. For example, 4000×3000 gives
                // a scale of 0.4, which makes it 1600×1200, while 1200×900 stays as it is.
                double scale = Math.min(1.0, 1600.0 / Math.max(b.getWidth(), b.getHeight()));
                if (scale < 1.0) b = Bitmap.createScaledBitmap(b, (int) (b.getWidth() * scale), (int) (b.getHeight() * scale), true);
                b = enhance(b);
                // Each PDF page is exactly the size of its bitmap, so the image fills the page
                // from the origin.
                PdfDocument.Page pg = pdf.startPage(new PdfDocument.PageInfo.Builder(b.getWidth(), b.getHeight(), 1).create());
                pg.getCanvas().drawBitmap(b, 0, 0, null);
                pdf.finishPage(pg);
            }
            // Keeps only letters, digits, spaces, underscores and hyphens, so "Tax/Receipts"
            // becomes "TaxReceipts.pdf".
            pendingPdf = new File(getCacheDir(), docName.replaceAll("[^a-zA-Z0-9 _-]", "") + ".pdf");
            try (OutputStream os = new FileOutputStream(pendingPdf)) { pdf.writeTo(os); }
            pdf.close();
            // The size is shown in whole kilobytes, rounded down by integer division.
            Toast.makeText(this, "PDF made: " + (pendingPdf.length() / 1024) + " KB", Toast.LENGTH_LONG).show();
            // A fixed reference for the dialog handlers; pendingPdf itself is also kept for the
            // save result.
            final File outFile = pendingPdf;
            new AlertDialog.Builder(this)
                .setTitle("Your PDF is ready")
                .setMessage("Share it, or save it to a folder on your phone.")
                .setNegativeButton("Save to phone", (d, w) -> {
                    Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    i.setType("application/pdf");
                    i.putExtra(Intent.EXTRA_TITLE, outFile.getName());
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    try { startActivityForResult(i, REQ_SAVE); }
                    catch (Exception e) { Toast.makeText(this, "No files app is available to save with", Toast.LENGTH_SHORT).show(); }
                })
                .setPositiveButton("Share", (d, w) -> {
                    try {
                        // Shares through the file provider with a read grant, since the receiving
                        // app cannot open the private cache path directly.
                        Uri u = FileProvider.getUriForFile(this, "dev.pages.scandoc.twa.fileprovider", outFile);
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("application/pdf");
                        share.putExtra(Intent.EXTRA_STREAM, u);
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(share, "Share your PDF"));
                    } catch (Exception e) { Toast.makeText(this, "Sharing is not available", Toast.LENGTH_SHORT).show(); }
                })
                .show();
        } catch (Exception e) {
            Toast.makeText(this, "The PDF could not be made", Toast.LENGTH_LONG).show();
        }
    }
}
