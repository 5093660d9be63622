package com.pelvaro.work.log.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaro.work.ServerType;
import com.pelvaro.work.log.LogAppsGridAdapter;
import com.pelvaro.worx.sdk.CtxLog;
import com.tellelin.avenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;

/**
 * The log settings reached from the create-log screen of "all" logs: a level and a target chosen
 * on their screens come back to the settings screen, are saved, and once the user goes on they are
 * the app's log level and targets; the recreate-problem screen then remembers "don't show again"
 * and closes the create-log screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LogSettingsTest
{
    /** The activity that "from" started for a result, set up. */
    private static <T extends Activity> T next(Activity from, Class<T> type)
    {
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands the finished activity's result to the one that started it. */
    private static void handBack(Activity from, Activity to)
    {
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void chosenLevelAndTargetsAreKeptAndUsedByTheLog() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // the "all" tile of the send-logs screen
        LogAppsGridAdapter.ViewHolder all = new LogAppsGridAdapter.ViewHolder();
        all.appRowId = -1;
        all.profileRowId = -1;
        all.appName = new TextView(context);
        all.appName.setText("All");
        all.appIcon = new ImageView(context);
        all.appIcon.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        Intent start = CreateLogActivity.getIntent(context, ServerType.MAM_TYPE, 1, all);
        CreateLogActivity create = Robolectric.buildActivity(CreateLogActivity.class, start).setup().get();

        create.findViewById(R.id.settingsButton).performClick();
        LogSettingsActivity settings = next(create, LogSettingsActivity.class);

        // level 6 (list position 5)
        settings.findViewById(R.id.logLevelView).performClick();
        SelectLogLevelActivity level = next(settings, SelectLogLevelActivity.class);
        ListView list = (ListView) level.findViewById(R.id.levelList);
        list.performItemClick(list, 5, 5);
        level.findViewById(R.id.backButton).performClick();
        handBack(level, settings);
        assertTrue(((TextView) settings.findViewById(R.id.logLevelValue)).getText().toString().endsWith("(6)"));

        // the console target toggled off: the file alone
        settings.findViewById(R.id.logTargetView).performClick();
        SelectLogTargets target = next(settings, SelectLogTargets.class);
        target.findViewById(R.id.console).performClick();
        target.findViewById(R.id.backButton).performClick();
        handBack(target, settings);

        assertTrue(settings.findViewById(R.id.saveButton).isEnabled());
        settings.findViewById(R.id.saveButton).performClick();
        handBack(settings, create);
        create.findViewById(R.id.sendLogsButton).performClick();
        // kept for the next create-log screen, and the log writes up to level 6 to its file
        assertEquals(6, com.pelvaro.work.log.Logger.getLogSettings(context).m_logLevel);
        assertEquals(1, com.pelvaro.work.log.Logger.getLogSettings(context).m_logTargets);
        CtxLog.Debug1("LogSettingsTest", "level six");
        CtxLog.Debug2("LogSettingsTest", "level seven");
        String log = new String(Files.readAllBytes(new File(CtxLog.getLoggingDir(), "log0.txt").toPath()));
        assertTrue(log.contains("level six"));
        assertFalse(log.contains("level seven"));

        // the recreate-problem screen: "don't show again", then recreate closes the create-log screen
        RecreateProblemInfoActivity recreate = next(create, RecreateProblemInfoActivity.class);
        assertFalse(RecreateProblemInfoActivity.dontShowInfo(context));
        recreate.findViewById(R.id.dontShowAgain).performClick();
        recreate.findViewById(R.id.recreateButton).performClick();
        assertTrue(RecreateProblemInfoActivity.dontShowInfo(context));
        handBack(recreate, create);
        assertTrue(create.isFinishing());
    }
}
