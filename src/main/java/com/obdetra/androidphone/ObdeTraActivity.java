/*
 * Main menu screen of the app: it starts the shared data layer, shows badges for exceeded budgets
 * and waiting scheduled transactions, opens the feature screens from its buttons, and offers a
 * two-page help pager plus a quick-expense shortcut on long press of the accounts button. onCreate
 * prepares the library context, database and language and registers for named events from
 * ObdeTraManager. notifDetected moves each event onto the UI thread and hands it to one handler.
 * onResume inflates the layout a second time, so every view field is looked up again there, and it
 * also runs the splash fade and picks which help panel to show. The static isSyncUpdate flag is
 * set while a sync runs and keeps the handlers from showing prompts during that time.
 */
package com.obdetra.androidphone;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdetra.androidphone.AppSettings.AppSettingsCategoriesActivity;
import com.obdetra.androidphone.AppSettings.Import.ImportSettingsViewActivity;
import com.obdetra.androidphone.CreateEdit.Accounts.AccountsMainPageActivity;
import com.obdetra.androidphone.CreateEdit.Budgets.BudgetsMainPageActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Withdraw.WithdrawTransactionViewActivity;
import com.obdetra.androidphone.CustomObjects.GraphicsHelper;
import com.obdetra.androidphone.CustomObjects.ProtectedActivity;
import com.obdetra.androidphone.MainContentViewController.Reports.ReportsContentViewActivity;
import com.obdetra.androidphone.MainContentViewController.Scheduled.ScheduledTransactionsContentViewActivity;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.CoreData.Budget;
import com.obdetra.libmoneywiz.Core.CoreData.ScheduledTransactionHandler;
import com.obdetra.libmoneywiz.Core.CoreData.User;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Core.Notifications.NotificationObserver;
import com.obdetra.libmoneywiz.Utils.DateHelper;
import com.obdetra.libmoneywiz.Utils.LanguageSwitcherManager;
import com.obdetra.libmoneywiz.Utils.StringsHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ObdeTraActivity extends ProtectedActivity implements View.OnClickListener,ViewPager.OnPageChangeListener, View.OnLongClickListener , NotificationObserver
{
    public void onStart()
    {
        super.onStart();
    }

    /**
     * StrictMode only exists from API 9, hence the annotation and the version check. permitAll
     * turns off every thread-policy detection for the calling thread, which is the main thread
     * when onCreate calls this, so network or disk work done there is not flagged.
     */
    @TargetApi(9)
    public static void enableNetworkOnMainThread()
    {
        if (Build.VERSION.SDK_INT >= 9)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Only compared with alertDialogDialogTag in DialogListener, to tell the delete-scheduled
     * prompt apart from other dialogs that share the listener.
     */
    private static final int TAG_ALERT_DELETE_SCHEDULED = 536898;
    /**
     * Set just before a dialog that uses dialogListener is shown; the listener reads it to decide
     * what the button press means.
     */
    private int alertDialogDialogTag;
    private DialogListener dialogListener = new DialogListener();
    /**
     * Holds the handler offered for deletion until the dialog is answered; a later prompt replaces
     * it.
     */
    private ScheduledTransactionHandler scheduledTransactionToDelete;
    /**
     * Set to true in onSyncUpdateStarted and back to false in onSyncUpdateEnded. The scheduled,
     * account-created and negative-balance handlers read it to stay silent during a sync.
     */
    public static boolean isSyncUpdate = false;
    
    private static boolean isSyncInProgress = false;
    
    //pager
    private ViewPager pager;
    

    //buttons
    private Button btnAccounts;
    private Button btnBudgets;
    private Button btnScheduled;
    private Button btnReports;
    private Button btnSettings;
    private Button btnArrowLeft;
    private Button btnArrowRight;

    /**
     * Badge views for the budgets and scheduled buttons. They are only looked up in onResume, so
     * the badge setters rely on onResume having run.
     */
    private TextView txtNoBudgets;
    private TextView txtNoSchedules;
    /**
     * Looked up again in onSyncUpdateStarted, because onResume replaces the layout and an older
     * reference would point at a discarded view.
     */
    private View iconSync;
    private RelativeLayout quickExpenseViewHelp;

    private LinearLayout viewHelp;

    /**
     * Created anew each time a sync starts; stopSettingsButtonWheelRotation cancels whichever one
     * is current, and does nothing if none has been made yet.
     */
    private Animation animationSync;

    /**
     * One help page per string id, so the pager has exactly two pages. This matches the arrow
     * handling, which only moves between item 0 and item 1.
     */
    private int[] arrayData = new int[] { R.string.LBL_MAIN_HELP_1,
            R.string.LBL_MAIN_HELP_2
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // screenName and isMainWindow are fields inherited from ProtectedActivity.
        screenName = "Main Menu";

        // A window feature must be requested before content is added, so this has to come before
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_obdetra_activity);
        isMainWindow = true;

        // Network access on the main thread is allowed from here on, before the database and
        // manager are first used.
        enableNetworkOnMainThread();

        // The library's static context and alarm receiver class must be set before initializeDB,
        // because the database layer is reached through them.
        com.obdetra.libmoneywiz.AppDelegate.currentContext = getApplicationContext();
        com.obdetra.libmoneywiz.AppDelegate.currentAPNClass = APNSchedTransAlarmReceiver.class;
        com.obdetra.libmoneywiz.AppDelegate.initializeDB();

        {
            // Turns the current language index into its language code and writes that code back to
            // preferences, so the stored setting matches the index in use at startup.
            String language = LanguageSwitcherManager.sharedManager().getCurrentCodesTitles().get(LanguageSwitcherManager.sharedManager().getCurrentLanguageIndex());
            LanguageSwitcherManager.sharedManager().setLanguageInPreferencesByCode(language);
        }



        Typeface fontLight = Typeface.SANS_SERIF;

        //main buttons
        btnAccounts = (Button) this.findViewById(R.id.btnAccounts);
        btnAccounts.setOnClickListener(this);
        btnAccounts.setOnLongClickListener(this);
        btnAccounts.setTypeface(fontLight);

        btnBudgets = (Button) this.findViewById(R.id.btnBudgets);
        btnBudgets.setOnClickListener(this);
        btnBudgets.setTypeface(fontLight);

        btnScheduled = (Button) this.findViewById(R.id.btnScheduled);
        btnScheduled.setOnClickListener(this);
        btnScheduled.setTypeface(fontLight);

        btnReports = (Button) this.findViewById(R.id.btnReports);
        btnReports.setOnClickListener(this);
        btnReports.setTypeface(fontLight);

        btnSettings = (Button) this.findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(this);
        btnSettings.setTypeface(fontLight);
        
        iconSync = this.findViewById(R.id.iconSync);

        btnArrowLeft = (Button) this.findViewById(R.id.btnArrowLeft);
        btnArrowLeft.setOnClickListener(this);
        btnArrowLeft.setEnabled(false);
        btnArrowRight = (Button) this.findViewById(R.id.btnArrowRight);
        btnArrowRight.setOnClickListener(this);
        
        quickExpenseViewHelp = (RelativeLayout) this.findViewById(R.id.quickExpenseViewHelp);

        //pager
        pager = (ViewPager) this.findViewById(R.id.pager);

        // The adapter uses the activity's resources and inflater, so it is an inner class bound to
        // this activity.
        HelpPagerAdapter adapter = new HelpPagerAdapter(arrayData);


        // The listener is set before the first setCurrentItem(0), so onPageSelected can keep the
        // arrow buttons in step with the page.
        pager.setOnPageChangeListener(this);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);

        viewHelp = (LinearLayout) this.findViewById(R.id.viewHelp);
        
        // Each name registered here has to match a string compared in notifDetected. Registration
        // lasts until removeObserver is called in onBackPressed or onDestroy.
        ObdeTraManager.addObserver(this,"MWM_EVENT_SYNC_LOGOUT_PASSWORD_CHANGED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE");
        ObdeTraManager.addObserver(this,"MWM_EVENT_BUDGETS_WARNING");
        ObdeTraManager.addObserver(this,"MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_ACCOUNT_CREATED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_ALL_DATA_DELETED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_USER_SWITCHED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_SCHEDULED_TRANSACTION_CREATED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_SCHEDULED_TRANSACTION_CHANGED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_SCHEDULED_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_SYNC_LOW_CLIENT_APP_VERSION");
        ObdeTraManager.addObserver(this,"MWM_EVENT_SYNC_UPDATE_STARTED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_SYNC_UPDATE_PROGRESS");
        ObdeTraManager.addObserver(this,"MWM_EVENT_SYNC_UPDATE_PROGRESS_MESSAGE");
        ObdeTraManager.addObserver(this,"MWM_EVENT_SYNC_UPDATE_ENDED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_CURRENT_LANGUAGE_CHANGED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_IMPORT_STARTED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_IMPORT_ENDED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_TRANSACTION_DELETED");
        ObdeTraManager.addObserver(this,"MWM_EVENT_TRANSACTION_BULK_DELETED");

    }

    /**
     * May be called from any thread, so the dispatch runs through runOnUiThread and the handlers
     * can touch views. The final parameters are what the Runnable captures.
     */
    public void notifDetected(final String notificationName,final Object notifObject,final Object userInfo)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run() {
                // Names are matched by exact string equality. A name with no branch here, even one
                // that was registered, falls through and has no effect.
                if(notificationName.equals("MWM_EVENT_SYNC_LOGOUT_PASSWORD_CHANGED"))
                    onSyncLogoutPasswordChanged(notifObject);
                else if(notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_COUNT_CHANGED"))
                    onScheduledWaitToExecuteCountChanged(notifObject);
                else if(notificationName.equals("MWM_EVENT_SCHEDULED_TRANSACTION_WAITING_EXEC_TOTAL_COUNT_CHANGED"))
                    onScheduledTotalChanged(notifObject);
                else if(notificationName.equals("MWM_EVENT_ACCOUNT_BALLANCE_BECOME_NEGATIVE"))
                    onAccountBalanceBecomeNegative(notifObject);
                else if(notificationName.equals("MWM_EVENT_BUDGETS_WARNING"))
                    onBudgetsWarning(notifObject);
                else if(notificationName.equals("MWM_EVENT_BUDGETS_EXCEEDED_COUNT_CHANGED"))
                    onBudgetsExceededCountChanged(notifObject);
                else if(notificationName.equals("MWM_EVENT_ACCOUNT_CREATED"))
                    onAccountCreated(notifObject);
                else if(notificationName.equals("MWM_EVENT_TRANSACTION_CREATED"))
                    onTransactionCreated(notifObject);
                else if(notificationName.equals("MWM_EVENT_ALL_DATA_DELETED"))
                    onAllDataDeleted(notifObject);
                else if(notificationName.equals("MWM_EVENT_USER_SWITCHED"))
                    onUserSwitched(notifObject);
                else if(notificationName.equals("MWM_EVENT_SYNC_LOW_CLIENT_APP_VERSION"))
                    onBadAppVersion(notifObject);
                else if(notificationName.equals("MWM_EVENT_SYNC_UPDATE_STARTED"))
                    onSyncUpdateStarted(notifObject);
                else if(notificationName.equals("MWM_EVENT_SYNC_UPDATE_PROGRESS"))
                    onSyncUpdateProgress(notifObject);
                else if(notificationName.equals("MWM_EVENT_SYNC_UPDATE_PROGRESS_MESSAGE"))
                    onSyncUpdateProgressMessage(notifObject);
                else if(notificationName.equals("MWM_EVENT_SYNC_UPDATE_ENDED"))
                    onSyncUpdateEnded(notifObject);
                else if(notificationName.equals("MWM_EVENT_CURRENT_LANGUAGE_CHANGED"))
                    languageChanged(notifObject, userInfo);
                else if(notificationName.equals("MWM_EVENT_IMPORT_STARTED"))
                    onImportStarted();
                else if(notificationName.equals("MWM_EVENT_IMPORT_ENDED"))
                    onImportEnded();
                else if(notificationName.equals("MWM_EVENT_TRANSACTION_DELETED"))
                    onTransactionDeleted();
                else if(notificationName.equals("MWM_EVENT_TRANSACTION_BULK_DELETED"))
                    onTransactionsBulkDeleted();
            }
        });
    }

    /**
     * The import and delete events all end up in the same no-argument refresh hook.
     */
    private void onImportStarted() {
        updateTransactionLimitCheck();
    }

    private void onImportEnded() {
        updateTransactionLimitCheck();
    }

    private void onTransactionDeleted() {
        updateTransactionLimitCheck();
    }

    private void onTransactionsBulkDeleted() {
        updateTransactionLimitCheck();
    }

    private void updateTransactionLimitCheck() {
    }

    private void onSyncLogoutPasswordChanged(Object notifObject)
    {
    }

    /**
     * Offers to delete a scheduled transaction that has nothing more to run. Nothing is offered
     * while the scheduled transactions screen is on top, since that screen is left to deal with
     * it.
     */
    private void onScheduledWaitToExecuteCountChanged(Object notifObject)
    {
        if( !(topMostActivity instanceof ScheduledTransactionsContentViewActivity ))
        {
            // The payload must be a ScheduledTransactionHandler; any other type makes this cast
            // throw.
            ScheduledTransactionHandler transactionHandler = (ScheduledTransactionHandler)notifObject;

            boolean endScheduledTransaction = false;
            boolean removeScheduledTransaction = false;

            // First case: a one-off handler with no pending executions left. For example,
            // isRepeatable false and a waiting count of 0 gives endScheduledTransaction true.
            // Nothing is offered during a sync.
            if(isSyncUpdate == false && transactionHandler.getIsRepeatable() == false && transactionHandler.getWaitingExecutesCount() <= 0)
                endScheduledTransaction = true;

            // Second case: the handler has run before, its next execute date is after the last
            // execute date, and no executions are waiting. For example, last run on the 1st, next
            // due on the 15th, waiting 0, gives removeScheduledTransaction true.
            if( isSyncUpdate == false && transactionHandler.getLastExecuteDate() != null && DateHelper.isDateLaterThanDate(transactionHandler.getExecuteDate(),transactionHandler.getLastExecuteDate()) && transactionHandler.getWaitingExecutesCount() == 0 )
                removeScheduledTransaction = true;

            // Either case leads to the same prompt. The handler is remembered in a field and the
            // tag is set, so DialogListener knows what to delete.
            if( endScheduledTransaction || removeScheduledTransaction )
            {
                scheduledTransactionToDelete = transactionHandler;

                // The count placed in the message is installments() for a repeatable handler and 1
                // otherwise.
                String alertMsg = String.format(this.getResources().getString(R.string.ALERT_DELETE_ST_OR_KEEP),transactionHandler.getDesc(),(transactionHandler.getIsRepeatable() ? transactionHandler.installments() : 1 ));
                alertDialogDialogTag = TAG_ALERT_DELETE_SCHEDULED;

                displayDialogOnTop(500,alertMsg,R.string.BTN_KEEP,R.string.BTN_DELETE,this.dialogListener);
            }
        }
    }

    /**
     * The payload is expected to be a boxed Integer. A null payload would throw on unboxing.
     */
    private void onScheduledTotalChanged(Object notifObject)
    {
        int totalScheduledWaitingCount = (Integer)notifObject;

        setScheduledBudge(totalScheduledWaitingCount);
    }

    /**
     * The event's own payload is ignored; the total is read again from the manager so the badge
     * reflects the newly switched user.
     */
    private void onUserSwitched(Object notifObject)
    {
        int waitingScheduledToExecuteCount = ObdeTraManager.sharedManager().scheduledTransactionsWaitingToExecuteTotalCount();
        setScheduledBudge(waitingScheduledToExecuteCount);
    }

    private void onBadAppVersion(Object notifObject)
    {
    }

    public static void updateTransactionLimitCheck(boolean plusOneToMaximum)
    {
    }

    /**
     * Starts the endless spin of the sync icon, sets the sync flag and records the sync time. All
     * view work is posted to the UI thread.
     */
    private void onSyncUpdateStarted(Object notifObject)
    {
        updateTransactionLimitCheck(true);

        this.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // One full turn every 2000 ms, repeated forever. The linear interpolator keeps the
                // speed constant. The pivot is 17dp from the left and top of the icon.
                animationSync = new RotateAnimation(0, 360, GraphicsHelper.pxFromDp(ObdeTraActivity.this, 17), GraphicsHelper.pxFromDp(ObdeTraActivity.this, 17));
                animationSync.setDuration(2000);
                animationSync.setRepeatCount(Animation.INFINITE);
                animationSync.setInterpolator(new LinearInterpolator());
                animationSync.setFillAfter(true);
                iconSync = ObdeTraActivity.this.findViewById(R.id.iconSync);
                // The animation is reset and cancelled before startAnimation, so the icon starts
                // from angle 0.
                animationSync.reset();
                animationSync.cancel();
                iconSync.startAnimation(animationSync);

                isSyncUpdate = true;
                // LAST_UPDATE_DATE holds epoch milliseconds in the MW_PREFFS file. commit writes
                // it synchronously. onSyncUpdateEnded stores the same key again.
                SharedPreferences appPrefs = getSharedPreferences("MW_PREFFS", MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = appPrefs.edit();
                prefsEditor.putLong("LAST_UPDATE_DATE",(new Date()).getTime());
                prefsEditor.commit();
            }
        });
    }

    private void onSyncUpdateProgress(Object notifObject)
    {
    }

    private void onSyncUpdateProgressMessage(Object notifObject)
    {
    }

    /**
     * Cancelling the spin is posted 1300 ms later through a view, so it runs on the UI thread
     * after that delay. The timestamp and the flag are updated right away.
     */
    private void onSyncUpdateEnded(Object notifObject)
    {
        btnAccounts.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSettingsButtonWheelRotation();
            }
        }, 1300);

        SharedPreferences appPrefs = getSharedPreferences("MW_PREFFS", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appPrefs.edit();
        prefsEditor.putLong("LAST_UPDATE_DATE",(new Date()).getTime());
        prefsEditor.commit();

        updateTransactionLimitCheck(true);
        // Clearing the flag last turns the alerts held back during the sync back on.
        isSyncUpdate = false;
    }
    private void stopSettingsButtonWheelRotation()
    {
        if(animationSync!=null) animationSync.cancel();
    }

    /**
     * When the language changes, shows the "use program in language" message in both the new and
     * the previous language, and only if the two texts differ.
     */
    private void languageChanged(Object notifObject, Object userInfo)
    {
        String lngCode = (String) notifObject;

        LanguageSwitcherManager.sharedManager().setLanguageInPreferencesByCode(lngCode);
        // A null code means automatic. Preferences are first updated with null, and then the
        // auto-detected dialect code is used to format the message.
        if(lngCode==null) lngCode = LanguageSwitcherManager.sharedManager().autoDetectedLanguageDialectedCode();
        // msg1 is the alert text taken from the new language's strings. msg2, on the next line,
        // comes from the activity's resources, whose language may still be the old one.
        String msg1 = String.format(LanguageSwitcherManager.LSTRLANG("LBL_USE_PROGRAM_IN_LANGUAGE_ALERT",LanguageSwitcherManager.sharedManager().getCurrentLanguageForceCode(lngCode)),LanguageSwitcherManager.sharedManager().getCurrentLanguage());
        String msg2 = String.format(this.getResources().getString(R.string.LBL_USE_PROGRAM_IN_LANGUAGE_ALERT), LanguageSwitcherManager.sharedManager().getCurrentLanguage());

        String msg1Final = msg1;
        String msg2Final = msg2;
        // When the event carries the previous language code, msg2 is rebuilt from that language's
        // strings instead. A missing or empty code falls back to the auto-detected code.
        if(userInfo!=null && userInfo instanceof Map){
            Map userInfoDict = (Map) userInfo;
            String oldLngCode = (String) userInfoDict.get("MWM_EVENT_USER_INFO_PREV_LANGUAGE");
            if(oldLngCode==null || oldLngCode.equals("") ) oldLngCode = LanguageSwitcherManager.sharedManager().autoDetectedLanguageDialectedCode();

            msg2Final = String.format(LanguageSwitcherManager.LSTRLANG("LBL_USE_PROGRAM_IN_LANGUAGE_ALERT",LanguageSwitcherManager.sharedManager().getCurrentLanguageForceCode(oldLngCode)),LanguageSwitcherManager.sharedManager().getCurrentLanguage());
        }

        // If both messages come out the same, for example when both languages are the same, no
        // dialog is shown. Otherwise the two are joined by a blank line.
        if(!msg1Final.equals(msg2Final))
        {
            String msgAll = ""+msg1Final+"\n\n"+msg2Final;
            msgAll = msgAll.trim();
            displayDialogOnTop(1300,msgAll,R.string.BTN_DISMISS);
        }
    }

    private void onTransactionCreated(Object notification)
    {

    }

    /**
     * Alerts once the number of shown accounts exactly equals how many rows fit on the main
     * screen. Nothing is shown during a sync.
     */
    private void onAccountCreated(Object notification)
    {
        if(isSyncUpdate==false)
        {
            List<Account> accs = ObdeTraManager.sharedManager().getUser().getAccounts();
            int count = 0;
            int totalAcc = 0;

            // count takes only accounts that are not hidden, while totalAcc takes every account.
            for(Account acc : accs){
                if(!acc.getHidden()) count++;
                totalAcc++;
            }

            // If hidden accounts are shown, every account takes a row, so the total is used
            // instead.
            if(ObdeTraManager.sharedManager().showHiddenAccounts()) count = totalAcc;

            // The available height is the parent view's measured height minus 44dp. It is 0 until
            // the view has been measured.
            int accountsTableHeight = findViewById(R.id.parentView).getMeasuredHeight() - (int) GraphicsHelper.pxFromDp(this,44);
            // Integer division of the height by an 83dp row. For example, at density 2 with a
            // height of 1000 px: (1000 - 88) / 166 = 5, so the alert fires when the fifth shown
            // account appears.
            int MAX_ACCS = accountsTableHeight/ (int)GraphicsHelper.pxFromDp(this,83);

            if(count==MAX_ACCS)
                displayDialogOnTop(1300,this.getResources().getString(R.string.ALERT_5_ACCOUNTS_CREATED),R.string.BTN_DISMISS);
        }
    }

    /**
     * A count of zero hides the scheduled badge.
     */
    private void onAllDataDeleted(Object notification)
    {
        setScheduledBudge(0);
    }

    /**
     * Shows one alert naming the budgets that are running low and those that are exceeded. It is
     * skipped when the scheduled transactions screen is on top.
     */
    private void onBudgetsWarning(final Object notification)
    {
        if( !(topMostActivity instanceof ScheduledTransactionsContentViewActivity ))
        {
            // The 700 ms delay lets the screen change first. The static flag is then checked again
            // at run time, because the top activity may have changed during the delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ScheduledTransactionsContentViewActivity.isScheduledTransactionsContentActivityDisplayed) {
                        // The payload is a list of lists. Item 0 holds the low budgets; item 1,
                        // when present, holds the exceeded budgets. A single-item list means there
                        // are no exceeded budgets.
                        List<List<Budget>> warningArray = (List<List<Budget>>) notification;

                        List<Budget> lowBudgetsArray = warningArray.get(0);
                        List<Budget> excidedBudgetsArray = new ArrayList<Budget>();
                        if (warningArray.size() > 1) excidedBudgetsArray = warningArray.get(1);

                        String lowBudgetsNamesStr = "";
                        if (lowBudgetsArray.size() > 0) {
                            // Each name is added after a comma, so the loop builds a string like
                            // ",A,B" that starts with a comma. That string is trimmed and then
                            // passed to StringsHelper together with ",".
                            for (Budget budget : lowBudgetsArray)
                                lowBudgetsNamesStr = String.format("%s,%s", lowBudgetsNamesStr, budget.getName());
                            lowBudgetsNamesStr = lowBudgetsNamesStr.trim();
                            lowBudgetsNamesStr = StringsHelper.characterSetWithCharactersInString(lowBudgetsNamesStr, ",");
                        }

                        String excidedBudgetsNamesStr = "";
                        if (excidedBudgetsArray.size() > 0) {
                            for (Budget budget : excidedBudgetsArray)
                                excidedBudgetsNamesStr = String.format("%s,%s", excidedBudgetsNamesStr, budget.getName());
                            excidedBudgetsNamesStr = excidedBudgetsNamesStr.trim();
                            excidedBudgetsNamesStr = StringsHelper.characterSetWithCharactersInString(excidedBudgetsNamesStr, ",");
                        }

                        // The message has both lines, or only the line for the non-empty list. If
                        // both lists are empty, messageStr stays null and is still passed to the
                        // dialog.
                        String messageStr = null;
                        if (lowBudgetsArray.size() > 0 && excidedBudgetsArray.size() > 0) {
                            messageStr = String.format(getResources().getString(R.string.ALERT_FOLLOWING_BUDGETS_LOW_A), lowBudgetsNamesStr) + "\n" + String.format(getResources().getString(R.string.ALERT_FOLLOWING_BUDGETS_EXCIDED_A), excidedBudgetsNamesStr);
                        } else if (lowBudgetsArray.size() > 0) {
                            messageStr = String.format(getResources().getString(R.string.ALERT_FOLLOWING_BUDGETS_LOW_A), lowBudgetsNamesStr);
                        } else if (excidedBudgetsArray.size() > 0) {
                            messageStr = String.format(getResources().getString(R.string.ALERT_FOLLOWING_BUDGETS_EXCIDED_A), excidedBudgetsNamesStr);
                        }

                        displayDialogOnTop(300, messageStr, R.string.BTN_OK);
                    }
                }
            }, 700);
        }
    }

    /**
     * The payload is the boxed count of exceeded budgets and drives the budgets badge. A null
     * payload would throw on unboxing.
     */
    private void onBudgetsExceededCountChanged(Object notification)
    {
        int totalScheduledWaitingCount = (Integer)notification;

        setBudgetBudge(totalScheduledWaitingCount);
    }

    /**
     * The cast happens before the checks, so a payload that is not an Account throws even when no
     * alert would be shown.
     */
    private void onAccountBalanceBecomeNegative(Object notification)
    {
        final Account account = (Account)notification;

        // Held back while the scheduled screen is on top or a sync is running. Like the budget
        // warning, it waits 700 ms and then checks the static flag again.
        if( !(topMostActivity instanceof ScheduledTransactionsContentViewActivity ) && isSyncUpdate == false)
        {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!ScheduledTransactionsContentViewActivity.isScheduledTransactionsContentActivityDisplayed) {


                        String message = String.format(getResources().getString(R.string.ALERT_ACCOUNT_A_BECOME_NEGATIVE), account.getName());
                        displayDialogOnTop(300, message, R.string.BTN_OK);
                    }
                }
            }, 700);
        }
    }

    /**
     * Rebuilds the whole screen each time it returns to the front. It also reruns the splash, the
     * password and help logic, and refreshes both badges from the manager.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // An ACTION_VIEW intent is opening a file or link, so it is passed with its extras and
        // data to the import screen, and this activity finishes. If the demo-version alert is
        // shown, the method returns early without forwarding.
        Intent receivedIntent = this.getIntent();
        String receivedAction = receivedIntent.getAction();
        if (receivedAction != null &&  receivedAction.equals(Intent.ACTION_VIEW))
         {
            if(showDemoVersionAppAlertIfNeeded()==true)
                return;

            Intent intent = new Intent(this, ImportSettingsViewActivity.class);
            intent.putExtras(receivedIntent);
            intent.setAction(receivedAction);
            intent.setData(receivedIntent.getData());
            startActivity(intent);
            finish();
         }

        // The layout is inflated again here, so each view reference taken in onCreate is replaced
        // by the lookups below.
        setContentView(R.layout.layout_obdetra_activity);

        // passwordScreenVisible is inherited. If it is set, the password screen is shown again on
        // the fresh layout.
        if(passwordScreenVisible==true)
            showPasswordScreen(true);

        // The splash starts hidden and non-clickable. It is only made clickable again in the
        // branch below that plays the fade.
        findViewById(R.id.viewSplash).setClickable(false);
        findViewById(R.id.viewSplash).setVisibility(View.INVISIBLE);

        GraphicsHelper.applyCustomFont(this, findViewById(R.id.parentView));

        Typeface fontLight = Typeface.SANS_SERIF;

        TextView txtAppName = (TextView) this.findViewById(R.id.txtAppName);

        // The app name uses a font loaded from the assets folder. The buttons use the system
        // sans-serif typeface.
        Typeface faceThin = Typeface.createFromAsset(getAssets(), "GillSansLight.ttf");
        txtAppName.setTypeface(faceThin);

        //main buttons
        btnAccounts = (Button) this.findViewById(R.id.btnAccounts);
        btnAccounts.setOnClickListener(this);
        btnAccounts.setOnLongClickListener(this);
        btnAccounts.setTypeface(fontLight);

        btnBudgets = (Button) this.findViewById(R.id.btnBudgets);
        btnBudgets.setOnClickListener(this);
        btnBudgets.setTypeface(fontLight);

        txtNoBudgets = (TextView) this.findViewById(R.id.txtNoBudgets);

        btnScheduled = (Button) this.findViewById(R.id.btnScheduled);
        btnScheduled.setOnClickListener(this);
        btnScheduled.setTypeface(fontLight);

        txtNoSchedules = (TextView) this.findViewById(R.id.txtNoSchedules);

        btnReports = (Button) this.findViewById(R.id.btnReports);
        btnReports.setOnClickListener(this);
        btnReports.setTypeface(fontLight);

        btnSettings = (Button) this.findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(this);
        btnSettings.setTypeface(fontLight);

        btnArrowLeft = (Button) this.findViewById(R.id.btnArrowLeft);
        btnArrowLeft.setOnClickListener(this);
        btnArrowLeft.setEnabled(false);
        btnArrowRight = (Button) this.findViewById(R.id.btnArrowRight);
        btnArrowRight.setOnClickListener(this);

        quickExpenseViewHelp = (RelativeLayout) this.findViewById(R.id.quickExpenseViewHelp);

        // Counts stay 0 until the library context has been set, so the badges are hidden instead
        // of querying an uninitialized manager.
        int exceededBudgetsCount = 0;
        int waitingScheduledToExecuteCount = 0;
        if(com.obdetra.libmoneywiz.AppDelegate.currentContext != null)
        {
            exceededBudgetsCount = ObdeTraManager.sharedManager().exceededBudgets().size();
            waitingScheduledToExecuteCount = ObdeTraManager.sharedManager().scheduledTransactionsWaitingToExecuteTotalCount();
        }

        this.setBudgetBudge(exceededBudgetsCount);
        this.setScheduledBudge(waitingScheduledToExecuteCount);
        //pager
        pager = (ViewPager) this.findViewById(R.id.pager);

        HelpPagerAdapter adapter = new HelpPagerAdapter(arrayData);


        pager.setOnPageChangeListener(this);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);

        viewHelp = (LinearLayout) this.findViewById(R.id.viewHelp);

        // The application object holds the splash and first-load flags that last across activity
        // instances.
        final AppDelegate delegate = (AppDelegate)getApplication();
        if(delegate.isShouldShowSplash()==true)
        {
            findViewById(R.id.viewSplash).setClickable(true);

            // The splash stays fully opaque for 1000 ms and then fades to transparent over 400 ms.
            // fillAfter keeps it transparent once the fade ends.
            Animation animation = new AlphaAnimation(1.0f ,0.0f);
            animation.setFillAfter(true);
            animation.setDuration(400);
            animation.setStartOffset(1000);

            // The manager is fully initialized and the user loaded while the splash still covers
            // the screen.
            ObdeTraManager.sharedManager().complexInit();
            ObdeTraManager.sharedManager().getUser();

            if(checkIfPasswordScreenNeedsEnabled()==true)
                showPasswordScreen(false);
            
            animation.setAnimationListener( new Animation.AnimationListener()
            {
                public void onAnimationStart(Animation animation){
                }
                public void onAnimationRepeat(Animation animation){
                }
                // When the fade ends, the splash stops taking clicks so the menu underneath can be
                // used.
                public void onAnimationEnd(Animation animation)
                {
                    ObdeTraActivity.this.findViewById(R.id.viewSplash).setClickable(false);

                    // The ratings reminder is only considered on the first load and only for a
                    // user without a protection password. The first-load flag is cleared only on
                    // that path, so a password-protected user keeps it set.
                    if(delegate.isFirstTimeLoad()==true)
                    {
                        String userPswd = ObdeTraManager.sharedManager().getUser().getProtectionPassword();
                        if(userPswd==null || (userPswd!=null && userPswd.length()==0))
                        {
                            RatingsReminder rr = new RatingsReminder();
                            rr.alertIfNecessaryWithAppName(com.obdetra.androidphone.ObdeTraActivity.this,"ObdeTra",9,19,true);
                            delegate.setFirstTimeLoad(false);
                        }
                    }

                }
            });

            findViewById(R.id.viewSplash).startAnimation(animation);

        }else
        {
            findViewById(R.id.viewSplash).setClickable(false);
            findViewById(R.id.viewSplash).setVisibility(View.INVISIBLE);
        }
        // Cleared so later resumes skip the splash. onBackPressed sets it again, so the next
        // launch shows it.
        delegate.setShouldShowSplash(false);

        // QUICK_EXPENSE_WAS_ACCESSED_KEY is set by onLongClick. It decides whether the
        // quick-expense hint is still shown.
        SharedPreferences appPrefs = getSharedPreferences("MW_PREFFS", MODE_PRIVATE);
        Boolean isQuickExpenseWasAccessed = appPrefs.getBoolean("QUICK_EXPENSE_WAS_ACCESSED_KEY",false);

        // Which help shows: the help pager when the user has no accounts, otherwise the
        // quick-expense hint until the long press has been used once, and otherwise the whole help
        // container is hidden.
        if(com.obdetra.libmoneywiz.AppDelegate.currentContext != null && ObdeTraManager.sharedManager().getUser().getAccounts().size()==0 )
        {
            viewHelp.setVisibility(View.VISIBLE);
            quickExpenseViewHelp.setVisibility(View.GONE);
            pager.setCurrentItem(0);
        }
        else if(!isQuickExpenseWasAccessed)
        {
            viewHelp.setVisibility(View.GONE);
            quickExpenseViewHelp.setVisibility(View.VISIBLE);
        }
        else
            findViewById(R.id.viewContainerHelp).setVisibility(View.GONE);
    }

    /**
     * 0 makes the badge INVISIBLE, which keeps its layout space. 1 to 9 use the narrow background,
     * 10 to 99 the first wide one, and 100 or more the second wide one. A negative number also
     * gets the narrow background.
     */
    private void setBudgetBudge(int num)
    {
        if( num == 0 )
            txtNoBudgets.setVisibility(View.INVISIBLE);
        else
        {
            txtNoBudgets.setVisibility(View.VISIBLE);
            txtNoBudgets.setText(Integer.toString(num));
            if(num >= 10 && num < 100)
                txtNoBudgets.setBackgroundResource(R.drawable.main_menu_button_scheduled_alert_wide_01);
            else if(num >= 100)
                txtNoBudgets.setBackgroundResource(R.drawable.main_menu_button_scheduled_alert_wide_02);
            else
                txtNoBudgets.setBackgroundResource(R.drawable.main_menu_button_scheduled_alert_01);
        }
    }

    /**
     * Same rules as setBudgetBudge, but posted through runOnUiThread; called on the UI thread, it
     * runs at once.
     */
    private void setScheduledBudge(final int num)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run() {
                if (num == 0)
                    ObdeTraActivity.this.txtNoSchedules.setVisibility(View.INVISIBLE);
                else {
                    ObdeTraActivity.this.txtNoSchedules.setVisibility(View.VISIBLE);
                    ObdeTraActivity.this.txtNoSchedules.setText(Integer.toString(num));
                    if(num >= 10 && num < 100)
                        ObdeTraActivity.this.txtNoSchedules.setBackgroundResource(R.drawable.main_menu_button_scheduled_alert_wide_01);
                    else if(num >= 100)
                        ObdeTraActivity.this.txtNoSchedules.setBackgroundResource(R.drawable.main_menu_button_scheduled_alert_wide_02);
                    else
                        ObdeTraActivity.this.txtNoSchedules.setBackgroundResource(R.drawable.main_menu_button_scheduled_alert_01);
                }
            }
        });
    }

    /**
     * Menu buttons open their screen, and the arrow buttons switch the help pager between its two
     * pages.
     */
    @Override
    public void onClick(View v)
    {
        if(v != btnArrowLeft && v != btnArrowRight)
        {
            // The tapped button is disabled while the target is chosen. Every exit path turns it
            // back on.
            v.setEnabled(false);

            Class<?> classToShow = null;

            if(v == btnAccounts)
                classToShow = AccountsMainPageActivity.class;
            else if( v == btnBudgets )
            {
                // Budgets, scheduled transactions and reports each need at least one account.
                // Without one, an explanatory alert is shown and no screen opens.
                if (ObdeTraManager.sharedManager().getUser().getAccounts().size() == 0)
                {
                    (new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(this))
                            .setMessage(R.string.WRN_NEED_ACCOUNT_TO_CREATE_BUDGET)
                            .setPositiveButton(R.string.BTN_CANCEL,null)
                            .show();

                    v.setEnabled(true);
                    return;
                }

                classToShow = BudgetsMainPageActivity.class;
            }
            else if(v == btnScheduled )
            {

                if (ObdeTraManager.sharedManager().getUser().getAccounts().size() == 0)
                {
                    (new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(ObdeTraActivity.this))
                            .setMessage(R.string.ALERT_NEED_ACCOUNT_TO_ACCESS_ST)
                            .setPositiveButton(R.string.BTN_CANCEL,null)
                            .show();

                    v.setEnabled(true);
                    return;
                }

                classToShow = ScheduledTransactionsContentViewActivity.class;
            }
            else if( v == btnReports )
            {
                if (ObdeTraManager.sharedManager().getUser().getAccounts().size() == 0)
                {
                    (new com.obdetra.androidphone.CustomObjects.AlertDialog.Builder(ObdeTraActivity.this))
                            .setMessage(R.string.ALERT_NEED_ACCOUNT_TO_ACCESS_REPORT)
                            .setPositiveButton(R.string.BTN_CANCEL,null)
                            .show();

                    v.setEnabled(true);
                    return;
                }

                classToShow = ReportsContentViewActivity.class;
            }
            else if( v == btnSettings )
                classToShow = AppSettingsCategoriesActivity.class;

            // The button is enabled again before the new activity starts, so it can be used once
            // the user returns.
            v.setEnabled(true);

            Intent intent = new Intent(this, classToShow);
            startActivity(intent);
        }
        else
        {
            // The help pager only has items 0 and 1, so each arrow goes straight to its end.
            if(v == btnArrowLeft)
                pager.setCurrentItem(0);
            else if( v == btnArrowRight)
                pager.setCurrentItem(1);
        }
    }

    /**
     * Only btnAccounts registers this listener. A long press opens a withdraw screen in
     * quick-expense mode.
     */
    @Override
    public boolean onLongClick(View v)
    {
        User user = ObdeTraManager.sharedManager().getUser();
        // Needs at least one account, and the demo-version alert must not be shown. Otherwise it
        // returns false.
        if( user.getAccounts().size() > 0 && !showDemoVersionAppAlertIfNeeded())
        {
            // Marks quick expense as used, so onResume stops showing its hint.
            SharedPreferences appPrefs = getSharedPreferences("MW_PREFFS", MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            prefsEditor.putBoolean("QUICK_EXPENSE_WAS_ACCESSED_KEY", true);
            prefsEditor.commit();

            List<Account> quickAccountsList = ObdeTraManager.sharedManager().quickExpenseTransactionAccounts();
            ArrayList<Account> quickAccounts = new ArrayList<Account>();

            // The manager's list is copied into an ArrayList so it can go into the intent as a
            // Serializable extra. A null list leaves the copy empty.
            if(quickAccountsList != null)
                quickAccounts.addAll(quickAccountsList);

            Intent intent = new Intent(this, WithdrawTransactionViewActivity.class);
            intent.putExtra("isQuickExpenseTransaction", true);

            List<Account> userAccounts = user.getAccounts();


            // With quick-expense accounts set, the first user account is preselected and the quick
            // list is passed along. Without them, an account is preselected only when the user has
            // exactly one; otherwise the extra is null.
            if(quickAccountsList != null && quickAccountsList.size() > 0)
            {
                if(userAccounts != null && userAccounts.size() > 0)
                    intent.putExtra("transactionAccount", userAccounts.get(0));
                else
                    intent.putExtra("transactionAccount", (Serializable)null);

                intent.putExtra("transactionAccounts", quickAccounts);
            }
            else
            {
                if(userAccounts.size() == 1)
                    intent.putExtra("transactionAccount", userAccounts.get(0));
                else
                    intent.putExtra("transactionAccount", (Serializable)null);
            }

            startActivity(intent);
            // Returning true consumes the long press, so no ordinary click on the accounts button
            // follows it.
            return true;
        }

        return false;
    }

    // PAGER

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    /**
     * Page 0 disables the left arrow and enables the right one. Any other index, which here can
     * only be 1, does the reverse.
     */
    @Override
    public void onPageSelected(int index) {
        if( index == 0)
        {
            btnArrowLeft.setEnabled(false);
            btnArrowRight.setEnabled(true);
        }
        else
        {
            btnArrowLeft.setEnabled(true);
            btnArrowRight.setEnabled(false);
        }

    }

    //inner classes

    private class HelpPagerAdapter extends PagerAdapter {

        /**
         * String resource ids, one per page. The array is not copied, so the adapter shares
         * arrayData with the activity.
         */
        private int[] mData;

        public HelpPagerAdapter(int[] data) {
            mData = data;
        }

        @Override
        public int getCount() {
            return mData.length;
        }


        /**
         * Inflates a help card, fills it with the page's string and inserts it at child index 0.
         * The view itself is returned as the page key that isViewFromObject compares.
         */
        @Override public Object instantiateItem(View collection, int position) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent returns the card itself, which is then added to the
            // pager by hand.
            View v = inflater.inflate(R.layout.card_moneywizz_app_help, null);

            TextView lblHelp = (TextView)v.findViewById(R.id.lblHelp);
            lblHelp.setText(getResources().getString(mData[position]));

            ((ViewPager) collection).addView(v,0);
            // The custom font is applied after the view is attached, matching how onResume styles
            // the main layout.
            GraphicsHelper.applyCustomFont(ObdeTraActivity.this, v);
            return v;
        }

        /**
         * Removes the same view that instantiateItem returned as the page key.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        /**
         * Returning null means the pager keeps no adapter state across a configuration change.
         */
        @Override public Parcelable saveState() { return null; }

    }
    //custom app state handler
    private com.obdetra.androidphone.ObdeTraActivity.AppStateEnum appState;


    /**
     * Four application states, used only by setAppState.
     */
    public enum AppStateEnum
    {
        AppStateInit,
        AppStateMigration,
        AppStateProtection,
        AppStateNormal
    }

    /**
     * Changes appState only when a state is already recorded and newState differs from it.
     */
    public void setAppState(AppStateEnum newState)
    {
        if(appState!=null && appState!=newState)
        {
            switch (appState)
            {
                case AppStateInit:
                {
                    if (newState==com.obdetra.androidphone.ObdeTraActivity.AppStateEnum.AppStateMigration || newState ==com.obdetra.androidphone.ObdeTraActivity.AppStateEnum.AppStateNormal)
                    {

                    }else{
                        AppStateEnum ase = AppStateEnum.AppStateProtection;
                    }

                    break;
                }

                case AppStateMigration:
                {
                    if (newState == AppStateEnum.AppStateNormal)
                    {

                    }else
                    {
                        AppStateEnum ase = com.obdetra.androidphone.ObdeTraActivity.AppStateEnum.AppStateProtection;
                    }
                    break;
                }

                case AppStateProtection:
                {
                    AppStateEnum ase = AppStateEnum.AppStateNormal;
                    break;
                }
                case AppStateNormal:
                {
                    AppStateEnum ase = AppStateEnum.AppStateProtection;
                    break;
                }
            }

            appState = newState;

            AppStateEnum ase = AppStateEnum.AppStateNormal;
        }
    }

    /**
     * Lets other classes check whether a sync update is currently running, as tracked by the sync
     * start and end handlers.
     */
    public static boolean isSyncUpdate()
    {
        return isSyncUpdate;
    }
    
    public static boolean isSyncInProgress()
    {
    	return isSyncInProgress;
    }

    /**
     * While the password screen is visible, back does nothing. Otherwise the observers are
     * removed, the splash is requested for the next launch, and the normal back action runs.
     */
    public void onBackPressed()
    {
        if(this.passwordScreenVisible==false){
            ObdeTraManager.removeObserver(this);
            AppDelegate delegate = (AppDelegate)getApplication();
            delegate.setShouldShowSplash(true);
            super.onBackPressed();
        }
    }

    /**
     * Removes this activity from ObdeTraManager so events stop reaching a destroyed activity.
     */
    public void onDestroy() {
        ObdeTraManager.removeObserver(this);
        super.onDestroy();
    }

    /**
     * Shared click listener for the dialogs shown with dialogListener. It only acts on the
     * delete-scheduled prompt.
     */
    private class DialogListener implements DialogInterface.OnClickListener
    {
        public void onClick(DialogInterface dialog,int buttonIndex)
        {
            // Deletes the remembered handler only when the tag matches the delete prompt and the
            // button is DialogInterface.BUTTON_POSITIVE. Any other button, or any other tag, does
            // nothing.
            if(alertDialogDialogTag==TAG_ALERT_DELETE_SCHEDULED && buttonIndex==DialogInterface.BUTTON_POSITIVE){

                ObdeTraManager.sharedManager().deleteScheduledTransactionHandler(scheduledTransactionToDelete);
            }
        }
    }
}
