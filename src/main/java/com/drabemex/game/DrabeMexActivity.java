/*
 * Runs the SDL game and provides static entry points to import data, download a file and install
 * an APK. startImport() opens a folder picker on the UI thread, and onActivityResult() hands the
 * picked tree to a worker thread. importFolder() or importTimeGate() then classify the picked
 * entries, build a list of Copy items, and copyPlan() sizes and copies them below the userData
 * directory. Import progress lives in volatile static fields that importStatus() formats for
 * polling. The static sActivity, set in onCreate(), must exist before startImport() or
 * installPackage() do anything.
 */
package com.drabemex.game;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.libsdl.app.SDLActivity;

public class DrabeMexActivity extends SDLActivity {
    private static final String TAG = "DrabeMex";

    // Action identifying the install-status callbacks from PackageInstaller
    // (set on the intent the install session reports back to).
    private static final String ACTION_INSTALL_STATUS = "com.drabemex.game.INSTALL_STATUS";

    // Import progress states, polled through importStatus().
    private static final int IMPORT_IDLE = 0;
    /**
     * States run PICKING, then COPYING, then DONE or FAILED; or PICKING, then CANCELLED or FAILED.
     * startImport() refuses to restart while the state is PICKING or COPYING.
     */
    private static final int IMPORT_PICKING = 1;
    private static final int IMPORT_COPYING = 2;
    private static final int IMPORT_DONE = 3;
    private static final int IMPORT_FAILED = 4;
    private static final int IMPORT_CANCELLED = 5;

    // Which kind of data the picked folder turned out to be.
    private static final int IMPORT_KIND_NONE = 0;
    /**
     * Set by importFolder() or importTimeGate() before copying starts, and reported as the last
     * field of importStatus().
     */
    private static final int IMPORT_KIND_GAME = 1;     // a game was imported
    private static final int IMPORT_KIND_LANGUAGE = 2; // language pack
    private static final int IMPORT_KIND_NARRATOR = 3;
    private static final int IMPORT_KIND_PICTURES = 4; // backgrounds / masks
    /**
     * Request code that onActivityResult() matches, to tell the picker's result apart from results
     * handled by SDLActivity.
     */
    private static final int REQUEST_IMPORT = 4100;
    // Indexed by the import-game ids: AITD1, AITD2, AITD3, Time Gate.
    private static final String[] GAME_FOLDERS = { "AITD1", "AITD2", "AITD3", "TimeGate" };
    // Language PAK name -> language folder name.
    private static final String[][] LANGUAGES = {
        { "FRANCAIS.PAK", "French" },
        { "ITALIANO.PAK", "Italian" },
        { "ESPAGNOL.PAK", "Spanish" },
        { "DEUTSCH.PAK", "German" },
        { "ENGLISH.PAK", "English" },
    };

    /**
     * Index of "TimeGate" in GAME_FOLDERS, and the upper bound when startImport() clamps the game
     * index.
     */
    private static final int TIME_GATE = 3;

    // Game data items copied into the game's GAME folder.
    private static final String[] GAME_ITEMS = {
        "GAME.GOG", "GAME.INS", "GAME.INST", "INDARK", "INDARK2", "INDARK3", "MUSIC", "JACK"
    };

    // Reset on every startImport(), polled through importStatus().
    private static volatile int sImportState = IMPORT_IDLE;
    /**
     * sImportCopied grows during the copy, while sImportTotal is summed by sizeOf() first, so
     * copied over total gives progress; the total stays 0 until copyPlan() has sized the plan.
     */
    private static volatile long sImportCopied = 0;
    private static volatile long sImportTotal = 0;
    private static volatile int sImportKind = IMPORT_KIND_NONE;

    /**
     * Most recently created activity; while it is null, startImport() and installPackage() return
     * at once.
     */
    private static DrabeMexActivity sActivity;
    /**
     * Written by startImport() on the caller's thread and read later by the import worker thread.
     */
    private static String sImportUserData = "";
    private static int sImportGame = 0;

