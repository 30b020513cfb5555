/*
 * Builds the app's about and privacy dialogs entirely in code and adds their entry buttons to a
 * caller's menu layout. addToMenu wires two actions, and each opens a dialog whose body is a
 * vertical LinearLayout from document. That body is filled through section, action and add, then
 * wrapped by createDialog in a scrolling AlertDialog. The privacy dialog reads and writes the
 * online-sync setting through WebsitePosts and can hand control to the caller's data-management
 * callback; its details dialog can clear synchronized preview data after confirmation. All sizes
 * pass through dp so layouts scale with screen density.
 */
package sk.welvelio.test1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/** Centralized legal text and its consistent operator block. */
public final class LegalPages {
    /**
     * Shared by the about dialog and the privacy details so both show the same operator block; the
     * newline-separated lines render as one selectable paragraph.
     */
    private static final String OPERATOR =
            "Vzorová škola jazdy – Ján Novák\n"
                    + "Hlavná 1, 000 00 Mestečko\n"
                    + "IČO 00000000\n"
                    + "0900 000 000\n"
                    + "kontakt@skola.example";
    private static final String WEBSITE = BuildSite.SITE + "/";
    private static final int INK = 0xFF102747;
    private static final int BLUE = 0xFF075EA7;

    private LegalPages() {}

    /**
     * manageData runs only from the privacy dialog's student-data action, after that dialog is
     * dismissed; the two buttons are appended in order with 10 and 8 dp top margins.
     */
    public static void addToMenu(Activity activity, LinearLayout content, Runnable manageData) {
        add(content, action(activity, "O aplikácii",
                () -> about(activity)), 10);
        add(content, action(activity, "Súkromie",
                () -> privacy(activity, manageData)), 8);
    }

