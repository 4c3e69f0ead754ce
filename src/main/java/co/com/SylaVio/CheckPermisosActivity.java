/*
 * Acts as a splash screen that makes sure the Bluetooth, external-storage-write and
 * coarse-location permissions are granted before FormPrincipalActivity opens. onResume starts the
 * check once per instance: below API 23 it goes straight on, otherwise checkPermissions requests
 * whatever is missing with request code 100. onRequestPermissionsResult opens the main screen when
 * every returned result is granted, or shows a dialog whose Ok runs checkPermissions again. Two
 * helpers list this package's granted permissions and all permissions known to the system.
 */
package co.com.SylaVio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CheckPermisosActivity extends Activity {

    String PACKAGE_NAME = "com.example.client";
    String permissions[] = {"android.permission.BLUETOOTH", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Makes the check run once per instance even though onResume fires again when the system
     * permission dialog closes.
     */
    boolean primerVez = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_splash);


    }

    @Override
    protected void onResume() {
        super.onResume();

        if (primerVez) {
            // Runtime permissions start at API 23; older versions go straight to the main screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkPermissions();
            } else {
                Intent i = new Intent(this, FormPrincipalActivity.class);
                startActivity(i);
                finish();
            }

            primerVez=false;
        }
    }



    /**
     * Returns false when it had to ask for permissions, and true after it has already moved on to
     * the main screen.
     */
    private boolean checkPermissions() {
        String[] permissions = new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION};

        List<String> listPermissionsNeeded = new ArrayList<>();

        for (String p : permissions) {
            int result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            // 100 must match the case in onRequestPermissionsResult, or the result is ignored.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 100);
            return false;
        } else {
            Intent intent = new Intent(this, FormPrincipalActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                boolean alMenosUno = false;
                int contGranted = 0;

                // The results cover only the permissions just requested, and the loop stops at the
                // first denial. Example: [GRANTED, DENIED] sets alMenosUno with contGranted 1, so
                // only the dialog shows; [GRANTED, GRANTED] gives 2 == length and opens the main
                // screen. An empty result list, as from an interrupted request, does neither.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        alMenosUno = true;
                        break;
                    }
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        contGranted++;
                    }
                }

                if (alMenosUno) {
                    new AlertDialog.Builder(this)
                            .setTitle("Permissions Required")
                            .setMessage("Please Establish Permissions to Use the Application")
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // Asks again only for the permissions still missing; if
                                        // none remain, it goes on to the main screen.
                                        checkPermissions();
                                    } else {

                                        Intent i = new Intent(CheckPermisosActivity.this, FormPrincipalActivity.class);
                                        startActivity(i);
                                        finish();
                                    }

                                }
                            }).show();
                }

                if (contGranted > 0 && contGranted == permissions.length) {
                    Intent i = new Intent(CheckPermisosActivity.this, FormPrincipalActivity.class);
                    startActivity(i);
                    finish();
                }
                break;
        }


    }


    /**
     * Returns an array as long as the requested-permission list, with each granted name at its
     * original index and null elsewhere. Example: requested [A, B, C] with only B granted gives
     * [null, B, null]. If an exception is thrown, including when the package requests no
     * permissions, it returns null or a partly filled array.
     */
    protected String[] getPermissionsByPackageName() {
        String namePackage = getApplicationContext().getPackageName();
        StringBuilder strBuilder = new StringBuilder();

        int c = 1;

        String[] requestedPermissions = null;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(namePackage, PackageManager.GET_PERMISSIONS);
            requestedPermissions = new String[info.requestedPermissions.length];



            for (int i = 0; i < info.requestedPermissions.length; i++) {
                if ((info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                    String permission = info.requestedPermissions[i];
                    strBuilder.append(c + ". " + permission + "\n");
                    c++;
                    requestedPermissions[i] = permission;
                }
            }


        } catch ( Exception e) {
            e.printStackTrace();
        }

        return requestedPermissions;
    }


    /**
     * Collects the PermissionInfo entries of every permission group, plus the permissions that
     * have no group.
     */
    public static List<PermissionInfo> getAllPermissions(Context context) {
        PackageManager manager = context.getPackageManager();
        List<PermissionInfo> permissions = new ArrayList<>();
        List<PermissionGroupInfo> groups = manager.getAllPermissionGroups(0);

        // a null group name also returns the permissions without a group
        groups.add(null);

        for (PermissionGroupInfo group : groups) {
            String groupName = null;
            if (group != null) groupName = group.name;

            try {
                // A group that can't be found is skipped, so the remaining groups are still
                // collected.
                permissions.addAll(manager.queryPermissionsByGroup(groupName, 0));
            } catch (PackageManager.NameNotFoundException e) {}
        }

        return permissions;
    }

}
