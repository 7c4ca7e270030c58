/*
 * Drives DrabeMexActivity through the Launch helpers under Robolectric. Each test starts the
 * activity from the package's launcher entry, then calls its static entry points (startImport,
 * download, installPackage) as the native engine would and checks what comes back. An import is
 * played by writing files under mPicked and answering the folder picker with one of its top
 * folders. The test then compares the final importStatus() string and the files that land in
 * mUserData. Within one test, mPicked and mUserData carry over between calls, so a later import
 * sees the data that earlier ones copied.
 */
package com.drabemex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// Each job through DrabeMexActivity as the start (Launch) joins it.
@RunWith(RobolectricTestRunner.class)
public class DrabeMexActivityTest {
    /**
     * TemporaryFolder makes a fresh root before each test and deletes it afterwards, so no test
     * sees another's files.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private File mPicked;
    private File mUserData;

    @Before
    public void setUp() throws Exception {
        mPicked = mTemp.newFolder("picked");
        mUserData = mTemp.newFolder("userData");
    }

    // J1
    @Test
    public void startHandsTheArgsToTheNativeMainAndTracksPausing() throws Exception {
        // The log check below shows this extra reaching SDL_main as exactly two arguments, so
        // doubled and edge spaces add no empty ones.
        ActivityController<? extends DrabeMexActivity> controller = Launch.start(" -x  y ");
        controller.pause();
        // sPaused is static, so it follows the latest pause or resume rather than a field of this
        // controller's instance.
        assertTrue(DrabeMexActivity.sPaused);
        controller.resume();
        assertFalse(DrabeMexActivity.sPaused);
        Launch.start(null);
        Launch.start("  ");
        List<String> sdl = new ArrayList<>();
        // ShadowLog keeps every SDL line since the test began, so the list holds one pair per
        // start, in start order. A null args extra and a blank one both reach SDL_main as no
        // arguments.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) {
            sdl.add(item.msg);
        }
        assertEquals(Arrays.asList("load library main", "SDL_main arguments 2 [-x, y]",
                "load library main", "SDL_main arguments 0 []",
                "load library main", "SDL_main arguments 0 []"), sdl);
    }

    // J2
    @Test
    public void importsGameFoldersWithTheirExtraFoldersButNoPdf() throws Exception {
        // Each written file is 8 bytes, so three kept files give 24 and 24 and the PDF is left
        // out. Across this class the final field pairs with where the files land: 1 with game
        // data, 2 with Languages, 3 with Voices and 4 with Backgrounds.
        assertEquals("3 24 24 1", importFolder(1, "Game/GAME/ETAGE00.PAK", "Game/GAME/LISTBOD2.PAK",
                "Game/GAME/manual.pdf", "Game/Saves/S0.ITD"));
        // With game 0 the folder named AITD3 decides the target. With game 2 the subfolders AITD1
        // and JACK each keep their own name.
        assertEquals("3 16 16 1", importFolder(0, "AITD3/GAME.GOG", "AITD3/Voices/V.OGG"));
        assertEquals("3 16 16 1", importFolder(2, "All/AITD1/INDARK", "All/JACK/GAME/JACK"));
        assertEquals(set("AITD2/GAME/ETAGE00.PAK", "AITD2/GAME/LISTBOD2.PAK", "AITD2/Saves/S0.ITD",
                "AITD3/GAME/GAME.GOG", "AITD3/Voices/V.OGG", "AITD1/GAME/INDARK", "JACK/GAME/JACK"),
                copied());
    }

    // J3
    @Test
    public void importsLanguagePacksAndPictures() throws Exception {
        assertEquals("3 8 8 2", importFolder(0, "Pack/DEUTSCH.PAK", "Pack/read.pdf"));
        assertEquals("3 8 8 4", importFolder(2, "Backgrounds/CAMERA00.PNG"));
        assertEquals(set("AITD3/Languages/German/DEUTSCH.PAK", "AITD3/Backgrounds/CAMERA00.PNG"),
                copied());
    }

    // J3: what disc tracks and voices are depends on the game data already there.
    @Test
    public void discTracksBecomeVoicesOrLanguagesOnceTheGameIsThere() throws Exception {
        // Order matters here. This first import puts the disc files under AITD1/GAME, and only
        // after that does CD2's track count as voices (status 3) for AITD1.
        assertEquals("3 16 16 1", importFolder(0, "CD1/TRACK.CUE", "CD1/TRACK.BIN"));
        assertEquals("3 8 8 3", importFolder(0, "CD2/TRACK.BIN"));
        // Game 1 is asked for, yet the narrator files land under AITD1/Voices, next to the earlier
        // imports.
        assertEquals("3 8 8 3", importFolder(1, "Narrator/000000.WAV"));
        assertEquals("3 8 8 1", importFolder(2, "Disc/GAME.INS"));
        // With GAME.INS already imported for AITD3, a disc image in a language-named folder goes
        // to AITD3's Languages with status 2.
        assertEquals("3 8 8 2", importFolder(2, "Italian/TRACK.ISO"));
        assertEquals(set("AITD1/GAME/TRACK.CUE", "AITD1/GAME/TRACK.BIN", "AITD1/Voices/CD2/TRACK.BIN",
                "AITD1/Voices/Narrator/000000.WAV", "AITD3/GAME/GAME.INS",
                "AITD3/Languages/Italian/TRACK.ISO"), copied());
    }

    // J4
    @Test
    public void importsTimeGateAndItsLanguageFolders() throws Exception {
        // SoundFonts is copied beside GAME rather than into it, while the CD subfolder stays
        // inside GAME.
        assertEquals("3 24 24 1", importFolder(3, "Gog/TimeGate/PURSUIT.PAK", "Gog/TimeGate/CD/TRACK.OGG",
                "Gog/TimeGate/SoundFonts/GM.SF2", "Gog/TimeGate/manual.pdf"));
        // Only the language-named subfolders are copied. Notes and its text file are skipped,
        // leaving 16 bytes from two files.
        assertEquals("3 16 16 2", importFolder(3, "Packs/Languages/French/FRANCAIS.PAK",
                "Packs/Languages/Italian/DISC.ISO", "Packs/Languages/Notes/NOTES.TXT"));
        assertEquals(set("TimeGate/GAME/PURSUIT.PAK", "TimeGate/GAME/CD/TRACK.OGG",
                "TimeGate/SoundFonts/GM.SF2", "TimeGate/Languages/French/FRANCAIS.PAK",
                "TimeGate/Languages/Italian/DISC.ISO"), copied());
    }

    @Test
    public void importFailsWhenCancelledOrWhenNothingIsRecognised() throws Exception {
        DrabeMexActivity activity = Launch.start(null).get();
        DrabeMexActivity.startImport(mUserData.getPath(), 0);
        // An empty dir makes answerPicker cancel, which ends in 5 with all counts zero. A pick in
        // which nothing is recognised ends in 4 instead.
        assertEquals("5 0 0 0", Launch.answerPicker(activity, ""));
        assertEquals("4 0 0 0", importFolder(1, "Docs/README.TXT", "Docs/GAME/manual.pdf"));
        assertEquals("4 0 0 0", importFolder(3, "Other/README.TXT"));
        assertEquals(set(), copied());
    }

    // J5
    @Test
    public void downloadSavesAnOkBodyAndNothingElse() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/data.zip", exchange -> {
            byte[] body = "game data".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File saved = new File(mUserData, "new/data.zip");
            assertTrue(DrabeMexActivity.download(base + "/data.zip", saved.getPath(), 5));
            assertEquals("game data", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            File missing = new File(mUserData, "other/missing.zip");
            // No context matches /missing.zip, so the server answers 404. download gives false and
            // leaves no other/ folder behind, whereas the successful download above created new/.
            assertFalse(DrabeMexActivity.download(base + "/missing.zip", missing.getPath(), 5));
            assertFalse(missing.getParentFile().exists());
        } finally {
            // Stopping in finally frees the port even when an assert fails.
            server.stop(0);
        }
    }

    // J6
    @Test
    public void installConfirmsOnlyTheStatusCarryingThisProcessToken() throws Exception {
        ActivityController<? extends DrabeMexActivity> controller = Launch.start(null);
        File apk = write("app.apk");
        // installPackage commits the session, and Robolectric's installer sends the status intent
        // at once; committedStatus() picks that intent up.
        assertTrue(DrabeMexActivity.installPackage(apk.getPath()));
        Intent status = Launch.committedStatus();
        assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), DrabeMexActivity.class),
                status.getComponent());
        // A copy whose token extra is replaced must be ignored: the activity starts nothing, so
        // the next started activity is null.
        assertNull(Launch.askConfirmation(controller,
                new Intent(status).putExtra("com.drabemex.game.INSTALL_STATUS", "forged")));
        assertEquals("android.content.pm.action.CONFIRM_INSTALL",
                Launch.askConfirmation(controller, status).getAction());
        PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        int sessions = installer.getAllSessions().size();
        // A missing APK makes installPackage return false.
        assertFalse(DrabeMexActivity.installPackage(new File(mPicked, "missing.apk").getPath()));
        // The failed install's session is abandoned, not left staged.
        assertEquals(sessions, installer.getAllSessions().size());
    }

    // Writes 8 bytes into each path below the picked folder, picks the first
    // path's top folder for the game and gives the final import status.
    private String importFolder(int game, String... paths) throws Exception {
        for (String path : paths) {
            write(path);
        }
        DrabeMexActivity activity = Launch.start(null).get();
        DrabeMexActivity.startImport(mUserData.getPath(), game);
        // paths[0] must contain a slash, or substring(0, -1) throws. Only its top folder is
        // picked, so the other paths must share that folder to be imported.
        return Launch.answerPicker(activity,
                new File(mPicked, paths[0].substring(0, paths[0].indexOf('/'))).getPath());
    }

    private File write(String path) throws Exception {
        File file = new File(mPicked, path);
        // The result of mkdirs is ignored; if the folder could not be made, Files.write throws
        // instead.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "12345678".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private Set<String> copied() throws Exception {
        Set<String> files = new TreeSet<>();
        // Files.walk holds directory handles open until closed, which is why it sits in
        // try-with-resources. Each entry is kept as a path relative to mUserData.
        try (Stream<Path> walk = Files.walk(mUserData.toPath())) {
            walk.filter(Files::isRegularFile)
                    .forEach(p -> files.add(mUserData.toPath().relativize(p).toString()));
        }
        return files;
    }

    private static Set<String> set(String... files) {
        return new TreeSet<>(Arrays.asList(files));
    }
}