    /**
     * Foreground flag, written only by onPause() and onResume().
     */
    static volatile boolean sPaused = false;

    // Random value carried by the install-status intent of this process.
    private static volatile String sInstallToken;

    // Folders copied whole next to the game data.
    private static final String[] EXTRA_FOLDERS = {
        "Languages", "Voices", "Backgrounds", "Masks", "Saves"
    };

    // Game folders recognised inside a picked folder.
    private static final String[] USERDATA_GAMES = { "AITD1", "AITD2", "AITD3", "JACK" };

    /**
     * One row of a provider child query: document id, display name, whether its MIME type is a
     * directory, and size (0 when the provider reports none).
     */
    private static class Entry {
        String id;
        String name;
        boolean folder;
        long size;
    }

    /**
     * A planned copy: the entry (recursively, for folders) goes into the directory "into" under
     * its own name.
     */
    private static class Copy {
        final Entry entry;
        final File into;

        Copy(Entry entry, File into) {
            this.entry = entry;
            this.into = into;
        }
    }

    @Override
    protected String[] getLibraries() {
        return new String[] { "main" };
    }

    @Override
    protected String[] getArguments() {
        // Arguments come from the "args" extra, split on runs of spaces; for example "  -a   -b "
        // trims to "-a   -b" and yields {"-a", "-b"}, while a null or blank extra yields no
        // arguments.
        String args = (getIntent() != null) ? getIntent().getStringExtra("args") : null;
        if (args == null || args.trim().isEmpty()) {
            return new String[0];
        }
        return args.trim().split(" +");
    }

    @Override
    protected void onPause() {
        // sPaused is set before SDL's pause handling runs, and cleared only after resume has
        // finished.
        sPaused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sPaused = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static reference used by the static import and install entry points.
        sActivity = this;
    }

    // ---------------------------------------------------------------------
    // Import: folder copy through the Storage Access Framework.
    // ---------------------------------------------------------------------

