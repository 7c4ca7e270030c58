// The start: a Robolectric run that plays the phone and the native engine's
// JNI calls. Not one of the tests; run it as
//   mvn -q test -Dtest=Launch "-Dargs=..."
// with, for the engine's calls, any of
//   -Dimport=DIR -Dgame=N -DuserData=DIR2   startImport(DIR2, N), the picker
//                                            answering DIR (an empty DIR cancels)
//   -Ddownload=URL -Dpath=FILE              download(URL, FILE, 30)
//   -Dinstall=APK                           installPackage(APK), then the
//                                            installer asks for confirmation
package com.drabemex.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<? extends DrabeMexActivity> controller = start(System.getProperty("args"));

        String dir = System.getProperty("import");
        if (dir != null) {
            String userData = System.getProperty("userData");
            DrabeMexActivity.startImport(userData, Integer.parseInt(System.getProperty("game", "0")));
            System.out.println("importStatus " + answerPicker(controller.get(), dir));
            list(new File(userData));
        }
        String url = System.getProperty("download");
        if (url != null) {
            System.out.println("download " + DrabeMexActivity.download(url, System.getProperty("path"), 30));
        }
        String apk = System.getProperty("install");
        if (apk != null) {
            boolean installing = DrabeMexActivity.installPackage(apk);
            System.out.println("installPackage " + installing);
            if (installing) {
                System.out.println("confirmation started: " + askConfirmation(controller, committedStatus()));
            }
        }
    }

    // Starts what the package's launcher entry names, as the home screen does,
    // with the args extra when given.
    static ActivityController<? extends DrabeMexActivity> start(String args) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (args != null) {
            launch.putExtra("args", args);
        }
        Class<? extends DrabeMexActivity> activity = Class.forName(launch.getComponent().getClassName())
                .asSubclass(DrabeMexActivity.class);
        return Robolectric.buildActivity(activity, launch).create().start().resume();
    }

    // Plays the folder picker that startImport opened: answers dir through the
    // storage stand-in, or cancels when dir is empty; then waits for the copy
    // and gives the final importStatus().
    static String answerPicker(Activity activity, String dir) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        if (dir.isEmpty()) {
            shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        } else {
            shadow.receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(FolderDocumentsProvider.register(new File(dir))));
        }
        String status = DrabeMexActivity.importStatus();
        for (int i = 0; i < 1200 && (status.startsWith("1 ") || status.startsWith("2 ")); i++) {
            Thread.sleep(50);
            status = DrabeMexActivity.importStatus();
        }
        return status;
    }

    // The status intent that the committed session carries: Robolectric's
    // installer, the system one here, sends it on commit.
    static Intent committedStatus() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // Hands status to the running activity as the installer does for an app
    // without install rights: the user has to confirm. Gives what the activity
    // started then, or null.
    static Intent askConfirmation(ActivityController<? extends DrabeMexActivity> controller,
                                  Intent status) {
        controller.newIntent(new Intent(status)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void list(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            System.out.println(file + " " + file.length());
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            list(child);
        }
    }
}
