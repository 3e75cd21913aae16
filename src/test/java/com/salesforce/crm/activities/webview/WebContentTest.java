package com.salesforce.crm.activities.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.salesforce.crm.activities.content.DeliveryActivity;
import com.salesforce.crm.activities.detail.DetailViewActivity;
import com.salesforce.crm.activities.home.HomeScreenActivity;

import host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Issue 11: web view, downloads, content preview and delivery, help and external links. */
@RunWith(RobolectricTestRunner.class)
public class WebContentTest {
    private AndroidHost host;

    @Before
    public void start() throws Exception {
        host = new AndroidHost();
        host.activate();
    }

    @After
    public void stop() {
        host.stop();
    }

    private void see(String text) throws InterruptedException {
        for (int i = 0; i < 40 && !host.screen().contains(text); i++) {
            host.waitFor(250);
        }
        assertTrue(host.screen(), host.screen().contains(text));
    }

    @Test
    public void urlTabLogsInShowsThePageGoesBackAndForwardAndShowsNoConnection() throws Exception {
        host.tap("Portal");
        assertTrue(host.top() instanceof WebViewActivity);
        see("Globex Corp");
        host.tap("Acme Ltd");
        see("Industry: Technology");
        host.tap("navigate_back");
        see("Globex Corp");
        host.tap("navigate_fwd");
        see("Industry: Technology");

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
        for (int i = 0; i < 40 && host.outside.isEmpty(); i++) {
            host.waitFor(250);
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Intent view = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("Meeting notes here\n", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
    }

    @Test
    public void contentPreviewOpensTheContentPage() throws Exception {
        host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("salesforce.com:///068000000000001AAA")));
        see("Price List");
        host.waitFor(3000); // the record loads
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
        Intent send = host.outside.isEmpty() ? host.top().getIntent() : host.outside.get(0);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("carol@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Price List", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/068000000000001AAA"));
    }

    @Test
    public void theHelpTabHandsTheHelpUrlToTheBrowser() throws Exception {
        host.tap("Help");
        assertTrue(host.top() instanceof HomeScreenActivity);
        assertEquals(Uri.parse("https://www.example.com/help"), host.outside.get(0).getData());
    }

    @Test
    public void anExternalLinkOpensItsRecordAndABadOneShowsWhy() throws Exception {
        host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("salesforce.com:///001000000000001AAA")));
        assertTrue(host.top() instanceof DetailViewActivity);
        see("Acme Ltd");
        host.back();
        host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("salesforce.com:///001")));
        assertEquals("Cannot open this link: salesforce.com:///001", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof HomeScreenActivity);
    }
}
