package sk.welvelio.test1;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppTest extends Launched {
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static View dialog(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(Site.find(dialog.getWindow().getDecorView(), title));
        return dialog.getWindow().getDecorView();
    }

    @Test
    public void homeShowsSiteHeroNextTermAndGalleryViewer() throws Exception {
        Site.until(() -> Site.find(screen, "Autoškola v Trstenej") != null);
        Site.until(() -> Site.find(screen, "Najbližší kurz " + Site.date(60) + " o 16:00") != null);
        Site.tap(screen, "Výcvik na trenažéri");
        View viewer = dialog("Výcvik na trenažéri");
        Site.tap(viewer, "Ďalšia");
        dialog("Výcvikové vozidlo");
    }

    @Test
    public void coursesShowSiteTextsFormsAndLinks() throws Exception {
        Site.until(() -> Site.find(screen, "Autoškola v Trstenej") != null);
        Site.tap(screen, app.getString(R.string.courses_and_applications));
        assertNotNull(Site.find(screen, "Kurz otvárame podľa počtu prihlásených."));
        assertNotNull(Site.find(screen, "Kondičné jazdy po prestávke"));
        Site.tap(screen, "Kurzy na webe");
        assertEquals(BuildSite.SITE + "/#kurzy", next().getDataString());
        Site.tap(screen, "Dohodnúť jazdu");
        assertEquals(Intent.ACTION_DIAL, next().getAction());
        Site.tap(screen, "Otvoriť prihlášku (PDF)");
        assertNotNull(Site.find(screen, app.getString(R.string.save_pdf)));
        assertNotNull(Site.find(screen, app.getString(R.string.course_b)));
        app.onBackPressed();
        assertNotNull(Site.find(screen, "Doškoľovací kurz"));
    }

    @Test
    public void contactActionsStartTheirAppsAndCopy() throws Exception {
        Site.tap(screen, app.getString(R.string.contact));
        Site.tap(screen, app.getString(R.string.map));
        assertTrue(next().getDataString().startsWith("geo:0,0?q="));
        Site.tap(screen, app.getString(R.string.phone));
        assertEquals("tel:" + app.getString(R.string.contact_phone), next().getDataString());
        Site.tap(screen, app.getString(R.string.email));
        assertEquals("mailto:" + app.getString(R.string.contact_email), next().getDataString());
        Site.tap(screen, "Messenger");
        Intent messenger = next();
        assertEquals(Intent.ACTION_SEND, messenger.getAction());
        assertEquals("com.facebook.orca", messenger.getPackage());
        Site.tap(screen, app.getString(R.string.copy_contact));
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.contains(app.getString(R.string.contact_email)));
    }

    @Test
    public void missingAppIsReportedInsteadOfCrashing() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        Site.tap(screen, app.getString(R.string.contact));
        Site.tap(screen, "Messenger");
        assertEquals(app.getString(R.string.no_handler), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuDialogsOnlineSwitchAndClearingData() throws Exception {
        Site.until(() -> CourseAlertJob.lastKnownMessage(app) != null);
        Site.tap(screen, app.getString(R.string.menu));
        Site.tap(screen, "O aplikácii");
        Site.tap(dialog("Verzia 1.8.4"), "Oficiálna stránka autoškoly");
        assertEquals(BuildSite.SITE + "/", next().getDataString());
        ShadowDialog.getLatestDialog().dismiss();

        Site.tap(screen, "Súkromie");
        View privacy = dialog("Automatická synchronizácia");
        ((Switch) Site.find(privacy, "Automatická synchronizácia")).setChecked(false);
        assertFalse(WebsitePosts.onlineEnabled(app));
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        Site.tap(privacy, "Zásady súkromia aplikácie");
        Site.tap(dialog("Synchronizácia"), "Odstrániť údaje synchronizácie");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Site.drain();
        assertNull(CourseAlertJob.lastKnownMessage(app));

        Site.tap(privacy, "Ochrana údajov žiakov");
        assertNotNull(Site.find(screen, "Ochrana osobných údajov autoškoly"));
    }

    @Test
    public void checklistKeepsItsFlagsAndCountsThem() throws Exception {
        Site.tap(screen, app.getString(R.string.menu));
        Site.tap(screen, app.getString(R.string.checklist));
        ((CheckBox) Site.find(screen, app.getString(R.string.checklist_form))).performClick();
        ((CheckBox) Site.find(screen, app.getString(R.string.checklist_term))).performClick();
        assertNotNull(Site.find(screen, app.getString(R.string.checklist_progress, 2, 4)));

        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        restarted.open(MainActivity.Screen.CHECKLIST);
        View checklist = restarted.getWindow().getDecorView();
        assertTrue(((CheckBox) Site.find(checklist, app.getString(R.string.checklist_term))).isChecked());
        assertFalse(((CheckBox) Site.find(checklist, app.getString(R.string.checklist_documents))).isChecked());
        ((CheckBox) Site.find(checklist, app.getString(R.string.checklist_form))).performClick();
        assertNotNull(Site.find(checklist, restarted.getString(R.string.checklist_progress, 1, 4)));
    }
}
