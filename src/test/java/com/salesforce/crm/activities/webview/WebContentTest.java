/*
 * Exercises the app's web content paths through the host harness: a URL tab's embedded browser
 * with navigation and a lost connection, file downloads handed to another app, content preview,
 * mail links sent to a picked contact, help and external links, and attachments made from a shared
 * file, a drawn signature or a camera photo. The Before method activates the app ahead of each
 * test. Intents the app starts outside itself collect in host.outside and are inspected there.
 * Uploaded attachments are found by polling the stub server's store until the app has sent them.
 */
package com.salesforce.crm.activities.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.salesforce.crm.activities.content.DeliveryActivity;
import com.salesforce.crm.activities.detail.AttachmentShareTargetActivity;
import com.salesforce.crm.activities.detail.DetailViewActivity;
import com.salesforce.crm.activities.detail.SigCaptureActivity;
import com.salesforce.crm.activities.home.HomeScreenActivity;

import host.HostTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

/** Web view, downloads, content preview and delivery, attachments, signature and photo capture, help and external links. */
public class WebContentTest extends HostTest {
    @Before
    public void activate() throws Exception {
        host.activate();
    }

    /**
     * Polls up to ten seconds for the text and fails with the whole screen as the message if it
     * never appears.
     */
    private void see(String text) throws InterruptedException {
        String s = host.waitForText(text, 10000);
        assertTrue(s, s.contains(text));
    }

