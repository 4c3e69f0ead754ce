/*
 * Starts the app as the launcher would and follows the permission screen to the main screen. With
 * all permissions granted it finishes at once and opens FormPrincipalActivity. On API 23 it asks
 * for the missing permission with request code 100. An interrupted answer does nothing, and a
 * denial shows "Permissions Required", whose positive button asks again until the permission is
 * granted. It also checks the static and instance helpers that list permissions from the package
 * manager.
 */
package co.com.SylaVio;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as a launcher would: the activity that the manifest names for MAIN/LAUNCHER. */
@RunWith(RobolectricTestRunner.class)
public class CheckPermisosActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    private Activity startLauncher() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /** Reads every activity started so far, the platform's permission dialog among them. */
    private static Intent mainScreenIntent(Activity activity) {
        Intent main = null;
        // Drains the whole queue of started activities, keeping the last intent aimed at
        // FormPrincipalActivity. Later calls therefore see only activities started afterwards.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null
                    && started.getComponent().getClassName().equals(FormPrincipalActivity.class.getName())) {
                main = started;
            }
        }
        return main;
    }

    /** The main screen is started, shows its device list, and the splash screen is gone. */
    private static void assertOpensMainScreen(Activity activity) {
        Intent main = mainScreenIntent(activity);
        assertNotNull(main);
        // The splash screen must finish itself once the main screen is started.
        assertTrue(activity.isFinishing());
        assertNotNull(Robolectric.buildActivity(FormPrincipalActivity.class, main).setup().get()
                .findViewById(R.id.lvDispositivos));
    }

    @Test
    public void launcherOpensMainScreenWhenAllPermissionsAreGranted() throws Exception {
        // With all three granted, no run-time request is made, whatever the SDK level.
        shadowOf(app).grantPermissions(BLUETOOTH, WRITE_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION);

        assertOpensMainScreen(startLauncher());
    }

    /** Answers the platform's permission dialog, as the user would, for every permission it asks. */
    private static void answerPermissionDialog(Activity activity, int result, boolean interrupted) {
        Intent dialog = shadowOf(activity).getNextStartedActivity();
        // An interrupted request returns empty name and result arrays, as the platform does when
        // the dialog is cancelled.
        String[] names = interrupted ? new String[0]
                : dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // The answer is delivered as the result of the dialog's activity, which the framework
        // passes on to onRequestPermissionsResult.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Runs the app's own step on API 23, the first version that asks for permissions at run time. */
    private static <T> T onApi23(Callable<T> step) throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is changed only for the step and restored in finally, so later code and other
        // tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            return step.call();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void deniedPermissionIsAskedAgainUntilGranted() throws Exception {
        shadowOf(app).grantPermissions(BLUETOOTH, ACCESS_COARSE_LOCATION);
        // BLUETOOTH and ACCESS_COARSE_LOCATION are granted, so WRITE_EXTERNAL_STORAGE is the only
        // one asked for.
        Activity activity = onApi23(this::startLauncher);

        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // After an interrupted answer the app shows no dialog and does not continue, so the test
        // asks again itself to get a fresh dialog.
        answerPermissionDialog(activity, PackageManager.PERMISSION_GRANTED, true);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(mainScreenIntent(activity));
        activity.requestPermissions(request.requestedPermissions, 100);

        answerPermissionDialog(activity, PackageManager.PERMISSION_DENIED, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Permissions Required", shadowOf(dialog).getTitle());
        assertNull(mainScreenIntent(activity));

        // The click runs under API 23 again, because it is the button's handler that asks once
        // more.
        onApi23(() -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return null;
        });
        // A different request object proves that a new request was made, not the old one kept.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        answerPermissionDialog(activity, PackageManager.PERMISSION_GRANTED, false);
        assertOpensMainScreen(activity);
    }

    @Test
    public void permissionQueriesListGroupsUngroupedAndGrantedOnes() throws Exception {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PermissionGroupInfo group = new PermissionGroupInfo();
        group.name = "co.com.SylaVio.GROUP";
        packageManager.addPermissionGroupInfo(group);
        PermissionInfo grouped = new PermissionInfo();
        grouped.name = "co.com.SylaVio.GROUPED";
        grouped.group = group.name;
        packageManager.addPermissionInfo(grouped);
        PermissionInfo ungrouped = new PermissionInfo();
        ungrouped.name = "co.com.SylaVio.UNGROUPED";
        packageManager.addPermissionInfo(ungrouped);

        List<String> names = new ArrayList<>();
        // Both the permission filed under a group and the one with no group must be returned.
        for (PermissionInfo info : CheckPermisosActivity.getAllPermissions(app)) {
            names.add(info.name);
        }
        assertTrue(names.toString(), names.contains(grouped.name));
        assertTrue(names.toString(), names.contains(ungrouped.name));

        PackageInfo own = packageManager.getInternalMutablePackageInfo(app.getPackageName());
        // Only index 1 is flagged as granted, so the result has the same length with
        // WRITE_EXTERNAL_STORAGE at index 1 and null elsewhere. This assumes it is the second
        // permission the package requests.
        own.requestedPermissionsFlags = new int[]{0, PackageInfo.REQUESTED_PERMISSION_GRANTED, 0};
        CheckPermisosActivity activity = (CheckPermisosActivity) startLauncher();
        assertArrayEquals(new String[]{null, WRITE_EXTERNAL_STORAGE, null},
                activity.getPermissionsByPackageName());
    }
}
