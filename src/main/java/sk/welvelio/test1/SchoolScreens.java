/*
 * Builds the app's native screens entirely in code as Android views. build picks a screen-specific
 * routine and hands it to page, which puts a vertical content column inside a scroll view and caps
 * its width on wide displays. The screen routines assemble their content from shared factories
 * (intro, row, action, information, label, title, column, add) and drawable helpers (gradient,
 * shape, glass, ripple), with every size given in dp and converted through dp(). Taps call back
 * into the owning MainActivity, which also supplies strings, stored state and navigation. Photos
 * and the PDF preview are shown in ZoomImageView, inside a dialog or inline.
 */
package sk.welvelio.test1;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class SchoolScreens {
    /**
     * Package-visible palette colours in ARGB form; the FF alpha byte makes each one opaque.
     */
    static final int BACKGROUND = 0xFFEDF2F7;
    static final int INK = 0xFF102747;
    static final int MUTED = 0xFF40536B;
    static final int NAVY = 0xFF06244E;
    static final int BLUE = 0xFF075EA7;
    static final int LINE = 0xFFD7E5F4;
    static final int WHITE = Color.WHITE;

    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int FILL = ViewGroup.LayoutParams.MATCH_PARENT;
    /**
     * PHOTOS and PHOTO_TITLES are parallel arrays, so index i pairs a photo with its caption and
     * both must keep the same length and order. Index 0 is the hero photo, the gallery shows
     * indexes 1 to 3, and showPhoto cycles through all four.
     */
    private static final int[] PHOTOS = {R.drawable.demo_car, R.drawable.demo_classroom,
            R.drawable.demo_simulator, R.drawable.demo_interior};
    private static final String[] PHOTO_TITLES = {"Výcvikové auto", "Učebňa a teória",
            "Výcvik na trenažéri", "Výcvikové vozidlo"};
    /**
     * Owning activity, used as the Context for every view and as the source of resources, stored
     * state and tap handlers.
     */
    private final MainActivity app;

    SchoolScreens(MainActivity app) { this.app = app; }

    /**
     * Fills the page's content column; page calls it once, after the column is attached and the
     * width listener is registered.
     */
    private interface Content { void populate(LinearLayout content); }

    /**
     * The switch runs inside the lambda, which page calls synchronously, so an unsupported screen
     * throws IllegalArgumentException out of build before any view is returned. Only HOME passes
     * home=true, which gives the column the full viewport height and a smaller bottom padding.
     */
    ScrollView build(MainActivity.Screen screen) {
        return page(screen == MainActivity.Screen.HOME, content -> {
            switch (screen) {
                case HOME: buildHome(content); break;
                case COURSES:
                    buildCoursesAndApplications(content);
                    break;
                case CONTACT: buildContact(content); break;
                case MENU: buildMenu(content); break;
                case ALERTS: buildAlerts(content); break;
                case TERM: buildTerm(content); break;
                case CHECKLIST: buildChecklist(content); break;
                case ABOUT: buildAbout(content); break;
                case PRIVACY: buildPrivacy(content); break;
                case FORM_B:
                case FORM_REFRESHER:
                    buildForm(content, screen);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported native screen " + screen);
            }
        });
    }

    /**
     * Builds ScrollView, then a FrameLayout viewport, then the content column. Because
     * fillViewport is set, the viewport is stretched to at least the screen height, so the home
     * column, whose height is MATCH_PARENT, fills the whole screen.
     */
    private ScrollView page(boolean home, Content contentBuilder) {
        ScrollView scroll = new ScrollView(app);
        scroll.setClipToPadding(false);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        FrameLayout viewport = new FrameLayout(app);
        scroll.addView(viewport, new FrameLayout.LayoutParams(FILL, WRAP));
        LinearLayout content = column();
        // The bottom padding is 8dp on home and 24dp elsewhere, leaving extra room under the last
        // item on scrolling pages.
        content.setPadding(dp(12), dp(10), dp(12), dp(home ? 8 : 24));
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                FILL, home ? FILL : WRAP, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        viewport.addView(content, contentParams);
        // Caps the content width on wide screens and keeps it centered.
        viewport.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // The width is min(viewport width, tablet target), and the TOP|CENTER_HORIZONTAL
            // gravity centres it. For example, a 1000px viewport with a 720px target gives 720px;
            // on a 400px phone the width stays 400px.
            int target = dp(WebsitePosts.tabletContentWidth(app));
            int width = Math.min(right - left, target);
            // The column starts at MATCH_PARENT (-1), so the first real layout always sets a pixel
            // width. The inequality check matters because setLayoutParams requests another layout,
            // which would fire this listener again without end. A width of 0, before measurement,
            // is skipped.
            if (width > 0 && contentParams.width != width) {
                contentParams.width = width;
                content.setLayoutParams(contentParams);
            }
        });
        contentBuilder.populate(content);
        return scroll;
    }

    /**
     * Home screen: a hero card with a photo, heading, term panel and registration button, followed
     * by the photo gallery and two rows of benefits.
     */
    private void buildHome(LinearLayout root) {
        LinearLayout hero = column();
        boolean wide = wideLayout();
        // On wide layouts the hero becomes a horizontal row, with the text on the left and the
        // photo on the right.
        if (wide) { hero.setOrientation(LinearLayout.HORIZONTAL); hero.setGravity(Gravity.CENTER_VERTICAL); }
        hero.setBackground(gradient(NAVY, 0xFF09518D, 18, 0));
        // Clips the hero photo's corners to the rounded 18dp outline of the gradient background.
        hero.setClipToOutline(true);
        add(root, hero, 0);

        ImageView heroPhoto = photo(PHOTOS[0]);
        // photo() hides images from accessibility by default; the hero photo is tappable, so it is
        // exposed again with a description.
        heroPhoto.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        heroPhoto.setContentDescription(PHOTO_TITLES[0]);
        heroPhoto.setFocusable(true);
        heroPhoto.setOnClickListener(v -> showPhoto(0));
        // A view can have only one parent, so the photo is added here on narrow screens (above the
        // text) and at the wide branch below otherwise.
        if (!wide) hero.addView(heroPhoto, new LinearLayout.LayoutParams(FILL, dp(142)));

        LinearLayout text = column();
        text.setPadding(dp(14), dp(9), dp(14), dp(11));
        if (wide) {
            // Weights 1.15 and 1 give the text about 53% (1.15 / 2.15) of the hero width and the
            // photo the rest.
            hero.addView(text, new LinearLayout.LayoutParams(0, WRAP, 1.15f));
            hero.addView(heroPhoto, new LinearLayout.LayoutParams(0, dp(214), 1f));
        } else {
            add(hero, text, 0);
        }
        TextView heading = title(app.getString(R.string.course_b), 24, WHITE);
        SiteContent.bindHero(heading); add(text, heading, 0);
        LinearLayout termPanel = column();
        termPanel.setPadding(dp(10), dp(5), dp(10), dp(5));
        termPanel.setBackground(ripple(shape(0x21FFFFFF, 10, 0x50FFFFFF)));
        TextView termLabel = label("Plánovaný kurz skupiny B", 12, 0xFFC4DEF3, false);
        add(termPanel, termLabel, 0);
        // This value view is also handed to WebsitePosts.mount at the end of the method, so it
        // must exist before that call.
        TextView termValue = label(app.courseHeadline(), 15, WHITE, true);
        add(termPanel, termValue, 2);
        termPanel.setMinimumHeight(dp(48)); termPanel.setFocusable(true);
        // The whole translucent panel is a 48dp-minimum touch target that opens the term screen.
        termPanel.setOnClickListener(v -> app.open(MainActivity.Screen.TERM));
        add(text, termPanel, 6);
        View registration = action("Otvoriť prihlášku (PDF)", R.drawable.ic_document, BLUE, WHITE, app::groupBForm);
        add(text, registration, 7);

        View gallery = gallery();
        // The gallery height comes from WebsitePosts.galleryHeight in dp; the top margin is set
        // here because root.addView is used instead of add.
        LinearLayout.LayoutParams galleryParams = new LinearLayout.LayoutParams(FILL, dp(WebsitePosts.galleryHeight(app)));
        galleryParams.topMargin = dp(10); root.addView(gallery, galleryParams);
        add(root, title("Prečo si vybrať nás", 21, INK), 12);
        add(root, benefits(
                "Postupný výcvik", "Od teórie po jazdu",
                "Vlastná učebňa", "Prehľadné učebné pomôcky"), 10);
        add(root, benefits(
                "Autotrenažér", "Nácvik dopravných situácií",
                "Priamo v Trstenej", "Autoškola na Orave"), 9);
        WebsitePosts.mount(app, root, termValue);
    }

    /**
     * Courses screen: an intro, then three course cards and a notice, followed by the tablet
     * padding and links supplied by WebsitePosts and SiteContent.
     */
    private void buildCoursesAndApplications(LinearLayout root) {
        intro(root, app.getString(R.string.courses_and_applications), null);
        add(root, courseCards(), 0);
        add(root, label("Presný termín, rozsah a cenu kurzu si overte v autoškole.", 15, MUTED, false), 18);
        WebsitePosts.padTabletPanel(root);
        SiteContent.courseLinks(root);
    }

    private LinearLayout courseCards() {
        LinearLayout cards = column();
        // When columns are used, the cards sit side by side. Turning off baseline alignment stops
        // LinearLayout from shifting cards vertically to line up their first text baselines.
        boolean threeColumns = WebsitePosts.useCourseColumns(app);
        if (threeColumns) {
            cards.setOrientation(LinearLayout.HORIZONTAL);
            cards.setBaselineAligned(false);
        }
        View groupB = courseCard(R.drawable.ic_wheel, "Kurz skupiny B",
                "Teória, trenažér a praktické jazdy s inštruktorom. " +
                        "Termín a cenu si overte v autoškole.",
                "Otvoriť prihlášku (PDF)", R.drawable.ic_download,
                app::groupBForm);
        View conditioning = courseCard(R.drawable.ic_pin, "Kondičné jazdy",
                "Po prestávke si môžete precvičiť premávku, parkovanie " +
                        "alebo rozjazd do kopca. Termín si dohodnete telefonicky.",
                "Dohodnúť jazdu", R.drawable.ic_phone, app::call);
        View refresher = courseCard(R.drawable.ic_courses, "Doškoľovací kurz",
                "Pri doškoľovaní podľa rozhodnutia Policajného zboru kontaktujte " +
                        "autoškolu a pripravte si príslušné rozhodnutie.",
                "Otvoriť prihlášku (PDF)", R.drawable.ic_download,
                app::refresherForm);
        View[] items = {groupB, conditioning, refresher};
        // In columns, each card has weight 1 and height MATCH_PARENT, so all three get equal width
        // and height, with 8dp gaps before the second and third. When stacked, the first card has
        // no top margin and the others 7dp.
        for (int i = 0; i < items.length; i++) {
            if (threeColumns) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, FILL, 1f);
                if (i > 0) params.setMarginStart(dp(8));
                cards.addView(items[i], params);
            } else {
                add(cards, items[i], i == 0 ? 0 : 7);
            }
        }
        return cards;
    }

    /**
     * Wraps a non-clickable row (icon, title, description) and a full-width action button in a
     * card. The row's own background and elevation are cleared because the card already draws one.
     */
    private LinearLayout courseCard(int iconRes,
            String title,
            String description,
            String actionText,
            int actionIcon,
            Runnable action) {
        LinearLayout card = column();
        card.setBackground(gradient(WHITE, 0xFFE7EFF9, 14, WHITE));
        card.setPadding(dp(4), dp(4), dp(4), dp(4));
        LinearLayout content = row(iconRes, title,
                SiteContent.courseDescription(app, title, description), null);
        content.setBackground(null);
        content.setElevation(0f);
        // Height 0 with weight 1 lets the text take the leftover space, which pushes the button to
        // the bottom, so buttons line up across equal-height cards.
        card.addView(content, new LinearLayout.LayoutParams(
                FILL, 0, 1f));
        LinearLayout.LayoutParams buttonParams =
                new LinearLayout.LayoutParams(FILL, WRAP);
        buttonParams.setMargins(dp(7), dp(2), dp(7), dp(7));
        card.addView(action(actionText, actionIcon, BLUE, WHITE, action),
                buttonParams);
        return card;
    }
    /**
     * Both conditions must hold. For example, an 800dp-wide screen at font scale 1.3 still gets
     * the stacked layout.
     */
    private boolean wideLayout() {
        return app.getResources().getConfiguration().screenWidthDp >= 700
                && app.getResources().getConfiguration().fontScale <= 1.2f;
    }

    /**
     * Two equal halves with height MATCH_PARENT, so both cells match the taller one; only the
     * second has a start margin, 8dp.
     */
    private View benefits(String firstTitle, String firstText, String secondTitle, String secondText) {
        LinearLayout row = new LinearLayout(app);
        row.addView(benefit(firstTitle, firstText), new LinearLayout.LayoutParams(0, FILL, 1f));
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, FILL, 1f);
        right.setMarginStart(dp(8));
        row.addView(benefit(secondTitle, secondText), right);
        return row;
    }

    /**
     * A 3dp accent bar stretched to full height, followed by a bold title and muted text in a
     * weighted column.
     */
    private View benefit(String title, String text) {
        LinearLayout box = new LinearLayout(app);
        View rule = new View(app); rule.setBackgroundColor(0xFF258BD0);
        box.addView(rule, new LinearLayout.LayoutParams(dp(3), FILL));
        LinearLayout content = column(); content.setPadding(dp(8), dp(2), dp(3), dp(2));
        box.addView(content, new LinearLayout.LayoutParams(0, WRAP, 1f));
        add(content, label(title, 14, INK, true), 0);
        add(content, label(text, 12, MUTED, false), 2);
        return box;
    }

    /**
     * Centre-cropped and hidden from accessibility; callers that make a photo tappable re-enable
     * it.
     */
    private ImageView photo(int resource) {
        ImageView image = new ImageView(app);
        image.setImageResource(resource); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    private View gallery() {
        HorizontalScrollView scroll = new HorizontalScrollView(app);
        scroll.setHorizontalScrollBarEnabled(false); scroll.setClipToPadding(false);
        // The strip wraps its width so it can extend past the scroll view, and fills the gallery's
        // height.
        LinearLayout strip = new LinearLayout(app); scroll.addView(strip, new FrameLayout.LayoutParams(WRAP, FILL));
        int screenWidth = app.getResources().getConfiguration().screenWidthDp;
        // Wide: 900dp gives (852)/3 = 284, and 1200dp gives 384, capped at 310. Narrow: 360dp
        // gives 336*84/100 = 282, so part of the next card shows; 160dp gives 114, raised to 150.
        int cardWidth = screenWidth >= 700
                ? Math.min(310, (screenWidth - 48) / 3)
                : Math.max(150, (screenWidth - 24) * 84 / 100);
        // Starts at 1 because photo 0 is already the hero image.
        for (int i = 1; i < PHOTOS.length; i++) {
            FrameLayout card = new FrameLayout(app);
            card.setBackground(shape(NAVY, 13, 0));
            card.setClipToOutline(true);
            card.addView(photo(PHOTOS[i]), new FrameLayout.LayoutParams(FILL, FILL));
            // Caption over a dark gradient; it is hidden from accessibility because the card
            // carries the same title as its content description.
            TextView caption = label(PHOTO_TITLES[i] + "  ›", 15, WHITE, true);
            caption.setBackground(gradient(0xBB071827, 0xF5071827, 0, 0));
            caption.setPadding(dp(10), dp(6), dp(10), dp(6));
            card.addView(caption, new FrameLayout.LayoutParams(FILL, WRAP, Gravity.BOTTOM));
            // Transparent rounded ripple drawn over the photo, so touch feedback shows above the
            // image.
            card.setForeground(ripple(shape(0, 13, 0)));
            // The loop variable is not effectively final, so a copy is captured for the click
            // lambda.
            final int photoIndex = i;
            card.setOnClickListener(v -> showPhoto(photoIndex));
            card.setFocusable(true); card.setContentDescription(PHOTO_TITLES[i]);
            caption.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(cardWidth), FILL);
            if (i > 1) params.setMarginStart(dp(8));
            strip.addView(card, params);
        }
        return scroll;
    }

    /**
     * The current index lives in a one-element array so the button lambdas can change it.
     */
    private void showPhoto(int startIndex) {
        final int[] index = {startIndex};
        ZoomImageView image = new ZoomImageView(app);
        image.displayPhoto(PHOTOS[startIndex], PHOTO_TITLES[startIndex]);
        // The image height is screenHeightDp - 185, clamped to 100..420: 640 gives 420, and 260
        // gives 100.
        int imageHeight = Math.min(420, Math.max(100,
                app.getResources().getConfiguration().screenHeightDp - 185));
        LinearLayout body = column();
        body.addView(image, new LinearLayout.LayoutParams(FILL, dp(imageHeight)));
        AlertDialog dialog = new AlertDialog.Builder(app)
                .setTitle(PHOTO_TITLES[startIndex])
                .setView(body)
                .setNeutralButton("Zavrieť", null)
                .setNegativeButton("Predošlá", null)
                .setPositiveButton("Ďalšia", null)
                .create();
        // getButton returns buttons only once the dialog is shown, so the listeners are replaced
        // here. Setting them directly on the buttons stops Previous and Next from closing the
        // dialog; the neutral Close button keeps its null listener and dismisses.
        dialog.setOnShowListener(unused -> {
            Runnable update = () -> {
                dialog.setTitle(PHOTO_TITLES[index[0]]);
                image.displayPhoto(PHOTOS[index[0]], PHOTO_TITLES[index[0]]);
            };
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
                // Adding the length first keeps the modulo non-negative: from 0 with four photos,
                // (0 + 3) % 4 = 3.
                index[0] = (index[0] + PHOTOS.length - 1) % PHOTOS.length;
                update.run();
            });
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Wraps from the last photo, 3, back to 0.
                index[0] = (index[0] + 1) % PHOTOS.length;
                update.run();
            });
        });
        dialog.show();
    }

    /**
     * Contact screen: five tappable rows, each delegating to an activity action, followed by
     * layout and link additions from WebsitePosts and SiteContent.
     */
    private void buildContact(LinearLayout root) {
        intro(root, "Kontakt", "Vodičská škola Vzor v Trstenej");
        add(root, row(R.drawable.ic_pin, app.getString(R.string.map), app.getString(R.string.contact_address), app::map), 0);
        add(root, row(R.drawable.ic_phone, app.getString(R.string.phone), app.getString(R.string.contact_phone), app::call), 10);
        add(root, row(R.drawable.ic_mail, app.getString(R.string.email), app.getString(R.string.contact_email), app::email), 10);
        add(root, row(R.drawable.ic_info, "Napísať cez Messenger", null, app::messenger), 10);
        add(root, row(R.drawable.ic_copy, app.getString(R.string.copy_contact), null, app::copyContact), 10);
        WebsitePosts.contactLayout(root); SiteContent.contactLink(root);
    }

    private void buildAbout(LinearLayout root) {
        intro(root, app.getString(R.string.about), null);
        information(root, "Výcvik v Trstenej", "Vodičská škola Vzor funguje od roku 2018. Inštruktor pracuje s každým žiakom individuálne. Po teórii nasleduje tréning na simulátore a autocvičisku, potom jazdy v premávke. Výcvik pripravuje na skúšku aj na dopravné situácie pri samostatnej jazde.");
        information(root, "Kurzy a jazdy", "Vodičský kurz skupiny B, doškoľovacie kurzy a kondičné jazdy.");
    }

    /**
     * Privacy summary: static information blocks followed by the link from SiteContent.
     */
    private void buildPrivacy(LinearLayout root) {
        intro(root, "Ochrana osobných údajov autoškoly",
                "Pre aktuálne znenie použite odkaz na zásady autoškoly.");
        information(root, "Prevádzkovateľ",
                "Ján Novák\nUkážková 1/1, 000 00 Mesto\n" +
                        "IČO 00000000 · DIČ 0000000000\n0900 000 000 · " +
                        "info@driving-school.example");
        information(root, "Právny základ a účel",
                "Podmienky opisujú dobrovoľný súhlas podľa GDPR a zákona č. " +
                        "18/2018 Z. z. Údaje slúžia na registráciu a výcvik, " +
                        "evidenciu žiakov a účtovníctvo, záznamy v JISCD a " +
                        "prihlásenie na skúšky. Zahŕňajú kurzy, kondičné " +
                        "jazdy, prvú pomoc a súvisiace oprávnenia a preukazy.");
        information(root, "Kategórie údajov",
                "Identifikačné a kontaktné údaje vrátane rodného čísla, " +
                        "adresy, údaje a kópie dokladov vrátane vodičského " +
                        "preukazu a kvalifikačnej karty, fotografia, podpis a " +
                        "výsledky zdravotnej alebo psychologickej prehliadky.");
        information(root, "Uchovávanie a príjemcovia",
                "Pri spracovaní na základe súhlasu podmienky uvádzajú päť " +
                        "rokov alebo kratšie pri jeho odvolaní. Prístup majú " +
                        "poverené osoby. Medzi príjemcov patria Tempest (JISCD), " +
                        "verejné orgány, poisťovne, dôchodkové spoločnosti, " +
                        "súdy, exekútori, banky a Facebook.");
        information(root, "Tvoje práva",
                "Za podmienok GDPR môžeš žiadať prístup, opravu, výmaz, " +
                        "obmedzenie alebo prenos údajov, namietať a podať " +
                        "sťažnosť na Úrad na ochranu osobných údajov SR. Súhlas " +
                        "vrátane zasielania noviniek môžeš odvolať e-mailom " +
                        "alebo písomne na adrese prevádzkovateľa.");
        SiteContent.schoolPrivacyLink(root);
    }

    /**
     * White rounded card with a title and a selectable paragraph so readers can copy the text;
     * line spacing adds 3dp between lines.
     */
    private void information(LinearLayout parent, String heading, String text) {
        LinearLayout block = column(); block.setPadding(dp(14), dp(12), dp(14), dp(12));
        block.setBackground(gradient(WHITE, 0xFFE7EFF9, 14, WHITE));
        add(block, title(heading, 17, INK), 0);
        TextView description = label(text, 15, MUTED, false); description.setTextIsSelectable(true); description.setLineSpacing(dp(3), 1f);
        add(block, description, 6); add(parent, block, 8);
    }

    /**
     * Courses and Contact entries go through app.selectSection; the others go through app.open.
     * The privacy entry is passed to LegalPages.addToMenu as a Runnable.
     */
    private void buildMenu(LinearLayout root) {
        intro(root, "Ponuka", null);
        add(root, row(R.drawable.ic_courses, app.getString(R.string.courses_and_applications), null, () -> app.selectSection(MainActivity.Screen.COURSES)), 0);
        add(root, row(R.drawable.ic_pin, "Kontakt", null, () -> app.selectSection(MainActivity.Screen.CONTACT)), 8);
        add(root, row(R.drawable.ic_checklist, app.getString(R.string.checklist), null, () -> app.open(MainActivity.Screen.CHECKLIST)), 8);
        add(root, row(R.drawable.ic_bell, app.getString(R.string.alerts), app.alertSummary(), () -> app.open(MainActivity.Screen.ALERTS)), 10);
        add(root, row(R.drawable.ic_info, app.getString(R.string.about), null, () -> app.open(MainActivity.Screen.ABOUT)), 10);
        Runnable privacy = () -> app.open(MainActivity.Screen.PRIVACY);
        LegalPages.addToMenu(app, root, privacy);
    }

    /**
     * The toggle label reflects CourseAlertJob.isEnabled at build time; this method does not
     * change it afterwards.
     */
    private void buildAlerts(LinearLayout root) {
        intro(root, app.getString(R.string.alerts), app.getString(R.string.alert_explanation));
        // Passing null as the click handler gives a plain status row with no chevron, lower
        // elevation and no focus.
        add(root, row(R.drawable.ic_bell, app.alertSummary(), null, null), 0);
        boolean enabled = CourseAlertJob.isEnabled(app);
        View toggle = action(app.getString(enabled ? R.string.alerts_disable : R.string.alerts_enable),
                R.drawable.ic_bell, BLUE, WHITE, app::toggleCourseAlerts);
        add(root, toggle, 14);
        // The settings row appears only when CourseAlertJob.canNotify is false.
        if (!CourseAlertJob.canNotify(app))
            add(root, row(R.drawable.ic_info, app.getString(R.string.alerts_settings), null, app::openNotificationSettings), 10);
    }

    private void buildTerm(LinearLayout root) {
        intro(root, app.getString(R.string.term_and_calendar), null);
        LinearLayout panel = row(R.drawable.ic_calendar, app.getString(R.string.term_heading), app.lastKnownTerm(), null);
        add(root, panel, 0);
        // A status of 0 means no message; any other value is used as a string resource id.
        int status = app.termStatus();
        if (status != 0) {
            TextView termStatus = label(app.getString(status), 14, MUTED, false);
            termStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            add(root, termStatus, 10);
        }
        // The refresh button is left out while the status is checking_term, so no new check is
        // offered while one is shown in progress.
        if (status != R.string.checking_term)
            add(root, action(app.getString(R.string.refresh_term), R.drawable.ic_refresh, BLUE, WHITE, app::refreshTerm), 14);
        CourseCalendar plan = app.calendarPlan();
        if (plan != null) {
            // An approximate plan switches to the reminder label and adds a month-only note; a
            // null plan shows no calendar row.
            int label = plan.approximate ? R.string.calendar_reminder : R.string.add_calendar;
            add(root, row(R.drawable.ic_calendar, app.getString(label),
                    plan.approximate ? app.getString(R.string.calendar_month_only) : null,
                    app::addCourseToCalendar), 12);
        }
    }

    /**
     * keys and labels are parallel arrays of four entries. Each key names a stored checklist flag
     * read and written through the activity.
     */
    private void buildChecklist(LinearLayout root) {
        intro(root, app.getString(R.string.checklist), null);
        TextView progress = label("", 15, BLUE, true);
        progress.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(root, progress, 0);
        String[] keys = {"form", "delivery", "documents", "term"};
        int[] labels = {R.string.checklist_form, R.string.checklist_delivery,
                R.string.checklist_documents, R.string.checklist_term};
        // The progress text is set before the boxes exist, from stored state only.
        updateChecklistProgress(progress, keys);
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            CheckBox item = new CheckBox(app); item.setText(labels[i]); item.setTextSize(16); item.setTextColor(INK);
            item.setMinimumHeight(dp(58)); item.setPadding(dp(12), dp(10), dp(12), dp(10));
            // setChecked runs before the listener is attached, so restoring the stored state does
            // not write it back or recount.
            item.setBackground(ripple(glass(18))); item.setChecked(app.checklistItem(key));
            item.setOnCheckedChangeListener((button, checked) -> {
                // The new state is saved first so the recount reads the updated value.
                app.setChecklistItem(key, checked); updateChecklistProgress(progress, keys);
            });
            add(root, item, 9);
        }
    }

    /**
     * Counts the stored flags set to true; with two of four checked, it formats checklist_progress
     * with 2 and 4.
     */
    private void updateChecklistProgress(TextView progress, String[] keys) {
        int completed = 0;
        for (String key : keys) if (app.checklistItem(key)) completed++;
        progress.setText(app.getString(R.string.checklist_progress, completed, keys.length));
    }

    /**
     * The title depends on the form screen. A loading label sits in previewParent until
     * loadFormPreview calls back.
     */
    private void buildForm(LinearLayout root, MainActivity.Screen screen) {
        intro(root, app.getString(screen == MainActivity.Screen.FORM_B ? R.string.course_b : R.string.refresher_course), app.getString(R.string.offline_copy));
        LegalPages.formNotice(app, root);
        add(root, action(app.getString(R.string.save_pdf), R.drawable.ic_download, BLUE, WHITE, app::saveOfflineForm), 0);
        add(root, row(R.drawable.ic_share, app.getString(R.string.share_pdf), null, app::shareForm), 10);
        LinearLayout previewParent = column(); add(root, previewParent, 14);
        add(previewParent, label(app.getString(R.string.pdf_loading), 15, MUTED, false), 4);
        app.loadFormPreview(image -> showFormPreview(previewParent, image));
    }

    /**
     * Clears the parent first, which removes the loading label. A null bitmap leaves only a
     * failure message; otherwise it shows a hint and a zoomable preview.
     */
    private void showFormPreview(LinearLayout parent, Bitmap image) {
        parent.removeAllViews();
        if (image == null) {
            add(parent, label(app.getString(R.string.pdf_preview_failed), 15, MUTED, false), 0);
            return;
        }
        add(parent, label(app.getString(R.string.zoom_hint), 13, MUTED, false), 0);
        ZoomImageView preview = new ZoomImageView(app);
        preview.setBackground(glass(18));
        preview.setClipToOutline(true);
        preview.displayDocument(image, app.getString(R.string.pdf_preview));
        // screenHeightDp - 180, clamped to 180..650: 800 gives 620, and 300 gives 180.
        int height = Math.max(180, Math.min(650,
                app.getResources().getConfiguration().screenHeightDp - 180));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                FILL, dp(height));
        params.topMargin = dp(6);
        parent.addView(preview, params);
    }

    /**
     * Heading, optional paragraph, and a 1px-wide, 18dp-tall spacer view that separates the intro
     * from the content.
     */
    private void intro(LinearLayout root, String heading, String paragraph) {
        add(root, title(heading, 30, INK), 4);
        if (paragraph != null) add(root, label(paragraph, 16, MUTED, false), 7);
        root.addView(new View(app), new LinearLayout.LayoutParams(1, dp(18)));
    }

    /**
     * Row card with a gradient icon tile and a text column. A non-null click adds a ripple, higher
     * elevation, a chevron, focus and a combined description.
     */
    private LinearLayout row(int icon, String name, String detail, Runnable click) {
        LinearLayout row = new LinearLayout(app); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(11), dp(10), dp(11), dp(10)); row.setMinimumHeight(dp(68));
        Drawable content = gradient(WHITE, 0xFFE7EFF9, 14, WHITE);
        row.setBackground(click != null ? ripple(content) : content);
        row.setElevation(dp(click == null ? 1 : 2));
        ImageView iconView = icon(icon, WHITE);
        iconView.setBackground(gradient(0xFF1186D8, 0xFF053B77, 11, 0));
        iconView.setPadding(dp(10), dp(10), dp(10), dp(10));
        row.addView(iconView, new LinearLayout.LayoutParams(dp(42), dp(42)));
        LinearLayout textColumn = column(); LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(0, WRAP, 1); contentParams.setMarginStart(dp(12));
        row.addView(textColumn, contentParams);
        add(textColumn, label(name, 16, INK, true), 0);
        if (detail != null) add(textColumn, label(detail, 14, MUTED, false), 3);
        if (click != null) {
            ImageView chevron = icon(R.drawable.ic_chevron, BLUE);
            LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(dp(17), dp(17));
            chevronParams.setMarginStart(dp(6));
            row.addView(chevron, chevronParams);
            row.setOnClickListener(v -> click.run());
            row.setFocusable(true);
            row.setContentDescription(detail != null ? name + ". " + detail : name);
            // Hides the inner labels so a screen reader reads the row's description once, for
            // example "name. detail", rather than each label.
            textColumn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        return row;
    }

    /**
     * The label takes the weighted width with the icon at the end. The accessible name is the
     * button's description, and the label itself is hidden.
     */
    View action(String text, int icon, int fill, int color, Runnable click) {
        LinearLayout button = new LinearLayout(app); button.setOrientation(LinearLayout.HORIZONTAL); button.setGravity(Gravity.CENTER);
        button.setMinimumHeight(dp(50)); button.setPadding(dp(14), dp(12), dp(14), dp(12));
        // Only the exact BLUE fill gets the fixed blue gradient; any other fill blends from light
        // cyan into that colour with a white stroke.
        button.setBackground(ripple(fill == BLUE ? gradient(0xFF0C72C3, 0xFF08599D, 22, 0xFF5CC3F6)
                : gradient(0xFFE5F9FF, fill, 22, WHITE)));
        TextView label = label(text, 15, color, true); label.setGravity(Gravity.CENTER);
        button.addView(label, new LinearLayout.LayoutParams(WRAP, WRAP, 1));
        ImageView iconView = icon(icon, color); LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(20), dp(20)); iconParams.setMarginStart(dp(7));
        button.addView(iconView, iconParams);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        button.setContentDescription(text); button.setFocusable(true); button.setOnClickListener(v -> click.run());
        return button;
    }

    LinearLayout column() { LinearLayout parent = new LinearLayout(app); parent.setOrientation(LinearLayout.VERTICAL); return parent; }
    /**
     * Adds a child at full width and wrap-content height, with its top margin given in dp.
     */
    private void add(LinearLayout parent, View child, int topDp) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FILL, WRAP); params.topMargin = dp(topDp); parent.addView(child, params); }
    /**
     * Bold label with tighter letter spacing, marked as an accessibility heading on API 28 and
     * higher.
     */
    TextView title(String text, int size, int color) { TextView label = label(text, size, color, true); label.setLetterSpacing(-0.025f); if (Build.VERSION.SDK_INT >= 28) label.setAccessibilityHeading(true); return label; }
    /**
     * Bold is done by picking the sans-serif-medium family rather than a bold style.
     */
    TextView label(String text, int size, int color, boolean bold) { TextView view = new TextView(app); view.setText(text); view.setTextSize(size); view.setTextColor(color); view.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL)); return view; }
    ImageView icon(int resource, int color) { ImageView icon = new ImageView(app); icon.setImageResource(resource); icon.setColorFilter(color); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return icon; }
    /**
     * With a null mask, the ripple is bounded by the content drawable's shape.
     */
    Drawable ripple(Drawable content) { return new RippleDrawable(ColorStateList.valueOf(0x3063B7F3), content, null); }
    Drawable glass(int radius) { return gradient(0xEDFFFFFF, 0xB8ECF7FF, radius, 0xF5FFFFFF); }
    /**
     * Diagonal two-colour fill from top-left to bottom-right. A stroke of 0 means no border, so a
     * fully transparent stroke can't be requested.
     */
    Drawable gradient(int start, int end, int radius, int stroke) { GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{start, end}); drawable.setCornerRadius(dp(radius)); if (stroke != 0) drawable.setStroke(dp(1), stroke); return drawable; }
    Drawable shape(int color, int radius, int stroke) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); if (stroke != 0) drawable.setStroke(dp(1), stroke); return drawable; }

    /**
     * Rounds to the nearest pixel: at density 2.625, 12dp is 31.5, which becomes 32px.
     */
    int dp(int value) { return Math.round(value * app.getResources().getDisplayMetrics().density); }
}