    @Test
    public void urlTabLogsInShowsThePageGoesBackAndForwardAndShowsNoConnection() throws Exception {
        // The Portal tab opens a web view on a page listing accounts; following a link, going back
        // and going forward must each show the expected page.
        host.tap("Portal");
        assertTrue(host.top() instanceof WebViewActivity);
        see("Globex Corp");
        host.tap("Acme Ltd");
        see("Industry: Technology");
        host.tap("navigate_back");
        see("Globex Corp");
        host.tap("navigate_fwd");
        see("Industry: Technology");

        // With the web server stopped, a link tap must end in a toast; the loop polls every 250 ms
        // for at most 40 rounds, ten seconds, before the toast's text is checked.
        host.server.stopWeb();
        host.tap("notes.txt");
        for (int i = 0; i < 40 && ShadowToast.getTextOfLatestToast() == null; i++) {
            host.waitFor(250);
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Cannot connect to http://localhost"));
    }

    @Test
    public void aFileLinkDownloadsWithProgressAndOffersToOpenIt() throws Exception {
        host.tap("Portal");
        see("Acme Ltd");
        host.tap("Acme Ltd");
        see("notes.txt");
        host.tap("notes.txt");
        // Waits up to ten seconds for the app to hand an intent outside, which happens once the
        // download has finished.
        for (int i = 0; i < 40 && host.outside.isEmpty(); i++) {
            host.waitFor(250);
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The view intent carries the text MIME type and a file URI, and the file it names holds
        // exactly the downloaded text.
        Intent view = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("Meeting notes here\n", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
    }

    @Test
    public void contentPreviewOpensTheContentPage() throws Exception {
        // An external content URL opens the record with that id directly.
        host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("salesforce.com:///068000000000001AAA")));
        see("Price List");
        host.waitFor(3000); // the record loads
        // Preview opens the content's own page in the web view.
        host.menu("menu_preview");
        assertTrue(host.top() instanceof WebViewActivity);
        see("Description: Current price list");
    }

    @Test
    public void aMailtoLinkSendsTheContentToAChosenContact() throws Exception {
        host.tap("Portal");
        see("Price List");
        host.tap("Price List");
        see("Send by email");
        host.tap("Send by email");
        assertTrue(host.screen(), host.top() instanceof DeliveryActivity);
        see("Carol Chen");
        host.tap("Carol Chen");
        // The send intent may have been handed outside or may be the top activity's own intent, so
        // either source is accepted.
        Intent send = host.outside.isEmpty() ? host.top().getIntent() : host.outside.get(0);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Recipient, subject and a body ending in the content's id come from the chosen contact
        // and the content.
        assertEquals("carol@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Price List", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/068000000000001AAA"));
    }

    @Test
    public void theHelpTabHandsTheHelpUrlToTheBrowser() throws Exception {
        host.tap("Help");
        // The app stays on its home screen and only hands the help address to another app as the
        // data of a view intent.
        assertTrue(host.top() instanceof HomeScreenActivity);
        assertEquals(Uri.parse("https://www.example.com/help"), host.outside.get(0).getData());
    }

    @Test
    public void anExternalLinkOpensItsRecordAndABadOneShowsWhy() throws Exception {
        host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("salesforce.com:///001000000000001AAA")));
        assertTrue(host.top() instanceof DetailViewActivity);
        see("Acme Ltd");
        host.back();
        // An id too short to name a record yields a toast quoting the link and a fall back to the
        // home screen.
        host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("salesforce.com:///001")));
        assertEquals("Cannot open this link: salesforce.com:///001", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof HomeScreenActivity);
    }
    @Test
    public void aSharedFileBecomesAnAttachmentOfAChosenParent() throws Exception {
        // The file sits in the app's own files directory, so the file URI in the share intent
        // points at something the share target can read.
        File shared = new File(host.app.getFilesDir(), "minutes.txt");
        Files.write(shared.toPath(), "Signed off\n".getBytes("UTF-8"));
        host.open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        assertTrue(host.top() instanceof AttachmentShareTargetActivity);
        see("minutes.txt");
        host.tap("Parent");
        // The parent picker loads its records and is given up to 20 seconds to do so.
        host.waitForText("Globex Corp", 20000);
        host.tap("Globex Corp");
        host.tap("save_button");
        Store.Rec a = attachment("minutes.txt");
        assertEquals("001000000000002AAA", a.fields.get("ParentId"));
        // The body is decoded with the MIME decoder, which also accepts line-wrapped Base64.
        assertEquals("Signed off\n", new String(Base64.getMimeDecoder().decode(a.fields.get("Body")), "UTF-8"));
        // Once network activity settles, the parent's detail is on top and no saving text is left
        // on the screen.
        host.waitQuiet(20000);
        assertTrue(host.screen(), host.top() instanceof DetailViewActivity && !host.screen().contains("Sav"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the pad's strokes are really drawn
    public void aDrawnSignatureBecomesANewAttachmentsFile() throws Exception {
        newAttachmentOfAcme("Capture a signature");
        assertTrue(host.top() instanceof SigCaptureActivity);
        View pad = host.find("sig_capture_view");
        long t = SystemClock.uptimeMillis();
        // One down at 40, 60, sixteen moves from x 50 to 200 with y = 60 + x % 40, so y runs 60 to
        // 90, then an up at 200, 80: the stroke spans about 160 by 30 pixels.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        for (int x = 50; x <= 200; x += 10) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 60 + x % 40, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 200, 80, 0));
        // Saving the pad returns to the new attachment form with the file named signature.jpg.
        host.menu("menu_save");
        see("signature.jpg");
        host.tap("save_button");
        Store.Rec a = attachment("signature.jpg");
        assertEquals("001000000000001AAA", a.fields.get("ParentId"));
        assertEquals("image/jpeg", a.fields.get("ContentType"));
        // the JPEG is the stroke cropped with its border: about 200 x 80 (a blank pad gives a small square)
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(a.fields.get("Body"))));
        // A width above 150 with a height below 120 shows the image was cropped to the stroke
        // rather than kept at pad size.
        assertTrue(jpeg.getWidth() + "x" + jpeg.getHeight(), jpeg.getWidth() > 150 && jpeg.getHeight() < 120);
    }

    @Test
    public void aCameraPhotoIsWrittenThroughTheGrantedUriAndBecomesANewAttachmentsFile() throws Exception {
        newAttachmentOfAcme("Take a photo");
        // The last intent handed outside is the camera request; its output must be a content URI
        // granted with write permission, so another app can write into the app's storage.
        Intent capture = host.outside.get(host.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(out.toString(), "content".equals(out.getScheme())
                && (capture.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // Writes a few bytes to the granted URI as a camera would, then delivers an OK result with
        // no data intent, so the app has to read the photo from that URI.
        try (OutputStream camera = host.app.getContentResolver().openOutputStream(out)) {
            camera.write("JPEG".getBytes("UTF-8"));
        }
        shadowOf(host.top()).receiveResult(capture, Activity.RESULT_OK, null);
        host.pump();
        see("photo.jpeg");
        host.tap("save_button");
        assertEquals("JPEG", new String(Base64.getMimeDecoder().decode(attachment("photo.jpeg").fields.get("Body")), "UTF-8"));
    }

    /** Opens a new attachment of Acme Ltd from its related list and picks the source to attach. */
    private void newAttachmentOfAcme(String source) throws InterruptedException {
        host.tap("Accounts");
        see("Acme Ltd");
        host.tap("Acme Ltd");
        host.waitFor(1500);
        host.scroll();
        host.tap("Related Lists");
        host.scroll();
        host.tap("Attachments");
        host.waitFor(1500);
        // New on the attachments list opens the new attachment form, whose attach button offers
        // the sources by their labels.
        host.tap("New");
        host.waitFor(1500);
        host.tap("button_attach");
        host.tap(source);
    }

    /** The server's attachment of this name, once the app has sent it. */
    private Store.Rec attachment(String name) throws InterruptedException {
        // Polls up to 60 times, half a second apart, thirty seconds in all, and returns the first
        // attachment record of that name among those changedSince(-1) returns.
        for (int i = 0; i < 60; i++) {
            for (Store.Rec r : host.server.store().changedSince(-1)) {
                if (r.table.equals("SFAttachment") && name.equals(r.fields.get("Name"))) {
                    return r;
                }
            }
            host.waitFor(500);
        }
        // Fails the test once the polling runs out without a match.
        throw new AssertionError("the server has no attachment " + name);
    }
}
