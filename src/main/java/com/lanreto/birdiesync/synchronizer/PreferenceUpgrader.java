/*
 * Migrates stored settings from older installs and walks the user through upgrade notices. The
 * constructor reads the previously stored version once. upgrade then moves a legacy preferences
 * file into place, loads the preferences, applies each migration whose threshold that version is
 * below, and records the current version. The notice dialogs chain in a fixed order, from
 * checkAccountsBeforeUpgrade to promptForUpgrade to promptForProUpgrade. Each dialog's listener
 * calls the next step whatever the user answered, and the chain ends in callback.onComplete once
 * any dialog shown reports a result.
 */
package com.lanreto.birdiesync.synchronizer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;

import com.lanreto.birdiesync.tool.BlockingGate;
import com.lanreto.birdiesync.tool.CalendarCompat;
import com.lanreto.birdiesync.tool.StringUtils;
import com.lanreto.birdiesync.tool.TraceLogger;

import app.sync.core.VersionNumber;

import java.io.File;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.List;

public class PreferenceUpgrader {
   /**
    * Captured at construction and not changed by saveVersion, so every check in this instance
    * compares against the version found before the upgrade. It is empty when no earlier install
    * was detected.
    */
   private String storedVersion;
   private Context context;
   private SharedPreferences preferences;

   public PreferenceUpgrader(Context context) {
      this.context = context;
      // getStoredVersion opens the preferences file itself, so it works before the preferences
      // field below is assigned.
      this.storedVersion = this.getStoredVersion();
      this.preferences = context.getSharedPreferences("BirdieSync", 0);
   }

   private void moveLegacyFiles() {
      String oldFilePath = PreferenceLoader.getOldFilePath(this.context);
      String preferencesPath = PreferenceLoader.getPreferencesPath(this.context);
      File oldFile = new File(oldFilePath);
      File newFile = new File(preferencesPath);
      // When the old file exists, the account cache file is deleted and then the old file is
      // renamed to the current preferences path. When it does not exist, nothing happens.
      if (oldFile.exists()) {
         String accountCachePath = PreferenceLoader.getAccountCachePath(this.context);
         new File(accountCachePath).delete();
         oldFile.renameTo(newFile);
      }

   }

   /**
    * Replaces the contact account list and the event account list each with its single given
    * default, and leaves a list untouched when its default is null. When asked, it appends
    * accounts of type com.google found by LocalSynchronizer, then saves. A save failure is
    * rethrown unchecked as UndeclaredThrowableException.
    */
   private void updateAccountPreferences(AccountIdentity defaultContactAccount,
                                         AccountIdentity defaultEventAccount,
                                         boolean addGoogleEventAccounts) {
      if (defaultContactAccount != null) {
         Preference.getInstance().contactAccounts.clear();
         Preference.getInstance().contactAccounts.add(defaultContactAccount.toSynchronizedAccount());
         Preference.getInstance().defaultContactAccount = defaultContactAccount.toSynchronizedAccount();
      }

      if (defaultEventAccount != null) {
         Preference.getInstance().eventAccounts.clear();
         Preference.getInstance().eventAccounts.add(defaultEventAccount.toSynchronizedAccount());
         Preference.getInstance().defaultEventAccount = defaultEventAccount.toSynchronizedAccount();
      }

      if (addGoogleEventAccounts) {
         LocalSynchronizer localSynchronizer = new LocalSynchronizer();
         localSynchronizer.initialize();
         ArrayList accounts = localSynchronizer.getFilteredAccounts(false, false, false, true);

         for (AccountIdentity identity : (ArrayList<AccountIdentity>) accounts) {
            if (identity.hasType("com.google")) {
               Preference.getInstance().eventAccounts.add(identity.toSynchronizedAccount());
            }
         }
      }

      try {
         Preference.getInstance().save();
      } catch (Exception e) {
         throw new UndeclaredThrowableException(e, "Cannot save preference file after update");
      }
   }

   void promptForUpgrade(Activity activity, UpgradeCallback callback) {
      if (VersionNumber.compareVersions(this.storedVersion, "3.0.0.7") < 0 &&
            !CalendarCompat.getInstance().enabled) {
         ConfirmDialog dialog = new ConfirmDialog(activity, (String)null, (BlockingGate)null, false,
               new ConfirmDialog.ResultListener() {
                  @Override
                  public void onResult(boolean result) {
                     PreferenceUpgrader.this.promptForProUpgrade(activity, callback);
                  }
               });
         dialog.setMessage(this.context.getString(R.string.upgrade_notice_title));
         dialog.setDetail(Html.fromHtml(this.context.getString(R.string.upgrade_notice_message)));
         dialog.setLinksClickable(true);
         dialog.show();
      } else {
         this.promptForProUpgrade(activity, callback);
      }
   }

   void promptForProUpgrade(Activity activity, UpgradeCallback callback) {
      if (VersionNumber.compareVersions(this.storedVersion, "3.0.0.0-") < 0 &&
            CalendarCompat.getInstance().enabled) {
         ConfirmDialog dialog = new ConfirmDialog(activity, (String)null, (BlockingGate)null, false,
               new ConfirmDialog.ResultListener() {
                  @Override
                  public void onResult(boolean result) {
                     callback.onComplete();
                  }
               });
         dialog.setMessage(this.context.getString(R.string.pro_upgrade_title));
         dialog.setDetail(this.context.getString(R.string.pro_upgrade_message));
         dialog.show();
      } else {
         callback.onComplete();
      }
   }