    // Opens the folder picker and copies the recognized data below userData.
    // Poll importStatus() for progress.
    public static void startImport(final String userData, int game) {
        final DrabeMexActivity a = sActivity;
        // A call made while the picker is open or a copy is running is ignored, so the running
        // import's settings and counters are not reset.
        if (a == null || sImportState == IMPORT_PICKING || sImportState == IMPORT_COPYING) {
            return;
        }
        sImportUserData = userData;
        // Index into GAME_FOLDERS, clamped to a valid range.
        sImportGame = Math.max(0, Math.min(TIME_GATE, game));
        // Counters are reset before the volatile state write, so a poller that sees PICKING never
        // sees the previous import's counts.
        sImportKind = IMPORT_KIND_NONE;
        sImportCopied = 0;
        sImportTotal = 0;
        sImportState = IMPORT_PICKING;
        // The picker is launched on the UI thread, so this method returns at once; the result
        // arrives later in onActivityResult().
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    a.startActivityForResult(
                            new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_IMPORT);
                } catch (Exception e) {
                    // No activity handles the tree action, so the state goes to FAILED and polling
                    // can stop.
                    Log.e(TAG, "No folder picker", e);
                    sImportState = IMPORT_FAILED;
                }
            }
        });
    }

    // "state copied total kind" — kind is one of the IMPORT_KIND_* constants.
    public static String importStatus() {
        // For example "2 1048576 5242880 1" means copying, 1 MiB of 5 MiB done, kind game.
        return sImportState + " " + sImportCopied + " " + sImportTotal + " " + sImportKind;
    }

    // Downloads url to the absolute path on disk.
    public static boolean download(String url, String path, int timeoutSeconds) {
        // Declared outside the try so the finally block can disconnect on every path.
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(30 * 1000);
            // The connect timeout is fixed at 30 s, while the read timeout bounds each stalled
            // read, not the whole download.
            conn.setReadTimeout(timeoutSeconds * 1000);
            conn.setRequestProperty("User-Agent", "DrabeMex-Launcher");
            // Any status other than 200 fails the download, after redirects have been followed.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Download of " + url + ": HTTP " + conn.getResponseCode());
                return false;
            }
            File file = new File(path);
            // The destination folder may not exist yet.
            //noinspection ResultOfMethodCallIgnored
            file.getParentFile().mkdirs();
            byte[] buf = new byte[64 * 1024];
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                int n;
                // Copies until read() signals end of stream; the file is closed by
                // try-with-resources before true is returned.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return true;
        } catch (Exception e) {
            // Every failure, including I/O while writing, is logged and reported as false.
            Log.e(TAG, "Download of " + url + " failed", e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // Installs the APK at the absolute path on disk through PackageInstaller.
    // Returns false when the install session could not be written or committed.
    public static boolean installPackage(String path) {
        final DrabeMexActivity a = sActivity;
        if (a == null) {
            return false;
        }
        try {
            File apk = new File(path);
            PackageInstaller installer = a.getPackageManager().getPackageInstaller();
            // Stages a new full-install session; the session id is needed to abandon it on
            // failure.
            int id = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("app", 0, apk.length())) {
                    byte[] buf = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    // Flushes the written bytes to disk before the stream closes and the session
                    // is committed.
                    session.fsync(out);
                }
                // FLAG_UPDATE_CURRENT lets later installs reuse the PendingIntent with fresh
                // extras; on Android 12 and later it must be mutable so the installer can fill in
                // the status extras.
                int pending = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pending |= PendingIntent.FLAG_MUTABLE;
                }
                // The token travels in the status intent, and onNewIntent() compares it before
                // acting on it.
                String token = installToken();
                // Status comes back as an Intent for this activity carrying ACTION_INSTALL_STATUS,
                // which onNewIntent() handles.
                session.commit(PendingIntent.getActivity(a, 0,
                        new Intent(a, DrabeMexActivity.class).setAction(ACTION_INSTALL_STATUS)
                                .putExtra(ACTION_INSTALL_STATUS, token),
                        pending).getIntentSender());
            } catch (Exception e) {
                // Drop the staged data of a session that was never committed.
                installer.abandonSession(id);
                // Rethrown so the outer catch logs it and returns false.
                throw e;
            }
            // True means the session was committed, not that installation finished; the outcome
            // arrives later through onNewIntent().
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Install of " + path + " failed", e);
            return false;
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single token: 64 random bits in hex,
     * generated once per process.
     */
    private static synchronized String installToken() {
        if (sInstallToken == null) {
            sInstallToken = Long.toHexString(new SecureRandom().nextLong());
        }
        return sInstallToken;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only install-status intents are handled here; every other intent goes to SDLActivity.
        if (intent != null && ACTION_INSTALL_STATUS.equals(intent.getAction())) {
            // Install session status; a pending user action hands back the
            // confirmation intent to launch.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            Log.i(TAG, "Install status " + status + ": "
                    + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            // Other statuses are only logged.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // Read once, so the null check and the comparison use the same value.
                String token = sInstallToken;
                // The confirmation screen is launched only when the intent carries this process's
                // token; an intent with another token, or none, is ignored.
                if (confirm != null && token != null
                        && token.equals(intent.getStringExtra(ACTION_INSTALL_STATUS))) {
                    startActivity(confirm);
                }
            }
            // Returns without calling super, so SDL never receives install-status intents.
            return;
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes belong to SDLActivity.
        if (requestCode != REQUEST_IMPORT) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Backing out of the picker, or a result with no tree URI, marks the import cancelled.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            sImportState = IMPORT_CANCELLED;
            return;
        }
        final Uri tree = data.getData();
        // Set before the thread starts, so startImport() already refuses a second import.
        sImportState = IMPORT_COPYING;
        // Copy off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions from the provider or from file I/O end in FAILED as well.
                    sImportState = importFolder(tree) ? IMPORT_DONE : IMPORT_FAILED;
                } catch (Exception e) {
                    Log.e(TAG, "Import failed", e);
                    sImportState = IMPORT_FAILED;
                }
            }
        }, "ImportGame").start();
    }

    /**
     * Lists the direct children of parentId, in the provider's order; a null cursor yields an
     * empty list.
     */
    private List<Entry> children(Uri tree, String parentId) {
        List<Entry> result = new ArrayList<>();
        Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
        String[] columns = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE
        };
        try (Cursor c = getContentResolver().query(uri, columns, null, null, null)) {
            while (c != null && c.moveToNext()) {
                Entry e = new Entry();
                e.id = c.getString(0);
                e.name = c.getString(1);
                // Folder or file is decided solely by the directory MIME type.
                e.folder = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
                e.size = c.isNull(3) ? 0 : c.getLong(3);
                result.add(e);
            }
        }
        return result;
    }

    // Whether the name is one of GAME_ITEMS.
    private static boolean isGameItem(String name) {
        for (String item : GAME_ITEMS) {
            if (item.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums file sizes recursively, with one provider query per subfolder; for example, a folder
     * holding files of 10 and 20 bytes and a subfolder with a 5-byte file gives 35.
     */
    private long sizeOf(Uri tree, Entry e) {
        if (!e.folder) {
            return e.size;
        }
        long total = 0;
        for (Entry c : children(tree, e.id)) {
            total += sizeOf(tree, c);
        }
        return total;
    }

    /**
     * Returns the first entry whose name matches case-insensitively, file or folder alike, or
     * null.
     */
    private static Entry find(List<Entry> entries, String name) {
        for (Entry e : entries) {
            if (e.name.equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Only files are checked, against lowercased names, so callers must pass lowercase suffixes.
     */
    private static boolean hasExtension(List<Entry> entries, String... ext) {
        for (Entry e : entries) {
            String name = e.name.toLowerCase(Locale.ROOT);
            for (String suffix : ext) {
                if (!e.folder && name.endsWith(suffix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Display name of the picked root folder, used for target folder names and for classification.
     */
    private String folderName(Uri tree) {
        String documentId = DocumentsContract.getTreeDocumentId(tree);
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, documentId);
        try (Cursor c = getContentResolver().query(uri,
                new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        }
        // Fall back to the last document path segment.
        String id = documentId.substring(documentId.lastIndexOf('/') + 1);
        // Fallback when the query yields nothing: for example "primary:Games/AITD1" gives "AITD1"
        // after the last '/', and "primary:AITD1" gives "AITD1" after the last ':'.
        return id.substring(id.lastIndexOf(':') + 1);
    }

    /**
     * Matches folders only; a file named "Saves" is not an extra folder.
     */
    private static boolean isExtraFolder(Entry e) {
        for (String folder : EXTRA_FOLDERS) {
            if (e.folder && folder.equalsIgnoreCase(e.name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUserDataGame(Entry e) {
        for (String game : USERDATA_GAMES) {
            if (e.folder && game.equalsIgnoreCase(e.name)) {
                return true;
            }
        }
        return false;
    }

    // Plans the game data items, disc tracks or PAK files of a folder into gameDir.
    private boolean planGameData(List<Entry> entries, File gameDir, List<Copy> plan) {
        boolean any = false;
        for (Entry e : entries) {
            if (isGameItem(e.name)) {
                plan.add(new Copy(e, gameDir));
                any = true;
            }
        }
        // Disc tracks count only when no named item was found and no PAK file is present.
        if (!any && !hasExtension(entries, ".pak") && hasExtension(entries, ".cue", ".bin", ".img", ".iso")) {
            // A bare set of disc tracks.
            for (Entry e : entries) {
                String name = e.name.toLowerCase(Locale.ROOT);
                if (!e.folder && (name.endsWith(".cue") || name.endsWith(".bin")
                        || name.endsWith(".img") || name.endsWith(".iso"))) {
                    plan.add(new Copy(e, gameDir));
                }
            }
            any = true;
        }
        if (!any && hasExtension(entries, ".pak")) {
            // An extracted game data folder.
            for (Entry e : entries) {
                // PDF files are skipped.
                if (!e.folder && !e.name.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                    plan.add(new Copy(e, gameDir));
                }
            }
            any = true;
        }
        // Reports whether anything was planned, which lets callers detect an empty folder.
        return any;
    }

    // Game data found directly in the folder or under a GAME subfolder, plus
    // the extra folders.
    private boolean planGameFolder(Uri tree, List<Entry> entries, File userData, List<Copy> plan) {
        // Game data found at the root and game data found in a GAME subfolder both land in
        // userData/GAME, so the two sets merge.
        boolean any = false;
        any |= planGameData(entries, new File(userData, "GAME"), plan);
        for (Entry e : entries) {
            if (e.folder && e.name.equalsIgnoreCase("GAME")) {
                any |= planGameData(children(tree, e.id), new File(userData, "GAME"), plan);
            } else if (isExtraFolder(e)) {
                // Extra folders are copied whole, keeping their own name, directly below userData.
                plan.add(new Copy(e, userData));
                any = true;
            }
        }
        return any;
    }

    private boolean importFolder(Uri tree) throws Exception {
        // Time Gate has its own layout rules and skips all of the checks below.
        if (sImportGame == TIME_GATE) {
            return importTimeGate(tree);
        }
        List<Entry> rootEntries = children(tree, DocumentsContract.getTreeDocumentId(tree));
        String name = folderName(tree);
        File userData = new File(sImportUserData);
        // Here sImportGame is 0 to 2, since TIME_GATE returned above.
        File gameDir = new File(userData, GAME_FOLDERS[sImportGame]);
        List<Copy> plan = new ArrayList<>();

        // Only files at the top of the picked folder are checked.
        boolean cdImage = hasExtension(rootEntries, ".cue", ".bin", ".img", ".iso");
        // Whether the game's GAME folder already holds something.
        String[] gameFiles = new File(gameDir, "GAME").list();
        // list() returns null for a missing folder, which counts as not imported.
        boolean gameImported = gameFiles != null && gameFiles.length > 0;

        String language = null;
        // The first match in table order wins; a folder holding both FRANCAIS.PAK and ENGLISH.PAK
        // gives French.
        for (String[] candidate : LANGUAGES) {
            if (language == null && find(rootEntries, candidate[0]) != null) {
                language = candidate[1];
            }
        }
        boolean narrator = find(rootEntries, "000000.VOC") != null
                || find(rootEntries, "000000.WAV") != null
                || find(rootEntries, "000000.OGG") != null;
        // A folder holding several game folders at once.
        boolean allInOne = find(rootEntries, "AITD1") != null
                || find(rootEntries, "AITD2") != null
                || find(rootEntries, "AITD3") != null;
        if (allInOne) {
            for (Entry e : rootEntries) {
                // Each recognised game folder, JACK included, goes to userData/<its name in upper
                // case>, so "aitd1" lands in AITD1.
                if (isUserDataGame(e)) {
                    planGameFolder(tree, children(tree, e.id),
                            new File(userData, e.name.toUpperCase(Locale.ROOT)), plan);
                }
            }
        }

        if (allInOne) {
            sImportKind = IMPORT_KIND_GAME;
        } else if (language != null && find(rootEntries, "ETAGE00.PAK") == null) {
            // A standalone language pack goes into AITD3's Languages folder.
            sImportKind = IMPORT_KIND_LANGUAGE;
            addAll(plan, rootEntries, new File(new File(userData, "AITD3/Languages"), language));
        } else if (!narrator && (!cdImage || sImportGame != 0 || !gameImported)) {
            // Game index 2 is AITD3 in GAME_FOLDERS.
            if (cdImage && sImportGame == 2 && gameImported) {
                // A disc image for AITD3 with the game already imported is
                // copied as a language folder.
                sImportKind = IMPORT_KIND_LANGUAGE;
                addAll(plan, rootEntries, new File(new File(userData, "AITD3/Languages"), name));
            } else if (name.equalsIgnoreCase("Backgrounds") || name.equalsIgnoreCase("Masks")) {
                sImportKind = IMPORT_KIND_PICTURES;
                addAll(plan, rootEntries, new File(gameDir, name.equalsIgnoreCase("Masks") ? "Masks" : "Backgrounds"));
            } else {
                // A folder named after a game goes to that game's folder.
                File target = gameDir;
                // A folder named "aitd2" goes to userData/AITD2 whatever game was selected.
                for (String game : USERDATA_GAMES) {
                    if (game.equalsIgnoreCase(name)) {
                        target = new File(userData, game);
                    }
                }
                if (!planGameFolder(tree, rootEntries, target, plan)) {
                    Log.i(TAG, "Nothing to import in " + name);
                    return false;
                }
                // Any copy into a GAME folder makes this a game import; a plan holding only extra
                // folders is reported as pictures.
                boolean gameData = false;
                for (Copy c : plan) {
                    gameData |= c.into.getName().equals("GAME");
                }
                sImportKind = gameData ? IMPORT_KIND_GAME : IMPORT_KIND_PICTURES;
            }
        } else {
            sImportKind = IMPORT_KIND_NARRATOR;
            addAll(plan, rootEntries, new File(new File(userData, "AITD1/Voices"), name));
        }

        return copyPlan(tree, name, plan);
    }

    /**
     * Sizes the whole plan first, so the total is known before any byte is copied. An exception
     * aborts the remaining copies and reaches the worker thread, which sets FAILED; items already
     * copied stay in place.
     */
    private boolean copyPlan(Uri tree, String name, List<Copy> plan) throws Exception {
        long total = 0;
        for (Copy c : plan) {
            total += sizeOf(tree, c.entry);
        }
        sImportTotal = total;
        Log.i(TAG, "Importing " + name + " (kind " + sImportKind + "): "
                + plan.size() + " items, " + total + " bytes");

        // One 1 MiB buffer is shared by every recursive copy of this import.
        byte[] buf = new byte[1024 * 1024];
        for (Copy c : plan) {
            //noinspection ResultOfMethodCallIgnored
            c.into.mkdirs();
            copyEntry(tree, c.entry, c.into, buf);
        }
        return true;
    }

    // Whether the entries look like a Time Gate language pack.
    private boolean timeGateLanguage(List<Entry> entries) {
        // PURSUIT.PAK marks the game itself, never a language pack.
        if (find(entries, "PURSUIT.PAK") != null) {
            return false;   // the game itself
        }
        for (String[] candidate : LANGUAGES) {
            if (find(entries, candidate[0]) != null) {
                return true;
            }
        }
        // Otherwise any loose .iso, .bin or .img file counts as a language disc.
        return hasExtension(entries, ".iso", ".bin", ".img");
    }

    // The language folders found in a container (root or "Languages").
    private boolean planLanguagePacks(Uri tree, List<Entry> entries, File languagesDir,
                                      List<Copy> plan) {
        // Each subfolder that looks like a language pack goes to languagesDir/<its name>; files
        // directly in entries are ignored.
        boolean any = false;
        for (Entry entry : entries) {
            if (!entry.folder) {
                continue;
            }
            List<Entry> children = children(tree, entry.id);
            if (timeGateLanguage(children)) {
                addAll(plan, children, new File(languagesDir, entry.name));
                any = true;
            }
        }
        return any;
    }

    /**
     * Folders are always added; files are added unless they end in ".pdf".
     */
    private static void addAll(List<Copy> plan, List<Entry> entries, File dir) {
        for (Entry e : entries) {
            if (e.folder || !e.name.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                plan.add(new Copy(e, dir));
            }
        }
    }

    private boolean importTimeGate(Uri tree) throws Exception {
        List<Entry> rootEntries = children(tree, DocumentsContract.getTreeDocumentId(tree));
        String name = folderName(tree);
        File userData = new File(sImportUserData);
        File timeGateDir = new File(userData, "TimeGate");
        List<Copy> plan = new ArrayList<>();

        // Look inside a "TimeGate" subfolder if there is one.
        Entry gog = find(rootEntries, "TimeGate");
        List<Entry> entries = rootEntries;
        // The subfolder is used only if it is a folder; its name then replaces the picked name,
        // which sets the language folder name.
        if (gog != null && gog.folder) {
            entries = children(tree, gog.id);
            name = gog.name;
        }

        // Either PURSUIT.PAK at this level or a GAME entry marks a full game.
        boolean full = find(entries, "PURSUIT.PAK") != null
                || find(entries, "GAME") != null;
        if (full || timeGateLanguage(entries)) {
            if (full) {
                sImportKind = IMPORT_KIND_GAME;
                if (find(entries, "PURSUIT.PAK") != null) {
                    // The game data lies in the folder itself.
                    for (Entry e : entries) {
                        if (!e.folder && !e.name.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
                            plan.add(new Copy(e, new File(timeGateDir, "GAME")));
                        }
                    }
                    // A CD folder next to PURSUIT.PAK is copied whole into GAME.
                    Entry disk = find(entries, "CD");
                    if (disk != null && disk.folder) {
                        plan.add(new Copy(disk, new File(timeGateDir, "GAME")));
                    }
                } else {
                    // With no PURSUIT.PAK, the full test matched on GAME, so find() is non-null;
                    // its children are copied without the PDF filter.
                    for (Entry c : children(tree, find(entries, "GAME").id)) {
                        plan.add(new Copy(c, new File(timeGateDir, "GAME")));
                    }
                }
                for (Entry e : entries) {
                    // SoundFonts folders are copied along with the usual extra folders.
                    if (e.folder && (isExtraFolder(e) || e.name.equalsIgnoreCase("SoundFonts"))) {
                        plan.add(new Copy(e, timeGateDir));
                    }
                }
            } else {
                sImportKind = IMPORT_KIND_LANGUAGE;
                addAll(plan, entries, new File(new File(timeGateDir, "Languages"), name));
            }
        } else {
            if (name.equalsIgnoreCase("Backgrounds") || name.equalsIgnoreCase("Masks")) {
                sImportKind = IMPORT_KIND_PICTURES;
                addAll(plan, entries, new File(timeGateDir, name.equalsIgnoreCase("Masks")
                        ? "Masks" : "Backgrounds"));
            } else {
                // A container: it may hold the language folders or carry a
                // Languages folder of its own.
                boolean any = planLanguagePacks(tree, entries,
                        new File(timeGateDir, "Languages"), plan)
                        || (find(entries, "Languages") != null
                                && find(entries, "Languages").folder
                                && planLanguagePacks(tree, children(tree,
                                        find(entries, "Languages").id),
                                        new File(timeGateDir, "Languages"), plan));
                if (!any) {
                    Log.i(TAG, "Nothing of Time Gate to import in " + name);
                    return false;
                }
                sImportKind = IMPORT_KIND_LANGUAGE;
            }
        }

        return copyPlan(tree, name, plan);
    }

    /**
     * Copies recursively. Folders are created and their children fetched from the provider; files
     * are overwritten by FileOutputStream, and each chunk written adds to sImportCopied.
     */
    private void copyEntry(Uri tree, Entry entry, File dir, byte[] buf) throws Exception {
        File target = new File(dir, entry.name);
        if (entry.folder) {
            //noinspection ResultOfMethodCallIgnored
            target.mkdirs();
            for (Entry child : children(tree, entry.id)) {
                copyEntry(tree, child, target, buf);
            }
            return;
        }
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, entry.id);
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                sImportCopied += n;
            }
        }
    }
}
