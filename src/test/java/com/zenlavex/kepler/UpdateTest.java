package com.zenlavex.kepler;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.zenlavex.kepler.update.Global;
import com.zenlavex.kepler.update.ThreadDownLoad;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: the update check at start and from About, the APK download and its notifications. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String PACKAGE = "com.zenlavex.kepler";
    /**
     * Cached for the whole JVM and set together by signedApk; signature reads sCert, so signedApk
     * must have run first.
     */
    private static File sApk;
    private static Certificate sCert;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // newProcess comes first, so the statics are null before this test's app objects are
        // created.
        StandIn.newProcess();
        mApp = RuntimeEnvironment.getApplication();
        StandIn.setUpHost(mApp);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Global's version fields are static and would otherwise carry the last test's values into
        // this one.
        Global.localVersion = 0;
        Global.serverVersion = 0;
    }

    @Test
    public void startOffersTheNewerVersionAndTheDownloadEndsInTheInstallNotification() throws Exception {
        File apk = signedApk();
        try (StandIn standIn = StandIn.start("--update-version", "2", "--apk", apk.getPath())) {
            // The download target is external storage plus Global.downloadDir plus kepler_2.apk;
            // the archive info is keyed by this path, so hostSignatures must run before the
            // download reaches its parse.
            File target = new File(new File(Environment.getExternalStorageDirectory(), Global.downloadDir)
                    .getPath(), "kepler_2.apk");
            hostSignatures(target);
            // Only building MainActivity starts the update check; no click is involved.
            Robolectric.buildActivity(MainActivity.class).setup();
            AlertDialog offer = awaitDialog();
            assertEquals("Version 2 is available.", shadowOf(offer).getMessage().toString());
            // Accepting the offer starts the download.
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            Notification done = awaitNotification();
            assertEquals(mApp.getString(R.string.update_download_success), title(done));
            // the progress notification's view, kept by the install notification, got to 100%
            View progress = done.contentView.apply(mApp, null);
            assertEquals(mApp.getString(R.string.update_downloading), text(progress, R.id.title));
            assertEquals("100%", text(progress, R.id.progress));
            // 3 is the done state in downloadFlag's states.
            assertTrue(StandIn.waitFor(() -> downloadFlag() == 3, 5000));
            // the download thread ends with its result
            assertTrue(StandIn.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t instanceof ThreadDownLoad), 5000));
            // The install notification's pending intent must view the downloaded file with the APK
            // MIME type.
            Intent install = shadowOf(done.contentIntent).getSavedIntent();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(target.getPath(), install.getData().getPath());
            assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(target.toPath()));
        }
    }

    @Test
    public void aboutOffersTheUpdateAndAMissingApkEndsInTheFailureNotification() throws Exception {
        // No --apk is given, so the download has nothing to fetch and fails.
        try (StandIn standIn = StandIn.start("--update-version", "2")) {
            AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
            about.findViewById(R.id.checkUpdate_tv).performClick();
            awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            Notification failed = awaitNotification();
            assertEquals(mApp.getString(R.string.update_download_fail), title(failed));
            // 4 is the failed state.
            assertEquals(4, downloadFlag());
            // The failure notification's tap opens MainActivity.
            assertEquals(MainActivity.class.getName(),
                    shadowOf(failed.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void startStaysQuietWhenTheServerVersionIsNotNewer() throws Exception {
        try (StandIn standIn = StandIn.start("--update-version", "1")) {
            Robolectric.buildActivity(MainActivity.class).setup();
            // First waits until the check has stored the server's 1, then pumps another half
            // second so a dialog posted late would still be seen.
            assertTrue(StandIn.waitFor(() -> Global.serverVersion == 1, 10000));
            StandIn.waitFor(() -> false, 500);
            // The local version is also 1, so 1 is not newer and no offer is made.
            assertEquals(1, Global.localVersion);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    private static AlertDialog awaitDialog() {
        // Allows 10 s for the check's network round trip.
        assertTrue(StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Notification 0 once it carries a title: the install or the failure notification. */
    private Notification awaitNotification() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Allows 30 s so the whole download fits; an untitled notification under id 0 does not
        // satisfy the wait, so only the titled install or failure notification ends it.
        assertTrue(StandIn.waitFor(() -> shadowOf(manager).getNotification(0) != null
                && title(shadowOf(manager).getNotification(0)) != null, 30000));
        return shadowOf(manager).getNotification(0);
    }

    /** ThreadDownLoad's state: 1 start, 2 downloading, 3 done, 4 failed. */
    private int downloadFlag() {
        // Read from the "setting" preferences; 0 means the flag has not been written yet.
        return mApp.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("downloadFlag", 0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String title(Notification notification) {
        // Returns null for a notification without a title, which awaitNotification relies on.
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        return title == null ? null : title.toString();
    }

    /**
     * The host's part: the installed app carries the signing certificate, and the package
     * manager's parse of the archive at target gives the signer of the APK the stand-in serves
     * (Robolectric cannot parse an APK itself). ThreadDownLoad compares the two as written.
     */
    private void hostSignatures(File target) {
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        // The installed package and the parsed archive (version 2) get the same single signer, so
        // ThreadDownLoad finds the signers matching.
        pm.getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[]{signature()};
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        archive.versionCode = 2;
        archive.signatures = new Signature[]{signature()};
        pm.setPackageArchiveInfo(target.getPath(), archive);
    }

    private static Signature signature() {
        try {
            // Built from the certificate's encoded bytes; any failure, including sCert still null,
            // becomes an AssertionError so the test fails.
            return new Signature(sCert.getEncoded());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A small APK for the package (version 2; only its manifest), built with aapt and signed
     * with a fresh key by jarsigner; its signer is read back with java.util.jar.
     */
    private static synchronized File signedApk() throws Exception {
        // Synchronized and built only once; later calls return the cached file.
        if (sApk == null) {
            File dir = Files.createTempDirectory("kepler-apk").toFile();
            File manifest = new File(dir, "AndroidManifest.xml");
            Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"" + PACKAGE + "\" android:versionCode=\"2\" android:versionName=\"2.0\">"
                    + "<application/></manifest>").getBytes("UTF-8"));
            File apk = new File(dir, "kepler_2.apk");
            String bin = new File(System.getProperty("java.home"), "bin").getPath();
            // aapt is taken from the PATH and links against the framework resources at a fixed
            // path; the archive holds only the manifest.
            run("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                    "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
            String keystore = new File(dir, "key.p12").getPath();
            // A fresh RSA 2048 key in a PKCS12 keystore inside the temp directory, so every JVM
            // run signs with a new key.
            run(bin + "/keytool", "-genkeypair", "-keystore", keystore, "-storetype", "PKCS12",
                    "-storepass", "kepler", "-alias", "kepler", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=Kepler", "-validity", "3650");
            run(bin + "/jarsigner", "-keystore", keystore, "-storepass", "kepler", apk.getPath(), "kepler");
            // Opened with verification on; JarEntry.getCertificates only returns the signer after
            // the entry's stream has been read to the end, hence the readAllBytes.
            try (JarFile jar = new JarFile(apk, true)) {
                JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                // The first certificate of the manifest entry's signer is the one planted in the
                // package manager.
                sCert = entry.getCertificates()[0];
            }
            sApk = apk;
        }
        return sApk;
    }

    private static void run(String... command) throws IOException, InterruptedException {
        // Output is read to the end before waitFor, so a tool that writes a lot cannot block on a
        // full pipe; a non-zero exit throws an IOException carrying that output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        if (process.waitFor() != 0) {
            throw new IOException(command[0] + " failed: " + output);
        }
    }
}
