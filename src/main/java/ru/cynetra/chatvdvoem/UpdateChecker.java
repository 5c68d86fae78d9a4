/*
 * Asks Google Play for app update info. When an update is available and allowed as immediate, it
 * starts the immediate update flow from the given activity. The whole check is skipped when Play
 * services is unavailable. Results arrive asynchronously through success and failure listeners on
 * the returned task. The outcome of the flow comes back to the activity's result handling under
 * ChatActivity.CHECK_FOR_UPDATE_REQUEST_CODE.
 */
package ru.cynetra.chatvdvoem;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

public class UpdateChecker {
    /**
     * The private constructor means the class is used only through its static method.
     */
    private UpdateChecker() {
    }
    
    public static void checkForUpdates(Activity activity) {
        Logger log = Logger.getInstanse();

        // Any result code other than SUCCESS, such as missing or outdated services, returns before
        // the update manager is touched.
        if (
            GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(activity.getApplicationContext())
                != ConnectionResult.SUCCESS
        ) {
            log.w("Skip checking for updates... (no google services detected)");
            return;
        }

        log.v("Getting updates info ... ");
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity.getApplicationContext());

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                log.v("UpdateInfo dump: %s", appUpdateInfo.toString());
                // Both conditions are needed: an available update that does not allow the
                // immediate type is treated the same as no update.
                if (
                    appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {

                    log.i("New version (%d) is available!", appUpdateInfo.availableVersionCode());
                    // A failure to start the flow is logged rather than propagated to the task's
                    // listener thread.
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.IMMEDIATE,
                            activity,
                            ChatActivity.CHECK_FOR_UPDATE_REQUEST_CODE
                        );
                    } catch (Exception e) {
                        log.e("Can't start update flow", e);
                    }
                } else {
                    log.d("No updates available");
                }
            }
        });

        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failures only log, so the app simply runs on without an update.
                log.e("Can't obtain appUpdateInfo", e);
            }
        });
    }
}