    /**
     * A fresh layout and dialog are built on every call, so nothing from an earlier opening is
     * reused.
     */
    private static void about(Activity activity) {
        LinearLayout content = document(activity);
        section(content, "Vzorová škola jazdy", "Verzia 1.8.4");
        section(content, "Prevádzkovateľ", OPERATOR);
        section(content, null, "Termíny a prihláška pochádzajú z webu autoškoly. "
                + "Práva k materiálom patria ich držiteľom.");
        // The website opens through a view intent; when no app can handle the link, a short toast
        // is shown instead of the exception reaching the click handler.
        add(content, action(activity, "Oficiálna stránka autoškoly", () -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE)));
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(activity, "Odkaz sa nepodarilo otvoriť.",
                        Toast.LENGTH_SHORT).show();
            }
        }), 8);
        // SiteContent adds its rows to the same layout before the dialog is created, so they
        // appear below the website button.
        SiteContent.footerLinks(content);
        createDialog(activity, "O aplikácii", content).show();
    }

    private static void privacy(Activity activity, Runnable manageData) {
        LinearLayout content = document(activity);
        // The dialog is created before its buttons exist so the student-data action can capture
        // and dismiss it; views added to content afterwards still appear because the scroll view
        // holds this same layout.
        AlertDialog dialog = createDialog(activity, "Súkromie", content);
        section(content, null, "Aplikácia sťahuje termíny a prázdnu prihlášku "
                + "z webu autoškoly. Pri pripojení server dostane IP adresu. "
                + "Vyplnené prihlášky sa cez aplikáciu neposielajú.");
        Switch sync = new Switch(activity);
        sync.setText("Automatická synchronizácia");
        sync.setTextColor(INK);
        sync.setTextSize(16);
        sync.setMinHeight(dp(activity, 52));
        // The switch starts from the stored setting, and each toggle is written at once through
        // WebsitePosts with no confirmation; FormUpdates.refresh consults onlineEnabled before any
        // download.
        sync.setChecked(WebsitePosts.onlineEnabled(activity));
        sync.setOnCheckedChangeListener((button, checked) ->
                WebsitePosts.setOnlineEnabled(activity, checked));
        add(content, sync, 12);
        section(content, null, "Po vypnutí sa zobrazí uložený obsah. "
                + "Nové termíny sa prestanú kontrolovať.");
        add(content, action(activity, "Zásady súkromia aplikácie",
                () -> privacyDetails(activity)), 12);
        // Dismissing first closes the privacy dialog before the callback opens whatever it shows.
        add(content, action(activity, "Ochrana údajov žiakov", () -> {
            dialog.dismiss();
            manageData.run();
        }), 8);
        dialog.show();
    }

    private static void privacyDetails(Activity activity) {
        LinearLayout content = document(activity);
        section(content, "Prevádzkovateľ", OPERATOR);
        section(content, "Synchronizácia",
                "Server dostáva IP adresu, čas a údaje požiadavky. "
                        + "Právnym základom je oprávnený záujem autoškoly "
                        + "poskytovať aktuálne informácie o kurzoch a prihláške. "
                        + "Synchronizácia je predvolene zapnutá a môžeš ju vypnúť.");
        section(content, "Prístup k záznamom",
                "Pripojenia obsluhuje Websupport. "
                        + "K záznamom majú prístup oprávnení správcovia hostingu "
                        + "a podľa potreby technická podpora. "
                        + "Údaje možno poskytnúť príslušnému orgánu, ak to vyžaduje zákon.");
        section(content, "Uchovávanie",
                "Websupport uvádza, že vo Webadmine sú dostupné zálohy logov za "
                        + "posledných 14 dní. Celková lehota pre túto doménu zatiaľ "
                        + "nie je potvrdená. Prípadné pracovné kópie sa uchovávajú "
                        + "podľa času potrebného na vyriešenie incidentu alebo "
                        + "podľa zákonnej povinnosti.");
        section(content, "V telefóne",
                "Uložené termíny a PDF sú dostupné aj offline. "
                        + "V zariadení sú aj nastavenia, kontrolný zoznam "
                        + "a história upozornení. "
                        + "Android vytvára upozornenia lokálne. "
                        + "Aplikácia nepoužíva reklamy ani analytické služby.");
        section(content, "Externé služby",
                "Pri zdieľaní dostane PDF aplikácia, ktorú vyberieš. "
                        + "Mapy, e-mail, Messenger a ďalšie externé služby "
                        + "sa otvoria na tvoju žiadosť a majú vlastné zásady súkromia.");
        section(content, "Tvoje práva",
                "Na uvedenom kontakte môžeš požiadať o prístup k údajom, opravu, "
                        + "vymazanie, obmedzenie spracúvania alebo prenosnosť, "
                        + "ak sa uplatňuje. "
                        + "Proti spracúvaniu na základe oprávneného záujmu môžeš namietať "
                        + "z dôvodov svojej situácie. "
                        + "Sťažnosť môžeš podať na Úrad na ochranu osobných údajov SR.");
        // Clearing happens only on the positive button; the negative button has a null listener,
        // so it just closes the confirmation.
        add(content, action(activity, "Odstrániť údaje synchronizácie",
                () -> new AlertDialog.Builder(activity)
                        .setTitle("Odstrániť údaje synchronizácie?")
                        .setMessage("Vymažú sa uložené aktuality a termín. "
                                + "Uložené PDF zostanú v zariadení.")
                        .setNegativeButton("Zrušiť", null)
                        .setPositiveButton("Odstrániť", (dialog, which) ->
                                WebsitePosts.clearPreviewData(activity))
                        .show()), 12);
        createDialog(activity, "Zásady súkromia aplikácie", content).show();
    }

    /**
     * Appends a notice to the caller's layout with a 10 dp top margin; unlike section bodies, this
     * text is not selectable.
     */
    public static void formNotice(Activity activity, LinearLayout content) {
        add(content, label(activity,
                "Formulár poskytla autoškola. Pred podpisom si u nej over aktuálnosť "
                        + "znenia a podmienok.", 14), 10);
    }

    /**
     * Padding is 20 dp on both sides, 4 dp on top and 15 dp at the bottom; section relies on this
     * layout's context being an Activity.
     */
    private static LinearLayout document(Activity activity) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(activity, 20), dp(activity, 4), dp(activity, 20), dp(activity, 15));
        return content;
    }

    /**
     * The only button is a close button with a null listener, which just dismisses the dialog; the
     * dialog is returned unshown so callers can keep a reference or add views first.
     */
    private static AlertDialog createDialog(Activity activity, String title, LinearLayout content) {
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(content);
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(scroller)
                .setPositiveButton("Zavrieť", null)
                .create();
    }

    /**
     * Precondition: content must have been created with an Activity context, as document does, or
     * the cast throws ClassCastException. A null title skips the heading; headings are 17 sp bold
     * with a 12 dp gap, bodies 15 sp selectable text with a 4 dp gap.
     */
    private static void section(LinearLayout content, String title, String body) {
        Activity activity = (Activity) content.getContext();
        if (title != null) {
            TextView heading = label(activity, title, 17);
            heading.setTypeface(null, Typeface.BOLD);
            // setAccessibilityHeading exists only from API 28, so older devices get a bold label
            // without the heading role.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                heading.setAccessibilityHeading(true);
            }
            add(content, heading, 12);
        }
        TextView paragraph = label(activity, body, 15);
        paragraph.setTextIsSelectable(true);
        add(content, paragraph, 4);
    }

    /**
     * Every button here is such a styled row: a diagonal gradient with rounded corners, a 52 dp
     * minimum height as a touch target, and focusable so keyboard and accessibility navigation can
     * reach it.
     */
    private static TextView action(Activity activity, String text, Runnable callback) {
        TextView action = label(activity, text, 16);
        GradientDrawable surface = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{0xFFFFFFFF, 0xFFE7EFF9});
        surface.setCornerRadius(dp(activity, 14));
        action.setBackground(surface);
        action.setMinHeight(dp(activity, 52));
        action.setPadding(dp(activity, 15), dp(activity, 9), dp(activity, 15), dp(activity, 9));
        action.setGravity(Gravity.CENTER_VERTICAL);
        action.setTextColor(BLUE);
        action.setFocusable(true);
        // The clicked view is ignored; the callback runs on the UI thread for each click.
        action.setOnClickListener(view -> callback.run());
        return action;
    }

    private static TextView label(Activity activity, String text, int size) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(INK);
        return view;
    }

    private static void add(LinearLayout content, TextView view, int topDp) {
        // Full width, with height fitted to the text.
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parameters.topMargin = dp(content.getContext(), topDp);
        content.addView(view, parameters);
    }

    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel: 52 dp at
     * density 2.625 is 136.5, which rounds to 137.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