   void checkAccountsBeforeUpgrade(Activity activity, UpgradeCallback callback) {
      // With no stored version there is nothing to migrate, so the callback runs at once and none
      // of the later prompts are shown.
      if (StringUtils.isNullOrEmpty(this.storedVersion)) {
         callback.onComplete();
      } else {
         if (VersionNumber.compareVersions(this.storedVersion, "2.3.10.3-") < 0) {
            SyncAccountBase.getSelectedAccount();

            // At most one notice is shown. On the first contact account matching the selected
            // account, the dialog is shown and the method returns, leaving promptForUpgrade to the
            // dialog's listener. With no match, the loop falls through to the direct call.
            for (SynchronizedAccount account : (List<SynchronizedAccount>) Preference.getInstance().contactAccounts) {
               if (SyncAccountBase.getSelectedAccount().matchesAccount(account)) {
                  ConfirmDialog dialog = new ConfirmDialog(activity, (String)null, (BlockingGate)null, false,
                        new ConfirmDialog.ResultListener() {
                           @Override
                           public void onResult(boolean result) {
                              PreferenceUpgrader.this.promptForUpgrade(activity, callback);
                           }
                        });
                  dialog.setMessage(this.context.getString(R.string.account_notice_title));
                  dialog.setDetail(Html.fromHtml(this.context.getString(R.string.account_notice_message)));
                  dialog.setLinksClickable(true);
                  dialog.show();
                  return;
               }
            }
         }

         this.promptForUpgrade(activity, callback);
      }
   }

   String getStoredVersion() {
      SharedPreferences preferences = this.context.getSharedPreferences("BirdieSync", 0);
      String storedVersion = preferences.getString("version", "");
      if (StringUtils.isNullOrEmpty(storedVersion)) {
         // Without a stored version, an existing preferences file means an old installation
         String oldFilePath2 = AndroidHelper.getFilesPath(this.context) + "/";
         String prefPath1 = oldFilePath2 + "Preferences.xml";
         if (!new File(prefPath1).exists()) {
            String prefPath2 = AndroidHelper.getFilesPath(this.context) + "/";
            oldFilePath2 = prefPath2 + "Preferences.xml";
            if (!new File(oldFilePath2).exists()) {
               return "";
            }
         }

         // A preferences file with no stored version is taken as an old install. This value is
         // below every threshold tested in upgrade, so all migrations run.
         return "2.3.2.2";
      } else {
         return storedVersion;
      }
   }

   public void upgrade() throws Exception {
      // The legacy file is moved first so that loadPreferences reads it from the current path. The
      // migrations below then act on Preference.getInstance() as loaded.
      this.moveLegacyFiles();
      PreferenceLoader.loadPreferences(this.context, true);
      // A fresh install skips every migration but is still marked as upgraded at the end.
      if (!StringUtils.isNullOrEmpty(this.storedVersion)) {
         if (VersionNumber.compareVersions(this.storedVersion, "2.3.10.3-") < 0) {
            this.preferences = this.context.getSharedPreferences("BirdieSync", 0);
            SharedPreferences.Editor edit = this.preferences.edit();
            edit.putBoolean("isOldDeviceIdUsed", true);
            edit.commit();
         }

         // On devices from the one manufacturer tested here, the contact account stays null, so
         // updateAccountPreferences leaves the contact account list as it was.
         AccountIdentity oldContactAccount = StringUtils.equalsNullSafe(Build.MANUFACTURER, "Asus") ? null
                                                                                           : ContactAccountSynchronizer
               .currentDefaultAccount();
         if (VersionNumber.compareVersions(this.storedVersion, "2.3.4.0-") < 0) {
            this.updateAccountPreferences(oldContactAccount, SyncAccountBase.getSelectedAccount(),
                  false);
         }

         // After the cache is dropped, legacy mode is turned on and copied into the CalendarCompat
         // flag. That flag then decides which notices promptForUpgrade and promptForProUpgrade
         // show.
         if (VersionNumber.compareVersions(this.storedVersion, "3.0.0.0-") < 0) {
            CacheDatabaseHelper.dropCache();
            Preference.getInstance().isLegacyModeEnabled = true;
            CalendarCompat.getInstance().setEnabled(
                  Preference.getInstance().isLegacyModeEnabled);
            Preference.getInstance().save();
         }

         if (VersionNumber.compareVersions(this.storedVersion, "3.0.0.21") < 0) {
            // The application id is filled from the device id only when none is set, so an
            // existing id is kept. The cache is dropped in both cases.
            if (StringUtils.isNullOrEmpty(Preference.getInstance().applicationId)) {
               TraceLogger.info("Using previous device id as new application id");
               Preference.getInstance().applicationId = DeviceUtils.getDeviceId();
               Preference.getInstance().save();
            }

            CacheDatabaseHelper.dropCache();
         }
      }

      this.markUpgradeComplete();
   }

   /**
    * Writes the version this code migrates up to. The next construction reads it, and upgrade then
    * skips every migration.
    */
   void markUpgradeComplete() {
      this.saveVersion("3.0.0.23");
   }

   /**
    * commit writes synchronously, so the version is stored before this method returns.
    */
   void saveVersion(String version) {
      SharedPreferences preferences =
            this.context.getSharedPreferences("BirdieSync", 0);
      SharedPreferences.Editor edit = preferences.edit();
      edit.putString("version", version);
      edit.commit();
   }

   public interface UpgradeCallback {
      void onComplete();
   }
}
